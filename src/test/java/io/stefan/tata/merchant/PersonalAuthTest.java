/*
 * Seeds one IdentityAuth record in state 1 and one VideoAuth record in state 2, and leaves
 * PersonAuth empty. It then checks each check's status text and which rows start a screen.
 */
package io.stefan.tata.merchant;

import android.view.View;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.GodAuthActivity;
import io.stefan.tata.ui.mine.PersonalAuthActivity;
import io.stefan.tata.ui.mine.RealPersonAuthActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the three checks' states; only a row with no record or a rejected one opens. */
@RunWith(AppTestRunner.class)
public class PersonalAuthTest {

    @Test
    public void statesAndWhichRowsOpen() {
        AVUser me = logIn("13900000001", "小李");
        row("IdentityAuth", "creater", me, "state", 1);
        row("VideoAuth", "creater", me, "state", 2);
        MainActivity main = mineEntry(R.id.tvPersonalAuth);
        PersonalAuthActivity auth = build(main, PersonalAuthActivity.class);

        // State 1 reads as verified with the mark shown, state 2 as not approved, and no record as
        // not verified.
        assertEquals(auth.getString(R.string.verified), text(auth, R.id.tvPersonalAuthStatus));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.tvPersonalAuthMark).getVisibility());
        assertEquals(auth.getString(R.string.not_approved), text(auth, R.id.tvGodAuthStatus));
        assertEquals(auth.getString(R.string.not_verified), text(auth, R.id.tvRealIdAuthStatus));

        click(auth.findViewById(R.id.rlIdentityAuth));
        // A verified row starts nothing.
        assertNull(shadowOf(auth).getNextStartedActivity());
        click(auth.findViewById(R.id.rlGodAuth));
        // The rejected video check opens GodAuthActivity for a result.
        IntentForResult god = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(GodAuthActivity.class.getName(), god.intent.getComponent().getClassName());
        // The row with no record opens RealPersonAuthActivity for a result.
        click(auth.findViewById(R.id.realIDAuth));
        IntentForResult real = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(RealPersonAuthActivity.class.getName(), real.intent.getComponent().getClassName());
        // With no PersonAuth record the id extra is empty, whereas a rejected record passes its
        // own id, as RealPersonAuthTest checks.
        assertEquals("", real.intent.getStringExtra("avObject_id"));
    }
}
