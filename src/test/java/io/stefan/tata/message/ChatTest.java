package io.stefan.tata.message;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import cn.leancloud.chatkit.LCChatKit;
import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.message.ConversationActivity;
import io.stefan.tata.ui.message.SearchContactActivity;
import io.stefan.tata.ui.message.SearchDialogueActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;

import static io.stefan.tata.message.MessageData.next;
import static io.stefan.tata.message.MessageData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat: from a user's page, the messages tab with unread counts, reading and answering, clearing. */
@RunWith(AppTestRunner.class)
public class ChatTest {

    @Test
    public void chatFromPageThenReadAndAnswer() {
        AVUser bob = TestData.user("13900000002", "secret", "鲍勃", false);
        AVUser anna = MessageData.login("13900000001", "安娜");
        PersonalActivity page = Robolectric.buildActivity(PersonalActivity.class,
                new Intent().putExtra("id", bob.getObjectId())).setup().get();
        TestData.idle();
        TestData.click(page.findViewById(R.id.tvDialogue));
        ConversationActivity chat = next(page, ConversationActivity.class);
        assertEquals("鲍勃", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        for (String text : new String[]{"你好", "在吗"}) {
            MessageData.type(chat, R.id.etMessage, text);
            TestData.click(chat.findViewById(R.id.tvSend));
        }
        assertEquals("你好|在吗", texts(chat.findViewById(R.id.listView), R.id.tvContent));

        MessageData.switchTo("13900000002");
        ActivityController<MainActivity> main = MessageData.messagesTab();
        ListView dialogues = main.get().findViewById(R.id.lvDialogue);
        assertEquals("安娜", texts(dialogues, R.id.tvName));
        assertEquals("在吗", texts(dialogues, R.id.tvContent));
        assertEquals("2", texts(dialogues, R.id.tvUnread));

        MessageData.clickItem(dialogues, 0);
        chat = next(main.get(), ConversationActivity.class);
        ListView messages = chat.findViewById(R.id.listView);
        assertEquals("你好|在吗", texts(messages, R.id.tvContent));
        assertEquals("安娜|安娜", texts(messages, R.id.tvName));
        MessageData.type(chat, R.id.etMessage, "我在");
        TestData.click(chat.findViewById(R.id.tvSend));
        assertEquals("你好|在吗|我在", texts(messages, R.id.tvContent));
        // the peer's avatar opens their page, from the conversation
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.ivAvatar).performClick();
        Intent peer = shadowOf(chat).getNextStartedActivity();
        assertEquals(anna.getObjectId(), peer.getStringExtra("id"));
        assertTrue(peer.hasExtra("from_conversation"));

        main.pause().resume();
        TestData.idle();
        assertEquals("", texts(dialogues, R.id.tvUnread));
        assertEquals("我在", texts(dialogues, R.id.tvContent));
        AVIMConversation seenByAnna = AVIMClient.getInstance(anna.getObjectId())
                .getConversation(((AVIMConversation) dialogues.getAdapter().getItem(0)).getConversationId());
        assertEquals(1, seenByAnna.getUnreadMessagesCount());

        // long press clears the conversation from the list
        dialogues.getOnItemLongClickListener().onItemLongClick(dialogues, null, 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestData.idle();
        assertEquals(0, dialogues.getAdapter().getCount());
    }

    @Test
    public void searchFindsConversationByPeerName() {
        AVUser bob = TestData.user("13900000002", "secret", "鲍勃", false);
        MessageData.login("13900000001", "安娜");
        AVIMClient client = LCChatKit.getInstance().getClient();
        client.createConversation(Collections.singletonList(bob.getObjectId()), "", null, false, true,
                new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation conversation, AVIMException e) {
                        AVIMTextMessage message = new AVIMTextMessage();
                        message.setText("你好");
                        conversation.sendMessage(message, new AVIMConversationCallback() {
                            @Override
                            public void done(AVIMException e) {
                            }
                        });
                    }
                });
        TestData.idle();
        ActivityController<MainActivity> main = MessageData.messagesTab();
        TestData.click(main.get().findViewById(R.id.tvSearch));
        SearchDialogueActivity search = next(main.get(), SearchDialogueActivity.class);
        ListView found = search.findViewById(R.id.listView);
        search(search, "鲍");
        assertEquals("鲍勃", texts(found, R.id.tvName));
        MessageData.clickItem(found, 0);
        ConversationActivity chat = next(search, ConversationActivity.class);
        assertEquals("你好", texts(chat.findViewById(R.id.listView), R.id.tvContent));
        search(search, "无此人");
        assertEquals(0, found.getAdapter().getCount());
    }

    /** Types into the search box and waits out its 500 ms pause. */
    private static void search(SearchDialogueActivity search, String text) {
        MessageData.type(search, R.id.editText, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestData.idle();
    }

    @Test
    public void contactsListFolloweesAtoZ() {
        AVUser[] others = {TestData.user("13900000003", "secret", "张三", false),
                TestData.user("13900000004", "secret", "Anna", false),
                TestData.user("13900000005", "secret", "李四", false)};
        AVUser bob = MessageData.login("13900000002", "鲍勃");
        for (AVUser other : others) {
            bob.followInBackground(other.getObjectId(), null);
        }
        TestData.idle();
        ActivityController<MainActivity> main = MessageData.messagesTab();
        TestData.click(main.get().getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.tvRight));
        SearchContactActivity contacts = next(main.get(), SearchContactActivity.class);
        ListView list = contacts.findViewById(R.id.pinnedListView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(row instanceof TextView ? ((TextView) row).getText() : ((TextView) row.findViewById(R.id.tvName)).getText()).append(' ');
        }
        assertEquals("A Anna L 李四 Z 张三 ", rows.toString());
        MessageData.clickItem(list, 5);
        ConversationActivity chat = next(contacts, ConversationActivity.class);
        assertEquals("张三", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
    }
}
