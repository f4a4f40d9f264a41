/*
 * Tests the first-tab nearby feed: paging, load-more and pull-to-refresh, the 5 km and 10 km
 * filters, hot rank combined with a distance, and the row's fields. A second test recreates the
 * main activity and checks that the tab holds a single feed fragment that still reacts to
 * scrolling. Statuses are seeded before the screen starts, and more are added mid-test to show the
 * refreshed queries.
 */
package io.stefan.tata.vicinity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;

import static io.stefan.tata.vicinity.VicinityData.click;
import static io.stefan.tata.vicinity.VicinityData.contents;
import static io.stefan.tata.TestData.drag;
import static io.stefan.tata.vicinity.VicinityData.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the nearby feed on the first tab: pages of 10, load-more, 5 km filter, hot rank, both, the row, recreation. */
@RunWith(AppTestRunner.class)
public class NearbyFeedTest {

    @Test
    public void feedPagesFiltersAndRanks() {
        AVUser anna = TestData.user("13800000001", "secret", "安娜", false);
        for (int i = 1; i <= 10; i++) {
            // Each near status is at 1 km with 11 - i likes, so 近1 has 10 likes and 近10 has 1. Hot
            // rank should therefore list them from 近1 to 近10.
            status(anna, "近" + i, 0, 0, 1, 11 - i);
        }
        // 远 is saved last, so it is newest. It sits at 8 km with 99 likes.
        status(anna, "远", 0, 0, 8, 99);

        MainActivity main = VicinityData.startMain();
        ListView listView = main.findViewById(R.id.listView);
        // A page holds 10 of the 11 statuses, newest first, so the oldest, 近1, is left for the
        // next page.
        assertEquals("远,近10,近9,近8,近7,近6,近5,近4,近3,近2", contents(listView));
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("安娜", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // The regex allows any second decimal, since the computed 8 km distance need not be exact.
        assertTrue(((TextView) row.findViewById(R.id.tvDistance)).getText().toString().matches("8\\.0\\dkm"));
        assertEquals("99", ((TextView) row.findViewById(R.id.tvLike)).getText().toString());

        // at the end, pulled up: the next page; at the top, pulled down: the newest again
        View smartLayout = main.findViewById(R.id.smartLayout);
        // Scroll to the last row, and let the scroll settle for 100 ms, before pulling up (a
        // negative drag) to load the next page.
        listView.setSelection(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(smartLayout, -300);
        assertEquals(11, listView.getAdapter().getCount());
        // Added after the pages loaded, so only a pull-down at the top can bring it in.
        status(anna, "新", 0, 0, 2, 0);
        listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(smartLayout, 300);
        assertEquals("新", contents(listView).split(",")[0]);

        click(main.getWindow().getDecorView(), R.id.cbDistance);
        click(main.getWindow().getDecorView(), R.id.rb5km);
        // 远 at 8 km is dropped. The 11 statuses left within 5 km still fill only one page of 10.
        assertEquals(10, listView.getAdapter().getCount());
        assertFalse(contents(listView).contains("远"));
        assertEquals(main.getString(R.string.within_5_km), ((TextView) main.findViewById(R.id.cbDistance)).getText());

        // hot rank keeps the 5 km filter
        click(main.getWindow().getDecorView(), R.id.tvHotRank);
        // Ordered by likes from 近1 (10) to 近10 (1). 新, with 0 likes, is the eleventh within 5 km
        // and falls off the page.
        assertEquals("近1,近2,近3,近4,近5,近6,近7,近8,近9,近10", contents(listView));
        assertEquals(main.getString(R.string.within_5_km), ((TextView) main.findViewById(R.id.cbDistance)).getText());
        // hot rank, then a distance: the most liked within 10 km
        status(anna, "很远", 0, 0, 15, 200);
        click(main.getWindow().getDecorView(), R.id.cbDistance);
        click(main.getWindow().getDecorView(), R.id.rb10km);
        // 远 (99 likes, 8 km) now leads. 近10 and 新 are pushed past the 10-row page.
        assertEquals("远,近1,近2,近3,近4,近5,近6,近7,近8,近9", contents(listView));
    }

    @Test
    public void recreatedTabShowsOneFeed() {
        AVUser anna = TestData.user("13800000001", "secret", "安娜", false);
        for (int i = 1; i <= 10; i++) {
            status(anna, "近" + i, 0, 0, 1, 0);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestData.idle();
        MainActivity main = controller.recreate().get();
        TestData.idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab0");
        assertEquals(1, tab.getChildFragmentManager().getFragments().size());
        // its scrolling still switches the tabs to text only
        ListView listView = main.findViewById(R.id.listView);
        // Scrolling down to row 5 must clear the top drawable of the vicinity tab button.
        listView.setSelection(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(((RadioButton) main.findViewById(R.id.rbVicinity)).getCompoundDrawables()[1]);
    }
}
