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
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.PostsDetailActivity;

import static io.stefan.tata.forum.ForumData.*;
import static org.junit.Assert.assertEquals;

/** Jobs 2 and 3: like and unlike from the list and the detail screen; report a post, delete one's own. */
@RunWith(AppTestRunner.class)
public class PostRowActionsTest {

    @Test
    public void likeInListStaysAfterReloadAndUnlikeInDetailComesBack() {
        AVUser anna = user("13900000011", "安娜", false);
        post(anna, topic("电影"), "好电影", 0, 0);
        user("13900000012", "小明", true);
        MainActivity main = openForum();
        ListView list = hotList(main);
        click(row(list, 0), R.id.tvLike);
        assertEquals("1", text(row(list, 0), R.id.tvLike));
        assertEquals(1, find(PostsLikes.CLASS_NAME).size());

        drag((View) list.getParent(), 600);
        assertEquals("1", text(row(list, 0), R.id.tvLike));

        clickRow(list, 0);
        PostsDetailActivity detail = next(main, PostsDetailActivity.class);
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.tvLike));
        TestData.click(detail.findViewById(R.id.tvLike));
        assertEquals("0", text(detail.getWindow().getDecorView(), R.id.tvLike));
        TestData.click(detail.findViewById(R.id.ibLeft));
        returnTo(main, detail);
        assertEquals("0", text(row(list, 0), R.id.tvLike));
        assertEquals(0, find(PostsLikes.CLASS_NAME).size());
        assertEquals(0, find(Posts.CLASS_NAME).get(0).getInt(Posts.PRAISE));
    }

    @Test
    public void reportOnceAndDeleteOwnPost() {
        AVObject annas = post(user("13900000013", "安娜", false), topic("电影"), "安娜的帖子", 2, 0);
        AVObject mine = post(user("13900000014", "我", true), annas.getAVObject(Posts.TOPIC), "我的帖子", 1, 0);
        MainActivity main = openForum();
        ListView list = hotList(main);

        click(row(list, 0), R.id.ivReport);
        click(latestPopup(), R.id.tvReport);
        click(latestPopup(), R.id.tvConfirmReport);
        click(row(list, 0), R.id.ivReport);
        List<AVObject> reports = find(ReportInfo.CLASS_NAME);
        assertEquals(1, reports.size());
        assertEquals(2, reports.get(0).getInt(ReportInfo.TYPE));
        assertEquals(annas.getObjectId(), reports.get(0).getAVObject(ReportInfo.POST).getObjectId());
        assertEquals("你已经举报过了", TestData.toast());

        click(row(list, 1), R.id.ivReport);
        click(latestPopup(), R.id.tvDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals("安娜的帖子", titles(list));
        for (AVObject post : find(Posts.CLASS_NAME)) {
            assertEquals(post.getObjectId().equals(mine.getObjectId()) ? 1 : 0, post.getInt(Posts.ACTIVE));
        }
    }
}
