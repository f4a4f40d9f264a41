/*
 * Checks the notice page of the messages tab: data stored through TestData must appear there as
 * system conversations for the receiving user. Stored follows and likes must show as alerts, and a
 * stored SystemNotice as a notice. Each entry opens its own list screen and then the target of a
 * row, and its unread mark clears once it has been read. Each test stores its data first, logs in
 * as the receiver, and only then opens MainActivity. notices() opens the messages tab and then
 * clicks rbNotice inside it.
 */
package io.stefan.tata.message;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.PostsLikes;
import io.stefan.tata.po.SystemNotice;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.PostsDetailActivity;
import io.stefan.tata.ui.message.AlertActivity;
import io.stefan.tata.ui.message.NoticeDetailActivity;
import io.stefan.tata.ui.message.SystemNoticeActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;

import static io.stefan.tata.message.MessageData.inTab;
import static io.stefan.tata.message.MessageData.next;
import static io.stefan.tata.message.MessageData.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** System conversations in the messages tab's notice page: alerts of follows and likes, system notices. */
@RunWith(AppTestRunner.class)
public class NoticeTest {

    @Test
    public void followAndLikeShowAsAlerts() {
        AVUser anna = TestData.user("13900000001", "secret", "安娜", false);
        AVUser bob = TestData.user("13900000002", "secret", "鲍勃", false);
        // The post belongs to bob, so likes on it are addressed to him.
        AVObject post = new AVObject(Posts.CLASS_NAME);
        post.put(Posts.CREATER, bob);
        post.put(Posts.TITLE, "帖子");
        post.put(Posts.ACTIVE, 0);
        TestData.save(post);
        anna.followInBackground(bob.getObjectId(), null);
        // Both users like the post. Only anna's like shows below, so bob's like on his own post
        // makes no alert.
        for (AVUser liker : new AVUser[]{anna, bob}) {
            AVObject like = new AVObject(PostsLikes.CLASS_NAME);
            like.put(PostsLikes.USER, liker);
            like.put(PostsLikes.POST, post);
            TestData.save(like);
        }
        // Logs in as bob, the receiver of the follow and the like.
        MessageData.switchTo("13900000002");
        ActivityController<MainActivity> main = notices();
        ListView list = inTab(main, R.id.listView);
        assertEquals("提醒", texts(list, R.id.tvName));
        // Two unread alerts: anna's like and anna's follow.
        assertEquals("2", texts(list, R.id.tvUnread));
        // The tab label carries the total unread count in parentheses. It returns to plain "消息"
        // once the alerts are read.
        assertEquals("消息(2)", ((TextView) main.get().findViewById(R.id.rbTabMessage)).getText().toString());

        MessageData.clickItem(list, 0);
        AlertActivity alerts = next(main.get(), AlertActivity.class);
        ListView rows = alerts.findViewById(R.id.listView);
        assertEquals("安娜|安娜", texts(rows, R.id.tvName));
        // The like, saved after the follow, is listed first.
        assertEquals("赞了你的帖子|关注了你", texts(rows, R.id.tvContent));
        MessageData.clickItem(rows, 0);
        Intent open = shadowOf(alerts).getNextStartedActivity();
        assertEquals(PostsDetailActivity.class.getName(), open.getComponent().getClassName());
        // The post travels as a parcelable extra "target" and is compared by object id.
        assertEquals(post.getObjectId(), ((AVObject) open.getParcelableExtra("target")).getObjectId());
        MessageData.clickItem(rows, 1);
        // Row 1, the follow alert, opens the follower's page with her id under "id".
        assertEquals(anna.getObjectId(), next(alerts, PersonalActivity.class).getIntent().getStringExtra("id"));

        // Pause and resume refresh the list after the alerts screen has been opened, clearing both
        // the row's unread mark and the tab's count.
        main.pause().resume();
        TestData.idle();
        assertEquals("", texts(list, R.id.tvUnread));
        assertEquals("消息", ((TextView) main.get().findViewById(R.id.rbTabMessage)).getText().toString());
    }

    @Test
    public void systemNoticeOpensItsDetailAndCanBeDeleted() {
        // bob is logged in, and the notice, stored with no user, still shows as a system
        // conversation for him.
        MessageData.login("13900000002", "鲍勃");
        AVObject notice = new AVObject(SystemNotice.CLASS_NAME);
        notice.put(SystemNotice.TITLE, "维护通知");
        // The content holds HTML, and the detail screen must show it as plain text, "今晚维护".
        notice.put(SystemNotice.CONTENT, "<b>今晚</b>维护");
        TestData.save(notice);
        ActivityController<MainActivity> main = notices();
        ListView list = inTab(main, R.id.listView);
        assertEquals("系统通知", texts(list, R.id.tvName));

        MessageData.clickItem(list, 0);
        SystemNoticeActivity notices = next(main.get(), SystemNoticeActivity.class);
        assertEquals("维护通知", texts(notices.findViewById(R.id.listView), R.id.tvName));
        MessageData.clickItem(notices.findViewById(R.id.listView), 0);
        NoticeDetailActivity detail = next(notices, NoticeDetailActivity.class);
        assertEquals("维护通知", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("今晚维护", ((TextView) detail.findViewById(R.id.tvContent)).getText().toString());

        // long press deletes the notice conversation
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The deletion completes only after idle, leaving the list empty.
        TestData.idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The messages tab, its notice page shown. */
    private static ActivityController<MainActivity> notices() {
        ActivityController<MainActivity> main = MessageData.messagesTab();
        TestData.click(inTab(main, R.id.rbNotice));
        return main;
    }
}
