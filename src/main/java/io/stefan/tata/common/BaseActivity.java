/*
 * Base class for the app's activities. Each instance is registered with a shared activity stack
 * for its lifetime. It wires optional title-bar views found by id, launches other activities by
 * class, and manages one lazily created progress dialog. Subclasses call bindActivity after
 * setting their layout, and until then the title setters do nothing. When the screen is
 * MainActivity, creation also fetches the newest Android version record and may show a forced or
 * optional update dialog that leads to an APK download screen.
 */
package io.stefan.tata.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.AppUpdateManagerActivity;
import io.stefan.tata.R;
import io.stefan.tata.po.AppVersion;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.util.ActivityStack;
import io.stefan.tata.util.event.LogoutEvent;
import io.stefan.tata.widget.MMProgressDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    private ImageButton ibLeft;
    private TextView tvTitle;
    /**
     * Created on first use by initMMProgressDialog or a message overload of showProgressDialog,
     * then reused; it stays null if neither was called.
     */
    protected MMProgressDialog mProgressDialog;
    private TextView tvRight;
    private ImageButton ibRight;
    private View vLine;
    /**
     * Holds the application context, not this activity; it is set in onCreate and set to null in
     * onDestroy, so any code that runs after destruction sees null.
     */
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Registered on every creation, including recreation after a configuration change;
        // onDestroy makes the matching call.
        ActivityStack.getInstance().pushActivity(this);
        // Runs on every onCreate but only queries when this instance is a MainActivity.
        checkUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().finishActivity(this);
        dismissProgressDialog();
        mContext = null;
    }

    /**
     * Any id missing from the layout leaves its field null, and the matching setter then does
     * nothing; a null activity keeps the fields as they were.
     */
    protected void bindActivity(Activity activity){
        if(activity != null){
            ibLeft = (ImageButton) activity.findViewById(R.id.ibLeft);
            tvTitle = (TextView) activity.findViewById(R.id.tvTitle);
            tvRight = (TextView) activity.findViewById(R.id.tvRight);
            ibRight = (ImageButton) activity.findViewById(R.id.ibRight);
            vLine = activity.findViewById(R.id.vLine);
        }
    }

    /**
     * Writes to the custom title view without calling super, so the window title set by Activity
     * is not changed.
     */
    @Override
    public void setTitle(CharSequence title) {
        if(tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void setTitle(int resId) {
        if(tvTitle != null) {
            tvTitle.setText(resId);
        }
    }

    public void setTitleLeftButtonVisibility(int visibility){
        if(ibLeft != null){
            ibLeft.setVisibility(visibility);
        }
    }

    /**
     * Acts on the text button tvRight only, not on the icon button ibRight.
     */
    public void setTitleRightButtonVisibility(int visibility){
        if(tvRight != null){
            tvRight.setVisibility(visibility);
        }
    }

    public void setTitleRightButtonText(String text){
        if(tvRight != null){
            tvRight.setText(text);
            tvRight.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleRightButtonText(int resId){
        if(tvRight != null){
            tvRight.setText(resId);
            tvRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the icon and hides the text button, so the two are alternatives; the text setters do
     * not hide ibRight, so calling one after this shows both.
     */
    public void setTitleRightButtonIcon(int resId){
        if(ibRight != null){
            ibRight.setImageResource(resId);
            ibRight.setVisibility(View.VISIBLE);
        }
        if(tvRight != null){
            tvRight.setVisibility(View.GONE);
        }
    }

    public void setTitleBottomLineVisibility(int visibility) {
        if(vLine != null){
            vLine.setVisibility(visibility);
        }
    }

    /**
     * The context is used only to build the component name, and the activity is started from this
     * activity; with a null context nothing happens, and a null target throws on getName.
     */
    protected void startNextActivity(Context context, Class<?> to) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClassName(context, to.getName());
            startActivity(intent);
        }
    }

    /**
     * Reuses the caller's intent, keeping its extras and replacing any component it already named.
     */
    public void startNextActivity(Context context, Class<?> to, Intent intent) {
        if (context != null) {
            intent.setClassName(context, to.getName());
            startActivity(intent);
        }
    }

    /**
     * There is no null guard here, so context must be non-null for setClassName to build the
     * component.
     */
    public void startNextActivityForResult(Context context, Class<?> to, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(context, to.getName());
        startActivityForResult(intent, requestCode);
    }

    public void startNextActivityForResult(Context context, Class<?> to, Intent intent, int requestCode) {
        intent.setClassName(context, to.getName());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Calling this again has no further effect; the dialog can be dismissed with back or by
     * touching outside it.
     */
    public void initMMProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new MMProgressDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Does nothing until the dialog exists, so callers must create it first; the isFinishing check
     * skips updates on a closing screen.
     */
    public void setProgressMessage(CharSequence message) {
        if (mProgressDialog != null && !isFinishing()) {
            mProgressDialog.setMessage(message);
        }
    }

    public void setProgressMessage(int messageId) {
        if (mProgressDialog != null && !isFinishing()) {
            mProgressDialog.setMessage(messageId);
        }
    }

    public void dismissProgressDialog() {
        // Also while finishing: onDestroy calls this so that the dialog's window goes with the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Unlike the message overloads, this never creates the dialog, so it shows only one that
     * already exists.
     */
    public void showProgressDialog() {
        if (mProgressDialog != null && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    /**
     * If the dialog is already showing, the whole call is ignored, including the new message:
     * showing "A" and then "B" leaves "A" on screen.
     */
    public void showProgressDialog(CharSequence message) {
        if ((mProgressDialog == null) || !mProgressDialog.isShowing()) {
            initMMProgressDialog();
            setProgressMessage(message);
            if (mProgressDialog != null && !isFinishing()) {
                mProgressDialog.show();
            }
        }
    }

    public void showProgressDialog(int messageId) {
        if ((mProgressDialog == null) || !mProgressDialog.isShowing()) {
            initMMProgressDialog();
            setProgressMessage(messageId);
            if (mProgressDialog != null && !isFinishing()) {
                mProgressDialog.show();
            }
        }
    }

    /**
     * Selects records of AppVersion.CLASS_NAME for the Android platform, sorted newest createdAt
     * first, and getFirstInBackground returns only that newest one to the callback.
     */
    protected void checkUpdate() {
        if(this instanceof MainActivity) {
            AVQuery<AVObject> avQuery = new AVQuery<>(AppVersion.CLASS_NAME);
            avQuery.whereEqualTo(AppVersion.platform,AppVersion.platform_android);
            avQuery.orderByDescending("createdAt");
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // A screen left or rotated meanwhile has no window for the dialog.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // A query error or an empty result is only logged, and no dialog appears.
                    if (e == null && avObject != null) {
                        Log.d("tag", "update : " + avObject.toJSONObject());
                        // Plain string inequality, not a version ordering: any value other than
                        // this literal, higher or lower, leads to a dialog.
                        if (!avObject.getString(AppVersion.Version).equals("1.12")) {
                            if (avObject.getBoolean(AppVersion.ForceUpdate)) {//强制更新
                                // The user is logged out and the event is posted before the dialog
                                // appears, whether or not the download is started.
                                AVUser.logOut();
                                EventBus.getDefault().post(new LogoutEvent());
                                showUpdateDialogForForce(avObject);
                            } else {
                                showUpdateDialogForNormal(avObject);
                            }
                        } else {
                            Log.d("tag", "no need update");
                        }
                    } else {
                        Log.d("tag", "check update fail-2");
                    }
                }
            });
        }
    }

    /**
     * The dialog has no negative button and cannot be closed with back or by touching outside, so
     * the only way out is the download button.
     */
    private void showUpdateDialogForForce(final AVObject avObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog;
        builder.setTitle(R.string.version_update);
        String updateDesFromServer = avObject.getString(AppVersion.Content);
        // A null or empty description from the server falls back to the bundled forced-update
        // text.
        if (!TextUtils.isEmpty(updateDesFromServer)) {
            builder.setMessage(updateDesFromServer);
        } else {
            builder.setMessage(R.string.upate_force);
        }
        builder.setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownloadApk(avObject);
            }
        });

        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Same as the forced dialog, but with a later button that only dismisses it and without the
     * logout done in checkUpdate.
     */
    private void showUpdateDialogForNormal(final AVObject avObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog;
        builder.setTitle(R.string.version_update);
        String updateDesFromServer = avObject.getString(AppVersion.Content);
        Log.d("tag", "updateDesFromServer: " + updateDesFromServer);
        if (!TextUtils.isEmpty(updateDesFromServer)) {
            builder.setMessage(updateDesFromServer);
        } else {
            builder.setMessage(R.string.upate_normal);
        }
        builder.setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownloadApk(avObject);
            }
        });
        builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds the download details from the record's APK file and hands them to
     * AppUpdateManagerActivity in a new task.
     */
    private void startDownloadApk(AVObject avObject) {
        AppUpdateManagerActivity.ApkFileInfo apkFileInfo = new AppUpdateManagerActivity.ApkFileInfo();
        AVFile file = avObject.getAVFile(AppVersion.ApkFile);
        apkFileInfo.apkFileUri = file.getUrl();
        // The file name comes from the file's object id, so an id "x1" gives "x1.apk".
        apkFileInfo.apkFileName = file.getObjectId() + ".apk";
        Intent intent = new Intent(this,AppUpdateManagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("apk_info",apkFileInfo);
        startActivity(intent);
    }

}
