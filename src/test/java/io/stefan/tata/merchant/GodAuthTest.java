/*
 * Robolectric test for video verification under the Mine tab's personal verification screen. The
 * test first submits with no video and then with no avatar, checking the tip for each. It then
 * supplies a recorded video file and a photo and submits again. It checks the saved VideoAuth
 * record with both files, then confirms the pay dialog and expects the cancel toast, an order of
 * type 2, and a screen that stays open.
 */
package io.stefan.tata.merchant;

import android.Manifest;
import android.content.Intent;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.mine.GodAuthActivity;
import io.stefan.tata.ui.mine.PersonalAuthActivity;
import io.stefan.tata.widget.PayDialog;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the video check: a recorded video and a real avatar saved as VideoAuth, ordered (type 2), unpaid. */
@RunWith(AppTestRunner.class)
public class GodAuthTest {

    @Test
    public void videoAndAvatarSavedThenUnpaid() throws Exception {
        AVUser me = logIn("13900000001", "小李");
        // videoAuth is 800, the price the fee line must show.
        row("PriceConfig", "idAuth", 500, "videoAuth", 800, "businessService", 100);
        PersonalAuthActivity auth = build(mineEntry(R.id.tvPersonalAuth), PersonalAuthActivity.class);
        click(auth.findViewById(R.id.rlGodAuth));
        GodAuthActivity god = Robolectric.buildActivity(GodAuthActivity.class,
                shadowOf(auth).getNextStartedActivityForResult().intent).setup().get();
        // Idles so the screen has loaded the price before the fee text is read.
        TestData.idle();
        assertEquals("大神认证费用：800 分", text(god, R.id.tvFeeDescription));

        // With no video yet, submitting only shows the video tip.
        click(god.findViewById(R.id.tvSubmitAndPay));
        assertEquals(god.getString(R.string.tip_take_video_capture), TestData.toast());
        // Camera and audio permissions are granted before the recording request so that path is
        // not blocked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // A small file in the cache directory serves as the recorded video, and answer returns it
        // under "file" as the result of the ibPlay request.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "demo.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        answer(god, god.findViewById(R.id.ibPlay), new Intent().putExtra("file", video));
        // With the video but no avatar, submitting shows the photo tip.
        click(god.findViewById(R.id.tvSubmitAndPay));
        assertEquals(god.getString(R.string.tip_take_image_capture), TestData.toast());
        takePhoto(god, god.findViewById(R.id.ivAvatar), "me");

        // With both in place, submitting saves one VideoAuth record holding a video file and an
        // avatar file.
        click(god.findViewById(R.id.tvSubmitAndPay));
        List<AVObject> records = find("VideoAuth", "creater", me);
        assertEquals(1, records.size());
        assertNotNull(records.get(0).getAVFile("video"));
        assertNotNull(records.get(0).getAVFile("avatar"));
        // The pay dialog appears asynchronously, so the test waits for it before confirming.
        await(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm));
        awaitToast(god, R.string.pay_result_status_cancel);
        assertEquals(2, find("PayOrder", "creater", me).get(0).getInt("type"));
        assertFalse(god.isFinishing());
    }
}
