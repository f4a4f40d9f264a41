/*
 * Robolectric tests for the post detail screen, each opened through openDetail by tapping row 0 of
 * the hot list. Comments and replies are typed into the latest popup by send, deletes go through
 * the first item of the latest dialog in deleteInDialog, and shown reads back the comment list's
 * visible contents in order. After going back with ibLeft and returnTo, the tests check that the
 * hot list row shows the comment and like counts the detail screen changed.
 */
package io.stefan.tata.forum;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.CommentsReplies;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.PostsComments;
import io.stefan.tata.po.PostsLikes;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.PostsDetailActivity;

import static io.stefan.tata.forum.ForumData.*;
import static org.junit.Assert.assertEquals;

/**
 * Job 5: the post detail screen: author, follow, photos, comments and replies, deletes by the author;
 * back in the list, the post's comment count and like.
 */
@RunWith(AppTestRunner.class)
public class PostsDetailTest {

    @Test
    public void followCommentAndReply() {
        AVUser anna = user("13900000031", "安娜", false);
        // The post's last argument is 2, and the detail screen's photo grid is expected to hold 2
        // items.
        AVObject post = post(anna, topic("旅行"), "去西藏", 0, 2);
        AVUser me = user("13900000032", "小明", true);
        // The like is saved before the forum opens, so the list row reads 1 at the end without any
        // tap on the detail screen.
        AVObject like = new AVObject(PostsLikes.CLASS_NAME);
        like.put(PostsLikes.USER, me);
        like.put(PostsLikes.POST, post);
        TestData.save(like);
        MainActivity main = openForum();
        PostsDetailActivity detail = openDetail(main);
        View screen = detail.getWindow().getDecorView();
        assertEquals("去西藏", text(screen, R.id.tvPostsTitle));
        assertEquals("安娜", text(screen, R.id.tvName));
        assertEquals(2, ((GridView) detail.findViewById(R.id.gridView)).getAdapter().getCount());
        // Following the author changes the label and stores exactly one _Followee record.
        click(screen, R.id.tvFollow);
        assertEquals("已关注", text(screen, R.id.tvFollow));
        assertEquals(1, find("_Followee").size());

        // The screen's tvComment opens the input popup that send fills and submits.
        click(screen, R.id.tvComment);
        send("第一");
        ExpandableListView comments = detail.findViewById(R.id.fixedExpandableListView);
        assertEquals(1, comments.getExpandableListAdapter().getGroupCount());
        // getGroupView with a null convertView builds a fresh view for comment 0. Its tvComment
        // starts a reply to that comment instead of a new comment.
        View group = comments.getExpandableListAdapter().getGroupView(0, true, null, comments);
        click(group, R.id.tvComment);
        send("同去");
        assertEquals(1, comments.getExpandableListAdapter().getChildrenCount(0));
        List<AVObject> replies = find(CommentsReplies.CLASS_NAME);
        // The reply stores the current user both as CREATER and by name.
        assertEquals(me.getObjectId(), replies.get(0).getAVUser(CommentsReplies.CREATER).getObjectId());
        assertEquals("小明", replies.get(0).getString(CommentsReplies.NAME));
        assertEquals("第一", find(PostsComments.CLASS_NAME).get(0).getString(PostsComments.CONTENT));

        // The tvComment beside tvLike is the post-level comment button, so this adds a second
        // top-level comment.
        click((View) detail.findViewById(R.id.tvLike).getParent(), R.id.tvComment);
        send("第二");
        // Group 0 is now the newer comment, so this reply is attached to it and not to the first
        // one.
        click(comments.getExpandableListAdapter().getGroupView(0, true, null, comments), R.id.tvComment);
        send("好");
        // Newest comment first, each followed by its own replies: the second comment and its
        // reply, then the first comment and its reply.
        assertEquals("第二,好,第一,同去", shown(comments));
        TestData.click(detail.findViewById(R.id.ibLeft));
        returnTo(main, detail);
        // The row counts 2, so the two replies are not added to the post's comment count.
        assertEquals("2", text(row(hotList(main), 0), R.id.tvComment));
        assertEquals("1", text(row(hotList(main), 0), R.id.tvLike));
    }

