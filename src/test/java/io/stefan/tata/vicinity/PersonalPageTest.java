/*
 * Opens another user's page from a feed row and checks the profile fields and that user's
 * statuses. It then likes, unlikes and reports those statuses, including through row views rebound
 * to other positions. Finally it follows and unfollows, starts a chat, and uses the top-right menu
 * to report and to block, then reopens the page to lift the block. Every step is checked against
 * both the screen and the stored records.
 */
package io.stefan.tata.vicinity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import cn.leancloud.chatkit.utils.LCIMConstants;
import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.ConversationBlackList;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.StatusLikes;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.message.ConversationActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;

import static io.stefan.tata.TestData.report;
import static io.stefan.tata.vicinity.VicinityData.click;
import static io.stefan.tata.vicinity.VicinityData.contents;
import static io.stefan.tata.vicinity.VicinityData.find;
import static io.stefan.tata.vicinity.VicinityData.row;
import static io.stefan.tata.vicinity.VicinityData.status;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5 (and job 4 on the page): a user's page from a feed row, follow, message, report, block, like. */
@RunWith(AppTestRunner.class)
public class PersonalPageTest {

    @Test
    public void userPage() {
        AVUser anna = TestData.user("13800000006", "secret", "安娜", false);
        // Two statuses by 安娜, and 动态2 is saved later, so it lists first.
        AVObject liked = status(anna, "动态1", 0, 0, 1, 0);
        AVObject other = status(anna, "动态2", 0, 0, 1, 0);
        AVUser me = VicinityData.login("13800000007", "我");
        // A like by the current user is stored before the page opens, so the page must load it as
        // already liked.
        AVObject like = new AVObject(StatusLikes.CLASS_NAME);
        like.put(StatusLikes.USER, me);
        like.put(StatusLikes.STATUS, liked);
        TestData.save(like);
        MainActivity main = VicinityData.startMain();

        // Tapping the head area of row 0 starts an activity. That intent is used to build the
        // page.
        click(row(main.findViewById(R.id.listView), 0), R.id.flHead);
        Intent open = shadowOf(main).getNextStartedActivity();
        PersonalActivity page = Robolectric.buildActivity(PersonalActivity.class, open).setup().get();
        TestData.idle();
        assertEquals("安娜", text(page, R.id.tvName));
        // The profile is expected to show an age of this year minus 1990.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990), text(page, R.id.tvAge));
        assertEquals("摩羯座", text(page, R.id.tvConstellation));
        assertEquals("北京市", text(page, R.id.tvArea));
        assertEquals("你好", text(page, R.id.tvIntro));
        ListView listView = page.findViewById(R.id.listView);
        assertEquals("动态2,动态1", contents(listView));

        click(row(listView, 0), R.id.tvLike);
        // The pre-stored like plus this new one on 动态2.
        assertEquals(2, find(StatusLikes.CLASS_NAME).size());
        assertEquals("1", ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.tvLike)).getText().toString());
        // liked before the page opened: shown liked, a tap unlikes it and leaves the other like
        assertEquals("1", like(row(listView, 1)).getText().toString());
        click(row(listView, 1), R.id.tvLike);
        assertEquals("0", like(row(listView, 1)).getText().toString());
        // After the unlike, the only like left is the one on 动态2.
        assertEquals(other.getObjectId(), find(StatusLikes.CLASS_NAME).get(0).getAVObject(StatusLikes.STATUS).getObjectId());
        click(row(listView, 0), R.id.tvLike);
        assertEquals(0, find(StatusLikes.CLASS_NAME).size());

        // a status reported from a row view: that view bound to the other status reports it, and
        // bound back it refuses
        View view = row(listView, 0);
        report(view);
        report(listView.getAdapter().getView(1, view, listView));
        click(listView.getAdapter().getView(0, view, listView), R.id.ivReport);
        assertEquals("你已经举报过了", TestData.toast());
        assertEquals(2, find(ReportInfo.CLASS_NAME).size());

        // both liked: a row view bound to the other status unlikes that one
        click(row(listView, 0), R.id.tvLike);
        click(row(listView, 1), R.id.tvLike);
        // Row 0's view, rebound to position 1 (动态1), unlikes 动态1 and leaves only 动态2's like.
        click(listView.getAdapter().getView(1, row(listView, 0), listView), R.id.tvLike);
        List<AVObject> likes = find(StatusLikes.CLASS_NAME);
        assertEquals(1, likes.size());
        assertEquals(other.getObjectId(), likes.get(0).getAVObject(StatusLikes.STATUS).getObjectId());

        View screen = page.getWindow().getDecorView();
        // Each tap toggles the follow label between the concerned and concern strings.
        click(screen, R.id.tvFollow);
        assertEquals(page.getString(R.string.concerned), text(page, R.id.tvFollow));
        click(screen, R.id.tvFollow);
        assertEquals(page.getString(R.string.concern), text(page, R.id.tvFollow));

        // The chat button starts ConversationActivity with 安娜's id as the peer.
        click(screen, R.id.tvDialogue);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(anna.getObjectId(), chat.getStringExtra(LCIMConstants.PEER_ID));

        // Menu item 0 adds a third report, with type 3 and the page's user.
        menu(page, 0);
        List<AVObject> reports = find(ReportInfo.CLASS_NAME);
        assertEquals(3, reports.get(2).getInt(ReportInfo.TYPE));
        assertEquals(anna.getObjectId(), reports.get(2).getAVObject(ReportInfo.USER).getObjectId());

        // Menu item 1 stores a block of 安娜 created by the current user.
        menu(page, 1);
        List<AVObject> blocks = find(ConversationBlackList.CLASS_NAME);
        assertEquals(anna.getObjectId(), blocks.get(0).getString(ConversationBlackList.USER_ID));
        assertEquals(me.getObjectId(), blocks.get(0).getAVObject(ConversationBlackList.CREATER).getObjectId());

        // opened again (by id): the block is found, and the same item lifts it
        page = Robolectric.buildActivity(PersonalActivity.class,
                new Intent().putExtra("id", anna.getObjectId())).setup().get();
        TestData.idle();
        menu(page, 1);
        assertEquals(0, find(ConversationBlackList.CLASS_NAME).size());
    }

    private static String text(PersonalActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static TextView like(View row) {
        return row.findViewById(R.id.tvLike);
    }

    /** The report menu (top right), then its item. */
    private static void menu(PersonalActivity page, int item) {
        click(page.getWindow().getDecorView(), R.id.ibRight);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(R.id.llItems)).getChildAt(item).performClick();
        TestData.idle();
    }
}
