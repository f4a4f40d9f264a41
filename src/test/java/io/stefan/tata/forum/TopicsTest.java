/*
 * Robolectric tests for the forum's topic features, driven from MainActivity's forum fragment. The
 * first test opens a topic from the topics tab, compares the order of its newest and hot lists,
 * follows the topic and checks the follow state that the topics list passes on when the topic is
 * opened again. The second test checks the empty state and content of the followed topics' posts,
 * the "my focus" list, and how follow taps on the topic screen add and remove TopicsFollow
 * records.
 */
package io.stefan.tata.forum;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.Topics;
import io.stefan.tata.po.TopicsFollow;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.forum.MyFollowTopicActivity;
import io.stefan.tata.ui.forum.TopicDetailActivity;
import io.stefan.tata.ui.forum.TopicDetailAllFragment;
import io.stefan.tata.ui.forum.TopicDetailHotFragment;

import static io.stefan.tata.forum.ForumData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the topic list, a topic's screen with follow and its two lists, "my focus", followed topics' posts. */
@RunWith(AppTestRunner.class)
public class TopicsTest {

    @Test
    public void topicScreenFollowsAndListsNewestAndHot() {
        AVUser anna = user("13900000041", "安娜", false);
        AVObject topic = topic("电影");
        AVObject old = post(anna, topic, "老帖", 0, 0);
        // The older post gets PRAISE 5 so it leads the hot list, while the newer one leads the
        // newest list.
        old.put(Posts.PRAISE, 5);
        TestData.save(old);
        post(anna, topic, "新帖", 0, 0);
        user("13900000042", "小明", true);
        MainActivity main = openForum();
        click(forum(main), R.id.rbTopics);
        ListView topics = forum(main).findViewById(R.id.lvTopics);
        clickRow(topics, 0);
        TopicDetailActivity screen = next(main, TopicDetailActivity.class);
        assertEquals("电影", text(screen.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("电影的简介", text(screen.getWindow().getDecorView(), R.id.tvHint));
        assertEquals("新帖,老帖", titles(list(screen, TopicDetailAllFragment.class)));
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestData.idle();
        assertEquals("老帖,新帖", titles(list(screen, TopicDetailHotFragment.class)));

        // Following changes the label and stores one TopicsFollow record.
        click(screen.getWindow().getDecorView(), R.id.tvFollowState);
        assertEquals("已关注", text(screen.getWindow().getDecorView(), R.id.tvFollowState));
        assertEquals(1, find(TopicsFollow.CLASS_NAME).size());
        // After going back and reopening the topic, the intent's "target" topic must carry
        // FOLLOW_STATE 1, so the topics list holds the follow made on the screen.
        screen.onBackPressed();
        returnTo(main, screen);
        clickRow(topics, 0);
        AVObject sent = shadowOf(main).getNextStartedActivity().getParcelableExtra("target");
        assertEquals(1, sent.getInt(Topics.FOLLOW_STATE));
    }

    @Test
    public void myFocusListAndFollowedTopicsPosts() {
        AVUser me = user("13900000043", "小明", true);
        AVObject films = topic("电影");
        post(me, films, "电影帖", 0, 0);
        post(me, topic("美食"), "美食帖", 0, 0);
        MainActivity main = openForum();
        click(forum(main), R.id.tvRight);
        MyFollowTopicActivity posts = next(main, MyFollowTopicActivity.class);
        // With no follows saved yet, the followed-posts screen shows its empty view.
        assertEquals(View.VISIBLE, posts.findViewById(R.id.llEmpty).getVisibility());

        // The follow is saved directly and the screen opened again, so the posts come from the
        // stored follow.
        AVObject follow = new AVObject(TopicsFollow.CLASS_NAME);
        follow.put(TopicsFollow.USER, me);
        follow.put(TopicsFollow.TOPIC, films);
        TestData.save(follow);
        click(forum(main), R.id.tvRight);
        posts = next(main, MyFollowTopicActivity.class);
        // Only the followed topic's post appears; the post in the other topic is left out.
        assertEquals("电影帖", titles(posts.findViewById(R.id.listView)));

        click(forum(main), R.id.rbFocus);
        ListView focus = forum(main).findViewById(R.id.lvFocus);
        assertEquals(1, focus.getAdapter().getCount());
        clickRow(focus, 0);
        // peek leaves the intent queued so next can still start it. Its "id" extra is the follow
        // record's id, not the topic's.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(follow.getObjectId(), intent.getStringExtra("id"));
        TopicDetailActivity screen = next(main, TopicDetailActivity.class);
        // Two taps unfollow and follow again, so after going back the focus list must still hold
        // the topic.
        click(screen.getWindow().getDecorView(), R.id.tvFollowState);
        click(screen.getWindow().getDecorView(), R.id.tvFollowState);
        click(screen.getWindow().getDecorView(), R.id.ibLeft);
        returnTo(main, screen);
        clickRow(focus, 0);
        screen = next(main, TopicDetailActivity.class);
        // One tap on the reopened screen unfollows. Back in main, the focus list is empty and no
        // TopicsFollow record remains.
        click(screen.getWindow().getDecorView(), R.id.tvFollowState);
        click(screen.getWindow().getDecorView(), R.id.ibLeft);
        returnTo(main, screen);
        assertEquals(0, focus.getAdapter().getCount());
        assertEquals(0, find(TopicsFollow.CLASS_NAME).size());
    }
}
