/*
 * Robolectric tests for the merchant's circle screen, opened from the merchant zone under the Mine
 * tab. Users and statuses are seeded with member, status and row; the circle is expected to list
 * statuses by users with the current user's invitation code. Rows are read through shown, which
 * idles the main looper and maps adapter positions to child views. Row views are rebound to other
 * positions with the adapter's getView, which checks that like and report state follows the bound
 * status rather than the view. A second test checks paging after a delete.
 */
package io.stefan.tata.merchant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.mine.AffiliatedCircleActivity;
import io.stefan.tata.ui.mine.MerchantZoneActivity;
import io.stefan.tata.ui.mine.MySubordinatesActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.drag;
import static io.stefan.tata.TestData.report;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the circle shows the statuses of the users who share the merchant's invitation code (and
 * not of others); like, report, delete of one's own; the subordinates A to Z, a tap opens the user.
 */
@RunWith(AppTestRunner.class)
public class AffiliatedCircleTest {

    /**
     * Creates a user who is not logged in. When code is null no invitationCode is set and the user
     * is not saved a second time.
     */
    private static AVUser member(String phone, String name, String code) {
        AVUser user = TestData.user(phone, "abc123", name, false);
        if (code != null) {
            user.put("invitationCode", code);
            TestData.save(user);
        }
        return user;
    }

    private static AVObject status(AVUser creater, String content) {
        // Saves a UserStatus with category, active and praise all 0.
        return row("UserStatus", "creater", creater, "content", content, "category", 0, "active", 0, "praise", 0);
    }

