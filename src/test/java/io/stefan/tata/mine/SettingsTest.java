/*
 * Robolectric test of the settings screen for a logged-in user. It covers the new-message switch
 * and its stored preference, the five entries that each start their own screen, the
 * invitation-code row, and logout. After the tap, a second SettingsActivity is opened and shows
 * the switch on, so the screen reads the switch state from PreferenceTool when it starts.
 */
package io.stefan.tata.mine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.avos.avoscloud.AVUser;

import ch.ielse.view.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.mine.AboutActivity;
import io.stefan.tata.ui.mine.AccountSecurityActivity;
import io.stefan.tata.ui.mine.AuthCodeActivity;
import io.stefan.tata.ui.mine.DisclaimerActivity;
import io.stefan.tata.ui.mine.HelpActivity;
import io.stefan.tata.ui.mine.PrivacyPolicyActivity;
import io.stefan.tata.ui.mine.SettingsActivity;
import io.stefan.tata.util.PreferenceTool;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    @Test
    public void switchEntriesAndLogout() {
        logIn(user("13800000001", "小明"));
        SettingsActivity settings = openSettings();

        SwitchView alert = (SwitchView) settings.findViewById(R.id.svNewMsgAlert);
        // With nothing stored yet, the switch starts off.
        assertFalse(alert.isOpened());
        click(alert);
        assertTrue(PreferenceTool.getBoolean("new_msg_alert", false));
        assertTrue(((SwitchView) openSettings().findViewById(R.id.svNewMsgAlert)).isOpened());

        // entries and screens are parallel arrays: entry i must start screens[i], so both lists
        // must keep the same order.
        int[] entries = {R.id.tvAboutApp, R.id.tvPrivacyPolicy, R.id.tvLawAndDisclaimer, R.id.tvHelpAndFeedback,
                R.id.tvAccountAndSecurity};
        Class<?>[] screens = {AboutActivity.class, PrivacyPolicyActivity.class, DisclaimerActivity.class,
                HelpActivity.class, AccountSecurityActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(settings.findViewById(entries[i]));
            started(settings, screens[i]);
        }

        // The invitation-code row shows while the user has none and hides once one is entered.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llAuthCode).getVisibility());
        click(settings.findViewById(R.id.tvAuthCode));
        Intent authCode = started(settings, AuthCodeActivity.class);
        // A RESULT_OK with no data is enough for the screen to hide the code row.
        shadowOf(settings).receiveResult(authCode, Activity.RESULT_OK, null);
        assertEquals(View.GONE, settings.findViewById(R.id.llAuthCode).getVisibility());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.llLogout).getVisibility());
        click(settings.findViewById(R.id.tvLogout));
        // Logout clears the current user, starts LoginActivity and finishes settings, as the next
        // lines check.
        assertNull(AVUser.getCurrentUser());
        started(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());
    }
}
