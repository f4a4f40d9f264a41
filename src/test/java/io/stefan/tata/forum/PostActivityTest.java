/*
 * Walks the new-post flow end to end. The forum tab's add button starts PostActivity, which
 * refuses to save without a topic. The test then picks a topic from a dialog list, fills title and
 * content, and adds one camera photo. After saving, it reads the Posts rows back from the store to
 * check fields and counters, and refreshes the hot list to see the new post.
 */
package io.stefan.tata.forum;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.Posts;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.PostActivity;

import static io.stefan.tata.TestData.drag;
import static io.stefan.tata.forum.ForumData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: write a post from the forum tab (topic picked, one photo from the camera). */
@RunWith(AppTestRunner.class)
public class PostActivityTest {

    @Test
    public void newPostIsSavedAndShowsInTheFeed() {
        // The topic is saved before the screen opens so it can be item 0 of the picker dialog, as
        // the topic check at the end requires.
        AVObject topic = topic("美食");
        AVUser me = user("13900000021", "小明", true);
        MainActivity main = openForum();
        click(forum(main), R.id.fabAdd);
        PostActivity post = next(main, PostActivity.class);

        // tvRight is found from the decor view; pressing it before a topic is chosen only shows
        // the toast and saves nothing.
        click(post.getWindow().getDecorView(), R.id.tvRight);
        assertEquals("请选择话题", TestData.toast());
        click(post.getWindow().getDecorView(), R.id.tvTopic);
        ListView topics = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter builds the one for position 0.
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        ((EditText) post.findViewById(R.id.etTitle)).setText("红烧肉");
        ((EditText) post.findViewById(R.id.etContent)).setText("做法如下");
        click(post.getWindow().getDecorView(), R.id.tvAddImage);
        TestData.click(((ViewGroup) latestPopup().findViewById(R.id.llItems)).getChildAt(0));
        // The camera is started for result, and a RESULT_OK with a file extra attaches that photo
        // to the post.
        ShadowActivity.IntentForResult camera = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(VirtualCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("file", TestData.image("photo")));
        click(post.getWindow().getDecorView(), R.id.tvRight);

        // Saving finishes the screen, and exactly one Posts row exists afterwards.
        assertTrue(post.isFinishing());
        List<AVObject> posts = find(Posts.CLASS_NAME);
        assertEquals(1, posts.size());
        AVObject saved = posts.get(0);
        assertEquals("做法如下", saved.getString(Posts.CONTENT));
        assertEquals(me.getObjectId(), saved.getAVUser(Posts.CREATER).getObjectId());
        assertEquals(topic.getObjectId(), saved.getAVObject(Posts.TOPIC).getObjectId());
        assertEquals(1, saved.getList(Posts.IMAGES).size());
        // A new post starts with ACTIVE, PRAISE and COMMENT_COUNT all at 0, read back as strings
        // and joined for one compare.
        assertEquals("0 0 0", saved.getString(Posts.ACTIVE) + " " + saved.getString(Posts.PRAISE) + " "
                + saved.getString(Posts.COMMENT_COUNT));

        // Dragging down on the list's parent refreshes the hot list, and the new post is its only
        // row.
        ListView list = hotList(main);
        drag((android.view.View) list.getParent(), 600);
        assertEquals("红烧肉", titles(list));
    }
}
