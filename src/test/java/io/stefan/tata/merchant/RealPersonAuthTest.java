/*
 * Starts from a rejected PersonAuth record and resubmits the real-person check with a new photo.
 * It checks that the same record is reused with its state reset, and that the personal auth screen
 * then shows it as waiting.
 */
package io.stefan.tata.merchant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.mine.PersonalAuthActivity;
import io.stefan.tata.ui.mine.RealPersonAuthActivity;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.TestData.idle;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a rejected real-person check is sent again with a new photo, on the same record. */
@RunWith(AppTestRunner.class)
public class RealPersonAuthTest {

    @Test
    public void rejectedRecordGetsNewPhotoAndWaits() {
        AVUser me = logIn("13900000001", "小李");
        // State 2 is shown as the rejected status.
        AVObject rejected = row("PersonAuth", "creater", me, "state", 2);
        PersonalAuthActivity auth = build(mineEntry(R.id.tvPersonalAuth), PersonalAuthActivity.class);
        assertEquals(auth.getString(R.string.real_id_auth_negative), text(auth, R.id.tvRealIdAuthStatus));

        click(auth.findViewById(R.id.realIDAuth));
        IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        // The rejected record's id is passed on, so the new photo updates that record instead of
        // adding one.
        assertEquals(rejected.getObjectId(), request.intent.getStringExtra("avObject_id"));
        RealPersonAuthActivity real = Robolectric.buildActivity(RealPersonAuthActivity.class, request.intent).setup().get();
        click(real.findViewById(R.id.tvSubmit));
        // Submitting without a photo is refused with the capture tip.
        assertEquals(real.getString(R.string.tip_take_image_capture), TestData.toast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The photo click starts the camera for a result directly, with no menu, and is answered
        // with a file extra.
        answer(real, real.findViewById(R.id.ivPhoto), new Intent().putExtra("file", TestData.image("face")));
        click(real.findViewById(R.id.tvSubmit));
        assertTrue(real.isFinishing());
        List<AVObject> records = find("PersonAuth", "creater", me);
        // There is still one record, with the same id, its state back to 0 and one image.
        assertEquals(1, records.size());
        assertEquals(rejected.getObjectId(), records.get(0).getObjectId());
        assertEquals(0, records.get(0).getInt("state"));
        assertEquals(1, records.get(0).getList("images").size());

        // Handing the result back makes the auth screen reload and show the waiting status.
        shadowOf(auth).receiveResult(request.intent, shadowOf(real).getResultCode(), null);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(real).getResultCode());
        assertEquals(auth.getString(R.string.real_id_auth_waiting), text(auth, R.id.tvRealIdAuthStatus));
    }
}
