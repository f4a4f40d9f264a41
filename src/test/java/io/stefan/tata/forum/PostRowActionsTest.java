/*
 * Robolectric tests that work the forum's post rows through the app's own screens and then check
 * both the row views and the stored records. Each test seeds users, a topic and posts with the
 * ForumData helpers and opens the forum from MainActivity. For the hot list, a topic's two lists
 * and the followed topics' posts, the list is handed to rowActions. rowActions runs the same like,
 * report and delete sequence on whichever list it gets, and pointedTo turns the stored like or
 * report rows back into post titles.
 */
package io.stefan.tata.forum;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.PostsLikes;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.TopicsFollow;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.MyFollowTopicActivity;
import io.stefan.tata.ui.forum.PostsDetailActivity;
import io.stefan.tata.ui.forum.TopicDetailActivity;
import io.stefan.tata.ui.forum.TopicDetailAllFragment;
import io.stefan.tata.ui.forum.TopicDetailHotFragment;

import static io.stefan.tata.TestData.report;
import static io.stefan.tata.TestData.drag;
import static io.stefan.tata.forum.ForumData.*;
import static org.junit.Assert.assertEquals;

/**
 * Jobs 2 and 3: like and unlike from the list and the detail screen; report a post, delete one's own
 * (in the hot list, a topic's two lists and the followed topics' posts).
 */
@RunWith(AppTestRunner.class)
public class PostRowActionsTest {

