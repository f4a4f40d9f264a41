/*
 * Drives the account screens under Robolectric the way a user would. Each test seeds users or
 * config rows through TestData, builds an activity from an Intent, types into EditBox fields and
 * clicks views. It then checks the toast shown, the next Intent started and the logged-in AVUser.
 * Screens are chained: the Intent one activity started is used to build the next, and results are
 * handed back with receiveResult, so each step depends on the state the previous one left. The
 * private helpers wrap these steps, and two tests move the main looper's clock forward to reach
 * timed behaviour.
 */
package io.stefan.tata.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVSMS;
import com.avos.avoscloud.AVUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.CommonConfig;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.CreateAccountActivity;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.ResetPasswordActivity;
import io.stefan.tata.ui.VerifyActivity;
import io.stefan.tata.ui.mine.AccountSecurityActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ModifyPasswordActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.ui.mine.SettingsActivity;
import io.stefan.tata.widget.EditBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (issue 6), each through its screens as the app opens them. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Builds the activity through its whole lifecycle with setup() from the given Intent, so
     * extras such as "type" reach the screen, and idles through TestData before the caller
     * inspects it.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestData.idle();
        return activity;
    }

    /**
     * Casts to EditBox, so id must name an EditBox in the screen's layout or the cast fails the
     * test.
     */
    private static void type(Activity a, int id, String text) {
        ((EditBox) a.findViewById(id)).setText(text);
    }

    /** Clicks the action text (forgot password, get code) inside an EditBox. */
    private static void action(Activity a, int id) {
        // tvAction is looked up inside the EditBox found by id, so several boxes on one screen can
        // each hold their own tvAction without the lookups clashing.
        TestData.click(a.findViewById(id).findViewById(R.id.tvAction));
    }

    /**
     * Compares the resolved string with the latest toast TestData reports, so only the most recent
     * message is checked, not whether earlier ones appeared.
     */
    private static void assertToast(Activity a, int resId) {
        assertEquals(a.getString(resId), TestData.toast());
    }

    /**
     * Each call consumes one started Intent from the shadow, so repeated calls see later starts in
     * order; if nothing was started the Intent is null and getComponent fails the test.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Both boxes are typed over on every call, so an earlier attempt's text never carries into the
     * next one; an empty string is typed explicitly to reach the empty-field checks.
     */
    private static void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.ebPhoneNumber, phone);
        type(login, R.id.ebPassword, password);
        TestData.click(login.findViewById(R.id.tvLogin));
    }

    @Test
    public void logInWithPhoneAndPassword() {
        // The final false leaves nobody logged in, so getCurrentUser stays null until a login
        // succeeds.
        AVUser user = TestData.user("13800000001", "secret1", "小明", false);
        LoginActivity login = open(LoginActivity.class, new Intent());
        // The checks follow the screen's validation order: empty phone, then empty password, then
        // an unregistered phone, then a wrong password for a registered one.
        logIn(login, "", "");
        assertToast(login, R.string.phone_number_empty);
        logIn(login, "13800000001", "");
        assertToast(login, R.string.password_empty);
        logIn(login, "13900000009", "secret1");
        assertToast(login, R.string.tip_phone_not_registered);
        logIn(login, "13800000001", "secret0");
        assertToast(login, R.string.tip_username_and_password_mismatch);
        // A failed login must not leave a current user behind.
        assertNull(AVUser.getCurrentUser());
        logIn(login, "13800000001", "secret1");
        assertToast(login, R.string.login_success);
        assertEquals(user.getObjectId(), AVUser.getCurrentUser().getObjectId());
        // A successful login finishes the login screen.
        assertTrue(login.isFinishing());

        // A fresh login screen: clicking tvTakeAScroll with no credentials typed also finishes it.
        LoginActivity browse = open(LoginActivity.class, new Intent());
        TestData.click(browse.findViewById(R.id.tvTakeAScroll));
        assertTrue(browse.isFinishing());
    }

    @Test
    public void incompleteProfileOpensTheProfileScreenOfItsClientType() {
        // Removing BRIEF from the user's detail and saving it makes the profile incomplete, which
        // turns a successful login into the complete-profile path instead of finishing the screen.
        AVUser user = TestData.user("13800000002", "secret2", "小刚", false);
        AVObject detail = user.getAVObject(_User.DETAIL);
        detail.remove(UserDetail.BRIEF);
        TestData.save(detail);
        LoginActivity login = open(LoginActivity.class, new Intent());
        logIn(login, "13800000002", "secret2");
        assertToast(login, R.string.tip_complete_profile);
        // The profile screen is started for result and carries from_login=true, so its answer
        // comes back to this same LoginActivity.
        ShadowActivity.IntentForResult profile = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertTrue(profile.intent.getBooleanExtra("from_login", false));

        // The login screen is reused because it did not finish; switching CLIENT_TYPE to
        // "merchant" makes the next login start MerchantProfileActivity instead.
        user.put(_User.CLIENT_TYPE, "merchant");
        TestData.save(user);
        logIn(login, "13800000002", "secret2");
        Intent merchant = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(MerchantProfileActivity.class.getName(), merchant.getComponent().getClassName());
        // Returning RESULT_OK from the merchant profile is what finishes the login screen here.
        shadowOf(login).receiveResult(merchant, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpOrLogInBySmsCode() {
        // A CommonConfig row with LEGAL_STATEMENT must exist before login opens. The agreement
        // dialog shown on tvCreateAccount displays that HTML as text, which is why the compare
        // expects it without the p tags and trimmed.
        AVObject config = new AVObject(CommonConfig.CLASS_NAME);
        config.put(CommonConfig.LEGAL_STATEMENT, "<p>用户协议</p>");
        TestData.save(config);
        LoginActivity login = open(LoginActivity.class, new Intent());
        TestData.click(login.findViewById(R.id.tvCreateAccount));
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.textView)).getText().toString().trim());
        TestData.click(agreement.findViewById(R.id.tvConfirm));
        // Confirming the agreement starts VerifyActivity with type 1; later in this test the same
        // type logs an existing user in by code.
        Intent verifyIntent = next(login, VerifyActivity.class);
        assertEquals(1, verifyIntent.getIntExtra("type", 0));

        VerifyActivity verify = open(VerifyActivity.class, verifyIntent);
        type(verify, R.id.ebPhoneNumber, "13800000003");
        // Requesting a code sends it and turns tvAction into a countdown that can't be clicked.
        action(verify, R.id.ebCaptcha);
        assertToast(verify, R.string.code_already_send);
        TextView countdown = verify.findViewById(R.id.ebCaptcha).findViewById(R.id.tvAction);
        assertFalse(countdown.isClickable());
        // Appending a digit to the code last sent for the phone gives a code that cannot match, so
        // verification must fail before the real code is tried.
        type(verify, R.id.ebCaptcha, AVSMS.getLastCode("13800000003") + "0");
        TestData.click(verify.findViewById(R.id.tvConfirm));
        assertToast(verify, R.string.verify_fail);
        type(verify, R.id.ebCaptcha, AVSMS.getLastCode("13800000003"));
        TestData.click(verify.findViewById(R.id.tvConfirm));
        assertToast(verify, R.string.verify_success);
        // A phone with no account, verified by code, becomes a signed-in user whose
        // mobilePhoneNumber is that phone, and the flow moves on to CreateAccountActivity.
        next(verify, CreateAccountActivity.class);
        assertEquals("13800000003", AVUser.getCurrentUser().getString("mobilePhoneNumber"));
        // Advancing the looper 61 seconds lets the countdown end, as the check after it requires,
        // so the action text reads get_captcha again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(verify.getString(R.string.get_captcha), countdown.getText().toString());

        // After logging out, the same type-1 screen with a phone that already has an account logs
        // that user in and goes to MainActivity rather than CreateAccountActivity.
        AVUser.logOut();
        TestData.user("13800000004", "secret4", "老王", false);
        VerifyActivity again = open(VerifyActivity.class, new Intent().putExtra("type", 1));
        type(again, R.id.ebPhoneNumber, "13800000004");
        action(again, R.id.ebCaptcha);
        type(again, R.id.ebCaptcha, AVSMS.getLastCode("13800000004"));
        TestData.click(again.findViewById(R.id.tvConfirm));
        assertToast(again, R.string.login_success);
        next(again, MainActivity.class);
    }

    @Test
    public void createAccountWithAvatarNicknameGenderBirthdayAndPassword() {
        // This user already holds the nickname typed first below, so the duplicate-nickname check
        // can fail later.
        TestData.user("13800000005", "secret5", "小红", false);
        // The new phone is signed up by code directly through AVSMS and AVUser, with an idle after
        // each background call, leaving a logged-in user with no profile for CreateAccountActivity
        // to fill.
        AVSMS.requestSMSCodeInBackground("13800000006", null, null);
        TestData.idle();
        AVUser.signUpOrLoginByMobilePhoneInBackground("13800000006", AVSMS.getLastCode("13800000006"), null);
        TestData.idle();
        // Granting CAMERA before the screen opens lets the camera item lead straight to
        // VirtualCameraActivity, as checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        // With nothing filled, the missing avatar is reported first.
        TestData.click(create.findViewById(R.id.tvWriteComplete));
        assertToast(create, R.string.please_choose_avatar);

        // avatar: camera, then the oval crop
        TestData.click(create.findViewById(R.id.ivAvatar));
        // The avatar choices sit in a popup window; child 0 of llItems is the camera item.
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llItems);
        TestData.click(items.getChildAt(0));
        ShadowActivity screen = shadowOf(create);
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(VirtualCameraActivity.class.getName(), camera.getComponent().getClassName());
        // Returning a file extra as the camera result makes the screen start the cropper for
        // result next.
        screen.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("file", TestData.image("photo")));
        Intent cropIntent = screen.getNextStartedActivityForResult().intent;
        // The crop screen is built from that Intent; clicking button1 finishes it with a result,
        // and that result code and Intent are passed back to the create screen.
        CropImageActivity crop = open(CropImageActivity.class, cropIntent);
        TestData.click(crop.findViewById(android.R.id.button1));
        screen.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The nickname "x" is refused with nickname_regulation, which is checked before gender,
        // birthday and passwords.
        type(create, R.id.ebNickname, "x");
        TestData.click(create.findViewById(R.id.tvWriteComplete));
        assertToast(create, R.string.nickname_regulation);
        type(create, R.id.ebNickname, "小红");
        TestData.click(create.findViewById(R.id.rbGenderFemale));
        // The birthday box reacts to ACTION_UP on its inner editText, not to a click; confirming
        // the picker dialog unchanged yields "1990-01-01", as asserted.
        create.findViewById(R.id.ebBirthday).findViewById(R.id.editText)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestData.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals("1990-01-01", ((EditBox) create.findViewById(R.id.ebBirthday)).getText().toString());
        type(create, R.id.ebPassword, "secret6");
        // Mismatched passwords are reported before the nickname is checked against existing users.
        type(create, R.id.ebConfirmPassword, "secret7");
        TestData.click(create.findViewById(R.id.tvWriteComplete));
        assertToast(create, R.string.two_passwords_not_same);
        type(create, R.id.ebConfirmPassword, "secret6");
        TestData.click(create.findViewById(R.id.tvWriteComplete));
        assertToast(create, R.string.nickname_already_exist);
        type(create, R.id.ebNickname, "小兰");
        // the Next frame around the text takes the tap as well
        TestData.click(create.findViewById(R.id.cvNext));
        assertToast(create, R.string.create_account_success);
        next(create, MainActivity.class);

        // found is filled inside the callback, so the idle after the query must run before
        // found.get(0), or the list would still be empty.
        List<AVObject> found = new java.util.ArrayList<>();
        new AVQuery<>(UserDetail.CLASS_NAME).whereEqualTo(UserDetail.NAME, "小兰").findInBackground(
                new com.avos.avoscloud.FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, com.avos.avoscloud.AVException e) {
                        found.addAll(list);
                    }
                });
        TestData.idle();
        AVObject detail = found.get(0);
        assertEquals("female", detail.getString(UserDetail.GENDER));
        assertEquals(AVUser.getCurrentUser().getObjectId(), detail.getString(UserDetail.USER_ID));
        // A file: URL shows the avatar was stored from the local cropped image.
        assertTrue(detail.getAVFile(UserDetail.AVATAR).getUrl().startsWith("file:"));
        // Only the year of the stored birthday is compared.
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(detail.getDate(UserDetail.BIRTHDAY));
        assertEquals(1990, birthday.get(Calendar.YEAR));
        // Logging out and back in with the new password shows the password chosen on this screen
        // is the account's password.
        AVUser.logOut();
        LoginActivity login = open(LoginActivity.class, new Intent());
        logIn(login, "13800000006", "secret6");
        assertEquals("13800000006", AVUser.getCurrentUser().getString("mobilePhoneNumber"));
    }

    @Test
    public void resetPasswordBySmsCode() {
        TestData.user("13800000007", "secret7", "阿强", false);
        LoginActivity login = open(LoginActivity.class, new Intent());
        // On the login screen, the password box's action opens VerifyActivity; that Intent is
        // passed straight into open.
        action(login, R.id.ebPassword);
        VerifyActivity verify = open(VerifyActivity.class, next(login, VerifyActivity.class));
        // An unregistered phone gets verify_code_203 when a code is requested, so no code is sent
        // for it.
        type(verify, R.id.ebPhoneNumber, "13900000009");
        action(verify, R.id.ebCaptcha);
        assertToast(verify, R.string.verify_code_203);
        type(verify, R.id.ebPhoneNumber, "13800000007");
        action(verify, R.id.ebCaptcha);
        assertToast(verify, R.string.code_already_send);
        type(verify, R.id.ebCaptcha, AVSMS.getLastCode("13800000007"));
        TestData.click(verify.findViewById(R.id.tvConfirm));

        // The right code moves the flow on to ResetPasswordActivity.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, next(verify, ResetPasswordActivity.class));
        type(reset, R.id.ebNewPwd, "fresh7");
        type(reset, R.id.ebConfirmPwd, "fresh8");
        TestData.click(reset.findViewById(R.id.tvConfirm));
        assertToast(reset, R.string.tow_inputs_not_equal);
        type(reset, R.id.ebConfirmPwd, "fresh7");
        TestData.click(reset.findViewById(R.id.tvConfirm));
        assertToast(reset, R.string.reset_password_success);
        // A successful reset also finishes the verify screen that led here.
        assertTrue(verify.isFinishing());

        // Afterwards the old password must fail and the new one succeed.
        LoginActivity again = open(LoginActivity.class, next(reset, LoginActivity.class));
        logIn(again, "13800000007", "secret7");
        assertToast(again, R.string.tip_username_and_password_mismatch);
        logIn(again, "13800000007", "fresh7");
        assertToast(again, R.string.login_success);
    }

    @Test
    public void changePasswordFromAccountSecurity() {
        // The final true logs the user in before the security screen opens.
        TestData.user("13800000008", "secret8", "阿美", true);
        AccountSecurityActivity security = open(AccountSecurityActivity.class, new Intent());
        TestData.click(security.findViewById(R.id.tvResetPassword));
        Intent verify = next(security, VerifyActivity.class);
        // Resetting from here uses type 2 and marks the Intent with from_account_security; the
        // Intent is only checked, not opened.
        assertEquals(2, verify.getIntExtra("type", 0));
        assertTrue(verify.hasExtra("from_account_security"));
        // Both clicks are on the same screen, and next consumes the VerifyActivity Intent before
        // the ModifyPasswordActivity one.
        TestData.click(security.findViewById(R.id.tvModifyPassword));

        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, next(security, ModifyPasswordActivity.class));
        type(modify, R.id.ebOldPwd, "secret0");
        type(modify, R.id.ebNewPwd, "fresh8");
        type(modify, R.id.ebConfirmPwd, "fresh8");
        TestData.click(modify.findViewById(R.id.tvModify));
        // A wrong old password is refused even when new and confirm agree.
        assertToast(modify, R.string.old_pwd_incorrect);
        type(modify, R.id.ebOldPwd, "secret8");
        TestData.click(modify.findViewById(R.id.tvModify));
        assertToast(modify, R.string.modify_password_success);
        // Success also finishes AccountSecurityActivity and starts LoginActivity, where only the
        // new password is tried.
        assertTrue(security.isFinishing());

        LoginActivity login = open(LoginActivity.class, next(modify, LoginActivity.class));
        logIn(login, "13800000008", "fresh8");
        assertToast(login, R.string.login_success);
        next(login, MainActivity.class);
    }

    @Test
    public void logOutAsksForLoginAgain() {
        TestData.user("13800000009", "secret9", "阿亮", true);
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        // Logout clears the current user, starts LoginActivity and finishes settings.
        TestData.click(settings.findViewById(R.id.tvLogout));
        assertNull(AVUser.getCurrentUser());
        next(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());

        // With nobody logged in, tvAccountAndSecurity leads to LoginActivity rather than account
        // security.
        SettingsActivity again = open(SettingsActivity.class, new Intent());
        TestData.click(again.findViewById(R.id.tvAccountAndSecurity));
        next(again, LoginActivity.class);
    }
}
