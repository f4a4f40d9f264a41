package io.stefan.tata.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.stefan.tata.DelegateApp;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.util.DataUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Setup for the message tests: users logged in as the login screen leaves them, the messages tab, rows. */
final class MessageData {
    private MessageData() {
    }

    /** A new user, logged in: nickname cached, chat client opened (what LoginActivity does on success). */
    static AVUser login(String phone, String name) {
        AVUser user = TestData.user(phone, "secret", name, true);
        afterLogin();
        return user;
    }

    /** Logs out and logs the (existing) user with this phone in. */
    static void switchTo(String phone) {
        AVUser.logOut();
        AVUser.loginByMobilePhoneNumberInBackground(phone, "secret", new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        TestData.idle();
        afterLogin();
    }

    private static void afterLogin() {
        DataUtil.getInstance().loadUserDetail(null);
        DelegateApp app = (DelegateApp) RuntimeEnvironment.getApplication();
        app.initLCChatKit(app);
        TestData.idle();
    }

    /** The app opened, its messages tab chosen. */
    static ActivityController<MainActivity> messagesTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestData.idle();
        TestData.click(main.get().findViewById(R.id.rbTabMessage));
        return main;
    }

    /** The view with this id in the messages tab (other tabs use the same ids). */
    static <T extends View> T inTab(ActivityController<MainActivity> main, int id) {
        return main.get().getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(id);
    }

    /** The activity the given one started last, checked to be of that type, opened with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestData.idle();
        return activity;
    }

    /** The texts of the view with this id in each row the list's adapter makes, joined by "|". */
    static String texts(ListView listView, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            View view = row.findViewById(id);
            sb.append(i == 0 ? "" : "|").append(view != null && view.getVisibility() == View.VISIBLE
                    ? ((TextView) view).getText() : "");
        }
        return sb.toString();
    }

    static void clickItem(ListView listView, int position) {
        listView.performItemClick(null, position, position);
        TestData.idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
