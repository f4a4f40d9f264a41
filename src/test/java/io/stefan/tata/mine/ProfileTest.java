/*
 * Robolectric tests for the profile screen and its field editor. Text fields take a round trip.
 * clickForRequest records the intent ProfileActivity starts for a result, and edit builds
 * EditProfileActivity on that intent. save then types, taps save and feeds the editor's result
 * code and intent back into the profile. Birthday, area and avatar go through a date dialog, an
 * area dialog, a popup menu and the cropper instead. Each change is checked both on screen and in
 * the stored UserDetail row, and a second test covers a profile opened from login.
 */
package io.stefan.tata.mine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.avos.avoscloud.AVUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.EditProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ProfileTest {

    /**
     * Intent of the last screen started for a result. clickForRequest sets it, and edit and save
     * read it, so each save must follow the edit or click that set it.
     */
    private Intent request;

    /** Clicks the row and runs EditProfileActivity on the intent it got. */
    private EditProfileActivity edit(ProfileActivity profile, int row) {
        clickForRequest(profile, profile.findViewById(row));
        // setup drives the editor through its start, so its views are ready to type into.
        return Robolectric.buildActivity(EditProfileActivity.class, request).setup().get();
    }

    /** Types the text, saves, and hands EditProfileActivity's result back. */
    private void save(ProfileActivity profile, EditProfileActivity edit, String text) {
        ((EditText) edit.findViewById(R.id.clearableEditText)).setText(text);
        click(edit.findViewById(R.id.tvRight));
        assertTrue(edit.isFinishing());
        // receiveResult must be given the intent that was started, which is why request is kept
        // rather than rebuilt.
        shadowOf(profile).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    /** Clicks the view and keeps the intent of the screen it starts for a result. */
    private void clickForRequest(Activity activity, View view) {
        // Drains earlier result starts first, so the pop after the click returns the one this
        // click made rather than an older one.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // earlier screens
        }
        click(view);
        // If the click starts nothing for a result, the pop returns null and this line throws.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void editsEachFieldAndSavesIt() throws Exception {
        AVUser me = user("13800000001", "小明");
        // A second user whose nickname is the one tried below, so that name is already taken.
        user("13800000002", "小红");
        logIn(me);
        MainActivity main = openMineTab();
        click(mineView(main).findViewById(R.id.rlProfile));
        ProfileActivity profile = next(main, ProfileActivity.class);
        assertEquals("小明", text(profile, R.id.tvName));

        // Nickname: empty and rule-breaking values are refused, a taken one is not saved.
        EditProfileActivity edit = edit(profile, R.id.rlName);
        assertEquals("小明", text(edit, R.id.clearableEditText));
        ((EditText) edit.findViewById(R.id.clearableEditText)).setText("");
        click(edit.findViewById(R.id.tvRight));
        // An empty nickname and the one-character one are both refused: the editor stays open
        // after save.
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.clearableEditText)).setText("小");
        click(edit.findViewById(R.id.tvRight));
        assertFalse(edit.isFinishing());
        save(profile, edit, "小红");
        // The taken name is accepted by the editor, which finishes, but the profile keeps the old
        // name.
        assertEquals("小明", text(profile, R.id.tvName));
        save(profile, edit(profile, R.id.rlName), "小刚");
        assertEquals("小刚", text(profile, R.id.tvName));
        assertEquals(1, count("UserDetail", "name", "小刚"));

        // Intro: 30 characters at most, counted live.
        edit = edit(profile, R.id.rlIntro);
        ((EditText) edit.findViewById(R.id.clearableEditText)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多出");
        assertEquals("30/30", text(edit, R.id.tvCount));
        save(profile, edit, "喜欢爬山");
        assertEquals("喜欢爬山", text(profile, R.id.tvIntro));
        assertEquals(1, count("UserDetail", "brief", "喜欢爬山"));

        // Birthday: the picker opens at the stored 1990-01-01; the year turned to 1995.
        assertEquals("1990-01-01", text(profile, R.id.tvBirthday));
        click(profile.findViewById(R.id.rlBirthday));
        Dialog picker = ShadowDialog.getLatestDialog();
        // firstWheel returns the first NumberPicker in child order; the 1990 check shows that
        // wheel is the year.
        NumberPicker year = firstWheel(picker.getWindow().getDecorView());
        assertEquals(1990, year.getValue());
        year.setValue(1995);
        click(picker.findViewById(android.R.id.button1));
        assertEquals("1995-01-01", text(profile, R.id.tvBirthday));
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(first("UserDetail", "name", "小刚").getDate("birthday"));
        assertEquals(1995, birthday.get(Calendar.YEAR));

        // Area: province, city and county from the picker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(profile.findViewById(R.id.rlArea));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // No wheel is moved, so the stored area is the picker's first province, city and county
        // joined with no separator.
        assertEquals("北京市北京市东城区", text(profile, R.id.tvArea));
        assertEquals(1, count("UserDetail", "address", "北京市北京市东城区"));

        // Avatar: camera, then crop, then upload.
        String oldAvatar = first("UserDetail", "name", "小刚").getAVFile("avatar").getUrl();
        // CAMERA is granted before the tap, so the popup's first item runs with the permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(profile.findViewById(R.id.rlAvatar));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) menu.getContentView().findViewById(R.id.llItems);
        clickForRequest(profile, items.getChildAt(0));
        // Answers the first item's request with RESULT_OK and an image under the file extra. After
        // idling, the profile starts the cropper for a result.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("file", TestData.image("photo")));
        idle();
        Intent cropRequest = shadowOf(profile).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        click(crop.findViewById(android.R.id.button1));
        shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
        // A changed avatar URL means the cropped image was uploaded and saved on the detail row.
        assertNotEquals(oldAvatar, first("UserDetail", "name", "小刚").getAVFile("avatar").getUrl());
    }

    /**
     * Depth-first search that returns the first NumberPicker found in child order, or null. A view
     * that is not a ViewGroup has no children to visit, so the loop ends at once.
     */
    private static NumberPicker firstWheel(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker wheel = firstWheel(((ViewGroup) view).getChildAt(i));
            if (wheel != null) {
                return wheel;
            }
        }
        return null;
    }

    @Test
    public void fromLoginCannotBeLeftIncomplete() {
        AVUser me = user("13800000001", "小明");
        // Removes the intro from the stored detail so the profile starts incomplete.
        me.getAVObject("detail").remove("brief");
        TestData.save(me.getAVObject("detail"));
        logIn(me);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("from_login", true)).setup().get();
        idle();
        profile.onBackPressed();
        // Back on an incomplete profile raises an alert, and its positive button still leaves the
        // screen open.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertFalse(profile.isFinishing());

        save(profile, edit(profile, R.id.rlIntro), "喜欢爬山");
        profile.onBackPressed();
        // Once the intro is saved, back finishes the screen with RESULT_OK.
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }
}
