/*
 * Drives the merchant profile screen, reached from the Mine tab through the merchant zone, and
 * checks where each change lands: the name in preferences, and the phone, area and avatar in the
 * UserDetail row that the user's detail pointer names. Screens the profile starts for a result are
 * only recorded, so the test builds each one from its request intent and hands its result back by
 * hand. The second test opens the screen as if from login and checks that backing out logs the
 * user out.
 */
package io.stefan.tata.merchant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.avos.avoscloud.AVUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.mine.EditProfileActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.MerchantZoneActivity;
import io.stefan.tata.util.PreferenceTool;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the merchant profile: fields through EditProfileActivity, the area, the avatar cropped; the login gate. */
@RunWith(AppTestRunner.class)
public class MerchantProfileTest {

    /** Clicks the row, edits the text in EditProfileActivity and hands its result back. */
    private static void edit(MerchantProfileActivity profile, int row, String text) {
        // The click records the request on the profile's shadow, and building the edit screen from
        // that same intent gives it the extras the profile sent.
        click(profile.findViewById(row));
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, request.intent).setup().get();
        type(edit, R.id.clearableEditText, text);
        click(edit.findViewById(R.id.tvRight));
        // Results are not delivered between built activities, so the edit screen's code and data
        // go back to the profile under the original request. Idle lets the save that follows
        // finish.
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    @Test
    public void fieldsAndAvatarSaved() {
        AVUser me = logIn("13900000001", "小李");
        approve(me, "TATA01");
        // approve gives the user an approved application, so the zone offers the profile entry.
        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        MerchantProfileActivity profile = open(zone, zone.findViewById(R.id.tvMerchantProfile), MerchantProfileActivity.class);
        assertEquals("小李", text(profile, R.id.tvMerchantName));

        edit(profile, R.id.rlMerchantName, "小李烧烤");
        edit(profile, R.id.rlContactTel, "010-12345678");
        assertEquals("小李烧烤", PreferenceTool.getString("nickname"));
        String detail = me.getAVObject("detail").getObjectId();
        assertEquals("010-12345678", find("UserDetail", "objectId", detail).get(0).getString("phone"));

        // The area dialog loads its data through AsyncTask, and running tasks inline has it ready
        // before its positive button is clicked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(profile.findViewById(R.id.rlArea));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals("北京市北京市东城区", find("UserDetail", "objectId", detail).get(0).getString("address"));

        // This is read before the photo, so the last assertion passes only if a new file replaced
        // the avatar.
        String oldAvatar = find("UserDetail", "objectId", detail).get(0).getAVFile("avatar").getUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        takePhoto(profile, profile.findViewById(R.id.rlAvatar), "shop");
        // The photo's result makes the profile start the cropper for a result, which is answered
        // the same way as the edit screen.
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        click(cropper.findViewById(android.R.id.button1));
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertNotEquals(oldAvatar, find("UserDetail", "objectId", detail).get(0).getAVFile("avatar").getUrl());
    }

    @Test
    public void fromLoginIncompleteCanOnlyLogOut() {
        logIn("13900000001", "小李");
        MerchantProfileActivity profile = Robolectric.buildActivity(MerchantProfileActivity.class,
                new Intent().putExtra("from_login", true)).setup().get();
        // Idle first, so the screen's loading is done before back is pressed.
        idle();
        profile.onBackPressed();
        // Back shows a dialog, and its negative button must finish the screen as cancelled and log
        // the user out.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE));
        assertTrue(profile.isFinishing());
        assertNull(AVUser.getCurrentUser());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    }
}
