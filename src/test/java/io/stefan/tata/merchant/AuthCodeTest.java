/*
 * Robolectric test for entering an invitation code from Settings. AuthCodeActivity is built from
 * the intent Settings starts for a result. The test types a blank entry, an unknown code and the
 * user's own code, each refused with a tip, then another merchant's approved code, which is stored
 * on the user and ends with RESULT_OK.
 */
package io.stefan.tata.merchant;

import android.app.Activity;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.mine.AuthCodeActivity;
import io.stefan.tata.ui.mine.SettingsActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the invitation code from Settings: empty, unknown and one's own code are refused; another merchant's is stored. */
@RunWith(AppTestRunner.class)
public class AuthCodeTest {

    @Test
    public void onlyAnotherMerchantsCodeIsStored() {
        // Another user is approved with TATA01, the code that will be accepted.
        approve(TestData.user("13900000002", "abc123", "商家", false), "TATA01");
        AVUser me = logIn("13900000001", "小李");
        // The BusinessConfig row gives the current user the code MINE01, which must be refused as
        // the user's own.
        row("BusinessConfig", "userId", me.getObjectId(), "invitationCode", "MINE01");
        SettingsActivity settings = build(mineEntry(R.id.tvRight), SettingsActivity.class);
        click(settings.findViewById(R.id.tvAuthCode));
        // Settings starts AuthCodeActivity for a result, and building it from that intent lets its
        // result code be checked at the end.
        IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        AuthCodeActivity code = Robolectric.buildActivity(AuthCodeActivity.class, request.intent).setup().get();

        String[] entries = {"  ", "NOPE99", "MINE01"};
        // tips[i] pairs with entries[i]: the blank entry gets the input tip, and the unknown and
        // own codes get the invalid tip.
        int[] tips = {R.string.tip_input_auth_code, R.string.tip_auth_code_invalid, R.string.tip_auth_code_invalid};
        for (int i = 0; i < entries.length; i++) {
            type(code, R.id.clearableEditText, entries[i]);
            click(code.findViewById(R.id.tvRight));
            assertEquals(code.getString(tips[i]), TestData.toast());
            // After each refusal no user is stored with that code.
            assertEquals(0, find("_User", "invitationCode", entries[i].trim()).size());
        }

        type(code, R.id.clearableEditText, "TATA01");
        click(code.findViewById(R.id.tvRight));
        assertEquals(code.getString(R.string.tip_auth_code_submit_success), TestData.toast());
        // The accepted code is stored on the current user's record.
        assertEquals(me.getObjectId(), find("_User", "invitationCode", "TATA01").get(0).getObjectId());
        code.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
    }
}
