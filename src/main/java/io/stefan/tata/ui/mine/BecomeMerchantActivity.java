/*
 * Collects a merchant application and submits it: a name, an area from a picker, an address, a
 * phone number, an introduction and two licence photos taken with the camera or picked from the
 * gallery. startApply validates the form, builds the BusinessApply object and starts uploadImages.
 * uploadImages sends each queued photo in turn and reports through MsgHandler on the thread whose
 * looper was captured in onPostCreate. On MSG_COMPLETE, postApply attaches the uploaded files and
 * saves the application. updateUserDetail then copies the name, address and phone to the user's
 * detail, posts BusinessApplyEvent and finishes with RESULT_OK. isForBusinessLicence carries the
 * chosen photo slot from the button click to the moment the photo returns.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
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
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AddressPickTask;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.BusinessApply;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PermissionUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.BusinessApplyEvent;
import io.stefan.tata.widget.CenterDrawableTextView;
import io.stefan.tata.widget.PopBottomWindow;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused")
public class BecomeMerchantActivity extends BaseActivity {
    @BindView(R.id.etMerchantName)
    EditText etMerchantName;
    @BindView(R.id.tvArea)
    TextView tvArea;
    @BindView(R.id.etExactAddress)
    EditText etExactAddress;
    @BindView(R.id.etContactTel)
    EditText etContactTel;
    @BindView(R.id.etIntroduction)
    EditText etIntroduction;
    @BindView(R.id.tvOperationLicence)
    CenterDrawableTextView tvOperationLicence;
    @BindView(R.id.ivOperationLicence)
    ImageView ivOperationLicence;
    @BindView(R.id.tvBusinessLicence)
    CenterDrawableTextView tvBusinessLicence;
    @BindView(R.id.ivBusinessLicence)
    ImageView ivBusinessLicence;

    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_ALBUM = 2;
    /**
     * Set by a licence button before the chooser opens and read by assemblyAVFile when the photo
     * comes back. It decides which slot the photo fills.
     */
    private boolean isForBusinessLicence;
    /**
     * Current photo of each slot. startApply requires both to be non-null and to exist on disk.
     */
    private File operationLicenceFile;
    private File businessLicenceFile;

    /**
     * Built by startApply and kept while uploads run, so the handler can pass it to postApply once
     * the queue is empty.
     */
    private AVObject avBusinessApply;
    /**
     * Upload queue, drained from the front by uploadImages. assemblyAVFile drops a slot's previous
     * file before it queues the new one.
     */
    private List<File> imageFiles = new ArrayList<>();
    /**
     * Uploaded files in upload order, attached by postApply. The list is never cleared, so a
     * submit retried after a failed upload keeps the files already sent.
     */
    private List<AVFile> avFiles = new ArrayList<>();

    /**
     * Created in onPostCreate. uploadImages posts to it from save callbacks.
     */
    private MsgHandler msgHandler;
    private static final int MSG_RUNNING = 1;
    private static final int MSG_COMPLETE = 2;
    private static final int MSG_EXCEPTION = 3;

    private boolean isUploadImagesOK = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.become_merchant_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.apply_to_become_merchant);
        // Lifecycle callbacks run on the main thread, so this is the main looper. Handler messages
        // are therefore handled where the dialog and toasts may be touched.
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    @OnClick({R.id.ibLeft, R.id.rlArea, R.id.tvBusinessLicence, R.id.tvOperationLicence, R.id.tvSubmit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.rlArea:
                showAreaPicker();
                break;
            case R.id.tvBusinessLicence:
                // The slot must be chosen before the chooser opens, because the photo result is
                // matched to a slot only through this flag.
                isForBusinessLicence = true;
                showPopBottomForImage();
                break;
            case R.id.tvOperationLicence:
                isForBusinessLicence = false;
                showPopBottomForImage();
                break;
            case R.id.tvSubmit:
                startApply();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled camera or gallery screen leaves both slots as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    doCameraResult(data);
                    break;
                case REQUEST_CODE_ALBUM:
                    doAlbumResult(data);
                    break;
            }
        }
    }

    /**
     * The checks run in form order, and the first missing value shows its tip and stops the
     * submit.
     */
    private void startApply() {
        String merchantName = etMerchantName.getEditableText().toString().trim();
        if (TextUtils.isEmpty(merchantName)) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_write_merchant_name);
            return;
        }

        // Not trimmed, since this text is only ever set by the area picker.
        String area = tvArea.getText().toString();
        if (TextUtils.isEmpty(area)) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_write_your_area);
            return;
        }

        String address = etExactAddress.getEditableText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_write_your_address);
            return;
        }

        String contactTel = etContactTel.getEditableText().toString().trim();
        if (TextUtils.isEmpty(contactTel)) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_write_contact_tel);
            return;
        }

        String introduction = etIntroduction.getEditableText().toString().trim();
        if (TextUtils.isEmpty(introduction)) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_write_merchant_intro);
            return;
        }

        // The business licence is checked first, so with both photos missing only its tip appears.
        if (businessLicenceFile == null || !businessLicenceFile.exists()) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_add_merchant_business_licence);
            return;
        }

        if (operationLicenceFile == null || !operationLicenceFile.exists()) {
            ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_add_merchant_operation_licence);
            return;
        }

        // The application is only built here. Nothing is saved until the uploads finish and
        // MSG_COMPLETE arrives.
        AVUser avUser = AVUser.getCurrentUser();
        //设置申请实体
        avBusinessApply = new AVObject(BusinessApply.CLASS_NAME);
        avBusinessApply.put(BusinessApply.CREATER, avUser);
        avBusinessApply.put(BusinessApply.NAME, merchantName);
        avBusinessApply.put(BusinessApply.AREA, area);
        avBusinessApply.put(BusinessApply.ADDRESS, address);
        avBusinessApply.put(BusinessApply.PHONE, contactTel);
        avBusinessApply.put(BusinessApply.BRIEF, introduction);

        //提交申请
        showProgressDialog(R.string.tip_uploading_image);
        // The dialog stays open through the uploads and the save. It is dismissed by the handler
        // on MSG_EXCEPTION or at the end of postApply's chain.
        uploadImages();
    }

    private void postApply(final AVObject avBusinessApply) {
        // Adds each uploaded file to the IMAGES array field of the application.
        if (avFiles != null && !avFiles.isEmpty())
            avBusinessApply.addAll(BusinessApply.IMAGES, avFiles);
        showProgressDialog(R.string.tip_submit_running);
        avBusinessApply.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // Passes the values read back from the saved application on to the user
                    // detail.
                    updateUserDetail(avBusinessApply.getString(BusinessApply.NAME),
                            avBusinessApply.getString(BusinessApply.ADDRESS),
                            avBusinessApply.getString(BusinessApply.PHONE));
                } else {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(getApplicationContext(), R.string.tip_submit_fail);
                }
            }
        });
    }

    /**
     * Uploads one file per call and calls itself again from the save callback, so uploads run one
     * after another. A failed upload goes back to the front of the queue and posts MSG_EXCEPTION,
     * which stops the submit. Once the queue is empty it posts MSG_COMPLETE.
     */
    private void uploadImages() {
        // Reached when the queue has drained after the last upload, or straight away if nothing
        // was queued.
        if (imageFiles == null || imageFiles.isEmpty()) {
            msgHandler.sendEmptyMessage(MSG_COMPLETE);
            return;
        }
        try {
            // The file leaves the queue before its upload starts, so the recursive call from the
            // callback moves on to the next one. Example: queue [A, B]; A uploads and avFiles
            // becomes [A]; then B uploads; the queue is now empty, so MSG_COMPLETE is sent.
            final File file = imageFiles.remove(0);
            // The local file name is used as the remote file name.
            final AVFile avFile = AVFile.withAbsoluteLocalPath(file.getName(), file.getAbsolutePath());
            avFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        avFiles.add(avFile);
                        uploadImages();
                    } else {
                        // Putting the file back at the front makes the next submit try it first.
                        imageFiles.add(0, file);
                        msgHandler.sendEmptyMessage(MSG_EXCEPTION);
                    }
                }
            });
            // Sent as soon as the upload starts, before its callback runs. handleMessage takes no
            // action for this code.
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } catch (Exception e) {
            e.printStackTrace();
            msgHandler.sendEmptyMessage(MSG_EXCEPTION);
        }
    }

    /**
     * Returns without saving when there is no current user. With no detail object, the user is
     * saved unchanged and the success steps still run, as the application is stored.
     */
    private void updateUserDetail(String name, String address, String phoneNumber) {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser == null)
            return;
        // The three fields are set on the detail object held by the user, and then the user is
        // saved.
        AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
        if (avUserDetail != null) {
            avUserDetail.put(UserDetail.NAME, name);
            avUserDetail.put(UserDetail.ADDRESS2, address);
            avUserDetail.put(UserDetail.PHONE, phoneNumber);
        }
        avUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // These steps do not depend on e; the application was already saved by postApply
                // before this call. Subscribers to BusinessApplyEvent are notified first, then the
                // screen closes.
                EventBus.getDefault().post(new BusinessApplyEvent());
                dismissProgressDialog();
                ToastUtil.showSquareToast(getApplicationContext(), R.string.tip_submit_success);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void showPopBottomForImage() {
        PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);
        // Item positions follow the choose_photo array: 0 opens the camera and 1 opens the album,
        // matching doWhichClick.
        builder.setItems(R.array.choose_photo, (view, position) -> doWhichClick(position));
        PopBottomWindow popBottomWindow = builder.create();
        // Anchored to the window's decor view, so the menu sits at the bottom, centered.
        popBottomWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void doWhichClick(int position) {
        switch (position) {
            case 0:
                // Permissions are only checked here, not requested. Without them a toast is shown
                // and no screen opens.
                if (PermissionUtil.noReadCamera(this))
                    ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
                else
                    startCameraActivity();
                break;
            case 1:
                if (PermissionUtil.noReadStorage(this))
                    ToastUtil.showWrongToast(mContext, R.string.storage_no_permission);
                else
                    startAlbumActivity();
                break;
        }
    }

    private void startAlbumActivity() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private void doAlbumResult(Intent data) {
        if (null != data) {
            Uri originalUri = data.getData();
            if (null != originalUri) {
                File photoFile = getFileForAlbum(originalUri);
                if (photoFile != null && photoFile.exists()) {
                    assemblyAVFile(photoFile);
                }
            }
        }
    }

    private File getFileForAlbum(Uri selectedImage) {
        Cursor cursor = null;
        // Asks the media provider for the DATA column, which holds the image's file path.
        String[] proj = {MediaStore.Images.Media.DATA};
        try {
            cursor = getContentResolver().query(selectedImage, proj, null, null, null);
            if (cursor == null)
                return null;
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(proj[0]);
            String picturePath = cursor.getString(column_index);
            // An empty path gives null, so doAlbumResult ignores the pick.
            if (TextUtils.isEmpty(picturePath))
                return null;
            return new File(picturePath);
        } catch (Exception e) {
            // Any failure while querying ends in the final return null.
            e.printStackTrace();
        } finally {
            // Runs on every return path, including the early ones inside the try.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private void startCameraActivity() {
        Intent intent = new Intent();
        intent.setClass(this, VirtualCameraActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void doCameraResult(Intent data) {
        // VirtualCameraActivity hands back the photo as a serializable File under the "file"
        // extra.
        File photoFile = (File) data.getSerializableExtra("file");
        if (photoFile == null || !photoFile.exists())
            return;
        assemblyAVFile(photoFile);
    }

    /**
     * Fills the slot chosen by isForBusinessLicence: the thumbnail replaces the add button and the
     * file is queued for upload in place of the slot's earlier photo.
     */
    private void assemblyAVFile(File photoFile) {
        if (isForBusinessLicence) {
            try {
                // On the first pick the slot is still null, so this removes nothing. Example:
                // picking business photo A and then B turns the queue from [A] into [B].
                imageFiles.remove(businessLicenceFile);
                businessLicenceFile = photoFile;
                // If the new file is missing, the slot still points to it but nothing is queued,
                // and startApply will reject the form.
                if (businessLicenceFile != null && businessLicenceFile.exists()) {
                    final String path = businessLicenceFile.getAbsolutePath();
                    tvBusinessLicence.setVisibility(View.GONE);
                    ivBusinessLicence.setVisibility(View.VISIBLE);
                    GlideHelper.showSquareViewForThumb(mContext, path, ivBusinessLicence);
                    imageFiles.add(businessLicenceFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                imageFiles.remove(operationLicenceFile);
                operationLicenceFile = photoFile;
                if (operationLicenceFile != null && operationLicenceFile.exists()) {
                    final String path = operationLicenceFile.getAbsolutePath();
                    tvOperationLicence.setVisibility(View.GONE);
                    ivOperationLicence.setVisibility(View.VISIBLE);
                    GlideHelper.showSquareViewForThumb(mContext, path, ivOperationLicence);
                    imageFiles.add(operationLicenceFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAreaPicker() {
        AddressPickTask task = new AddressPickTask(this);
        // All three levels are shown: province, city and county.
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                ToastUtil.showWrongToast(mContext, R.string.init_data_fail);
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // The names are joined with no separator, and null or empty parts are skipped.
                // Province "P", city "C" and county "D" give "PCD".
                StringBuilder sb = new StringBuilder();
                if (province != null) {
                    String provinceName = province.getAreaName();
                    if (!TextUtils.isEmpty(provinceName))
                        sb.append(provinceName);
                }
                if (city != null) {
                    String cityName = city.getAreaName();
                    if (!TextUtils.isEmpty(cityName))
                        sb.append(cityName);
                }
                if (county != null) {
                    String countyName = county.getAreaName();
                    if (!TextUtils.isEmpty(countyName))
                        sb.append(countyName);
                }
                // If every part is empty, tvArea keeps its previous text.
                if (!TextUtils.isEmpty(sb)) {
                    tvArea.setText(sb);
                }
            }
        });
        task.execute();
    }

    /**
     * Runs on the looper passed in, and turns upload results into either the final save or the end
     * of a failed submit.
     */
    private static class MsgHandler extends Handler {
        private BecomeMerchantActivity theActivity;

        MsgHandler(BecomeMerchantActivity activity, Looper looper) {
            super(looper);
            WeakReference<BecomeMerchantActivity> wr = new WeakReference<>(activity);
            theActivity = wr.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_COMPLETE submits the application once the upload queue has drained;
            // MSG_EXCEPTION ends a submit whose upload failed.
            switch (msg.what) {
                case MSG_COMPLETE:
                    theActivity.postApply(theActivity.avBusinessApply);
                    break;
                case MSG_EXCEPTION:
                    theActivity.dismissProgressDialog();
                    ToastUtil.showWrongToast(theActivity.getApplicationContext(), R.string.tip_submit_fail);
                    break;
            }
        }
    }
}
