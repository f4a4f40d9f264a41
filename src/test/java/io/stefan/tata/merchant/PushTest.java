/*
 * Writes two event pushes from the merchant zone, one with text and an image and one with text
 * only. It then checks the stored UserStatus row, the MyPush list and the merchant feed on a fresh
 * main screen, and each of these shows the later push first.
 */
package io.stefan.tata.merchant;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.MerchantZoneActivity;
import io.stefan.tata.ui.mine.MyPushActivity;
import io.stefan.tata.ui.mine.StartPushActivity;
import io.stefan.tata.ui.vicinity.MerchantCircleFragment;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the merchant's event pushes: written with text and an image, listed newest first, shown in the merchant feed. */
@RunWith(AppTestRunner.class)
public class PushTest {

    @Test
    public void pushesListedAndInMerchantFeed() {
        AVUser me = logIn("13900000001", "小李");
        approve(me, "TATA01");
        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        StartPushActivity push = open(zone, zone.findViewById(R.id.tvStartEventPush), StartPushActivity.class);
        // An empty push is refused with the content tip.
        click(push.findViewById(R.id.tvRight));
        assertEquals(push.getString(R.string.please_input_push_content), TestData.toast());
        type(push, R.id.etContent, "周末烧烤八折");
        // The image is picked by answering the add-image request with a file URI as its data.
        answer(push, push.findViewById(R.id.ivAddImage), new Intent().setData(Uri.fromFile(TestData.image("grill"))));
        click(push.findViewById(R.id.tvRight));
        assertTrue(push.isFinishing());
        AVObject saved = find("UserStatus", "creater", me).get(0);
        // The stored push has category 2, state 0, active 0 and the one chosen image.
        assertEquals("2|0|0|1", saved.getInt("category") + "|" + saved.getInt("state") + "|"
                + saved.getInt("active") + "|" + saved.getList("images").size());

        // The second push has no image, so text alone is enough to save it.
        push = open(zone, zone.findViewById(R.id.tvStartEventPush), StartPushActivity.class);
        type(push, R.id.etContent, "新品上市");
        click(push.findViewById(R.id.tvRight));
        MyPushActivity mine = open(zone, zone.findViewById(R.id.tvMyPush), MyPushActivity.class);
        ListView list = mine.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.tvContent);
        // Item 0 is the second push, so the list runs newest first.
        assertEquals("新品上市", first.getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.rbMerchant));
        ListView feed = null;
        // The merchant feed is a child fragment of tab0. The loop keeps the list of the last
        // MerchantCircleFragment it finds, and feed stays null if there is none.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("tab0").getChildFragmentManager().getFragments()) {
            feed = f instanceof MerchantCircleFragment ? (ListView) f.getView().findViewById(R.id.listView) : feed;
        }
        assertEquals(2, feed.getAdapter().getCount());
        // Feed items are the stored AVObjects themselves.
        assertEquals("新品上市", ((AVObject) feed.getAdapter().getItem(0)).getString("content"));
    }
}
