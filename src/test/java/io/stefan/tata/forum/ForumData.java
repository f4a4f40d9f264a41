package io.stefan.tata.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.Topics;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.TopicDetailActivity;
import io.stefan.tata.util.DataUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Setup for the forum tests: users, topics and posts through the stand-ins, and the forum tab. */
final class ForumData {
    private ForumData() {
    }

    /** A signed-up user, logged in (nickname cached as the app does after login) or not. */
    static AVUser user(String phone, String name, boolean login) {
        AVUser user = TestData.user(phone, "secret", name, login);
        DataUtil.getInstance().loadUserDetail(null);
        TestData.idle();
        return user;
    }

    static AVObject topic(String title) {
        AVObject topic = new AVObject(Topics.CLASS_NAME);
        topic.put(Topics.TITLE, title);
        topic.put(Topics.SUB_TITLE, title + "的简介");
        return TestData.save(topic);
    }

    /** An active post with that many comments and images; each one a little newer than the last. */
    static AVObject post(AVUser creater, AVObject topic, String title, int comments, int images) {
        AVObject post = new AVObject(Posts.CLASS_NAME);
        post.put(Posts.CREATER, creater);
        post.put(Posts.TOPIC, topic);
        post.put(Posts.TITLE, title);
        post.put(Posts.CONTENT, title + "的内容");
        List<AVFile> files = new ArrayList<>();
        for (int i = 0; i < images; i++) {
            File f = TestData.image(title + i);
            try {
                files.add(AVFile.withAbsoluteLocalPath(f.getName(), f.getAbsolutePath()));
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        post.put(Posts.IMAGES, files);
        post.put(Posts.ACTIVE, 0);
        post.put(Posts.PRAISE, 0);
        post.put(Posts.COMMENT_COUNT, comments);
        SystemClock.sleep(2);
        return TestData.save(post);
    }

    /** The app started and its forum tab opened. */
    static MainActivity openForum() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.click(main.findViewById(R.id.rbTabForum));
        return main;
    }

    /** The forum tab's own view. */
    static View forum(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("tab1").getView();
    }

    /** The list of the forum tab's hot posts. */
    static ListView hotList(MainActivity main) {
        Fragment forum = main.getSupportFragmentManager().findFragmentByTag("tab1");
        return forum.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
    }

    /** The list of a topic screen's page of that type. */
    static ListView list(TopicDetailActivity screen, Class<? extends Fragment> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /** The row the list shows at this position, after a layout pass. */
    static View row(ListView listView, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View parent, int id) {
        TestData.click(parent.findViewById(id));
    }

    static void clickRow(ListView listView, int position) {
        listView.performItemClick(row(listView, position), position, 0);
        TestData.idle();
    }

    /** The titles of the posts (or topics) the list holds, in order. */
    static String titles(ListView listView) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : ",").append(((AVObject) listView.getAdapter().getItem(i)).getString(Posts.TITLE));
        }
        return sb.toString();
    }

    /** The screen that from started last (checked to be of that class), created with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        TestData.idle();
        return screen;
    }

    /** Hands the finished screen's result to the screen that started it for result. */
    static void returnTo(Activity caller, Activity finished) {
        assertEquals(true, finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        TestData.idle();
    }

    /** Every row of the class in the store. */
    static List<AVObject> find(String className) {
        List<AVObject> rows = new ArrayList<>();
        new AVQuery<>(className).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                rows.addAll(list);
            }
        });
        TestData.idle();
        return rows;
    }

    static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
