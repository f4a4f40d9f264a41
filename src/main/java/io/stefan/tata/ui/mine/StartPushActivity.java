package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.baidu.mapapi.model.LatLng;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * --发起活动推送--
 * 商家写一条活动推送（文字、图片、当前位置），存为 UserStatus：category 为推送，active 0，
 * state 0（商户圈只显示 state 0 的推送）。发布成功后关闭。
 */
public class StartPushActivity extends BaseActivity {

    private static final int REQUEST_CODE_ALBUM = 1;

    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.llImages)
    LinearLayout llImages;
    @BindView(R.id.ivAddImage)
    ImageView ivAddImage;

    private List<File> imageFiles = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_push_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.start_event_push);
        setTitleRightButtonText(R.string.publish);
    }

    @OnClick({R.id.ibLeft, R.id.tvRight, R.id.ivAddImage})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                publish();
                break;
            case R.id.ivAddImage:
                if (imageFiles.size() >= AppConstants.IMAGE_MAX_COUNT) {
                    ToastUtil.showWrongToast(mContext, R.string.tip_image_max_count);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_ALBUM);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_ALBUM != requestCode || RESULT_OK != resultCode || data == null || data.getData() == null) {
            return;
        }
        File file = getFileForAlbum(data.getData());
        if (file == null || !file.exists()) {
            ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
            return;
        }
        imageFiles.add(file);
        ImageView imageView = (ImageView) LayoutInflater.from(this)
                .inflate(R.layout.post_trend_image_item, llImages, false);
        GlideHelper.showSquareViewForThumb(this, file.getAbsolutePath(), imageView);
        llImages.addView(imageView, llImages.indexOfChild(ivAddImage));
    }

    /**
     * 相册返回的 Uri 转为文件：file:// 直接取路径，content:// 查询 DATA 列
     */
    private File getFileForAlbum(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                return TextUtils.isEmpty(path) ? null : new File(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void publish() {
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_push_content);
            return;
        }
        AVObject avUserStatus = new AVObject(UserStatus.CLASS_NAME);
        avUserStatus.put(UserStatus.CREATER, AVUser.getCurrentUser());
        avUserStatus.put(UserStatus.CONTENT, content);
        List<AVFile> avFiles = new ArrayList<>();
        try {
            for (File file : imageFiles) {
                avFiles.add(AVFile.withAbsoluteLocalPath(file.getName(), file.getAbsolutePath()));
            }
        } catch (FileNotFoundException e) {
            ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
            return;
        }
        if (!avFiles.isEmpty()) {
            avUserStatus.put(UserStatus.IMAGES, avFiles);
        }
        LatLng latLng = DataUtil.getInstance().getLatLng();
        if (latLng != null) {
            AVGeoPoint avGeoPoint = new AVGeoPoint();
            avGeoPoint.setLatitude(latLng.latitude);
            avGeoPoint.setLongitude(latLng.longitude);
            avUserStatus.put(UserStatus.GEO, avGeoPoint);
        }
        avUserStatus.put(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.PUSH);
        avUserStatus.put(UserStatus.STATE, 0);
        avUserStatus.put(UserStatus.ACTIVE, 0);
        avUserStatus.put(UserStatus.PRAISE, 0);

        showProgressDialog(R.string.tip_publishing);
        avUserStatus.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    ToastUtil.showSquareToast(StartPushActivity.this, R.string.post_success);
                    finish();
                } else {
                    ToastUtil.showWrongToast(StartPushActivity.this, R.string.post_fail);
                }
            }
        });
    }
}
