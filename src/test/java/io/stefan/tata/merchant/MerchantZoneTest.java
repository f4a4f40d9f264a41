/*
 * Walks the merchant application from the zone screen. The apply form is submitted step by step so
 * that each missing part gives its own toast, a failed upload leaves nothing saved, and a full
 * submit stores the application and the user's detail and finishes with a result the zone acts on.
 * The stored application is then set to state 1 and given a BusinessConfig code, after which a
 * fresh zone shows the approved layout and each entry starts its screen. A second test applies for
 * a user without a detail pointer and expects the same success.
 */
package io.stefan.tata.merchant;

import android.Manifest;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.mine.AffiliatedCircleActivity;
import io.stefan.tata.ui.mine.BecomeMerchantActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.MerchantZoneActivity;
import io.stefan.tata.ui.mine.MyPushActivity;
import io.stefan.tata.ui.mine.StartPushActivity;
import io.stefan.tata.ui.mine.SubscriptionQualificationActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: applying to become a merchant from the zone; once approved, the zone's code and entries. */
@RunWith(AppTestRunner.class)
public class MerchantZoneTest {

    @Test
    public void applyThenApprovedZone() throws Exception {
        AVUser me = logIn("13900000001", "小李");
        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        assertEquals(View.VISIBLE, zone.findViewById(R.id.llNo).getVisibility());
        click(zone.findViewById(R.id.tvApplyToBecomeMerchant));
        // The apply screen is built from the zone's for-result request, so its result can later be
        // handed back under that same request.
        IntentForResult request = shadowOf(zone).getNextStartedActivityForResult();
        BecomeMerchantActivity apply = Robolectric.buildActivity(BecomeMerchantActivity.class, request.intent).setup().get();

        type(apply, R.id.etMerchantName, "小李烧烤");
        // Submitting with only a name is refused with the area tip, before any licence check.
        click(apply.findViewById(R.id.tvSubmit));
        assertEquals(apply.getString(R.string.tip_write_your_area), TestData.toast());
        // The area dialog loads through AsyncTask, and inline execution has its data ready for the
        // positive button.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(apply.findViewById(R.id.rlArea));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        type(apply, R.id.etExactAddress, "人民路 1 号");
        type(apply, R.id.etContactTel, "010-12345678");
        type(apply, R.id.etIntroduction, "好吃的烧烤");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePhoto(apply, apply.findViewById(R.id.tvBusinessLicence), "business");
        click(apply.findViewById(R.id.tvSubmit));
        assertEquals(apply.getString(R.string.tip_add_merchant_operation_licence), TestData.toast());
        takePhoto(apply, apply.findViewById(R.id.tvOperationLicence), "operation");
        // An upload that fails (the file store refuses it) ends the submit as failed, and nothing is saved.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "avfiles");
        // Swapping the avfiles directory for a plain file of that name blocks writes to it. The
        // real directory is kept under another name so it can be restored.
        File away = new File(store.getPath() + ".away");
        assertTrue(store.renameTo(away) && store.createNewFile());
        click(apply.findViewById(R.id.tvSubmit));
        assertEquals(apply.getString(R.string.tip_submit_fail), TestData.toast());
        // On failure the submit's progress dialog is closed and the form stays open for another
        // try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(apply.isFinishing());
        assertEquals(0, find("BusinessApply", "creater", me).size());
        // Restoring the directory lets the same form submit again without re-entering anything.
        assertTrue(store.delete() && away.renameTo(store));
        click(apply.findViewById(R.id.tvSubmit));

        assertTrue(apply.isFinishing());
        AVObject application = find("BusinessApply", "creater", me).get(0);
        assertEquals("北京市北京市东城区", application.getString("area"));
        // There is one image for each licence photo taken.
        assertEquals(2, application.getList("images").size());
        // The typed name, exact address and phone are also written to the user's UserDetail row,
        // found here by userId.
        AVObject detail = find("UserDetail", "userId", me.getObjectId()).get(0);
        assertEquals("小李烧烤|人民路 1 号|010-12345678",
                detail.getString("name") + "|" + detail.getString("address2") + "|" + detail.getString("phone"));
        // Handing the apply result to the zone makes it finish, so the approved state is checked
        // on a newly built zone.
        shadowOf(zone).receiveResult(request.intent, shadowOf(apply).getResultCode(), null);
        assertTrue(zone.isFinishing());

        // The application approved: the zone shows the merchant's code and its entries.
        application.put("state", 1);
        TestData.save(application);
        row("BusinessConfig", "userId", me.getObjectId(), "invitationCode", "TATA01");
        zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        assertEquals(View.VISIBLE, zone.findViewById(R.id.llYes).getVisibility());
        assertEquals("TATA01", text(zone, R.id.tvRecommendationId));
        int[] entries = {R.id.tvMerchantProfile, R.id.tvMyPush, R.id.tvStartEventPush, R.id.tvStatusOfCircle,
                R.id.tvSubscription};
        Class<?>[] screens = {MerchantProfileActivity.class, MyPushActivity.class, StartPushActivity.class,
                AffiliatedCircleActivity.class, SubscriptionQualificationActivity.class};
        // getNextStartedActivity consumes each recorded intent, so every pass sees only the screen
        // its own click started.
        for (int i = 0; i < entries.length; i++) {
            click(zone.findViewById(entries[i]));
            assertEquals(screens[i].getName(), shadowOf(zone).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A user with no detail record yet: the application is saved and the screen still ends in success. */
    @Test
    public void applyWithoutDetail() {
        AVUser me = logIn("13900000001", "小李");
        // Removing the detail pointer and saving the user makes the submit run without a
        // UserDetail row to write.
        me.remove("detail");
        TestData.save(me);
        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        click(zone.findViewById(R.id.tvApplyToBecomeMerchant));
        BecomeMerchantActivity apply = Robolectric.buildActivity(BecomeMerchantActivity.class,
                shadowOf(zone).getNextStartedActivityForResult().intent).setup().get();
        // The same text fills all four fields, so none is reported missing.
        for (int id : new int[]{R.id.etMerchantName, R.id.etExactAddress, R.id.etContactTel, R.id.etIntroduction}) {
            type(apply, id, "小李烧烤");
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(apply.findViewById(R.id.rlArea));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePhoto(apply, apply.findViewById(R.id.tvBusinessLicence), "business");
        takePhoto(apply, apply.findViewById(R.id.tvOperationLicence), "operation");
        click(apply.findViewById(R.id.tvSubmit));

        // The success tip is shown even though no detail row exists to update.
        assertEquals(apply.getString(R.string.tip_submit_success), TestData.toast());
        assertTrue(apply.isFinishing());
        assertEquals(1, find("BusinessApply", "creater", me).size());
    }
}
