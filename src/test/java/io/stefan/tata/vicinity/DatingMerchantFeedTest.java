/*
 * Seeds five statuses by one user, opens the main screen, then switches to the dating tab and to
 * the merchant tab and checks which rows each list shows. The dating feed is filtered by its
 * date-type tabs. The merchant feed is filtered by category, by distance and by both at once. Each
 * click is followed by a check of the list's joined contents.
 */
package io.stefan.tata.vicinity;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.vicinity.AppointCircleFragment;
import io.stefan.tata.ui.vicinity.MerchantCircleFragment;

import static io.stefan.tata.vicinity.VicinityData.click;
import static io.stefan.tata.vicinity.VicinityData.contents;
import static io.stefan.tata.vicinity.VicinityData.status;
import static org.junit.Assert.assertEquals;

/** Job 2: the dating feed by date type, the merchant feed by category, by distance and by both. */
@RunWith(AppTestRunner.class)
public class DatingMerchantFeedTest {

    @Test
    public void feedsFilterByTypeAndDistance() {
        AVUser bob = TestData.user("13800000002", "secret", "波波", false);
        // The assertions below show how the numbers work. Rows with 1 as the first number appear
        // only in the merchant feed. In the dating feed the second number picks eat (1) or play
        // (2), and 0 appears in neither feed. The third number is the distance that the km filters
        // compare.
        status(bob, "随便说说", 0, 0, 1, 0);
        status(bob, "约饭", 0, 1, 1, 0);
        status(bob, "约玩", 0, 2, 1, 0);
        status(bob, "近酒吧", 1, 1, 1, 0);
        status(bob, "远KTV", 1, 2, 30, 0);
        MainActivity main = VicinityData.startMain();
        View screen = main.getWindow().getDecorView();

        click(screen, R.id.rbAppoint);
        View appoint = VicinityData.feed(main, AppointCircleFragment.class);
        ListView appointList = appoint.findViewById(R.id.listView);
        // Newest first: 约玩 was saved after 约饭. 随便说说 is absent because its second number is 0.
        assertEquals("约玩,约饭", contents(appointList));
        View row = appointList.getAdapter().getView(0, null, appointList);
        // Row 0 is 约玩, whose second number 2 shows as the 玩乐 type.
        assertEquals("玩乐", ((TextView) row.findViewById(R.id.tvType)).getText().toString());
        RadioGroup tabs = appoint.findViewById(R.id.rgTabs);
        click(tabs, R.id.eat);
        assertEquals("约饭", contents(appointList));

        click(screen, R.id.rbMerchant);
        View merchant = VicinityData.feed(main, MerchantCircleFragment.class);
        ListView merchantList = merchant.findViewById(R.id.listView);
        // Both rows with a first number of 1, newest first.
        assertEquals("远KTV,近酒吧", contents(merchantList));
        click(merchant, R.id.cbCategory);
        click(merchant, R.id.ktv);
        assertEquals("远KTV", contents(merchantList));
        // The category button takes the chosen category's name as its text.
        assertEquals("KTV", ((TextView) merchant.findViewById(R.id.cbCategory)).getText().toString());

        click(merchant, R.id.cbCategory);
        // The "all" item clears the category filter.
        click(merchant, R.id.all);
        assertEquals("远KTV,近酒吧", contents(merchantList));

        click(merchant, R.id.cbDistance);
        click(merchant, R.id.rb10km);
        // The 10 km limit drops 远KTV, which is at 30, and keeps 近酒吧, which is at 1.
        assertEquals("近酒吧", contents(merchantList));
        // a category and a distance apply together
        click(merchant, R.id.cbCategory);
        click(merchant, R.id.ktv);
        // The only KTV row is at 30 km, outside 10 km, so the list is empty.
        assertEquals("", contents(merchantList));
        // a category, then a distance
        click(merchant, R.id.cbDistance);
        // Lifting the distance limit keeps the KTV category in force.
        click(merchant, R.id.rbUnlimited);
        assertEquals("远KTV", contents(merchantList));
        click(merchant, R.id.cbDistance);
        click(merchant, R.id.rb20km);
        // 20 km is still under the KTV row's 30, so the list empties again.
        assertEquals("", contents(merchantList));
    }
}
