/*
 * Logs a user in by phone number and password against the backend, but first fetches the newest
 * Android version record and may show a forced or optional update dialog instead. After a
 * successful login it saves the app version on the user, loads the user detail, and then either
 * closes the screen (posting LoginEvent and starting the chat kit) or opens a profile screen whose
 * RESULT_OK also closes it. A create-account link shows an agreement dialog before opening the
 * verification screen. EventBus registration happens in onPostCreate and is undone in onDestroy; a
 * CreateAccountEvent closes the screen.
 */
package io.stefan.tata.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVCallback;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;

import io.stefan.tata.AppUpdateManagerActivity;
import io.stefan.tata.DelegateApp;
import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.AppVersion;
import io.stefan.tata.po.CommonConfig;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.CreateAccountEvent;
import io.stefan.tata.util.event.LoginEvent;
import io.stefan.tata.widget.EditBox;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    /**
     * Request codes for the two profile screens; onActivityResult does not check which one
     * returned.
     */
    private static final int REQUEST_CODE_PROFILE = 1;
    private static final int REQUEST_CODE_MERCHANT = 2;

    @BindView(R.id.ebPhoneNumber)
    EditBox ebPhoneNumber;
    @BindView(R.id.ebPassword)
    EditBox ebPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        ButterKnife.bind(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate so the ButterKnife-bound EditBox fields are already set when
        // initView configures them.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData, which runs from onPostCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK closes the login screen, whichever request code produced it.
        if(RESULT_OK == resultCode) {
            finish();
        }
    }

    @OnClick({R.id.tvLogin, R.id.tvTakeAScroll, R.id.tvCreateAccount})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.tvLogin:
                doLogin();
                break;
            case R.id.tvTakeAScroll:
                // Leaves the login screen without logging in.
                this.finish();
                break;
            case R.id.tvCreateAccount:
                showDialogForAgreement();
                break;
            default:break;
        }
    }

    private void initView() {
        ebPhoneNumber.needFocus();
        ebPhoneNumber.setImeOption(EditorInfo.IME_ACTION_NEXT);
        ebPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC);
        ebPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ebPassword.setImeOption(EditorInfo.IME_ACTION_DONE);
        // The action listener on the password box opens the verification screen rather than
        // logging in.
        ebPassword.setOnActionClickListener( v -> {
            Intent intent = new Intent();
            // The forgot-password action opens VerifyActivity with RESET_PASSWORD, while goRegister
            // passes CREATE_ACCOUNT.
            intent.putExtra("type", AppConstants.VERIFY.RESET_PASSWORD);
            startNextActivity(this, VerifyActivity.class,intent);
        });
        ebPassword.setOnEditorActionListener((v,actionId,event) -> {
            // The && short-circuits, so doLogin runs only for the DONE action. doLogin returns
            // true only when a field is empty, so the action counts as handled then and as
            // unhandled once a login request has started.
            return actionId == EditorInfo.IME_ACTION_DONE && doLogin();
        });
    }

    private void initData() {
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreateAccountEvent event) {
        this.finish();
    }

    /**
     * Checks the phone number first and reads the password only if the phone number is non-empty.
     * Returns true when an error toast was shown and false once a login request is under way. For
     * example, an empty phone number gives true and no request is made.
     */
    private boolean doLogin(){
        boolean status = true;
        String phoneNumber = ebPhoneNumber.getText().toString();
        if(TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.showWrongToast(mContext, R.string.phone_number_empty);
        }else{
            String password = ebPassword.getText().toString();
            if(TextUtils.isEmpty(password)) {
                ToastUtil.showWrongToast(mContext, R.string.password_empty);
            }else{
                status = false;
                loginByMobilePhoneNumber(phoneNumber, password);
            }
        }
        return status;
    }

    /**
     * 手机号登录
     */
    private void loginByMobilePhoneNumber(final String phoneNumber, final String password) {
        showProgressDialog(R.string.tip_logging_in);
        // Selects AppVersion rows for Android, newest createdAt first; getFirstInBackground takes
        // only that one row.
        AVQuery<AVObject> avQuery = new AVQuery<>(AppVersion.CLASS_NAME);
        avQuery.whereEqualTo(AppVersion.platform, AppVersion.platform_android);
        avQuery.orderByDescending("createdAt");
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // If the version query fails or finds no row, login goes ahead without any update
                // prompt.
                if(null == e && null != avObject) {
                    Log.d("tag", "update : " + avObject.toJSONObject());
                    // The comparison is plain string inequality, so any server version other than
                    // "1.12", newer or older, triggers an update dialog. This is the same literal
                    // that updateAppVerToServer stores on the user.
                    if (!avObject.getString(AppVersion.Version).equals("1.12")) {
                        // 先判断是否提示强制更新
                        if (avObject.getBoolean(AppVersion.ForceUpdate)) {
                            dismissProgressDialog();// 注意提前销毁登录对话框
                            showUpdateDialogForForce(avObject);
                        } else {
                            // 普通更新
                            dismissProgressDialog();// 注意提前销毁登录对话框
                            showUpdateDialogForNormal(avObject, phoneNumber, password);
                        }
                    } else {
                        startLoginRequest(phoneNumber, password);
                    }
                }else{
                    Log.d("tag", "startLoginRequest-2");
                    startLoginRequest(phoneNumber, password);
                }
            }
        });
    }

    /**
     * Offers only the update button and cannot be cancelled, so login is never started from this
     * path.
     */
    private void showUpdateDialogForForce(AVObject avObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.version_update);
        String updateDesFromServer = avObject.getString(AppVersion.Content);
        // Server-provided text wins; the built-in forced-update message is used only when the
        // Content field is empty or null.
        if(!TextUtils.isEmpty(updateDesFromServer)) {
            builder.setMessage(updateDesFromServer);
        } else {
            builder.setMessage(R.string.upate_force);
        }
        builder.setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();// 关闭当前Dialog
                startDownloadApk(avObject);
            }
        });
        // setCancelable(false) blocks the back key, and setCanceledOnTouchOutside(false) blocks
        // taps outside the dialog.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The phone number and password are carried through so the "later" button can resume the same
     * login.
     */
    private void showUpdateDialogForNormal(AVObject avObject, final String phoneNumber, final String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.version_update);
        String updateDesFromServer = avObject.getString(AppVersion.Content);
        Log.d("tag", "updateDesFromServer: "+updateDesFromServer);
        if(!TextUtils.isEmpty(updateDesFromServer)) {
            builder.setMessage(updateDesFromServer);
        } else {
            builder.setMessage(R.string.upate_normal);
        }
        builder.setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();// 关闭当前Dialog
                startDownloadApk(avObject);
            }
        });
        builder.setNegativeButton(R.string.update_later_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();// 关闭当前Dialog
                // The progress dialog was dismissed before this dialog appeared, so it is shown
                // again for the remaining login request.
                showProgressDialog(R.string.tip_logging_in); // 唤起登录的对话框
                startLoginRequest(phoneNumber, password);
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds the download info from the record's ApkFile field. The name is the file's object id
     * plus ".apk", so an id "abc" gives "abc.apk". The info is handed over in the "apk_info"
     * extra.
     */
    private void startDownloadApk(AVObject avObject) {
        AppUpdateManagerActivity.ApkFileInfo apkFileInfo = new AppUpdateManagerActivity.ApkFileInfo();
        AVFile avFile = avObject.getAVFile(AppVersion.ApkFile);
        apkFileInfo.apkFileUri = avFile.getUrl();
        apkFileInfo.apkFileName = avFile.getObjectId() + ".apk";

        Intent intent = new Intent(LoginActivity.this, AppUpdateManagerActivity.class);
        intent.putExtra("apk_info", apkFileInfo);
        startActivity(intent);
    }

    private void startLoginRequest(String phoneNumber, String password) {
        // The progress dialog stays up through the login and is dismissed only in the detail
        // callback or in the error branch.
        AVUser.loginByMobilePhoneNumberInBackground(phoneNumber, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (null == e && null != avUser) {
                    // The version write is started but not awaited; loading the user detail runs
                    // alongside it.
                    updateAppVerToServer(avUser);
                    DataUtil.getInstance().loadUserDetail(new AVCallback<AVUser>() {
                        @Override
                        protected void internalDone0(AVUser avUser, AVException e) {
                            dismissProgressDialog();
                            doLoadUserDetailCallBack(avUser, e);
                        }
                    });
                } else if (null != e) {
                    dismissProgressDialog();
                    // Codes 142, 211 and 210 each map to their own toast; any other code falls
                    // back to the generic login failure toast.
                    int code = e.getCode();
                    if (142 == code) {
                        ToastUtil.showWrongToast(mContext, R.string.tip_user_forbidden);
                    } else if (211 == code) {
                        ToastUtil.showWrongToast(mContext, R.string.tip_phone_not_registered);
                    } else if (210 == code) {
                        ToastUtil.showWrongToast(mContext, R.string.tip_username_and_password_mismatch);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.login_fail);
                    }
                }
            }
        });
    }
    
    private void updateAppVerToServer(final AVUser avUser) {
        avUser.put(_User.APP_VERSION, "1.12");
        // Runs as fire-and-forget: no callback, so a failed save goes unreported.
        avUser.saveInBackground();
    }


    /**
     * Decides between finishing the login and asking for a profile, based on whether
     * checkUserDetail accepts the detail object for the user's client type.
     */
    private void doLoadUserDetailCallBack(AVUser avUser, AVException e){
        if(null != avUser && null == e) {
            String clientType = avUser.getString(_User.CLIENT_TYPE);
            AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
            if(DataUtil.getInstance().checkUserDetail(avUserDetail, clientType)){
                // Subscribers learn of the login before the chat kit is set up on the application.
                EventBus.getDefault().post(new LoginEvent());
                DelegateApp app = (DelegateApp)this.getApplication();
                app.initLCChatKit(app.getApplicationContext());

                ToastUtil.showSquareToast(mContext, R.string.login_success);
                Intent thisIntent = this.getIntent();
                // When opened with the "from_account_security" extra, MainActivity is started
                // before this screen closes; otherwise the screen just closes.
                if(thisIntent != null && thisIntent.hasExtra("from_account_security")){
                    startNextActivity(mContext, MainActivity.class);
                }
                this.finish();
            }else{
                ToastUtil.showWrongToast(mContext, R.string.tip_complete_profile);
                Intent intent = new Intent();
                intent.putExtra("from_login", true);
                // Only "client" and "merchant" open a profile screen; any other client type gets
                // just the toast, and the login screen stays open.
                if ("client".equals(clientType)) {
                    startNextActivityForResult(mContext, ProfileActivity.class, intent,REQUEST_CODE_PROFILE);
                } else if ("merchant".equals(clientType)) {
                    startNextActivityForResult(mContext, MerchantProfileActivity.class,intent,REQUEST_CODE_MERCHANT);
                } 
            }
        }else{
            ToastUtil.showWrongToast(mContext, R.string.load_user_detail_fail);
        }
    }

    /**
     * Cancel only closes the dialog; confirm closes it and goes on to registration.
     */
    private void showDialogForAgreement() {
        final Dialog dialog = new Dialog(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.agreement_dialog_content_layout, null);
        TextView textView = layout.findViewById(R.id.textView);
        dialog.setContentView(layout);
        TextView tvCancel = layout.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener( v -> {
            dialog.dismiss();
        });
        TextView tvConfirm = layout.findViewById(R.id.tvConfirm);
        tvConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            goRegister();
        });
        dialog.show();
        // Sizing is done after show() and from the screen's pixel size. On a 1080×1920 screen the
        // dialog becomes 972 wide (1080 × 0.9) and 1190 high (1920 × 0.62 = 1190.4, truncated).
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Window window = dialog.getWindow();
        if(window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (screenWidth * 0.9);
            params.height = (int) (screenHeight * 0.62);
            dialog.getWindow().setAttributes(params);
        }
        // Placeholder text stays until the query callback replaces it.
        textView.setText(R.string.tip_loading);
        loadAgreement(textView);
    }

    private void loadAgreement(TextView textView){
        AVQuery<AVObject> avQuery = new AVQuery<>(CommonConfig.CLASS_NAME);
        // Fetches only the legal statement field of the first CommonConfig row.
        avQuery.selectKeys(Collections.singletonList(CommonConfig.LEGAL_STATEMENT));
        // Cache policy and max age are applied only when AppConstants.useCache is set; otherwise
        // the query uses the library default.
        if(AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if(null == e && null != avObject){
                    String privacyPolicy = avObject.getString(CommonConfig.LEGAL_STATEMENT);
                    // An empty or missing statement leaves the loading text in place, while a
                    // failed query shows the load-failure text.
                    if(!TextUtils.isEmpty(privacyPolicy)) {
                        // The statement is rendered as HTML rather than shown as raw markup.
                        textView.setText(Html.fromHtml(privacyPolicy));
                    }
                }else{
                    textView.setText(R.string.tip_load_fail);
                }
            }
        });
    }

    /**
     * Reached only through the agreement dialog's confirm button.
     */
    private void goRegister(){
        Intent intent = new Intent();
        intent.putExtra("type", AppConstants.VERIFY.CREATE_ACCOUNT);
        startNextActivity(this, VerifyActivity.class,intent);
    }

}
