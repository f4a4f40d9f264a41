/*
 * Collects a recorded video and an avatar photo, saves them as a VideoAuth record for the current
 * user, then takes payment through an order string from the generateOrder cloud function and
 * AliPayUtil. The price query starts in onPostCreate and runs alongside the save. Whichever of the
 * two finishes second opens the pay dialog, coordinated through isLoadRunning and isAuthSaved.
 * Media comes back through onActivityResult under three request codes, each filling avVideoFile or
 * avAvatarFile and its preview. A payment status of 9000 sets isSubmitSuccess and leaves the
 * screen with RESULT_OK.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.RecordVideoActivity2;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.PriceConfig;
import io.stefan.tata.po.VideoAuth;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PermissionUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.alipay.AliPayUtil;
import io.stefan.tata.util.alipay.PayResult;
import io.stefan.tata.widget.PayDialog;
import io.stefan.tata.widget.PopBottomWindow;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GodAuthActivity extends BaseActivity {

    /**
     * These codes only need to differ from one another so onActivityResult can tell the video,
     * camera and album results apart.
     */
    private static final int REQUEST_CODE_VIDEO = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_ALBUM = 3;

    @BindView(R.id.ivVideo)
    ImageView ivVideo;   // 演示视频
    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;   // 真实头像
    @BindView(R.id.tvFeeDescription)
    TextView tvFeeDescription;

    /**
     * Set only by the result handlers once a local file exists; makeAuth refuses to submit while
     * either is still null, and a later pick replaces the earlier file.
     */
    private AVFile avVideoFile;     // 视频文件
    private AVFile avAvatarFile;    // 头像文件

    /**
     * Stays null until the price query returns a row. isLoadRunning turns false once that query
     * finishes, whether it succeeded or not. isAuthSaved marks a record saved while it still ran.
     */
    private Integer videoAuthPrice = null;
    private boolean isLoadRunning = true;
    private boolean isAuthSaved = false;
    /**
     * Becomes true only on payment status 9000; onBackPressed then returns RESULT_OK to the
     * caller.
     */
    private boolean isSubmitSuccess = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.god_auth_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.god_authentication);
        // 加载数据
        loadData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result is ignored, so the earlier selection and preview
        // stay. This check also keeps doCameraResult from reading a null intent.
        if (RESULT_OK != resultCode || null == data)
            return;
        switch (requestCode) {
            case REQUEST_CODE_VIDEO:
                File videoFile = (File) data.getSerializableExtra("file");
                Log.d("getOrderInfo", "videoFile: " + videoFile);
                if(null != videoFile && videoFile.exists()) {
                    // If building the AVFile throws, avVideoFile keeps its earlier value (null on
                    // a first try), so makeAuth keeps asking for a video even though a thumbnail
                    // may already show.
                    try {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        ivVideo.setImageBitmap(bitmap);
                        avVideoFile = AVFile.withAbsoluteLocalPath(videoFile.getName(), videoFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CODE_CAMERA:
                doCameraResult(data);
                break;
            case REQUEST_CODE_ALBUM:
                doAlbumResult(data);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Without a paid submission no result is set, so the caller gets the default cancelled
        // result.
        if(isSubmitSuccess)
            setResult(RESULT_OK);
        finish();
    }


    @OnClick({R.id.ibLeft,
              R.id.ibPlay,
              R.id.ivAvatar,
              R.id.tvSubmitAndPay})
    public void onClick(View v) {
        switch (v.getId()) {
            // The back arrow finishes directly and, unlike onBackPressed, never sets RESULT_OK,
            // even after a successful payment.
            case R.id.ibLeft:
                finish();
                break;
            case R.id.ibPlay:
                startVideoCapture();
                break;
            case R.id.ivAvatar:
                showPopBottomForHead();
                break;
            case R.id.tvSubmitAndPay:
                makeAuth();
                break;
        }
    }


    private void loadData() {
        // The default avatar is shown first so the tap target for choosing a photo is visible
        // before any file is picked.
        GlideHelper.showAvatar(this, R.drawable.lcim_default_avatar_icon, ivAvatar);
        AVQuery<AVObject> avQuery = new AVQuery<>(PriceConfig.CLASS_NAME);
        // Only the VIDEO_AUTH column is fetched, and the first PriceConfig row supplies the price.
        avQuery.selectKeys(Collections.singletonList(PriceConfig.VIDEO_AUTH));
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(86400L);
        }
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // On an error or an empty table videoAuthPrice stays null and the fee text is left
                // unset. isLoadRunning still turns false, so a later save opens the pay dialog
                // directly instead of waiting.
                if (null == e && null != avObject) {
                    videoAuthPrice = avObject.getInt(PriceConfig.VIDEO_AUTH);
                    // The price fills the format's argument; for example a stored 30 is passed in
                    // as 30.
                    String text = getString(R.string.god_auth_fee_format, videoAuthPrice);
                    tvFeeDescription.setText(text);
                }
                isLoadRunning = false;
                // Here the save finished first and flagged isAuthSaved; isFinishing keeps the
                // dialog from opening on an activity that is closing.
                if (isAuthSaved && !isFinishing())
                    showPayDialog();
            }
        });
    }


    public void startVideoCapture() {
        // Camera permission is checked before audio, so a user missing both sees only the camera
        // message.
        if (PermissionUtil.noReadCamera(this)) {
            ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
        } else if (PermissionUtil.noReadAudio(this)) {
            ToastUtil.showWrongToast(mContext, R.string.audio_no_permission);
        } else { // 启动视频录制Activity
            startNextActivityForResult(this, RecordVideoActivity2.class, REQUEST_CODE_VIDEO);
        }
    }


    /**
     * 显示头像选择菜单
     */
    private void showPopBottomForHead() {
        PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);
        // The tapped index in R.array.choose_photo is passed straight to doWhichClick: 0 opens the
        // camera, 1 the album.
        builder.setItems(R.array.choose_photo, (v, position) -> doWhichClick(position));
        PopBottomWindow popBottomWindow = builder.create();
        popBottomWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /**
     * 头像选择菜单中的项被点击的回调函数
     */
    private void doWhichClick(int position) {
        // Positions other than 0 and 1 do nothing.
        switch (position) {
            case 0:
                if (PermissionUtil.noReadCamera(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
                } else {
                    startCameraActivity();
                }
                break;
            case 1:
                if (PermissionUtil.noReadStorage(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.storage_no_permission);
                } else {
                    startAlbumActivity();
                }
                break;
        }
    }


    /**
     * 从相册选取头像图片
     */
    private void startAlbumActivity() {
        // ACTION_PICK over external images returns a content Uri, which doAlbumResult turns into a
        // file path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 启动系统相册程序
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }


    /**
     * 从相册选取头像图片的结果回调函数
     */
    private void doAlbumResult(final Intent data) {
        if(null == data)
            return;
        // A pick that returns no Uri leaves the current avatar unchanged.
        Uri uri = data.getData();
        if(null == uri)
            return;
        // Only a path that exists on disk is accepted, so an image with no readable DATA path is
        // dropped without a message.
        File file = getFileForAlbum(uri);
        if(null != file && file.exists()) {
            try {
                avAvatarFile = AVFile.withAbsoluteLocalPath(file.getName(), file.getAbsolutePath());
                GlideHelper.showAvatar(mContext, file.getAbsolutePath(), ivAvatar);
            } catch (Exception e) {
                ToastUtil.showWrongToast(mContext, R.string.tip_choose_avatar_fail);
                e.printStackTrace();
            }
        }
    }


    private File getFileForAlbum(Uri selectedImage) {
        // Resolves the content Uri to a file path through the MediaStore DATA column.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if(null == cursor)
                return null;
            // On an empty cursor or a missing column, getString throws and the catch turns that
            // into a null return.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            if(TextUtils.isEmpty(picturePath))
                return null;
            return new File(picturePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // inside the try.
            if(null != cursor)
                cursor.close();
        }
        return null;
    }


    /**
     * 开启相机"拍照"
     */
    private void startCameraActivity() {
        Intent intent = new Intent();
        // The photo comes from VirtualCameraActivity, whose result carries the file under the key
        // file, the same key the video branch reads.
        intent.setClass(this, VirtualCameraActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }


    /**
     * 相机"拍照"结果回调函数
     */
    private void doCameraResult(final Intent data) {
        // data is non-null here because onActivityResult returns early otherwise.
        File file = (File) data.getSerializableExtra("file");
        if(null != file && file.exists()) {
            try {
                // Unlike the album path, a failure here is only logged and shows no toast.
                avAvatarFile = AVFile.withAbsoluteLocalPath(file.getName(), file.getAbsolutePath());
                GlideHelper.showAvatar(mContext, file.getAbsolutePath(), ivAvatar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 提交认证信息
     */
    private void makeAuth() {
        // The video is checked before the avatar, so only one missing-item message shows at a
        // time. A record saved while the price still loads waits for its pay dialog, so a second
        // submit then saves nothing.
        if (avVideoFile == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_take_video_capture);
        } else if (avAvatarFile == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_take_image_capture);
        } else if (!isAuthSaved || !isLoadRunning) {
            // The progress dialog opened here is dismissed in submitAuth's save callback, on both
            // success and failure.
            showProgressDialog(R.string.tip_submit_running);
            submitAuth(avVideoFile, avAvatarFile);
        }
    }


    private void submitAuth(final AVFile avVideoFile, final AVFile avAvatarFile) {
        final AVUser avUser = AVUser.getCurrentUser();
        // A new VideoAuth object is created on every call, so each submit that passes makeAuth's
        // checks saves a separate record with the current user as creator.
        final AVObject avObject = new AVObject(VideoAuth.CLASS_NAME);
        avObject.put(VideoAuth.CREATER, avUser);
        avObject.put(VideoAuth.VIDEO, avVideoFile);
        avObject.put(VideoAuth.AVATAR, avAvatarFile);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    // If the price query is still pending when the save finishes, its callback
                    // opens the pay dialog.
                    if(!isLoadRunning)
                        showPayDialog();
                    else
                        isAuthSaved = true;
                } else {
                    // On failure neither flag changes, so the user can submit again.
                    ToastUtil.showWrongToast(mContext, R.string.tip_submit_fail);
                }
            }
        });
    }


    private void showPayDialog() {
        PayDialog payDialog = new PayDialog(this);
        payDialog.setOnCancelClickListener(null);
        payDialog.setOnConfirmClickListener((dialog, payment) -> {
            // Requests the order with type 2 and count 1 whatever the payment argument holds, then
            // closes the dialog.
            getOrderInfo(2, 1);
            dialog.dismiss();
        });
        payDialog.show();
    }


    private void getOrderInfo(int type, int count) {
        Map<String, String> dicParameters = new HashMap<>();
        // Both values are sent to the cloud function as strings.
        dicParameters.put("type", String.valueOf(type));
        dicParameters.put("count", String.valueOf(count));
        showProgressDialog(R.string.tip_getting_order_info);
        AVCloud.callFunctionInBackground("generateOrder", dicParameters, new FunctionCallback() {
            public void done(Object object, AVException e) {
                dismissProgressDialog();
                if (e == null && object != null) {
                    Log.d("getOrderInfo", object.toString());
                    try {
                        // The result is read as a map: errcode 0 means orderString holds the order
                        // for payExpense, and any other code shows the server's message. A missing
                        // key or a non-map result lands in the catch and shows the generic request
                        // failure.
                        JSONObject jsonObject = new JSONObject((Map<String, Object>) object);
                        int errorCode = jsonObject.getInt("errcode");
                        if (errorCode == 0) {
                            String orderInfo = jsonObject.getString("orderString");
                            payExpense(orderInfo);
                        } else {
                            String errorMsg = jsonObject.getString("message");
                            ToastUtil.showWrongToast(mContext, errorMsg);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                    }
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }


    private void payExpense(String orderInfo) {
        // The utility is set up with the current thread's Looper before pay runs, and the outcome
        // returns through PayCallBack to doPayResult.
        AliPayUtil.getInstance().init(Looper.myLooper())
                .pay(this, orderInfo,
                        new AliPayUtil.PayCallBack() {
                            @Override
                            public void onPay(PayResult payResult) {
                                doPayResult(payResult);
                            }
                        }
                );
    }


    /**
     * 支付结果回调函数
     */
    private void doPayResult(PayResult payResult) {
        // A null result gets the same message as an unrecognised status.
        if (null == payResult) {
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_other);
            return;
        }
        String resultStatus = payResult.getResultStatus();
        // Only 9000 counts as success. isSubmitSuccess is set before onBackPressed so RESULT_OK is
        // returned, and the toast is shown as the screen finishes. Every other status only shows a
        // toast and leaves the screen open.
        if ("9000".equals(resultStatus)) {
            isSubmitSuccess = true;
            onBackPressed();
            ToastUtil.showWrongToast(mContext, R.string.tip_submit_success);
        } else if ("8000".equals(resultStatus)) { // 正在处理中，支付结果未知（有可能已经支付成功），请查询订单列表中订单的支付状态
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_in_progress);
        } else if ("4000".equals(resultStatus)) {   // 失败
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_fail);
        } else if ("5000".equals(resultStatus)) {   // 重复请求
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_duplicate_request);
        } else if ("6001".equals(resultStatus)) {   // 用户取消
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_cancel);
        } else if ("6002".equals(resultStatus)) {   // 网络连接出错
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_network_connect_error);
        } else if ("6004".equals(resultStatus)) {   // 支付结果未知（有可能已经支付成功），请查询订单列表中订单的支付状态
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_unknown);
        } else {    // 其它支付错误
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_other);
        }
    }


}