    /**
     * Likes a post from the hot list, checks that the like survives a reload, then unlikes it on
     * the detail screen and checks that the list row and the stored praise counter follow.
     */
    @Test
    public void likeInListStaysAfterReloadAndUnlikeInDetailComesBack() {
        AVUser anna = user("13900000011", "安娜", false);
        post(anna, topic("电影"), "好电影", 0, 0);
        user("13900000012", "小明", true);
        MainActivity main = openForum();
        ListView list = hotList(main);
        // One tap must change two things: the row's count reads 1 and exactly one PostsLikes
        // record is saved.
        click(row(list, 0), R.id.tvLike);
        assertEquals("1", text(row(list, 0), R.id.tvLike));
        assertEquals(1, find(PostsLikes.CLASS_NAME).size());

        // Dragging the list's parent down by 600 reloads the list, so the count of 1 must come
        // back from the stored like and not only from the old row view.
        drag((View) list.getParent(), 600);
        assertEquals("1", text(row(list, 0), R.id.tvLike));

        // Opening row 0 starts PostsDetailActivity, and next builds it from main's pending intent
        // so the screen can be driven directly.
        clickRow(list, 0);
        PostsDetailActivity detail = next(main, PostsDetailActivity.class);
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.tvLike));
        TestData.click(detail.findViewById(R.id.tvLike));
        assertEquals("0", text(detail.getWindow().getDecorView(), R.id.tvLike));
        // ibLeft closes the detail screen, and returnTo brings main back so the list row can be
        // checked against the change made in detail.
        TestData.click(detail.findViewById(R.id.ibLeft));
        returnTo(main, detail);
        assertEquals("0", text(row(list, 0), R.id.tvLike));
        assertEquals(0, find(PostsLikes.CLASS_NAME).size());
        // The unlike also lowers the post's PRAISE from 1 back to 0, so both the like record and
        // the counter are undone.
        assertEquals(0, find(Posts.CLASS_NAME).get(0).getInt(Posts.PRAISE));
    }

    @Test
    public void rowActionsInTheHotList() {
        // posts(false) creates the posts newest first, so the list order cannot come from creation
        // time alone.
        AVObject[] posts = posts(false);
        rowActions(hotList(openForum()), posts);
    }

    @Test
    public void rowActionsInATopicsNewestList() {
        AVObject[] posts = posts(false);
        rowActions(list(topicScreen(), TopicDetailAllFragment.class), posts);
    }

    @Test
    public void rowActionsInATopicsHotList() {
        AVObject[] posts = posts(false);
        rowActions(list(topicScreen(), TopicDetailHotFragment.class), posts);
    }

    @Test
    public void rowActionsInTheFollowedTopicsPosts() {
        // posts(true) makes my post the oldest. The follow for the current user and the posts'
        // topic is saved before openForum so the followed-posts screen finds it when it loads.
        AVObject[] posts = posts(true);
        AVObject follow = new AVObject(TopicsFollow.CLASS_NAME);
        follow.put(TopicsFollow.USER, AVUser.getCurrentUser());
        follow.put(TopicsFollow.TOPIC, posts[0].getAVObject(Posts.TOPIC));
        TestData.save(follow);
        MainActivity main = openForum();
        // tvRight on the forum fragment opens MyFollowTopicActivity, whose listView is the list
        // under test.
        click(forum(main), R.id.tvRight);
        rowActions(next(main, MyFollowTopicActivity.class).findViewById(R.id.listView), posts);
    }

    /**
     * Switches the forum to its topics tab and opens row 0, which is the single topic that posts()
     * creates, then returns the started TopicDetailActivity.
     */
    private static TopicDetailActivity topicScreen() {
        MainActivity main = openForum();
        click(forum(main), R.id.rbTopics);
        clickRow(forum(main).findViewById(R.id.lvTopics), 0);
        return next(main, TopicDetailActivity.class);
    }

    /**
     * My post, Anna's that I liked before the lists load, her other one: in this order in every
     * list (most comments and likes first; made oldest first when mineOldest, else newest first).
     */
    private static AVObject[] posts(boolean mineOldest) {
        AVUser anna = user("13900000013", "安娜", false);
        AVUser me = user("13900000014", "我", true);
        AVObject topic = topic("电影");
        String[] titles = {"我的帖子", "安娜的帖子", "另一帖"};
        AVObject[] posts = new AVObject[3];
        for (int k = 0; k < 3; k++) {
            // i is k when mineOldest and 2 - k otherwise. Posts are therefore created in the order
            // 0, 1, 2 or 2, 1, 0, while posts[i] always holds title i.
            int i = mineOldest ? k : 2 - k;
            // Index 0 is my post and the others belong to the other user. The fourth argument
            // falls 3, 2, 1 with the index, so together with the PRAISE below the lists must show
            // index order whichever way the posts were created.
            posts[i] = post(i == 0 ? me : anna, topic, titles[i], 3 - i, 0);
        }
        // post() has already stored the post, so the PRAISE of 5 only reaches the store through
        // this second save.
        posts[0].put(Posts.PRAISE, 5);
        TestData.save(posts[0]);
        // This like on posts[1] is saved before any list loads, so the list must read it back
        // rather than learn it from a tap.
        AVObject like = new AVObject(PostsLikes.CLASS_NAME);
        like.put(PostsLikes.USER, me);
        like.put(PostsLikes.POST, posts[1]);
        TestData.save(like);
        return posts;
    }

    /**
     * Like mine, report Anna's and unlike it, delete mine: the rows below move up into the row
     * views above. Anna's keeps its count, can't be reported again, and the other post can.
     */
    private static void rowActions(ListView list, AVObject[] posts) {
        // All three titles must be in index order before any action, otherwise the row positions
        // used below would hit the wrong posts.
        assertEquals("我的帖子,安娜的帖子,另一帖", titles(list));
        click(row(list, 0), R.id.tvLike);
        // Reporting row 1 must leave its like count at 1, and the next tap unlikes it using the
        // like saved in posts().
        report(row(list, 1));
        assertEquals("1", text(row(list, 1), R.id.tvLike));
        click(row(list, 1), R.id.tvLike);
        assertEquals("0", text(row(list, 1), R.id.tvLike));
        // After one like and one unlike, the only PostsLikes record left points at my post.
        assertEquals("我的帖子", pointedTo(PostsLikes.CLASS_NAME, PostsLikes.POST, posts));

        // On my own row the report icon opens a popup with tvDelete. The confirm dialog's positive
        // button then deletes, and idle lets the queued work finish before the list is read.
        click(row(list, 0), R.id.ivReport);
        click(latestPopup(), R.id.tvDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // The deleted row is gone and the rows below move up, so row 0's view now shows posts[1]
        // and row 1 shows posts[2].
        assertEquals("安娜的帖子,另一帖", titles(list));
        for (AVObject post : find(Posts.CLASS_NAME)) {
            // The delete keeps the record and sets ACTIVE to 1 on my post alone; every other post
            // keeps 0.
            assertEquals(post.getObjectId().equals(posts[0].getObjectId()) ? 1 : 0, post.getInt(Posts.ACTIVE));
        }
        // Row 0's view last showed my liked post, so reading 0 proves it was rebound to posts[1],
        // whose like was removed.
        assertEquals("0", text(row(list, 0), R.id.tvLike));
        // The other post, now in row 1, can still be reported. Tapping report on row 0 again,
        // whose post was reported above, gives the toast instead of a second report.
        report(row(list, 1));
        click(row(list, 0), R.id.ivReport);
        assertEquals("你已经举报过了", TestData.toast());
        // Reports exist for posts[1] and posts[2], joined in the order of posts.
        assertEquals("安娜的帖子 另一帖", pointedTo(ReportInfo.CLASS_NAME, ReportInfo.POST, posts));
        assertEquals(2, find(ReportInfo.CLASS_NAME).get(0).getInt(ReportInfo.TYPE));
    }

    /** The titles of the posts that the class's rows point to by key, in the order of posts. */
    private static String pointedTo(String className, String key, AVObject[] posts) {
        StringBuilder sb = new StringBuilder();
        List<AVObject> rows = find(className);
        for (AVObject post : posts) {
            // The outer loop runs over posts, so the result follows the order of posts and not the
            // query order. A post pointed to by two rows is appended twice.
            for (AVObject row : rows) {
                if (row.getAVObject(key).getObjectId().equals(post.getObjectId())) {
                    sb.append(sb.length() == 0 ? "" : " ").append(post.getString(Posts.TITLE));
                }
            }
        }
        return sb.toString();
    }
}
