package io.stefan.tata.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.GetCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.stefan.tata.R;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.SettingsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Setup of the Mine tests: users and rows saved through the LeanCloud stand-in, the app opened at
 * its Mine tab, and the next screen followed.
 */
final class MineTestData {
    static final String PASSWORD = "abc123";

    private MineTestData() {
    }

    /** A client user with a detail holding this name and a brief. */
    static AVUser user(String phone, String name) {
        AVObject detail = new AVObject("UserDetail");
        detail.put("name", name);
        detail.put("brief", name + "的简介");
        AVUser user = new AVUser();
        user.put("username", phone);
        user.put("mobilePhoneNumber", phone);
        user.put("clientType", "client");
        user.put("detail", detail);
        user.setPassword(PASSWORD);
        user.saveInBackground();
        idle();
        return user;
    }

    static void logIn(AVUser user) {
        AVUser.loginByMobilePhoneNumberInBackground(user.getString("mobilePhoneNumber"), PASSWORD, null);
        idle();
    }

    static AVObject save(String className, Object... keyValues) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        object.saveInBackground();
        idle();
        return object;
    }

    /** Rows of the class whose key equals value, counted in the store. */
    static int count(String className, String key, Object value) {
        int[] count = {-1};
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.whereEqualTo(key, value);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int n, AVException e) {
                count[0] = n;
            }
        });
        idle();
        return count[0];
    }

    /** The first stored row of the class whose key equals value, or null. */
    static AVObject first(String className, String key, Object value) {
        AVObject[] found = {null};
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.whereEqualTo(key, value);
        query.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject object, AVException e) {
                found[0] = object;
            }
        });
        idle();
        return found[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity openMineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.rbTabMine));
        return main;
    }

    /** Settings, opened from the Mine tab's title button. */
    static SettingsActivity openSettings() {
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.tvRight));
        return next(main, SettingsActivity.class);
    }

    static View mineView(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("tab3");
        return fragment.getView();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row view the list shows at this position. */
    static View row(ListView list, int position) {
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The popup window shown last (report menu, confirm sheet, photo menu). */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The intent of the next screen started, which must be the expected one. */
    static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + ", started " + intent);
        }
        return intent;
    }

    /** The next screen started, built and shown as the app would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        T activity = Robolectric.buildActivity(expected, started(from, expected)).setup().get();
        idle();
        return activity;
    }
}
