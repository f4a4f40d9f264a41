/*
 * Robolectric tests for three helpers that several screens share: profile fetches through
 * CustomUserProvider, photo shrinking through ImageUtil.compressPhoto, and the collapse animation
 * of ExpandableTextView. Each test sets up its input, lets the main looper run where work is
 * queued, then checks the result. The class runs native graphics, but the photo test switches to
 * legacy graphics for itself.
 */
package io.stefan.tata.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import cn.leancloud.chatkit.LCChatKitUser;
import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.widget.ExpandableTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Parts that many screens share: chat profiles, photo compression, the expandable status text. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedPartsTest {

    /**
     * Both fetchProfiles calls are started before the looper is idled, so their callbacks are
     * pending at the same time. Each callback tags its answer with its own caller. A callback that
     * got the other user's profile, or that ran twice, would change the list that is checked.
     */
    @Test
    public void eachProfileFetchAnswersItsOwnCallerOnce() {
        AVUser first = TestData.user("13800000031", "secret31", "小甲", false);
        AVUser second = TestData.user("13800000032", "secret32", "小乙", false);
        // two fetches under way at once, as a chat screen and the conversation list start them
        List<String> answers = new ArrayList<>();
        for (AVUser user : Arrays.asList(first, second)) {
            // Captured once per loop pass, so each lambda keeps the tag of the user it was started
            // for.
            String caller = user == first ? "1:" : "2:";
            CustomUserProvider.getInstance().fetchProfiles(new ArrayList<>(Arrays.asList(user.getObjectId())),
                    (users, e) -> {
                        StringBuilder names = new StringBuilder(caller);
                        for (LCChatKitUser one : users) {
                            names.append(one.getName());
                        }
                        answers.add(names.toString());
                    });
        }
        // The queued fetch work and both callbacks run here, not during the loop.
        TestData.idle();
        // Callbacks may finish in either order. Sorting by natural order ("1:..." before "2:...")
        // makes the check independent of that order.
        answers.sort(null);
        assertEquals(Arrays.asList("1:小甲", "2:小乙"), answers);
    }

    /** Legacy graphics: native BitmapFactory.decodeFile needs java.io opened to Robolectric, which this build's JVM does not. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void bigPhotoIsScaledToTheRequestAndCompressedAgain() throws Exception {
        // Random opaque pixels (the alpha byte is forced to 0xff) give PNG almost nothing to
        // compress, so the 1000×1000 file exceeds 1 MiB. The assertion below checks that.
        int[] pixels = new int[1000 * 1000];
        // A fixed seed of 7 makes every run write the same image.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt();
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(pixels, 1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(photo.length() > 1024 * 1024);
        // The second pass writes to the same "big.jpg" name, where an output file from the first
        // pass already exists. That pass must still return a scaled file.
        for (int time = 0; time < 2; time++) {
            // The request is 200×150, and the check below allows widths up to 250 px.
            File small = ImageUtil.compressPhoto(photo, "big.jpg", 200, 150);
            assertNotNull(small);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the dimensions into outWidth and outHeight, without decoding the pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(small.getPath(), bounds);
            assertTrue(bounds.outWidth + "px", bounds.outWidth > 0 && bounds.outWidth <= 250);
        }
    }

    @Test
    public void textShownExpandedCollapsesToItsFirstLines() {
        // A real activity window is needed so the inflated list row gets measured and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(activity).inflate(R.layout.my_circle_list_item, null);
        activity.setContentView(row);
        ExpandableTextView text = row.findViewById(R.id.expandableTextView);
        StringBuilder content = new StringBuilder();
        // Forty copies of the sentence make the text long enough that the collapsed height can
        // drop under half of the laid-out height.
        for (int i = 0; i < 40; i++) {
            content.append("今天天气很好，我们去公园散步。");
        }
        // After idling, the laid-out height of the view is taken as the expanded height.
        text.setText(content.toString(), false);
        TestData.idle();
        int expanded = text.getHeight();

        View toggle = row.findViewById(R.id.id_expand_text);
        // The click starts the collapse animation on the text view, which getAnimation returns
        // below.
        toggle.performClick();
        Animation collapse = text.getAnimation();
        // Calling getTransformation at time 0 and then at the full duration drives the animation
        // to its end step without waiting on the clock.
        collapse.getTransformation(0, new Transformation());
        collapse.getTransformation(collapse.getDuration(), new Transformation());
        // Reads the height from the layout params because no layout pass has run since the
        // animation set it, so getHeight would still show the old value.
        int collapsed = text.getLayoutParams().height;
        // The collapsed height must be taller than the toggle but less than half the expanded
        // height.
        assertTrue(collapsed + " of " + expanded, collapsed > toggle.getHeight() && collapsed < expanded / 2);
    }
}
