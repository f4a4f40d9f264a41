/*
 * Checks help and feedback from Settings. Stored SystemHelp rows must list as questions, and a
 * tapped question must open its answer. The feedback screen must refuse empty or blank text and
 * save an ErrorFeedback row linked to the logged-in user once real text is sent.
 */
package io.stefan.tata.mine;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.mine.FeedbackActivity;
import io.stefan.tata.ui.mine.HelpActivity;
import io.stefan.tata.ui.mine.HelpDetailActivity;
import io.stefan.tata.ui.mine.SettingsActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HelpFeedbackTest {

    @Test
    public void questionsOpenTheirAnswersAndFeedbackIsSaved() {
        // saveRow takes alternating key and value pairs, so each row stores one question and its
        // answer.
        saveRow("SystemHelp", "question", "怎么改昵称？", "answer", "在我的-编辑资料里改。");
        saveRow("SystemHelp", "question", "怎么退出？", "answer", "在设置里点退出登录。");
        AVUser me = user("13800000001", "小明");
        logIn(me);
        SettingsActivity settings = openSettings();
        click(settings.findViewById(R.id.tvHelpAndFeedback));
        HelpActivity help = next(settings, HelpActivity.class);

        ListView list = (ListView) help.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Questions keep the order they were saved in, so row 1 is the second one.
        assertEquals("怎么退出？", ((TextView) row(list, 1)).getText().toString());
        shadowOf(list).performItemClick(1);
        HelpDetailActivity detail = next(help, HelpDetailActivity.class);
        assertEquals("怎么退出？", text(detail, R.id.tvQuestion));
        assertEquals("在设置里点退出登录。", text(detail, R.id.tvAnswer));

        click(help.findViewById(R.id.tvRight));
        FeedbackActivity feedback = next(help, FeedbackActivity.class);
        // Sending with no text leaves the screen open.
        click(feedback.findViewById(R.id.tvRight));
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.editText)).setText("  ");
        click(feedback.findViewById(R.id.tvRight));
        assertFalse(feedback.isFinishing());
        assertEquals(0, count("ErrorFeedback", "creater", me));
        ((EditText) feedback.findViewById(R.id.editText)).setText("发帖时闪退");
        click(feedback.findViewById(R.id.tvRight));
        // Real text finishes the screen, and the stored row's creater is the logged-in user.
        assertTrue(feedback.isFinishing());
        assertEquals(me.getObjectId(), first("ErrorFeedback", "content", "发帖时闪退").getAVUser("creater").getObjectId());
    }
}
