/*
 * Opens the About, privacy policy and disclaimer screens from Settings and checks each shows its
 * title and the text stored in one CommonConfig row, with the HTML rendered to plain text.
 */
package io.stefan.tata.mine;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.mine.AboutActivity;
import io.stefan.tata.ui.mine.DisclaimerActivity;
import io.stefan.tata.ui.mine.PrivacyPolicyActivity;
import io.stefan.tata.ui.mine.SettingsActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.mine.MineTestData.*;
import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class InfoScreensTest {

    @Test
    public void aboutPrivacyPolicyAndDisclaimerShowTheirTexts() {
        // One CommonConfig row holds both HTML texts, one per key.
        saveRow("CommonConfig", "privacyPolicy", "<p>我们不出售你的<b>数据</b>。</p>", "legalStatement", "<p>使用本应用即同意本声明。</p>");
        // No user is logged in, and these screens are reached without one.
        SettingsActivity settings = openSettings();

        click(settings.findViewById(R.id.tvAboutApp));
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("版本 1.12", text(about, R.id.tvVersion));

        click(settings.findViewById(R.id.tvPrivacyPolicy));
        PrivacyPolicyActivity privacy = next(settings, PrivacyPolicyActivity.class);
        assertEquals(settings.getString(R.string.settings_privacy_policy), text(privacy, R.id.tvTitle));
        // Tags are dropped in rendering, and trim removes whitespace left around the paragraph.
        assertEquals("我们不出售你的数据。", text(privacy, R.id.tvContent).trim());

        click(settings.findViewById(R.id.tvLawAndDisclaimer));
        DisclaimerActivity disclaimer = next(settings, DisclaimerActivity.class);
        assertEquals(settings.getString(R.string.settings_disclaimer), text(disclaimer, R.id.tvTitle));
        assertEquals("使用本应用即同意本声明。", text(disclaimer, R.id.tvContent).trim());
    }
}
