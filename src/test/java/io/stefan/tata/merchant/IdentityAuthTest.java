/*
 * Robolectric test for identity verification, opened from the Mine tab through the personal
 * verification screen. openIdentityAuth saves the prices and the ID-card app code and starts
 * IdCardServer on the port taken from the check URL resource. It opens both screens and returns
 * them together in Opened. The test submits a rejected number, expecting the service's message and
 * nothing saved, then a correct number, expecting a pay dialog for 500. After confirming, it
 * checks the saved record, the order and the cancel toast.
 */
package io.stefan.tata.merchant;

import android.app.Dialog;
import android.net.Uri;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.IdentityAuthActivity;
import io.stefan.tata.ui.mine.PersonalAuthActivity;
import io.stefan.tata.widget.PayDialog;
import standin.idcard.IdCardServer;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the identity check. A wrong number gets the ID-card service's message and saves nothing; a
 * right one is saved, ordered (type 1) and paid, and the billing stand-in answers unpaid.
 */
@RunWith(AppTestRunner.class)
public class IdentityAuthTest {

    /** The Mine tab, the verification screen opened from it, and the identity screen opened from that. */
    static final class Opened {
        MainActivity main;
        PersonalAuthActivity auth;
        IdentityAuthActivity identity;
    }

    /** Prices and the app code saved, the screens opened, and the ID-card stand-in listening where the URL resource points. */
    static Opened openIdentityAuth() throws Exception {
        // idAuth is 500, the fee the screen and the pay dialog must show.
        row("PriceConfig", "idAuth", 500, "videoAuth", 800, "businessService", 100);
        row("ModuleConfig", "idCardAppCode", "test-app-code");
        Opened opened = new Opened();
        opened.main = mineEntry(R.id.tvPersonalAuth);
        opened.auth = build(opened.main, PersonalAuthActivity.class);
        // The URL resource is formatted with two empty arguments only to read its port, and the
        // ID-card server starts listening on it before the screen sends any check.
        IdCardServer.start(Uri.parse(opened.auth.getString(R.string.check_identity_number_url, "", "")).getPort());
        click(opened.auth.findViewById(R.id.rlIdentityAuth));
        opened.identity = Robolectric.buildActivity(IdentityAuthActivity.class,
                shadowOf(opened.auth).peekNextStartedActivityForResult().intent).setup().get();
        // Idles so the screen has loaded the fee before the caller reads it.
        TestData.idle();
        return opened;
    }

    /**
     * Stops the ID-card server after each test so the next one can start it on the same port.
     */
    @After
    public void stopService() {
        IdCardServer.stop();
    }

    @Test
    public void wrongNumberRefusedRightOneOrderedButUnpaid() throws Exception {
        AVUser me = logIn("13900000001", "张三");
        IdentityAuthActivity identity = openIdentityAuth().identity;
        assertEquals("身份认证费用：500 分", text(identity, R.id.tvExpenseDesc));

        type(identity, R.id.etName, "张三");
        type(identity, R.id.etIdentityNum, "110105194912310021");
        click(identity.findViewById(R.id.tvSubmitAndPay));
        // The check goes over the network, so the test waits for the service's rejection toast. No
        // IdentityAuth record is saved for the rejected number.
        await(() -> "身份证号码校验不通过".equals(TestData.toast()));
        assertEquals(0, find("IdentityAuth", "creater", me).size());

        // This number differs only in its last character and passes the check.
        type(identity, R.id.etIdentityNum, "11010519491231002X");
        click(identity.findViewById(R.id.tvSubmitAndPay));
        await(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        Dialog pay = ShadowDialog.getLatestDialog();
        // The pay dialog shows the amount from idAuth, 500.
        assertEquals("500 分", ((android.widget.TextView) pay.findViewById(R.id.tvAmount)).getText().toString());
        click(pay.findViewById(R.id.tvConfirm));
        // Confirming payment ends with the cancel-status toast.
        awaitToast(identity, R.string.pay_result_status_cancel);

        List<AVObject> records = find("IdentityAuth", "creater", me);
        assertEquals(1, records.size());
        assertEquals("11010519491231002X", records.get(0).getString("idNumber"));
        // One record holds the accepted number with state 0, and the order has type 1 and total
        // 500.
        assertEquals(0, records.get(0).getInt("state"));
        List<AVObject> orders = find("PayOrder", "creater", me);
        assertEquals(1, orders.get(0).getInt("type"));
        assertEquals(500, orders.get(0).getInt("total"));
        assertFalse(identity.isFinishing());
    }
}
