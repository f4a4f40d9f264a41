/*
 * Seeds a status by another user and one by the logged-in user, then works on the nearby feed
 * rows. It likes and unlikes the other user's status, reports it, and deletes its own. After each
 * step it checks both the row text and the stored records that VicinityData.find returns.
 */
package io.stefan.tata.vicinity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.StatusLikes;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.ui.MainActivity;

import static io.stefan.tata.vicinity.VicinityData.click;
import static io.stefan.tata.vicinity.VicinityData.contents;
import static io.stefan.tata.vicinity.VicinityData.find;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.vicinity.VicinityData.row;
import static io.stefan.tata.vicinity.VicinityData.status;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 4 in the feeds: like and unlike a status, report one, delete one's own. */
@RunWith(AppTestRunner.class)
public class LikeReportDeleteTest {

    @Test
    public void likeReportAndDelete() {
        AVObject annas = status(TestData.user("13800000004", "secret", "安娜", false), "安娜的动态", 0, 0, 1, 0);
        // The login makes "我" the current user. This status is saved after 安娜's, so it lists
        // first.
        AVObject mine = status(VicinityData.login("13800000005", "我"), "我的动态", 0, 0, 1, 0);
        MainActivity main = VicinityData.startMain();
        ListView listView = main.findViewById(R.id.listView);
        assertEquals("我的动态,安娜的动态", contents(listView));

        // Row 1 is 安娜's status.
        click(row(listView, 1), R.id.tvLike);
        assertEquals("1", likes(row(listView, 1)));
        // A row built fresh from the adapter, with a null convertView, must show the same count.
        // This proves the count lives in the adapter's data and not only in the tapped view.
        assertEquals("1", likes(listView.getAdapter().getView(1, null, listView)));
        List<AVObject> likes = find(StatusLikes.CLASS_NAME);
        assertEquals(1, likes.size());
        assertEquals(annas.getObjectId(), likes.get(0).getAVObject(StatusLikes.STATUS).getObjectId());
        // A second tap on the same row removes the like record.
        click(row(listView, 1), R.id.tvLike);
        assertEquals("0", likes(row(listView, 1)));
        assertEquals(0, find(StatusLikes.CLASS_NAME).size());

        TestData.report(row(listView, 1));
        List<AVObject> reports = find(ReportInfo.CLASS_NAME);
        assertEquals(1, reports.size());
        // A report made from a feed row is stored with type 1 and the reported status.
        assertEquals(1, reports.get(0).getInt(ReportInfo.TYPE));
        assertEquals(annas.getObjectId(), reports.get(0).getAVObject(ReportInfo.STATUS).getObjectId());

        // On your own row (row 0), the report icon opens a popup with a delete item. Delete then
        // asks for confirmation in an AlertDialog.
        click(row(listView, 0), R.id.ivReport);
        click(latestPopup(), R.id.tvDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete's save finish before the list and the records are checked.
        idle();
        assertEquals("安娜的动态", contents(listView));
        // The deleted status stays stored, with ACTIVE set to 1. 安娜's keeps 0.
        for (AVObject status : find(UserStatus.CLASS_NAME)) {
            assertEquals(status.getObjectId().equals(mine.getObjectId()) ? 1 : 0, status.getInt(UserStatus.ACTIVE));
        }
    }

    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.tvLike)).getText().toString();
    }

    /**
     * The popup is taken from the application shadow's latest PopupWindow.
     */
    private static View latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }
}
