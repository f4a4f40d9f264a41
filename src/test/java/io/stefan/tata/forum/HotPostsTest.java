/*
 * Checks the forum tab's hot list built from saved Posts. Posts are seeded through ForumData with
 * chosen comment counts, the app is opened on the forum tab, and the list's adapter and rows are
 * read to check order, paging, refresh and thumbnail clicks. Drags on the list's parent act as the
 * pull gestures.
 */
package io.stefan.tata.forum;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.common.PhotoViewActivity;
import io.stefan.tata.po.Posts;
import io.stefan.tata.ui.MainActivity;

import static io.stefan.tata.TestData.drag;
import static io.stefan.tata.forum.ForumData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 8: the hot feed in the forum tab, its pages, refresh and thumbnails. */
@RunWith(AppTestRunner.class)
public class HotPostsTest {

    @Test
    public void feedSortsByCommentsPagesAndRefreshes() {
        AVUser user = user("13900000001", "小明", true);
        AVObject topic = topic("美食");
        // Twelve posts get 0 to 11 comments, plus one with 99 that is marked ACTIVE 1. The first
        // page shows ten posts, highest comment count first, and the inactive one is absent
        // despite its count.
        for (int i = 0; i < 12; i++) {
            post(user, topic, "帖子" + i, i, 0);
        }
        AVObject gone = post(user, topic, "已删除", 99, 0);
        gone.put(Posts.ACTIVE, 1);
        TestData.save(gone);
        MainActivity main = openForum();
        ListView list = hotList(main);
        assertEquals("帖子11,帖子10,帖子9,帖子8,帖子7,帖子6,帖子5,帖子4,帖子3,帖子2", titles(list));
        View row = row(list, 0);
        assertEquals("美食", text(row, R.id.tvLabel));
        assertEquals("11", text(row, R.id.tvComment));
        assertEquals(View.GONE, row.findViewById(R.id.llImage).getVisibility());

        // From the last row of the first page, an upward drag of 300 loads the next page, bringing
        // the total to twelve with the zero-comment post last.
        list.setSelection(9);
        row(list, 9);
        drag((View) list.getParent(), -300);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("帖子0", ((AVObject) list.getAdapter().getItem(11)).getString(Posts.TITLE));

        // A post with 50 comments is saved after loading; dragging down 600 from the top
        // refreshes, and it comes first because 50 beats 11.
        post(user, topic, "新帖", 50, 0);
        list.setSelection(0);
        row(list, 0);
        drag((View) list.getParent(), 600);
        assertEquals("新帖", text(row(list, 0), R.id.tvTitle));
    }

    @Test
    public void thumbnailOpensThePhotoViewerAtIt() {
        // The post has four images; iv02 is the second thumbnail, so the viewer opens at position
        // 1 with all four entries.
        post(user("13900000002", "小红", true), topic("旅行"), "四张图", 0, 4);
        MainActivity main = openForum();
        View row = row(hotList(main), 0);
        assertEquals("共4张", text(row, R.id.tvImageNum));
        click(row, R.id.iv02);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", 0));
        assertEquals(4, intent.getStringArrayListExtra("list").size());
    }
}
