/*
 * Collects one photo from VirtualCameraActivity and submits it as a PersonAuth record set to the
 * waiting state. Tapping the photo opens the camera when permission allows. onActivityResult keeps
 * the returned file in photoFile and shows a thumbnail. Submitting requires photoFile. It uploads
 * the file through AVFile, and either updates the record named by the "avObject_id" extra or
 * creates a new one. On success the activity sets RESULT_OK and finishes, so the caller can
 * refresh.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.PersonAuth;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PermissionUtil;
import io.stefan.tata.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

/**
 * --真人认证--
 * 用相机拍一张本人照片，保存为 PersonAuth（state 0 等待审核）。PersonalAuthActivity 传来的
 * "avObject_id" 是被拒绝的那条记录，非空时在这条记录上重新提交，否则新建一条。成功后 RESULT_OK。
 */
public class RealPersonAuthActivity extends BaseActivity {

    /**
     * Lets onActivityResult ignore results that do not belong to the camera request.
     */
    private static final int REQUEST_CODE_CAMERA = 1;

    @BindView(R.id.ivPhoto)
    ImageView ivPhoto;

    /**
     * Stays null until the camera returns an existing file; later shots replace it, so only the
     * last photo is submitted.
     */
    private File photoFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_person_auth_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.real_id_auth);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled shot, or a result without data, leaves any earlier photo in place.
        if (REQUEST_CODE_CAMERA != requestCode || RESULT_OK != resultCode || data == null) {
            return;
        }
        // VirtualCameraActivity returns the photo as a serialized File under the "file" extra. A
        // missing or deleted file is silently ignored.
        File file = (File) data.getSerializableExtra("file");
        if (file != null && file.exists()) {
            photoFile = file;
            GlideHelper.showSquareViewForThumb(mContext, file.getAbsolutePath(), ivPhoto);
        }
    }

    @OnClick({R.id.ibLeft, R.id.ivPhoto, R.id.tvSubmit})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.ivPhoto:
                // Without camera permission only a toast is shown; this screen does not request
                // the permission.
                if (PermissionUtil.noReadCamera(this)) {
                    ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, VirtualCameraActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                }
                break;
            case R.id.tvSubmit:
                submitAuth();
                break;
        }
    }

    private void submitAuth() {
        if (photoFile == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_take_image_capture);
            return;
        }
        AVFile avFile;
        try {
            // Fails if the file was removed after it was taken. The user gets a toast and nothing
            // is saved.
            avFile = AVFile.withAbsoluteLocalPath(photoFile.getName(), photoFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
            return;
        }
        // A non-empty id points the save at the existing rejected record. createWithoutData only
        // builds a reference, so the fields set below overwrite that record's fields on save.
        String objectId = getIntent().getStringExtra("avObject_id");
        AVObject avPersonAuth = TextUtils.isEmpty(objectId)
                ? new AVObject(PersonAuth.CLASS_NAME)
                : AVObject.createWithoutData(PersonAuth.CLASS_NAME, objectId);
        avPersonAuth.put(PersonAuth.CREATER, AVUser.getCurrentUser());
        // Stored as a one-item list, in the same images shape a record with several photos would
        // use.
        avPersonAuth.put(PersonAuth.images, Collections.singletonList(avFile));
        avPersonAuth.put(PersonAuth.STATE, PersonAuth.auth_state_waiting);
        showProgressDialog(R.string.tip_submit_running);
        avPersonAuth.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    ToastUtil.showSquareToast(mContext, R.string.tip_submit_success);
                    // RESULT_OK is set only after the save succeeds; on failure the screen stays
                    // open so the user can retry.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_submit_fail);
                }
            }
        });
    }
}
