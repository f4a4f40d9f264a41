/*
 * Checks the Mine tab signed out and signed in. Signed out, the tab must show placeholders, and
 * its follow entry must ask for login. Signed in, it must show the stored name, level, follow
 * counts and active posts, and keep them current when EventBus events arrive. A final test closes
 * the app before the profile request answers.
 */
package io.stefan.tata.mine;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avos.avoscloud.AVUser;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.ui.mine.SettingsActivity;
import io.stefan.tata.util.event.LogoutEvent;
import io.stefan.tata.util.event.UpdateUserDetailEvent;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class MineTabTest {

    @Test
    public void signedOutShowsPlaceholdersAndEntriesAskForLogin() {
        // No user is logged in, so the tab shows the anonymous name and hides the level.
        MainActivity main = openMineTab();
        View tab = mineView(main);
        assertEquals(main.getString(R.string.anonymous_user), text(tab, R.id.tvName));
        assertEquals(View.GONE, tab.findViewById(R.id.tvLevel).getVisibility());

        // While signed out, the follow entry starts LoginActivity instead of the list, while
        // Settings still opens.
        click(tab.findViewById(R.id.llMyFollow));
        started(main, LoginActivity.class);
        click(tab.findViewById(R.id.tvRight));
        next(main, SettingsActivity.class);
    }

    @Test
    public void signedInShowsSummaryKeptCurrentByEvents() {
        AVUser me = user("13800000001", "小明");
        // authLevel 2 must show as "LV2".
        me.put("authLevel", 2);
        me.saveInBackground();
        AVUser red = user("13800000002", "小红");
        AVUser tom = user("13800000003", "Tom");
        me.followInBackground(red.getObjectId(), null);
        me.followInBackground(tom.getObjectId(), null);
        red.followInBackground(me.getObjectId(), null);
        // Only the row with active 0 is counted, so tvMyCircleNum shows 1.
        saveRow("UserStatus", "creater", me, "active", 0, "content", "今天天气好");
        saveRow("UserStatus", "creater", me, "active", 1, "content", "已删除");
        logIn(me);

        MainActivity main = openMineTab();
        // A new view of the same fragment, as a pager gives on return, keeps it subscribed once.
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentByTag("tab3");
        fragments.beginTransaction().detach(fragment).commitNow();
        // Detach and attach rebuild the fragment's view. The event below must then update this new
        // view, which mineView fetches afresh.
        fragments.beginTransaction().attach(fragment).commitNow();
        idle();
        View tab = mineView(main);
        assertEquals("小明", text(tab, R.id.tvName));
        assertEquals("你好", text(tab, R.id.tvIntro));
        assertEquals("LV2", text(tab, R.id.tvLevel));
        // Two followees, red and tom; one follower, red.
        assertEquals("2", text(tab, R.id.tvMyFollow));
        assertEquals("1", text(tab, R.id.tvFollowMe));
        assertEquals("1", text(tab, R.id.tvMyCircleNum));

        // The event is handled at once on posting, so the texts are checked without an idle.
        EventBus.getDefault().post(new UpdateUserDetailEvent(null, "新简介", "新名字"));
        assertEquals("新名字", text(tab, R.id.tvName));
        assertEquals("新简介", text(tab, R.id.tvIntro));

        click(tab.findViewById(R.id.rlProfile));
        next(main, ProfileActivity.class);

        AVUser.logOut();
        // The logout event resets the tab to the anonymous name and clears the follow count.
        EventBus.getDefault().post(new LogoutEvent());
        assertEquals(main.getString(R.string.anonymous_user), text(tab, R.id.tvName));
        assertEquals("", text(tab, R.id.tvMyFollow));
    }

    /** The app closed before the profile request answers: its late answer is dropped. */
    @Test
    public void closedBeforeProfileLoads() {
        logIn(user("13800000001", "小明"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.rbTabMine).performClick();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // The activity is destroyed before idle runs the profile request. The test has no
        // assertion and passes if that late answer causes no exception.
        controller.pause().stop().destroy();
        idle();
    }
}
