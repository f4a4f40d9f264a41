package io.stefan.tata.mine;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.SettingsActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setup of the Mine tests on top of TestData: rows saved through the LeanCloud stand-in, the app
 * opened at its Mine tab, and the next screen followed.
 */
final class MineTestData {

    private MineTestData() {
    }

    /** A user with a complete profile named name, logged out. */
    static AVUser user(String phone, String name) {
        return TestData.user(phone, "abc123", name, false);
    }

    static void logIn(AVUser user) {
        AVUser.loginByMobilePhoneNumberInBackground(user.getString("mobilePhoneNumber"), "abc123", null);
        idle();
    }

    static AVObject saveRow(String className, Object... keyValues) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        return TestData.save(object);
    }

    /** The stored rows of the class whose key equals value. */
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

    static int count(String className, String key, Object value) {
        return find(className, key, value).size();
    }

    static AVObject first(String className, String key, Object value) {
        List<AVObject> rows = find(className, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static MainActivity openMineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.rbTabMine));
        return main;
    }

    static View mineView(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("tab3");
        return fragment.getView();
    }

    /** Settings, opened from the Mine tab's title button. */
    static SettingsActivity openSettings() {
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.tvRight));
        return next(main, SettingsActivity.class);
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