    private static String contents(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Reads the adapter's items rather than views, so statuses outside the visible area are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : ",").append(((AVObject) list.getAdapter().getItem(i)).getString("content"));
        }
        return sb.toString();
    }

    private static View shown(ListView list, int position) {
        // Runs the main looper for 100 ms so pending layout and loads settle. Subtracting the
        // first visible position turns an adapter position into a child index; getChildAt gives
        // null for a position that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void circleStatusesAndSubordinates() {
        // Two members share TATA01 and the third has no code, so that third user's status must not
        // appear.
        AVObject annas = status(member("13900000003", "安娜", "TATA01"), "安娜的动态");
        AVObject bobs = status(member("13900000004", "Bob", "TATA01"), "Bob 的动态");
        status(member("13900000005", "外人", null), "外人的动态");
        AVUser me = logIn("13900000001", "小李");
        // The current user gets the same code, is saved, and is approved with it before posting a
        // status.
        me.put("invitationCode", "TATA01");
        TestData.save(me);
        approve(me, "TATA01");
        AVObject mine = status(me, "小店开张");
        // A like on the second member's status is stored before the circle opens.
        row("UserStatusLikes", "user", me, "status", bobs);

        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        AffiliatedCircleActivity circle = open(zone, zone.findViewById(R.id.tvStatusOfCircle), AffiliatedCircleActivity.class);
        ListView list = circle.findViewById(R.id.listView);
        // Members' statuses are listed first, then the current user's; the user without the code
        // is left out.
        assertEquals("安娜的动态,Bob 的动态,小店开张", contents(list));

        click(shown(list, 0).findViewById(R.id.tvLike));
        assertEquals("1", ((TextView) shown(list, 0).findViewById(R.id.tvLike)).getText().toString());
        // The new like plus the one stored at the start give this user 2 like records.
        assertEquals(2, find("UserStatusLikes", "user", me).size());
        // Bob's, liked before the circle opened: a tap unlikes it and leaves the other like
        assertEquals("1", ((TextView) shown(list, 1).findViewById(R.id.tvLike)).getText().toString());
        click(shown(list, 1).findViewById(R.id.tvLike));
        assertEquals("0", ((TextView) shown(list, 1).findViewById(R.id.tvLike)).getText().toString());
        assertEquals(0, find("UserStatusLikes", "status", bobs).size());
        assertEquals(1, find("UserStatusLikes", "user", me).size());

        // Bob's reported; its row view bound to Anna's can report hers, bound back it refuses
        View view = shown(list, 1);
        // The first report from this view stores a ReportInfo of type 1.
        report(view);
        assertEquals(1, find("ReportInfo", "creater", me).get(0).getInt("type"));
        // getView(0, view, list) rebinds the same view to row 0, so the report goes to that
        // status. Rebinding it to row 1 and tapping report gives the toast, leaving 2 reports.
        report(list.getAdapter().getView(0, view, list));
        click(list.getAdapter().getView(1, view, list).findViewById(R.id.ivReport));
        assertEquals("你已经举报过了", TestData.toast());
        assertEquals(2, find("ReportInfo", "creater", me).size());

        // Deleting the user's own status goes through the report icon, the popup's delete item and
        // the confirm dialog.
        click(shown(list, 2).findViewById(R.id.ivReport));
        click(popup().findViewById(R.id.tvDelete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("安娜的动态,Bob 的动态", contents(list));
        assertEquals("1", ((TextView) shown(list, 0).findViewById(R.id.tvLike)).getText().toString());
        // The deleted status stays stored with active set to 1, and row 0 keeps its like count of
        // 1.
        assertEquals(1, find("UserStatus", "objectId", mine.getObjectId()).get(0).getInt("active"));
        // Bob's liked again; its row view bound to Anna's, liked at the start, unlikes hers
        View bobsView = shown(list, 1);
        click(bobsView.findViewById(R.id.tvLike));
        click(list.getAdapter().getView(0, bobsView, list).findViewById(R.id.tvLike));
        assertEquals(1, find("UserStatusLikes", "status", bobs).size());
        assertEquals(0, find("UserStatusLikes", "status", annas).size());

        MySubordinatesActivity subordinates = open(circle, circle.findViewById(R.id.tvRight), MySubordinatesActivity.class);
        ListView people = subordinates.findViewById(R.id.pinnedListView);
        // The 4 items interleave letter headers and users: "A" at 0, its user at 1, "B" at 2 and
        // its user at 3.
        assertEquals(4, people.getAdapter().getCount());
        assertEquals("A", people.getAdapter().getItem(0));
        assertEquals("B", people.getAdapter().getItem(2));
        // Clicking position 1, the user under "A", starts PersonalActivity with that user, whose
        // detail name is checked.
        people.performItemClick(null, 1, 1);
        Intent personal = shadowOf(subordinates).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), personal.getComponent().getClassName());
        assertEquals("安娜", ((AVUser) personal.getParcelableExtra("user")).getAVObject("detail").getString("name"));

    }

    @Test
    public void nextPageAfterADelete() {
        AVUser me = logIn("13900000001", "小李");
        me.put("invitationCode", "TATA01");
        TestData.save(me);
        approve(me, "TATA01");
        // 11 statuses by the current user, one more than the first page's 10 rows.
        for (int i = 0; i < 11; i++) {
            status(me, "动态" + i);
        }
        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        AffiliatedCircleActivity circle = open(zone, zone.findViewById(R.id.tvStatusOfCircle), AffiliatedCircleActivity.class);
        ListView list = circle.findViewById(R.id.listView);
        assertEquals(10, list.getAdapter().getCount());

        click(shown(list, 0).findViewById(R.id.ivReport));
        click(popup().findViewById(R.id.tvDelete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // the next page starts at the status after the first page's last
        list.setSelection(8);
        // Selecting position 8 and laying it out brings the list's end into view so the drag can
        // load more.
        shown(list, 8);
        // Dragging up by 300 loads the next page. The first page now holds 9 after the delete, and
        // the one status left makes 10; a page started at an offset of 10 would skip it.
        drag(circle.findViewById(R.id.smartLayout), -300);
        assertEquals(10, list.getAdapter().getCount());
    }

    private static View popup() {
        // The content view of the last PopupWindow shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
