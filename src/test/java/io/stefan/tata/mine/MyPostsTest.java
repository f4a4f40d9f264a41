/*
 * Robolectric UI tests for the two "my posts" lists reached from the Mine tab: circle statuses and
 * forum posts. Each test seeds rows for one user with saveRow, logs in, opens the Mine tab and
 * taps the entry. It then drives the rows and checks both the row text and how many stored rows
 * count finds afterwards. Several steps pass an already bound row view back into the adapter's
 * getView at another position, so a recycled view must act on the item it shows now. Deleting
 * always goes row menu, popup delete entry, then the confirm alert.
 */
package io.stefan.tata.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.common.PhotoViewActivity;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.PostsDetailActivity;
import io.stefan.tata.ui.mine.MyCircleActivity;
import io.stefan.tata.ui.mine.MyTopicActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.TestData.report;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MyPostsTest {

    /**
     * Presses the positive button of the newest dialog, so it must run right after the popup's
     * delete entry has raised the confirm alert.
     */
    private static void confirmDelete() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void myCircleListsLikesReportsAndDeletes() {
        AVUser me = user("13800000001", "小明");
        // Two statuses that start with praise 0, and the second is already liked through the
        // UserStatusLikes row saved below, so one row starts liked and one unliked.
        AVObject first = saveRow("UserStatus", "creater", me, "active", 0, "category", 0, "praise", 0, "content", "第一条");
        AVObject second = saveRow("UserStatus", "creater", me, "active", 0, "category", 0, "praise", 0, "content", "第二条");
        saveRow("UserStatusLikes", "user", me, "status", second);
        logIn(me);
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.rlMyCircle));
        MyCircleActivity circle = next(main, MyCircleActivity.class);
        ListView list = (ListView) circle.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the list order, so mine is the position of first. If item 0 is
        // second, then mine is 1 and 1 - mine is 0.
        int mine = ((AVObject) list.getAdapter().getItem(0)).getObjectId().equals(first.getObjectId()) ? 0 : 1;

        View row = row(list, mine);
        click(row.findViewById(R.id.tvLike));
        assertEquals("1", text(row, R.id.tvLike));
        // A fresh view built for the same position also shows 1, so the like is kept on the item,
        // not only in the tapped TextView.
        assertEquals("1", text(list.getAdapter().getView(mine, null, list), R.id.tvLike));
        assertEquals(1, count("UserStatusLikes", "status", first));

        // Filing a report from the row stores one ReportInfo row against the first status.
        report(row);
        assertEquals(1, count("ReportInfo", "status", first));

        // liked before the screen opened: shown liked, a tap unlikes it
        View liked = row(list, 1 - mine);
        assertEquals("1", text(liked, R.id.tvLike));
        click(liked.findViewById(R.id.tvLike));
        assertEquals("0", text(liked, R.id.tvLike));
        assertEquals(0, count("UserStatusLikes", "status", second));
        // liked again from that view; the view bound to the first status, liked, unlikes that one
        click(liked.findViewById(R.id.tvLike));
        // Rebinding the view that showed second to position mine makes it act for first, which was
        // liked at the start. So the tap unlikes first and leaves second's like (restored just
        // above) in place, giving counts 1 and 0.
        click(list.getAdapter().getView(mine, liked, list).findViewById(R.id.tvLike));
        assertEquals(1, count("UserStatusLikes", "status", second));
        assertEquals(0, count("UserStatusLikes", "status", first));
        // Binds the shared view back to the other status's position before the delete step.
        list.getAdapter().getView(1 - mine, liked, list);

        click(row(list, 1 - mine).findViewById(R.id.ivReport));
        click(popup().findViewById(R.id.tvDelete));
        confirmDelete();
        // Deleting takes the item out of the adapter (2 to 1) but keeps its stored row, now with
        // active 1, as the next line counts.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, count("UserStatus", "active", 1));
    }

    @Test
    public void myTopicListsPostsOpensPhotosLikesAndDeletes() {
        AVUser me = user("13800000001", "小明");
        AVObject topic = saveRow("ForumTopics", "title", "户外");
        // Four images with local file URLs, so the row's image count reads 4 and index 3 is the
        // last one.
        AVFile[] images = new AVFile[4];
        for (int i = 0; i < images.length; i++) {
            images[i] = new AVFile("p" + i + ".jpg", "file:///sdcard/p" + i + ".jpg", null);
        }
        AVObject post = saveRow("ForumPosts", "creater", me, "active", 0, "topic", topic, "title", "周末爬山",
                "images", Arrays.asList(images), "commentCount", 2, "praise", 0);
        saveRow("ForumPostsLikes", "user", me, "post", post);
        logIn(me);
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.tvMyTopic));
        MyTopicActivity topics = next(main, MyTopicActivity.class);
        ListView list = (ListView) topics.findViewById(R.id.listView);
        View row = row(list, 0);
        assertEquals("户外", text(row, R.id.tvLabel));
        assertEquals("周末爬山", text(row, R.id.tvTitle));
        // The count text is built from the image_count_format string resource, so the test formats
        // the same resource with 4.
        assertEquals(topics.getString(R.string.image_count_format, 4), text(row, R.id.tvImageNum));
        assertEquals("2", text(row, R.id.tvComment));

        click(row.findViewById(R.id.iv02));
        Intent photos = started(topics, PhotoViewActivity.class);
        // Tapping iv02 opens PhotoViewActivity at position 1, and the extra list carries all four
        // URLs in order.
        assertEquals(1, photos.getIntExtra("position", -1));
        assertEquals(images[3].getUrl(), photos.getStringArrayListExtra("list").get(3));

        // liked before the screen opened: a tap unlikes it, the next likes it again
        assertEquals("1", text(row, R.id.tvLike));
        click(row.findViewById(R.id.tvLike));
        assertEquals("0", text(row, R.id.tvLike));
        assertEquals(0, count("ForumPostsLikes", "post", post));
        click(row.findViewById(R.id.tvLike));
        assertEquals("1", text(row, R.id.tvLike));
        assertEquals(1, count("ForumPostsLikes", "post", post));

        // A tap on the item itself opens PostsDetailActivity with the post as the target
        // parcelable.
        shadowOf(list).performItemClick(0);
        assertEquals(post.getObjectId(), ((AVObject) started(topics, PostsDetailActivity.class)
                .getParcelableExtra("target")).getObjectId());

        click(row(list, 0).findViewById(R.id.ivReport));
        click(popup().findViewById(R.id.tvDelete));
        confirmDelete();
        assertEquals(0, list.getAdapter().getCount());
        // With its only post deleted, the list is empty and llEmpty is shown, while the stored
        // post stays with active 1.
        assertEquals(View.VISIBLE, topics.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(1, count("ForumPosts", "active", 1));
    }

    @Test
    public void myCircleRowViewsAndNextPage() {
        AVUser me = user("13800000001", "小明");
        // Eleven statuses: the first page shows ten and leaves one for the next page.
        for (int i = 0; i < 11; i++) {
            saveRow("UserStatus", "creater", me, "active", 0, "category", 0, "praise", 0, "content", "动态" + i);
        }
        logIn(me);
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.rlMyCircle));
        MyCircleActivity circle = next(main, MyCircleActivity.class);
        ListView list = (ListView) circle.findViewById(R.id.listView);
        assertEquals(10, list.getAdapter().getCount());

        // a status reported from a row view: the view bound to another status reports it, bound
        // back it refuses
        reportFromOneRowView(list, row(list, 0), 1);

        // a status deleted: the next page starts at the status after the first page's last
        deleteThenLoadMore(circle, list, 2);
        // Ten shown, one deleted leaves nine, and the next page adds the eleventh status, giving
        // ten again.
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void myTopicRowViewsAndNextPage() {
        AVUser me = user("13800000001", "小明");
        AVObject topic = saveRow("ForumTopics", "title", "户外");
        for (int i = 0; i < 11; i++) {
            saveRow("ForumPosts", "creater", me, "active", 0, "topic", topic, "title", "帖子" + i, "praise", 0);
        }
        logIn(me);
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.tvMyTopic));
        MyTopicActivity topics = next(main, MyTopicActivity.class);
        ListView list = (ListView) topics.findViewById(R.id.listView);
        assertEquals(10, list.getAdapter().getCount());
        AVObject post0 = (AVObject) list.getAdapter().getItem(0);
        AVObject post1 = (AVObject) list.getAdapter().getItem(1);

        // both liked; the first row's view bound to the second post unlikes that one
        View view = row(list, 0);
        click(view.findViewById(R.id.tvLike));
        click(row(list, 1).findViewById(R.id.tvLike));
        // Same pattern as the circle test: view is rebound to position 1, so its tap unlikes
        // post1, while post0 keeps the like from the first tap.
        click(list.getAdapter().getView(1, view, list).findViewById(R.id.tvLike));
        assertEquals(0, count("ForumPostsLikes", "post", post1));
        assertEquals(1, count("ForumPostsLikes", "post", post0));

        // a post reported from a row view: the view bound to another post reports it, bound back
        // it refuses
        reportFromOneRowView(list, view, 2);

        // a post deleted: the next page starts at the post after the first page's last
        deleteThenLoadMore(topics, list, 2);
        assertEquals(10, list.getAdapter().getCount());
    }

    /** Reports the first two items from one row view, then the first again: refused, with two reports of type stored. */
    private static void reportFromOneRowView(ListView list, View view, int type) {
        // The same view is rebound to position 0 and then to position 1, and each report is
        // stored, so type has two ReportInfo rows.
        report(list.getAdapter().getView(0, view, list));
        report(list.getAdapter().getView(1, view, list));
        assertEquals(2, count("ReportInfo", "type", type));
        // A third attempt from the view bound to position 0 gets the toast and adds no row.
        click(list.getAdapter().getView(0, view, list).findViewById(R.id.ivReport));
        assertEquals("你已经举报过了", TestData.toast());
        assertEquals(2, count("ReportInfo", "type", type));
    }

    /** Deletes the row at position, then scrolls to the end and pulls up for the next page. */
    private static void deleteThenLoadMore(Activity screen, ListView list, int position) {
        click(row(list, position).findViewById(R.id.ivReport));
        click(popup().findViewById(R.id.tvDelete));
        confirmDelete();
        // Selecting the last item and building its row puts the list at its end before the upward
        // drag on smartLayout asks for more.
        list.setSelection(list.getAdapter().getCount() - 1);
        row(list, list.getAdapter().getCount() - 1);
        TestData.drag(screen.findViewById(R.id.smartLayout), -300);
    }
}
