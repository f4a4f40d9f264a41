/*
 * Checks the followee and follower lists opened from the Mine tab: stored follows must show
 * grouped under pinned letter headers, and tapping a person must open their page. rows renders an
 * adapter as one line: a user item becomes the name in its "detail" object, and any other item, a
 * letter header, its own string. At the end, logging in as a user with no follows must show the
 * empty state instead of the list.
 */
package io.stefan.tata.mine;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.FolloweeActivity;
import io.stefan.tata.ui.mine.FollowerActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class FollowListTest {

    private static String rows(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            sb.append(item instanceof AVUser ? ((AVUser) item).getAVObject("detail").getString("name") : item).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void listsFolloweesAndFollowersByLetterAndOpensOne() {
        AVUser me = user("13800000001", "小明");
        AVUser red = user("13800000002", "小红");
        AVUser tom = user("13800000003", "Tom");
        AVUser wang = user("13800000004", "王五");
        // me follows red and tom, and wang follows me, so me has two followees and one follower.
        me.followInBackground(red.getObjectId(), null);
        me.followInBackground(tom.getObjectId(), null);
        wang.followInBackground(me.getObjectId(), null);
        logIn(me);
        MainActivity main = openMineTab();

        click(mineView(main).findViewById(R.id.llMyFollow));
        FolloweeActivity followees = next(main, FolloweeActivity.class);
        ListView list = (ListView) followees.findViewById(R.id.pinnedListView);
        // Tom sits under T and 小红 under X, with each header as its own item.
        assertEquals("T Tom X 小红", rows(list.getAdapter()));
        // Positions count headers too: T 0, Tom 1, X 2, 小红 3.
        shadowOf(list).performItemClick(3);
        // The page receives the whole user as the parcelable extra "user".
        AVUser opened = started(followees, PersonalActivity.class).getParcelableExtra("user");
        assertEquals(red.getObjectId(), opened.getObjectId());

        click(mineView(main).findViewById(R.id.llFollowMe));
        FollowerActivity followers = next(main, FollowerActivity.class);
        assertEquals("W 王五", rows(((ListView) followers.findViewById(R.id.pinnedListView)).getAdapter()));

        // tom follows no one, so the same entry now opens a list that shows llEmpty and hides the
        // content view.
        logIn(tom);
        click(mineView(main).findViewById(R.id.llMyFollow));
        FolloweeActivity none = next(main, FolloweeActivity.class);
        assertEquals(View.VISIBLE, none.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.rlContentView).getVisibility());
    }
}
