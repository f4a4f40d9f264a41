package io.stefan.tata.merchant;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setup and looks for the merchant tests, on top of TestData. */
final class MerchantData {

    private MerchantData() {
    }

    static AVUser logIn(String phone, String name) {
        return TestData.user(phone, "abc123", name, true);
    }

    static AVObject row(String className, Object... keyValues) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        return TestData.save(object);
    }

    /** An approved merchant (BusinessApply state 1) whose code in BusinessConfig is code. */
    static void approve(AVUser merchant, String code) {
        row("BusinessApply", "creater", merchant, "name", "小店", "state", 1);
        row("BusinessConfig", "userId", merchant.getObjectId(), "invitationCode", code);
    }

    /** The stored rows of the class whose key equals value, in store order. */
    static List<AVObject> find(String className, String key, Object value) {
        List<AVObject> found = new ArrayList<>();
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.whereEqualTo(key, value);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                found.addAll(list);
            }
        });
        idle();
        return found;
    }

    static View mineTab(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("tab3");
        return fragment.getView();
    }

    /** The app opened at its Mine tab, and the entry with this id clicked. */
    static MainActivity mineEntry(int id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.rbTabMine));
        click(mineTab(main).findViewById(id));
        return main;
    }

    /** The screen the click on view starts, which must be expected, built and shown as the app would. */
    static <T extends Activity> T open(Activity from, View view, Class<T> expected) {
        click(view);
        return build(from, expected);
    }

    static <T extends Activity> T build(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks the view, which starts a screen for a result, and answers it with RESULT_OK and data. */
    static void answer(Activity activity, View view, Intent data) {
        click(view);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** A photo from the camera screen: the camera item of the photo menu, answered with a file. */
    static void takePhoto(Activity activity, View view, String name) {
        click(view);
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.llItems);
        answer(activity, items.getChildAt(0), new Intent().putExtra("file", TestData.image(name)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Idles until done holds (work of other threads: the ID-card service, the payment), at most ~10 s. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the toast with this text. */
    static void awaitToast(Activity activity, int resId) {
        String expected = activity.getString(resId);
        await(() -> expected.equals(TestData.toast()));
    }
}
