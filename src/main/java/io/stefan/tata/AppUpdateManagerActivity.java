/*
 * Downloads an app update described by a serialized ApkFileInfo extra and hands the file to the
 * system installer. onCreate checks the extra and, off Wi-Fi, asks for confirmation first.
 * startUpdateApp then registers a ProgressManager listener keyed by the download URL and starts
 * DownLoadRunnable on a background thread, which writes the APK into the app's files directory.
 * The listener drives the progress dialog and, once the download finishes, checks the file and
 * calls handleInstallApp. On Android O and later without permission to install unknown apps, the
 * user is sent to settings, and onActivityResult installs the path kept in filePath_wait. Exits
 * after the download starts go through finishActivity, which also dismisses the progress dialog.
 */
package io.stefan.tata;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zhy.base.fileprovider.FileProvider7;

import io.stefan.tata.net.okHttpUtils;
import io.stefan.tata.util.AppUtils;
import io.stefan.tata.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import me.jessyan.progressmanager.ProgressListener;
import me.jessyan.progressmanager.ProgressManager;
import me.jessyan.progressmanager.body.ProgressInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdateManagerActivity extends Activity {
    /**
     * Intent extra key under which callers put the ApkFileInfo; anything else under this key, or
     * nothing at all, ends the activity at once.
     */
    public static final String param_name_apk_info = "apk_info";
    /**
     * Result code set by the non-Wi-Fi cancel button, the failed file check and the download error
     * callback before they finish.
     */
    public static int result_update_error = -1;

    private String TAG = "AppUpdate";
    private Context context;
    private AppUpdateManagerActivity.ApkFileInfo apkFileInfo;

    /**
     * Latest download thread, kept so startThread and the progress dialog's cancel listener can
     * interrupt it.
     */
    private Thread downloadFileThread;
    MaterialDialog dialog_progress;
    /**
     * Progress event with the highest id seen so far; the listener uses it to drop events that
     * belong to an older request.
     */
    private ProgressInfo mLastDownloadingInfo = null;
    /**
     * Request code for the unknown-sources settings screen; onActivityResult installs only when
     * the result comes back with this code.
     */
    private int RequestCode_Install_Permission = 929;
    /**
     * Set by handleInstallApp before a possible settings detour, so onActivityResult can install
     * the same file afterwards.
     */
    private String filePath_wait = "";   // 等待安装的包路径

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.translucent);
        setContentView(R.layout.actv_check_update);
        context = this;
        ApkFileInfo apkFileInfo = null;
        Object obj = getIntent().getSerializableExtra(param_name_apk_info);
        // instanceof is false for null, so a missing extra and an extra of the wrong type both end
        // here with a toast.
        if (!(obj instanceof ApkFileInfo)) {
            ToastUtil.showToast(this, R.string.update_fail_param_null);
            this.finish();
            return;
        }

        apkFileInfo = (ApkFileInfo) obj;
        this.apkFileInfo = apkFileInfo;
        boolean isWifi = AppUtils.isWifi(this);
        // Off Wi-Fi the download waits for the user's answer in the dialog; on Wi-Fi it starts
        // straight away.
        if (!isWifi) {
            // 不是处于wifi模式
            showNotWifiNotifyDialog(apkFileInfo);
        } else {
            startUpdateApp(apkFileInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("TestDowFile", ">>>>>>>>>>>onDestroy<<<<<<<<<<<<<<<<");
    }

    /**
     * Back presses and outside touches can't close this dialog, so the user must choose: confirm
     * starts the download, cancel sets the error result and finishes.
     */
    private void showNotWifiNotifyDialog(ApkFileInfo apkFileInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.version_update));
        builder.setMessage(getString(R.string.not_is_wifi_point));
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startUpdateApp(apkFileInfo);
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUpdateManagerActivity.this.setResult(AppUpdateManagerActivity.result_update_error);
                AppUpdateManagerActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void startUpdateApp(final ApkFileInfo apkFileInfo) {
        // A null context, missing info or empty URL shows a toast and returns without starting a
        // download.
        if (context == null || apkFileInfo == null || TextUtils.isEmpty(apkFileInfo.apkFileUri)) {
            ToastUtil.showToast(context, R.string.update_fail_invalid_param);
            return;
        }

        // newBuilder copies the shared client's settings, so the progress interceptors that
        // ProgressManager adds go only into this derived client.
        OkHttpClient.Builder okHttpClientBuilder = okHttpUtils.INSTANCE.getOkHttpClient().newBuilder();
        okHttpClientBuilder = ProgressManager.getInstance().with(okHttpClientBuilder);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        // The listener key must equal the URL that DownLoadRunnable requests and passes to
        // notifyOnErorr, since ProgressManager matches both progress and errors by that string.
        String downLoadUri = new String(apkFileInfo.apkFileUri);
        ProgressManager.getInstance().addResponseListener(downLoadUri, new ProgressListener() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {
                if (mLastDownloadingInfo == null) {
                    mLastDownloadingInfo = progressInfo;
                }

                // Events with an older id are skipped and a newer id replaces the stored one; for
                // ids arriving as 5, 4, 6, event 5 is stored and shown, 4 is skipped, and 6
                // becomes the new reference.
                if (progressInfo.getId() >= mLastDownloadingInfo.getId()) {
                    if (progressInfo.getId() > mLastDownloadingInfo.getId()) {
                        mLastDownloadingInfo = progressInfo;
                    }

                    Log.w("TestDowFile", "progressInfo.percent: " + progressInfo.getPercent());
                    // The percentage fits the dialog's maximum of 100 set in
                    // showMaterialProgressDialog.
                    dialog_progress.setProgress(progressInfo.getPercent());
                    if (progressInfo.isFinish()) {
                        dialog_progress.dismiss();

                        // 校验文件
                        int ret = checkDownloadFileValid(apkFileInfo);
                        // The check returns 0 when the file exists and chmod could be started, -1
                        // when the file is missing, and -3 when starting chmod threw; the nonzero
                        // code is shown in the toast.
                        if (ret == 0) {
                            // 文件校验成功，开始安装
                            handleInstallApp(getDownloadFilePath(apkFileInfo.apkFileName));
                        } else {
                            // 校验失败提示更新失败
                            ToastUtil.showToast(context, "文件下载失败，请重试(" + ret + ")");
                            AppUpdateManagerActivity.this.setResult(AppUpdateManagerActivity.result_update_error);
                            AppUpdateManagerActivity.this.finishActivity();
                        }
                    }
                }
            }

            // Reached when ProgressManager reports a failed request, and from DownLoadRunnable's
            // catch through notifyOnErorr with the same URL.
            @Override
            public void onError(long id, Exception e) {
                Log.w("TestDowFile", "onError");
                ToastUtil.showToast(AppUpdateManagerActivity.this, "下载失败，请重试");
                AppUpdateManagerActivity.this.setResult(AppUpdateManagerActivity.result_update_error);
                AppUpdateManagerActivity.this.finishActivity();
            }
        });
        // 开始下载APK文件
        handleDownLoadFile(apkFileInfo, okHttpClient);
    }

    /**
     * The dialog is created before the thread starts, so dialog_progress is already set when the
     * first progress event arrives.
     */
    private void handleDownLoadFile(final ApkFileInfo apkFileInfo, OkHttpClient okHttpClient) {
        showMaterialProgressDialog(context);
        startThread(new DownLoadRunnable(apkFileInfo, okHttpClient, getDownloadFilePath(apkFileInfo.apkFileName)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In the test below, && binds tighter than ||: a RESULT_OK, or Android O and later with
        // install permission now granted, lets the settings request code start the install.
        super.onActivityResult(requestCode, resultCode, data);

        Log.w(TAG, "onActivityResult");
        Log.w(TAG, "resultCode : " + resultCode);
        Log.w(TAG, "requestCode : " + requestCode);
        Log.w(TAG, "filePath_wait : " + filePath_wait);

        // Going back from the setting answers RESULT_CANCELED even when the user allowed installs.
        if (resultCode == Activity.RESULT_OK
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().canRequestPackageInstalls()) {
            if (requestCode == RequestCode_Install_Permission) {
                showAppInstall(filePath_wait);
            }
        }
        // Runs for every result, so the activity closes after returning from settings whether or
        // not the installer was started.
        finishActivity();
    }

    /**
     * On Android O and later without install permission, the method shows the permission dialog
     * and returns, leaving the activity open for the settings round trip; otherwise it launches
     * the installer and finishes.
     */
    private void handleInstallApp(String filePath) {
        filePath_wait = filePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                try {
                    showDialogForUnknownInstallSetting();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(this, "抱歉升级出错，请重试");
                }
                return;
            }
        }
        // 直接开始安装
        showAppInstall(filePath);
        finishActivity();
    }

    /**
     * Shared by both buttons of the permission dialog: positive opens the unknown-sources settings
     * on Android O and later, below O it shows a toast and finishes, and negative only finishes.
     */
    private DialogInterface.OnClickListener dialogBtnOnclickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (DialogInterface.BUTTON_POSITIVE == which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startInstallPermissionSettingActivity();
                } else {
                    ToastUtil.showToast(AppUpdateManagerActivity.this, R.string.update_fail_no_install_power);
                    AppUpdateManagerActivity.this.finishActivity();
                }
            } else {
                AppUpdateManagerActivity.this.finishActivity();
            }
        }
    };

    private void showDialogForUnknownInstallSetting() {
        // A finishing activity can no longer show a dialog, so only a toast is shown.
        if (isFinishing()) {
            ToastUtil.showToast(this, "抱歉升级出错，请重试");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_notify)
                .setMessage(R.string.msg_not_have_unknown_app_install)
                .setNegativeButton(R.string.dialog_btn_cancel, dialogBtnOnclickListener)
                .setPositiveButton(R.string.dialog_btn_yes, dialogBtnOnclickListener)
                .show();
    }

    private void finishActivity() {
        // Dismissing the progress dialog before finish keeps its window from outliving the
        // activity.
        if (dialog_progress != null && dialog_progress.isShowing()) {
            dialog_progress.dismiss();
        }
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // The package: URI opens the settings screen on this app's own install switch.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, RequestCode_Install_Permission);
    }

    private void showAppInstall(String filePath) {
        // An empty path only shows a toast; nothing is launched.
        if (TextUtils.isEmpty(filePath)) {
            ToastUtil.showToast(context, "安装包路径为空");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FileProvider7 sets the file as the intent data with the APK MIME type.
            FileProvider7.setIntentDataAndType(context, intent, "application/vnd.android.package-archive", new File(filePath), true);
            context.startActivity(intent);
        }
    }

    private int checkDownloadFileValid(ApkFileInfo apkFileInfo) {
        String filePath = getDownloadFilePath(apkFileInfo.apkFileName);
        File file = new File(filePath);
        int ret = 0;
        // A missing file yields -1; an existing one gets mode 644 (owner read-write, others
        // read-only) through a chmod process.
        if (!file.exists()) {
            ret = -1;
            Log.w(TAG, "download file not exist");
        } else {
            // 文件存在，权限修改644
            try {
                Runtime.getRuntime().exec(new String[]{"chmod", "644", filePath});
                Log.w(TAG, "change 权限修改成功");
            } catch (Exception e) {
                Log.w(TAG, "change 权限修改失败");
                e.printStackTrace();
                // -3 means that starting the chmod process threw.
                ret = -3;
            }
        }

        return ret;
    }

    private static class DownLoadProgressListener implements ProgressListener {
        @Override
        public void onProgress(ProgressInfo progressInfo) {

        }

        @Override
        public void onError(long id, Exception e) {

        }
    }

    /**
     * Static, so the download holds no reference to the activity; everything it needs is passed
     * in.
     */
    private static class DownLoadRunnable implements Runnable {
        ApkFileInfo apkFileInfo;
        String newApkFilePath;
        OkHttpClient okHttpClient;

        private DownLoadRunnable(ApkFileInfo apkFileInfo, OkHttpClient okHttpClient, String newApkFilePath) {
            this.apkFileInfo = apkFileInfo;
            this.okHttpClient = okHttpClient;
            this.newApkFilePath = newApkFilePath;
        }

        @Override
        public void run() {
            // Declared outside the try so the finally block can close them on every path.
            Response response = null;
            FileOutputStream fileOutputStream = null;
            try {
                Request request = new Request.Builder().url(this.apkFileInfo.apkFileUri).build();
                response = this.okHttpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // An error page is no APK: it goes to onError instead of being saved.
                    throw new IOException("HTTP " + response.code());
                }
                InputStream downInputStream = response.body().byteStream();

                File file = new File(this.newApkFilePath);
                // Any earlier file at this path is removed first; the delete result is ignored, so
                // a missing file is fine.
                file.delete();
                fileOutputStream = new FileOutputStream(file);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(downInputStream);
                byte[] buffer = new byte[4096];
                // read blocks until it gets bytes or returns -1 at the end, so the loop stops only
                // at end of stream.
                int len = bufferedInputStream.read(buffer);
                while (len > 0) {
                    fileOutputStream.write(buffer, 0, len);
                    len = bufferedInputStream.read(buffer);
                }
                Log.w("TestDowFile", "download running finish file path: " + file.getAbsolutePath());
                fileOutputStream.flush();
                fileOutputStream.close();
                downInputStream.close();
                bufferedInputStream.close();
            } catch (Exception ex) {
                // Every failure, including a non-2xx status, is reported under the download URL so
                // that the listener's onError runs.
                ex.printStackTrace();
                ProgressManager.getInstance().notifyOnErorr(this.apkFileInfo.apkFileUri, ex);
            } finally {
                // A failed read or write leaves them open; closing them twice does nothing.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    private void showMaterialProgressDialog(Context context) {
        // Determinate bar from 0 to 100, matching the percentages passed to setProgress.
        dialog_progress = new MaterialDialog.Builder(context)
                .title("提示")
                .content("正在下载...")
                .contentGravity(GravityEnum.CENTER)
                .progress(false, 100, true)
                .negativeText("取消")
                .cancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog interrupts the running download thread.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            if (downloadFileThread != null) {
                                downloadFileThread.interrupt();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();
        // Back presses and outside touches can't close the dialog.
        dialog_progress.setCancelable(false);
        dialog_progress.setCanceledOnTouchOutside(false);
        dialog_progress.show();
    }

    private void startThread(Runnable run) {
        // A thread left from an earlier call is interrupted and replaced, so downloadFileThread
        // always names the latest one.
        if (downloadFileThread != null) {
            downloadFileThread.interrupt();
            downloadFileThread = null;
        }

        downloadFileThread = new Thread(run);
        downloadFileThread.start();
    }

    private String getDownloadFilePath(String fileName) {
        // Files go into the app's private files directory; for a name app.apk the path is the
        // files directory followed by /app.apk.
        return context.getFilesDir().getAbsolutePath() + "/" + fileName;
    }

    /**
     * Serializable so it can travel as the param_name_apk_info intent extra; apkFileUri serves as
     * both the download URL and the progress key, and apkFileName as the file name under the files
     * directory.
     */
    public static class ApkFileInfo implements Serializable {
        public String apkHash;
        public String apkFileName;
        public String apkFileUri;
    }
}
