/*
 * Shows and edits the signed-in user's profile: avatar, nickname, birthday, area and intro, all
 * held in a detail object linked from the cloud user record. On start it fetches the current user
 * with that detail included and fills the views. Each row opens a picker, a popup or another
 * activity, and results come back through onActivityResult, dispatched by request code. Every
 * change is saved by putting the value on the user's detail and saving the user in the background;
 * on success it is mirrored into mAVUserDetail and, for some fields, posted as an event. When
 * opened from login, leaving is gated on the detail being complete.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.content.res.Resources;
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
import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.util.ConvertUtils;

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
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ProfileActivity extends BaseActivity {
    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvBirthday)
    TextView tvBirthday;
    @BindView(R.id.tvArea)
    TextView tvArea;
    @BindView(R.id.tvIntro)
    TextView tvIntro;

    /**
     * Local copy of the user's detail object, filled by loadData and created on the first
     * successful save if still null; onBackPressed reads it to decide whether the profile is
     * complete, so every successful save must also write into it.
     */
    private AVObject mAVUserDetail;

    /**
     * Request codes tell apart the five result flows in onActivityResult, so each must be distinct
     * from the others.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_ALBUM = 2;
    private static final int REQUEST_CODE_CROP = 3;
    private static final int REQUEST_CODE_EDIT_NAME = 4;
    private static final int REQUEST_CODE_EDIT_BRIEF = 5;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // enable default back and icon
        setTitle(R.string.edit_user);
        setTitleLeftButtonVisibility(View.VISIBLE);

        // Loading runs after the title bar is set up, so the progress dialog and any toast appear
        // over a fully configured screen.
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored entirely, so backing out of the camera, album, crop or
        // text editor saves and changes nothing.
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
                // A new nickname is not applied directly; checkName first checks that no other
                // detail record uses it, and empty text is dropped.
                case REQUEST_CODE_EDIT_NAME:
                    if (data != null) {
                        String nickname = data.getStringExtra("text");
                        if (!TextUtils.isEmpty(nickname))
                            checkName(nickname);
                    }
                    break;
                // The intro is shown before saving, so if the save fails the view keeps the new
                // text while the server keeps the old one.
                case REQUEST_CODE_EDIT_BRIEF:
                    if (data != null) {
                        String intro = data.getStringExtra("text");
                        if (!TextUtils.isEmpty(intro)) {
                            tvIntro.setText(intro);
                            saveAttribute(UserDetail.BRIEF, intro);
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
        // The "from_login" extra marks the post-login flow, where the user may only leave once the
        // detail passes DataUtil's check; otherwise back simply finishes.
        Intent thisIntent = getIntent();
        if (thisIntent != null && thisIntent.hasExtra("from_login")) {
            boolean isCheck = DataUtil.getInstance().checkUserDetail(mAVUserDetail, "client");
            if (isCheck) {
                // user detail is complete
                EventBus.getDefault().post(new LoginEvent());
                // After a complete profile the chat kit is initialised from the application object
                // before the login is reported as successful.
                DelegateApp app = (DelegateApp) getApplication();
                app.initLCChatKit(app.getApplicationContext());

                ToastUtil.showSquareToast(mContext, R.string.login_success);
                setResult(RESULT_OK);
                finish();
            } else {
                // edit user detail not complete
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.tip_profile_not_complete);
                // Cancelling gives up on the login: the user is logged out and the screen closes.
                builder.setNegativeButton(R.string.cancel, (dialog1, which) -> {
                    AVUser.logOut();
                    finish();
                });
                // Confirm with no listener just closes the dialog, leaving the user on this screen
                // to complete the profile.
                builder.setPositiveButton(R.string.confirm, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            finish();
        }
    }

    @OnClick({R.id.ibLeft, R.id.rlAvatar, R.id.rlName, R.id.rlBirthday, R.id.rlArea, R.id.rlIntro, R.id.ivAvatar})
    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar back button goes through onBackPressed so it gets the same login
            // gating as the system back key.
            case R.id.ibLeft:
                onBackPressed();
                break;
            case R.id.rlAvatar:
            case R.id.ivAvatar:
                showPopBottomForHead();
                break;
            // EditProfileActivity gets a label, the current text and a "name" flag, and is
            // expected to return the edited text under the "text" extra.
            case R.id.rlName:
                String description = getString(R.string.nickname);
                Intent editIntent = new Intent();
                editIntent.putExtra("description", description);
                String value = tvName.getText().toString();
                editIntent.putExtra("value", value);
                editIntent.putExtra("name", true);
                startNextActivityForResult(this, EditProfileActivity.class, editIntent, REQUEST_CODE_EDIT_NAME);
                break;
            case R.id.rlBirthday:
                showDatePicker();
                break;
            case R.id.rlArea:
                showAreaPicker();
                break;
            // Same editor as for the name, but flagged "brief" and answered under
            // REQUEST_CODE_EDIT_BRIEF.
            case R.id.rlIntro:
                description = getString(R.string.profile);
                editIntent = new Intent();
                editIntent.putExtra("description", description);
                value = tvIntro.getText().toString();
                editIntent.putExtra("value", value);
                editIntent.putExtra("brief", true);
                startNextActivityForResult(this, EditProfileActivity.class, editIntent, REQUEST_CODE_EDIT_BRIEF);
                break;
            default:
                break;
        }
    }

    /**
     * Data is loaded only when the activity has an intent; loadData itself relies on the current
     * user, not on any extra.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            loadData();
        }
    }

    private void loadData() {

        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {

            // Fetches the user by objectId with the detail pointer included, so the detail's
            // fields arrive in the same request; cache policy and age apply only when
            // AppConstants.useCache is set.
            AVQuery<AVUser> avQuery = AVUser.getQuery();
            avQuery.include(_User.DETAIL);
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }

            showProgressDialog(R.string.tip_loading);
            avQuery.getInBackground(avUser.getObjectId(), new GetCallback<AVUser>() {
                @Override
                public void done(AVUser avUserObject, AVException e) {
                    // The dialog is dismissed before branching, so it closes on both success and
                    // failure.
                    dismissProgressDialog();
                    if (e == null && avUserObject != null) {
                        // The detail may be null for a user who never saved one; setUserDetail
                        // then leaves every view at its layout default.
                        ProfileActivity.this.mAVUserDetail = avUserObject.getAVObject(_User.DETAIL);
                        setUserDetail(mAVUserDetail);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    }
                }
            });


        }
    }

    /**
     * Copies each stored field into its view, skipping empty ones so they keep their layout text;
     * the default avatar is used when there is no file or its URL is empty.
     */
    private void setUserDetail(AVObject avUserDetail) {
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
            if (!TextUtils.isEmpty(name)) tvName.setText(name);

            Date birthDate = avUserDetail.getDate(UserDetail.BIRTHDAY);
            if (birthDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birthDate);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, hence the +1; for 5 March 1990 it reads 2 and the
                // text is formatted with 3. The Date goes into the tag so showDatePicker can
                // preselect it.
                String birthday = getString(R.string.birthday_int_format, year, month + 1, dayOfMonth);
                tvBirthday.setText(birthday);
                tvBirthday.setTag(birthDate);
            }

            String address = avUserDetail.getString(UserDetail.ADDRESS);
            if (!TextUtils.isEmpty(address)) tvArea.setText(address);

            String brief = avUserDetail.getString(UserDetail.BRIEF);
            if (!TextUtils.isEmpty(brief)) tvIntro.setText(brief);
        }
    }

    /**
     * check whether this name is occupied
     */
    private void checkName(String nickname) {
        // Looks for any detail record with exactly this name; a null result or an OBJECT_NOT_FOUND
        // error both mean the name is free. When free, this dialog is not dismissed here;
        // saveAttribute shows its own and dismisses in its callback.
        AVQuery<AVObject> avQuery = new AVQuery<>(UserDetail.CLASS_NAME);
        avQuery.whereEqualTo(UserDetail.NAME, nickname);

        showProgressDialog(R.string.checking);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    if (avObject != null) { // found nickname
                        dismissProgressDialog();
                        ToastUtil.showWrongToast(mContext, R.string.nickname_already_exist);
                    } else {
                        tvName.setText(nickname);
                        saveAttribute(UserDetail.NAME, nickname);
                    }
                } else if (e.getCode() == AVException.OBJECT_NOT_FOUND) { // not found
                    tvName.setText(nickname);
                    saveAttribute(UserDetail.NAME, nickname);
                } else {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.request_fail);
                }
            }
        });
    }

    /**
     * Puts the value on the current user's detail (creating one if the user has none), reattaches
     * it and saves the user in the background. Callers have already updated the view, so on
     * failure only a toast reports it. value must be non-null because of toString below.
     */
    private void saveAttribute(final String key, final Object value) {

        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {

            AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
            if (avUserDetail == null) avUserDetail = new AVObject(UserDetail.CLASS_NAME);

            avUserDetail.put(key, value);
            avUser.put(_User.DETAIL, avUserDetail);

            showProgressDialog(R.string.tip_submit_running);
            avUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissProgressDialog();
                    if (e == null) {

                        // If loadData never filled the local copy, a fresh object collects saved
                        // keys so the completeness check in onBackPressed still sees them.
                        if (mAVUserDetail == null) mAVUserDetail = new AVObject(UserDetail.CLASS_NAME);
                        mAVUserDetail.put(key, value);

                        // The intro goes in the event's second slot and the name in its third;
                        // other screens listening on EventBus refresh from these.
                        if (UserDetail.BRIEF.equals(key)) {
                            EventBus.getDefault().post(new UpdateUserDetailEvent(null, value.toString(), null));
                        }
                        if (UserDetail.NAME.equals(key)) {
                            // The nickname is also kept in preferences under "nickname" and
                            // committed before the event is posted.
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

    private void showDatePicker() {
        DatePicker picker = new DatePicker(this);
        Resources res = getResources();
        picker.setCancelTextColor(res.getColor(R.color.text_color_blue));
        picker.setCancelTextSize(16);
        picker.setSubmitTextColor(res.getColor(R.color.text_color_blue));
        picker.setSubmitTextSize(16);
        picker.setTitleTextSize(17);
        picker.setTopLineColor(res.getColor(R.color.color_theme_blue));
        picker.setTopLineHeight(2);
        picker.setPressedTextColor(res.getColor(R.color.color_theme_blue_80));
        picker.setTextColor(res.getColor(R.color.text_color_blue), res.getColor(R.color.text_color_grey));
        picker.setDividerColor(res.getColor(R.color.color_theme_blue));
        picker.setTitleText(R.string.choose_birthday);
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        Calendar cld = Calendar.getInstance();
        // Allowed dates run from 1 January 1900 to today; the picker uses 1-based months, so
        // Calendar's month gets +1.
        picker.setRangeEnd(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH) + 1, cld.get(Calendar.DAY_OF_MONTH));
        picker.setRangeStart(1900, 1, 1);
        // The tag holds a Date only after setUserDetail or a previous pick; otherwise the wheel
        // starts at 1 January 1990.
        Object tag = tvBirthday.getTag();
        if (tag != null && tag instanceof Date) {
            Date date = (Date) tag;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            picker.setSelectedItem(1990, 1, 1);
        }
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picker's strings are shown as-is, then parsed to build the Date to save; a
                // parse failure is only logged, leaving the new text shown but nothing saved.
                String birthday = getString(R.string.birthday_txt_format, year, month, day);
                tvBirthday.setText(birthday);
                try {
                    int nYear = Integer.parseInt(year);
                    int nMonth = Integer.parseInt(month);
                    int nDay = Integer.parseInt(day);

                    Calendar calendar = Calendar.getInstance();
                    // picker months are 1-based, Calendar months are 0-based
                    calendar.set(nYear, nMonth - 1, nDay);
                    // Calendar.set keeps the hour, minute and second from getInstance, so the
                    // saved Date carries the time of picking; picking "1990", "03", "05" sets
                    // 1990, month 2, day 5.
                    Date date = new Date(calendar.getTimeInMillis());
                    saveAttribute(UserDetail.BIRTHDAY, date);
                    tvBirthday.setTag(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        picker.show();
    }

    /**
     * Province, city and county names are joined with no separator, skipping null or empty parts;
     * nothing is saved if all three are empty.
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
                    if (!TextUtils.isEmpty(provinceName)) sb.append(provinceName);
                }
                if (city != null) {
                    String cityName = city.getAreaName();
                    if (!TextUtils.isEmpty(cityName)) sb.append(cityName);
                }
                if (county != null) {
                    String countyName = county.getAreaName();
                    if (!TextUtils.isEmpty(countyName)) sb.append(countyName);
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
     * show avatar options
     */
    private void showPopBottomForHead() {
        PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);
        // Item positions follow the R.array.choose_photo order: doWhichClick treats 0 as camera
        // and 1 as album.
        builder.setItems(R.array.choose_photo, (v, position) -> doWhichClick(position));
        PopBottomWindow popMenu = builder.create();
        popMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void doWhichClick(int position) {
        switch (position) {
            case 0: {
                //拍照
                //读取相机的权限，保证摄像的权限
                if (PermissionUtil.noReadCamera(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
                } else {
                    startCameraActivity();
                }
            }
            break;
            case 1: {
                //相册
                //读取相册的权限,保证从相册选取的权限
                if (PermissionUtil.noReadStorage(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.storage_no_permission);
                } else {
                    startAlbumActivity();
                }
            }
            break;
            default:
                break;
        }
    }

    private void startAlbumActivity() {
        // The album returns the chosen image as a content Uri in the result's data, which
        // doAlbumResult passes on to cropping.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private void doAlbumResult(Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                cropPhoto(uri);
            }
        }
    }

    private void startCameraActivity() {
        Intent intent = new Intent();
        intent.setClass(this, VirtualCameraActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void doCameraResult(Intent data) {
        // VirtualCameraActivity hands back the captured image as a File under the "file" extra;
        // only an existing file goes on to cropping.
        File file = (File) data.getSerializableExtra("file");
        if (file != null && file.exists()) {
            Uri uri = Uri.fromFile(file);
            cropPhoto(uri);
        }
    }

    /**
     * crop photo
     */
    private void cropPhoto(Uri uri) {
        // The crop is a 1:1 oval with rotation and flipping disabled; its result returns under
        // REQUEST_CODE_CROP, which leads to doCropResult.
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
     * crop success
     */
    private void doCropResult(final Intent data) {
        // Turns the cropped image's Uri into a local File, uploads it as the detail's avatar by
        // saving the user, and on success shows the local file at once instead of waiting for a
        // remote URL.
        final AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            File file = null;
            //getPath
            Uri resultUri = result.getUri();
            if (resultUri != null) {
                file = new File(resultUri.getPath());
            }
            if (file == null || !file.exists()) {
                ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
            } else {
                try {
                    final String filePath = file.getAbsolutePath();
                    // withAbsoluteLocalPath can throw when the file cannot be read; the catch
                    // below only logs it, and at that point no dialog has been shown yet.
                    AVFile avFile = AVFile.withAbsoluteLocalPath(file.getName(), filePath);

                    showProgressDialog(R.string.tip_uploading_image);
                    AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                    if (avUserDetail == null) avUserDetail = new AVObject(UserDetail.CLASS_NAME);
                    avUserDetail.put(UserDetail.AVATAR, avFile);
                    avUser.put(_User.DETAIL, avUserDetail);
                    avUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            dismissProgressDialog();
                            if (e == null) {
                                if (mAVUserDetail == null) mAVUserDetail = new AVObject(UserDetail.CLASS_NAME);
                                // The same AVFile is kept locally, so the cached detail holds the
                                // uploaded avatar without another fetch.
                                mAVUserDetail.put(UserDetail.AVATAR, avFile);

                                GlideHelper.showAvatar(mContext, filePath, ivAvatar);
                                // The local file path goes in the event's first slot, so listeners
                                // can show the new avatar without downloading it.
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
            }
        }
    }
}
