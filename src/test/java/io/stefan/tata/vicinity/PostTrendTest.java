/*
 * Logs in, posts a status with text and one picked image from the nearby feed, and passes the post
 * screen's result back to the main screen. It then checks the new row and the fields of the stored
 * status. A second post from the merchant feed is refused until a type is chosen, and then shows
 * up after a pull-down refresh.
 */
package io.stefan.tata.vicinity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.vicinity.MerchantCircleFragment;
import io.stefan.tata.ui.vicinity.PostTrendActivity;

import static io.stefan.tata.vicinity.VicinityData.click;
import static io.stefan.tata.vicinity.VicinityData.contents;
import static io.stefan.tata.TestData.drag;
import static io.stefan.tata.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: posting a status with text, an image and the position, from the nearby and merchant feeds. */
@RunWith(AppTestRunner.class)
public class PostTrendTest {

    @Test
    public void postedStatusShowsInItsFeed() {
        VicinityData.login("13800000003", "小明");
        MainActivity main = VicinityData.startMain();
        View screen = main.getWindow().getDecorView();

        // From the nearby feed, the add button starts the post screen for a result, passing type
        // 0.
        click(screen, R.id.fabAdd);
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, open.intent.getIntExtra("type", -1));
        PostTrendActivity post = Robolectric.buildActivity(PostTrendActivity.class, open.intent).setup().get();
        ((EditText) post.findViewById(R.id.etContent)).setText("今天天气真好");
        // The add-image button starts a picker for a result. It is answered with a file URI of a
        // test image.
        click(post.getWindow().getDecorView(), R.id.ivAddImage);
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestData.image("sun"))));
        // One picked image leaves two children in the image row.
        assertEquals(2, ((LinearLayout) post.findViewById(R.id.llImages)).getChildCount());
        click(post.getWindow().getDecorView(), R.id.tvRight);
        assertTrue(post.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // Hands the post screen's OK result to the main screen for the intent it started with.
        // Idling lets the reload that follows finish.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        idle();
        ListView listView = main.findViewById(R.id.listView);
        assertEquals("今天天气真好", contents(listView));
        AVObject saved = (AVObject) listView.getAdapter().getItem(0);
        // A new post is stored with ACTIVE 0, PRAISE 0 and CATEGORY 0, at the test latitude, with
        // one image.
        assertEquals(0, saved.getInt(UserStatus.ACTIVE));
        assertEquals(0, saved.getInt(UserStatus.PRAISE));
        assertEquals(0, saved.getInt(UserStatus.CATEGORY));
        assertEquals(VicinityData.LAT, saved.getAVGeoPoint(UserStatus.GEO).getLatitude(), 1e-6);
        assertEquals(1, saved.getList(UserStatus.IMAGES).size());

        // a merchant post needs its type
        click(screen, R.id.rbMerchant);
        View merchant = VicinityData.feed(main, MerchantCircleFragment.class);
        click(merchant, R.id.fabAdd);
        post = Robolectric.buildActivity(PostTrendActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) post.findViewById(R.id.etContent)).setText("KTV 八折");
        // Without a chosen type the merchant post is not sent, and the screen stays open.
        click(post.getWindow().getDecorView(), R.id.tvRight);
        assertFalse(post.isFinishing());
        RadioGroup types = post.findViewById(R.id.rgType);
        // Type child 1 is the one the feed row shows as KTV.
        types.getChildAt(1).performClick();
        click(post.getWindow().getDecorView(), R.id.tvRight);
        assertTrue(post.isFinishing());
        // No result is passed back to the main screen here, so a pull-down refresh on the merchant
        // feed loads the new post.
        drag(merchant.findViewById(R.id.smartLayout), 300);
        ListView merchantList = merchant.findViewById(R.id.listView);
        assertEquals("KTV 八折", contents(merchantList));
        View row = merchantList.getAdapter().getView(0, null, merchantList);
        assertEquals("KTV", ((TextView) row.findViewById(R.id.tvType)).getText().toString());
    }
}
