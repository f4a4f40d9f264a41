package io.stefan.tata;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVSMS;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;

import static org.robolectric.Shadows.shadowOf;

/**
 * Data for tests, made through the LeanCloud stand-in's own public API (the store is new at each
 * app start), and the main looper, where the stand-in delivers its callbacks.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * Runs everything due on the main looper (the stand-in's callbacks, the screens' posts) until it
     * has stayed empty for 50 ms, so work that a background thread posts runs too.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 5; quiet = looper.isIdle() ? quiet + 1 : 0) {
            looper.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the view and idles. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** A row's report button, then the report item and the confirm button of the popups it opens. */
    public static void report(View row) {
        click(row.findViewById(R.id.ivReport));
        for (int id : new int[] {R.id.tvReport, R.id.tvConfirmReport}) {
            click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
        }
    }

    /** The text of the latest toast: ToastUtil's square toast text, else a plain toast's text. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View text = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.text);
        return text instanceof TextView ? ((TextView) text).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Saves the object (with the objects and files it holds) and waits for it; fails the test on an error. */
    public static <T extends AVObject> T save(T object) {
        final AVException[] result = new AVException[1];
        final boolean[] done = new boolean[1];
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                result[0] = e;
                done[0] = true;
            }
        });
        idle();
        if (!done[0] || result[0] != null) {
            throw new AssertionError("save of " + object + " failed", result[0]);
        }
        return object;
    }

    /** A small red PNG in the app's cache directory, as a camera or album would hand back. */
    public static File image(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * A "client" user signed up by SMS code with this phone and password and a complete UserDetail
     * (avatar file, name, gender male, birthday 1990-01-01, address, brief, userId), logged in when
     * login is true, else logged out. The returned user's getAVObject("detail") is that detail.
     */
    public static AVUser user(String phone, String password, String name, boolean login) {
        AVSMS.requestSMSCodeInBackground(phone, null, null);
        idle();
        final AVUser[] signedUp = new AVUser[1];
        AVUser.signUpOrLoginByMobilePhoneInBackground(phone, AVSMS.getLastCode(phone), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                signedUp[0] = user;
            }
        });
        idle();
        AVUser user = signedUp[0];
        if (user == null) {
            throw new AssertionError("sign-up of " + phone + " failed");
        }
        AVObject detail = new AVObject(UserDetail.CLASS_NAME);
        try {
            File avatar = image("avatar_" + phone);
            detail.put(UserDetail.AVATAR, AVFile.withAbsoluteLocalPath(avatar.getName(), avatar.getAbsolutePath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        detail.put(UserDetail.NAME, name);
        detail.put(UserDetail.GENDER, "male");
        detail.put(UserDetail.BIRTHDAY, new Date(new GregorianCalendar(1990, 0, 1).getTimeInMillis()));
        detail.put(UserDetail.ADDRESS, "北京市");
        detail.put(UserDetail.BRIEF, "你好");
        detail.put(UserDetail.USER_ID, user.getObjectId());
        user.put(_User.DETAIL, detail);
        user.setPassword(password);
        save(user);
        if (!login) {
            AVUser.logOut();
        }
        return user;
    }

    /** A finger drags dy pixels down (negative: up) across the view and lifts. */
    public static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], x, y + dy * Math.min(i, 2) / 2, 0));
        }
        idle();
    }
}