    @Test
    public void authorDeletesReplyAndCommentByLongPress() {
        // The commenter is created first and not logged in. The post's author is the one logged
        // in, and that user deletes the other user's comments.
        AVUser me = user("13900000033", "小明", false);
        AVUser anna = user("13900000034", "安娜", true);
        AVObject post = post(anna, topic("旅行"), "去西藏", 0, 0);
        AVObject comment = comment(me, post, "第一");
        AVObject reply = new AVObject(CommentsReplies.CLASS_NAME);
        reply.put(CommentsReplies.CREATER, anna);
        reply.put(CommentsReplies.CONTENT, "谢谢");
        reply.put(CommentsReplies.COMMENT, comment);
        TestData.save(reply);
        comment(me, post, "第二");
        MainActivity main = openForum();
        PostsDetailActivity detail = openDetail(main);
        ExpandableListView comments = detail.findViewById(R.id.fixedExpandableListView);
        // Newest comment first, and the author's reply shown under the older comment.
        assertEquals("第二,第一,谢谢", shown(comments));

        // Long-pressing row 0, the newer comment, and taking the dialog's first item deletes it;
        // the remaining rows then shift up.
        row(comments, 0).performLongClick();
        deleteInDialog();
        assertEquals("第一,谢谢", shown(comments));
        // Row 1 is now the reply, so this deletes the reply. Group 0 keeps its comment but has no
        // children left, and no reply is stored.
        row(comments, 1).performLongClick();
        deleteInDialog();
        assertEquals(0, comments.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(0, find(CommentsReplies.CLASS_NAME).size());
        row(comments, 0).performLongClick();
        deleteInDialog();
        assertEquals(0, comments.getExpandableListAdapter().getGroupCount());
        assertEquals(0, find(PostsComments.CLASS_NAME).size());
        TestData.click(detail.findViewById(R.id.ibLeft));
        returnTo(main, detail);
        // With every comment deleted, the list row's comment count is back to 0.
        assertEquals("0", text(row(hotList(main), 0), R.id.tvComment));
    }

    @Test
    public void likeAfterLoggingInOnTheScreenCountsOnFromThePost() {
        AVObject post = post(user("13900000035", "安娜", false), topic("旅行"), "去西藏", 0, 0);
        // PRAISE is set to 3 after creation and saved again, so the count starts from the stored
        // post.
        post.put(Posts.PRAISE, 3);
        TestData.save(post);
        PostsDetailActivity detail = openDetail(openForum());
        assertEquals("3", text(detail.getWindow().getDecorView(), R.id.tvLike));
        // The user logs in only after the detail screen is open. The like must then count on from
        // 3 to 4 and save one PostsLikes record.
        user("13900000036", "小明", true);
        TestData.click(detail.findViewById(R.id.tvLike));
        assertEquals("4", text(detail.getWindow().getDecorView(), R.id.tvLike));
        assertEquals(1, find(PostsLikes.CLASS_NAME).size());
    }

    private static AVObject comment(AVUser creater, AVObject post, String content) {
        AVObject comment = new AVObject(PostsComments.CLASS_NAME);
        comment.put(PostsComments.CREATER, creater);
        comment.put(PostsComments.CONTENT, content);
        comment.put(PostsComments.POST, post);
        return TestData.save(comment);
    }

    /** The comments and replies the list shows, in order. */
    private static String shown(ExpandableListView comments) {
        // row is called before the child views are walked; its result is not kept.
        row(comments, 0);
        StringBuilder sb = new StringBuilder();
        // Only the child views that currently exist are read, so items never laid out are not
        // included. Group and reply views alike count if they hold tvContent, and any view without
        // it is skipped.
        for (int i = 0; i < comments.getChildCount(); i++) {
            TextView content = comments.getChildAt(i).findViewById(R.id.tvContent);
            if (content != null) {
                sb.append(sb.length() == 0 ? "" : ",").append(content.getText());
            }
        }
        return sb.toString();
    }

    private static PostsDetailActivity openDetail(MainActivity main) {
        clickRow(hotList(main), 0);
        return next(main, PostsDetailActivity.class);
    }

    private static void send(String text) {
        // The latest popup is the input popup opened by the click just before send.
        View pop = latestPopup();
        ((EditText) pop.findViewById(R.id.editText)).setText(text);
        click(pop, R.id.tvSend);
    }

    private static void deleteInDialog() {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first item of the latest AlertDialog's list, which is the delete action here,
        // then idles so the delete finishes before the caller checks.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        TestData.idle();
    }
}
