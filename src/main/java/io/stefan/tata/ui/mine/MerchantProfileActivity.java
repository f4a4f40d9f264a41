/*
 * Lets the signed-in merchant view and edit the detail record that hangs off their user object.
 * loadData fetches the user with that detail included and setMerchantProfile fills the views. Each
 * edit writes one key into the detail and saves the user in the background. Text fields round-trip
 * through EditProfileActivity, the area comes from a picker, and the avatar goes camera or album,
 * then an oval crop, then an upload. onActivityResult routes every returned result by request
 * code. mAVUserDetail is the local copy of the detail; onBackPressed checks it to decide whether a
 * login that opened this screen can complete.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.stefan.tata.DelegateApp;
import io.stefan.tata.R;
import io.stefan.tata.common.AddressPickTask;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PermissionUtil;
import io.stefan.tata.util.PreferenceTool;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.LoginEvent;
import io.stefan.tata.util.event.UpdateUserDetailEvent;
import io.stefan.tata.widget.PopBottomWindow;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 商家资料
 */
public class MerchantProfileActivity extends BaseActivity {

    //相册选择请求码
    private static final int REQUEST_CODE_ALBUM = 2;
    /**
     * Camera capture request; the seven request codes here are all distinct (1 to 7), which is
     * what lets onActivityResult tell each returning screen apart.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    //圆形裁剪请求码
    private static final int REQUEST_CODE_CROP = 3;
    //编辑详细地址
    private static final int REQUEST_CODE_EDIT_ADDRESS = 5;
    //编辑商家介绍
    private static final int REQUEST_CODE_EDIT_BRIEF = 7;
    //编辑商家名字
    private static final int REQUEST_CODE_EDIT_NAME = 4;
    //编辑联系电话
    private static final int REQUEST_CODE_EDIT_PHONE = 6;

    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.tvArea)
    TextView tvArea;
    @BindView(R.id.tvContactTel)
    TextView tvContactTel;
    @BindView(R.id.tvExactAddress)
    TextView tvExactAddress;
    @BindView(R.id.tvIntroduction)
    TextView tvIntroduction;
    @BindView(R.id.tvMerchantName)
    TextView tvMerchantName;
    /**
     * Local copy of the user's detail object. It stays null until loadData succeeds, or until a
     * save succeeds and creates one. Successful saves put their value here as well, so the
     * completeness check in onBackPressed sees edits made on this screen.
     */
    private AVObject mAVUserDetail;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_profile_activity);
        // Binding has to follow setContentView, otherwise the @BindView fields would find no views
        // to attach to.
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.edit_merchant_profile);
        // Loading starts here, after the title bar is set up, rather than in onCreate.
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, so a cancelled camera, album, crop or edit screen
        // leaves everything unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    doCameraResult(data);
                    break;
                case REQUEST_CODE_ALBUM:
                    doAlbumResult(data);
                    break;
                case REQUEST_CODE_CROP:
                    doCropResult(data);
                    break;
                case REQUEST_CODE_EDIT_NAME:
                    // Each edit case follows the same pattern: EditProfileActivity returns its
                    // value under "text", and an empty value is ignored so a field is never saved
                    // blank. The view is updated before the save finishes; saveAttribute reports a
                    // failure only by toast and does not restore the old text.
                    if (data != null) {
                        String text = data.getStringExtra("text");
                        if (!TextUtils.isEmpty(text)) {
                            tvMerchantName.setText(text);
                            saveAttribute(UserDetail.NAME, text);
                        }
                    }
                    break;
                case REQUEST_CODE_EDIT_ADDRESS:
                    if (data != null) {
                        String text = data.getStringExtra("text");
                        if (!TextUtils.isEmpty(text)) {
                            tvExactAddress.setText(text);
                            saveAttribute(UserDetail.ADDRESS2, text);
                        }
                    }
                    break;
                case REQUEST_CODE_EDIT_PHONE:
                    if (data != null) {
                        String text = data.getStringExtra("text");
                        if (!TextUtils.isEmpty(text)) {
                            tvContactTel.setText(text);
                            saveAttribute(UserDetail.PHONE, text);
                        }
                    }
                    break;
                case REQUEST_CODE_EDIT_BRIEF:
                    if (data != null) {
                        String text = data.getStringExtra("text");
                        if (!TextUtils.isEmpty(text)) {
                            tvIntroduction.setText(text);
                            saveAttribute(UserDetail.BRIEF, text);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent thisIntent = getIntent();
        // When opened from login, leaving depends on whether checkUserDetail accepts the detail as
        // a complete "merchant" profile. If it does, the login event is posted, the chat kit is
        // started, and RESULT_OK is returned. If it does not, the user must either keep editing or
        // give up the login.
        if ((thisIntent != null && thisIntent.hasExtra("from_login"))) {
            boolean isCheck = DataUtil.getInstance().checkUserDetail(mAVUserDetail, "merchant");
            if (isCheck) {
                //完善后 手动登陆成功才发布登陆事件
                EventBus.getDefault().post(new LoginEvent());
                //完善后 手动登陆成功才能入即时通信
                DelegateApp app = (DelegateApp) getApplication();
                app.initLCChatKit(app.getApplicationContext());
                ToastUtil.showSquareToast(mContext, R.string.login_success);
                setResult(RESULT_OK);
                finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.tip_profile_not_complete);
                // Choosing cancel logs the user out before closing, so an incomplete profile does
                // not leave a signed-in session behind.
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    AVUser.logOut();
                    finish();
                });
                // Confirm has no listener, so it only closes the dialog and the user stays on this
                // screen to finish the profile.
                builder.setPositiveButton(R.string.confirm, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            finish();
        }
    }

    /**
     * The title back button calls onBackPressed, so it goes through the same login-completion
     * check as the system back key. The avatar image and the avatar row both open the same photo
     * menu.
     */
    @OnClick({R.id.ibLeft, R.id.ivAvatar, R.id.rlAddress, R.id.rlArea, R.id.rlAvatar, R.id.rlContactTel, R.id.rlIntroduction, R.id.rlMerchantName})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                onBackPressed();
                break;
            case R.id.ivAvatar:
                showPopBottomForHead();
                break;
            // Every text row passes its label as "description" and the current text as "value".
            // The intro row also sets "brief", and the name row sets "name". The edited text comes
            // back under "text" with the matching request code.
            case R.id.rlAddress: {
                String desc = getString(R.string.exact_address);
                Intent intent = new Intent();
                intent.putExtra("description", desc);
                String value = tvExactAddress.getText().toString();
                intent.putExtra("value", value);
                startNextActivityForResult(this, EditProfileActivity.class, intent, REQUEST_CODE_EDIT_ADDRESS);
            }
            break;
            case R.id.rlArea:
                showAreaPicker();
                break;
            case R.id.rlAvatar:
                showPopBottomForHead();
                break;
            case R.id.rlContactTel: {
                String desc = getString(R.string.contact_tel);
                Intent intent = new Intent();
                intent.putExtra("description", desc);
                String value = tvContactTel.getText().toString();
                intent.putExtra("value", value);
                startNextActivityForResult(this, EditProfileActivity.class, intent, REQUEST_CODE_EDIT_PHONE);
            }
            break;
            case R.id.rlIntroduction: {
                String desc = getString(R.string.business_desc);
                Intent intent = new Intent();
                intent.putExtra("description", desc);
                String value = tvIntroduction.getText().toString();
                intent.putExtra("value", value);
                intent.putExtra("brief", true);
                startNextActivityForResult(this, EditProfileActivity.class, intent, REQUEST_CODE_EDIT_BRIEF);
            }
            break;
            case R.id.rlMerchantName: {
                String desc = getString(R.string.merchant_name);
                Intent intent = new Intent();
                intent.putExtra("description", desc);
                String value = tvMerchantName.getText().toString();
                intent.putExtra("value", value);
                intent.putExtra("name", true);
                startNextActivityForResult(this, EditProfileActivity.class, intent, REQUEST_CODE_EDIT_NAME);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Data is loaded only when the activity has an intent; none of its extras are used for
     * loading.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            loadData();
        }
    }

    /**
     * Queries the current user by objectId with the detail included, so the detail arrives in the
     * same request as the user. With no signed-in user nothing is queried and no dialog appears.
     * The progress dialog is dismissed in the callback on both the success and the failure branch.
     */
    private void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            AVQuery<AVUser> avQuery = AVUser.getQuery();
            avQuery.include(_User.DETAIL);
            // 是否启用缓存
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            showProgressDialog(R.string.tip_loading);
            avQuery.getInBackground(avUser.getObjectId(), new GetCallback<AVUser>() {
                public void done(AVUser avUserObject, AVException e) {
                    dismissProgressDialog();
                    if (e == null && avUserObject != null) {
                        // The detail may be absent on the server; mAVUserDetail is then null and
                        // setMerchantProfile leaves the views as they are.
                        mAVUserDetail = avUserObject.getAVObject(_User.DETAIL);
                        setMerchantProfile(mAVUserDetail);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    }
                }
            });
        }
    }

    /**
     * The picker shows all three levels: province, city and county. Their names are joined with no
     * separator; for example "P", "C" and "X" give "PCX". A null or empty level is skipped, and
     * nothing is saved if all three are empty. The result is stored under UserDetail.ADDRESS,
     * separately from the exact address in ADDRESS2.
     */
    private void showAreaPicker() {
        AddressPickTask task = new AddressPickTask(this);
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {

            @Override
            public void onAddressInitFailed() {
                ToastUtil.showWrongToast(mContext, R.string.init_data_fail);
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                StringBuilder sb = new StringBuilder();
                if (province != null) {
                    String provinceName = province.getAreaName();
                    if (!TextUtils.isEmpty(provinceName)) {
                        sb.append(provinceName);
                    }
                }
                if (city != null) {
                    String cityName = city.getAreaName();
                    if (!TextUtils.isEmpty(cityName)) {
                        sb.append(cityName);
                    }
                }

                if (county != null) {
                    String countyName = county.getAreaName();
                    if (!TextUtils.isEmpty(countyName)) {
                        sb.append(countyName);
                    }
                }

                if (!TextUtils.isEmpty(sb)) {
                    tvArea.setText(sb);
                    saveAttribute(UserDetail.ADDRESS, sb.toString());
                }

            }
        });
        task.execute();
    }

    /**
     * Menu items come from R.array.choose_photo; doWhichClick treats position 0 as the camera and
     * position 1 as the album.
     */
    private void showPopBottomForHead() {
        PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);
        builder.setItems(R.array.choose_photo, (v, position) -> doWhichClick(position));
        PopBottomWindow popBottomWindow = builder.create();
        popBottomWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * A missing permission only shows a toast. No permission request is made here, so the user has
     * to grant it elsewhere before trying again.
     */
    private void doWhichClick(int position) {
        switch (position) {
            case 0://拍照
                if (PermissionUtil.noReadCamera(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
                } else {
                    startCameraActivity();
                }
                break;
            case 1://相册
                if (PermissionUtil.noReadStorage(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.storage_no_permission);
                } else {
                    startAlbumActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks one image from shared external media; the chosen content Uri comes back through
     * REQUEST_CODE_ALBUM.
     */
    private void startAlbumActivity() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    /**
     * A picked image goes straight to cropping; a result without a Uri is dropped silently.
     */
    private void doAlbumResult(Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                cropPhoto(data.getData());
            }
        }
    }

    private void startCameraActivity() {
        Intent intent = new Intent();
        intent.setClass(this, VirtualCameraActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * VirtualCameraActivity returns the captured photo as a File under "file". A missing or
     * deleted file skips cropping without any message.
     */
    private void doCameraResult(Intent data) {
        File file = (File) data.getSerializableExtra("file");
        if (file != null && file.exists()) {
            cropPhoto(Uri.fromFile(file));
        }
    }

    /**
     * The crop screen is locked to a 1:1 square with an oval overlay, and rotation and flipping
     * are turned off. Its result returns under REQUEST_CODE_CROP to doCropResult.
     */
    private void cropPhoto(Uri uri) {
        Intent intent = CropImage.activity(uri)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAspectRatio(1, 1)
                .setAllowCounterRotation(false)
                .getIntent(this);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    /**
     * Turns the cropped image's Uri path into a local File and uploads it as an AVFile under
     * UserDetail.AVATAR. It does this by saving the current user with the detail attached. On
     * success the local copy is patched, the avatar is shown from the local path, and an
     * UpdateUserDetailEvent is posted with the path in its first slot.
     */
    private void doCropResult(Intent data) {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            File file = null;
            Uri resultUri = result.getUri();
            if (resultUri != null) {
                file = new File(resultUri.getPath());
            }
            if (file != null && file.exists()) {
                try {
                    String filePath = file.getAbsolutePath();
                    final AVFile avFile = AVFile.withAbsoluteLocalPath(file.getName(), filePath);
                    showProgressDialog(R.string.tip_uploading_image);
                    // The detail is read from the current user object, not from mAVUserDetail. If
                    // the user has no detail yet, a new one is created and linked by the save.
                    AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                    if (avUserDetail == null) {
                        avUserDetail = new AVObject(UserDetail.CLASS_NAME);
                    }
                    avUserDetail.put(UserDetail.AVATAR, avFile);
                    avUser.put(_User.DETAIL, avUserDetail);
                    avUser.saveInBackground(new SaveCallback() {
                        public void done(AVException e) {
                            dismissProgressDialog();
                            if (e == null) {
                                if (mAVUserDetail == null) {
                                    mAVUserDetail = new AVObject(UserDetail.CLASS_NAME);
                                }
                                mAVUserDetail.put(UserDetail.AVATAR, avFile);
                                // The local file path is shown instead of the uploaded file's URL,
                                // so the new avatar appears without being downloaded.
                                GlideHelper.showAvatar(mContext, filePath, ivAvatar);
                                EventBus.getDefault().post(new UpdateUserDetailEvent(filePath, null, null));
                                ToastUtil.showSquareToast(mContext, R.string.upload_avatar_success);
                            } else {
                                ToastUtil.showWrongToast(mContext, R.string.upload_avatar_fail);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
            }
        }
    }

    /**
     * A missing avatar file or an empty URL falls back to the default avatar icon. Each text field
     * is set only when its stored value is non-empty, so unset fields keep the text from the
     * layout.
     */
    private void setMerchantProfile(AVObject avUserDetail) {
        if (avUserDetail != null) {
            AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
            if (avFile != null) {
                String avatar = avFile.getUrl();
                if (!TextUtils.isEmpty(avatar)) {
                    GlideHelper.showAvatar(mContext, avatar, ivAvatar);
                } else {
                    GlideHelper.showLocalImageResource(mContext, R.drawable.lcim_default_avatar_icon, ivAvatar);
                }
            } else {
                GlideHelper.showLocalImageResource(mContext, R.drawable.lcim_default_avatar_icon, ivAvatar);
            }
            String name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                tvMerchantName.setText(name);
            }
            String area = avUserDetail.getString(UserDetail.ADDRESS);
            if (!TextUtils.isEmpty(area)) {
                tvArea.setText(area);
            }
            String address = avUserDetail.getString(UserDetail.ADDRESS2);
            if (!TextUtils.isEmpty(address)) {
                tvExactAddress.setText(address);
            }
            String phone = avUserDetail.getString(UserDetail.PHONE);
            if (!TextUtils.isEmpty(phone)) {
                tvContactTel.setText(phone);
            }
            String brief = avUserDetail.getString(UserDetail.BRIEF);
            if (!TextUtils.isEmpty(brief)) {
                tvIntroduction.setText(brief);
            }
        }
    }

    /**
     * Writes one key into the current user's detail, creating a new detail object if there is
     * none, then saves the user in the background. With no signed-in user nothing is saved and no
     * message is shown. After a successful save the value is mirrored into mAVUserDetail. BRIEF
     * and NAME also notify other screens through UpdateUserDetailEvent, putting the brief in the
     * second slot and the name in the third.
     */
    private void saveAttribute(String key, Object value) {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
            if (avUserDetail == null) {
                avUserDetail = new AVObject(UserDetail.CLASS_NAME);
            }
            avUserDetail.put(key, value);
            avUser.put(_User.DETAIL, avUserDetail);
            showProgressDialog(R.string.tip_submit_running);
            avUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissProgressDialog();
                    if (e == null) {
                        if (mAVUserDetail == null) {
                            mAVUserDetail = new AVObject(UserDetail.CLASS_NAME);
                        }
                        mAVUserDetail.put(key, value);
                        if (UserDetail.BRIEF.equals(key)) {
                            EventBus.getDefault().post(new UpdateUserDetailEvent(null, value.toString(), null));
                        }
                        //确保服务器成功改好nickname，才更改预存数据
                        if (UserDetail.NAME.equals(key)) {
                            // The nickname preference is written only inside the success branch,
                            // so the stored value never runs ahead of the server.
                            PreferenceTool.putString("nickname", value.toString());
                            PreferenceTool.commit();
                            EventBus.getDefault().post(new UpdateUserDetailEvent(null, null, value.toString()));
                        }
                        ToastUtil.showSquareToast(mContext, R.string.save_success);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.save_fail);
                    }
                }
            });
        }
    }
}
