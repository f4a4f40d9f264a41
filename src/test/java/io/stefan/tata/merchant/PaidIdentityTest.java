/*
 * Pays for the identity check with a payment result set by the test. It then follows the verified
 * state into the Mine tab's level and the personal auth screen.
 */
package io.stefan.tata.merchant;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.avos.avoscloud.AVUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.mine.IdentityAuthActivity;
import io.stefan.tata.ui.mine.PersonalAuthActivity;
import io.stefan.tata.widget.PayDialog;
import standin.idcard.IdCardServer;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a payment the test itself sets to paid makes the identity check verified, and the Mine tab's level follows. */
@RunWith(AppTestRunner.class)
public class PaidIdentityTest {

    /**
     * The ID-card server is stopped after each test so that it does not stay running into the next
     * one.
     */
    @After
    public void stopService() {
        IdCardServer.stop();
    }

    @Test
    public void paidIdentityCheckIsVerified() throws Exception {
        AVUser me = logIn("13900000001", "张三");
        IdentityAuthTest.Opened opened = IdentityAuthTest.openIdentityAuth();
        IdentityAuthActivity identity = opened.identity;
        assertEquals("LV0", text(opened.main, R.id.tvLevel));
        type(identity, R.id.etName, "张三");
        type(identity, R.id.etIdentityNum, "11010519491231002X");
        click(identity.findViewById(R.id.tvSubmitAndPay));
        // The pay dialog appears only after the submit's work on other threads, so the test idles
        // until it is the latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);

        // This is set before the confirm click, so the payment takes the paid path that the
        // assertions below expect.
        PayTask.setNextResultStatus("9000");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm));
        await(identity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(identity).getResultCode());
        assertEquals(1, find("IdentityAuth", "creater", me).get(0).getInt("state"));

        assertEquals("LV1", text(opened.main, R.id.tvLevel));
        PersonalAuthActivity auth = opened.auth;
        // Answering the personal auth screen's pending request with OK makes it reload and show
        // the check as verified.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(auth.getString(R.string.verified), text(auth, R.id.tvPersonalAuthStatus));
    }
}
