package io.stefan.tata.message;

import android.content.Intent;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.leancloud.chatkit.utils.LCIMConstants;
import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.message.ConversationActivity;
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
        assertEquals("鲍勃", ((android.widget.TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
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
}
