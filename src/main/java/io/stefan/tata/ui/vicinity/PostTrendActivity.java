/*
 * A compose screen that saves a UserStatus with text, album images, the current location, a
 * category and, where needed, a type. onCreate reads the category from the intent and decides
 * whether a type must be chosen. If so, it fills rgType with the category's descriptions, skipping
 * the first entry. Album picks are turned into files, added to imageFiles and shown as thumbnails.
 * post() checks the content and type, builds the object, uploads it through saveInBackground and
 * returns RESULT_OK on success. StartPushActivity overrides getTitleRes, getCategory, checkContent
 * and putTypeFields.
 */
package io.stefan.tata.ui.vicinity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
 * 发布动态。"type" 0 = 普通动态（附近圈、约会圈），1 = 商户动态；
 * 附近圈（"from_vicinity_circle"）发的动态不选类型，约会圈选约会类型，商户圈选商户类型。
 * 发布成功后 RESULT_OK。
 * StartPushActivity 沿用这里的界面和发布，只换标题、类别、内容检查和推送的字段。
 */
public class PostTrendActivity extends BaseActivity {

    /**
     * Lets onActivityResult accept only results from the album picker.
     */
    private static final int REQUEST_CODE_ALBUM = 1;

    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.rgType)
    RadioGroup rgType;
    @BindView(R.id.llImages)
    LinearLayout llImages;
    @BindView(R.id.ivAddImage)
    ImageView ivAddImage;

    /**
     * Set once in onCreate from getCategory, then read when filling rgType and in putTypeFields
     * and post.
     */
    private int category;
    // 是否需要选择类型（约会类型或商户类型）
    private boolean needType;
    /**
     * Kept in the order the images were picked, which is also the order of the thumbnails and of
     * the uploaded IMAGES list.
     */
    private List<File> imageFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_trend_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitle(getTitleRes());
        setTitleRightButtonText(R.string.publish);

        Intent intent = getIntent();
        category = getCategory(intent);
        // Merchant posts always need a type. Normal posts need one unless they come from the
        // nearby circle. For example, a normal post with the "from_vicinity_circle" extra hides
        // rgType and saves type 0.
        needType = category == AppConstants.CIRCLE_CATEGORY.MERCHANT
                || (category == AppConstants.CIRCLE_CATEGORY.NORMAL && !intent.hasExtra("from_vicinity_circle"));
        if (needType) {
            // 第 0 项是"全部"，不可选
            int arrayId = category == AppConstants.CIRCLE_CATEGORY.MERCHANT
                    ? R.array.merchant_category_desc : R.array.appoint_category_desc;
            String[] descArray = getResources().getStringArray(arrayId);
            // The loop starts at 1, so the first child button stands for array index 1;
            // getCheckedType relies on this offset.
            for (int i = 1; i < descArray.length; i++) {
                RadioButton radioButton = new RadioButton(this);
                // Each button needs a unique id, so that getCheckedRadioButtonId can report which
                // one is selected.
                radioButton.setId(View.generateViewId());
                radioButton.setText(descArray[i]);
                rgType.addView(radioButton);
            }
        } else {
            rgType.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.ibLeft, R.id.tvRight, R.id.ivAddImage})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                post();
                break;
            case R.id.ivAddImage:
                // The check runs before the picker opens, so imageFiles never grows past
                // AppConstants.IMAGE_MAX_COUNT through this button.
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
        // A cancelled pick, or one without a Uri, changes nothing.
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
        // Each thumbnail is inserted at the add button's current index, so it goes before the
        // button and the button stays last.
        llImages.addView(imageView, llImages.indexOfChild(ivAddImage));
    }

    /**
     * 相册返回的 Uri 转为文件：file:// 直接取路径，content:// 查询 DATA 列
     */
    private File getFileForAlbum(Uri uri) {
        // A file Uri already holds the path. Other Uris go through the content resolver below.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor on every path. Any failure, including a missing
        // DATA column, ends in null, and the caller shows the image_not_exist toast.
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

    protected int getTitleRes() {
        return R.string.post_trend;
    }

    /**
     * Defaults to NORMAL when the launcher passes no "type" extra.
     */
    protected int getCategory(Intent intent) {
        return intent.getIntExtra("type", AppConstants.CIRCLE_CATEGORY.NORMAL);
    }

    /**
     * 动态要有文字或图片；不合格时提示并返回 false
     */
    protected boolean checkContent(String content) {
        // Fails only when both the text and the image list are empty.
        if (TextUtils.isEmpty(content) && imageFiles.isEmpty()) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_trend_content);
            return false;
        }
        return true;
    }

    /**
     * 类别之外按类别存的字段：商户类型或约会类型
     */
    protected void putTypeFields(AVObject avUserStatus, int type) {
        // Any category other than MERCHANT stores the value as DATE_TYPE, including 0 when no type
        // was needed.
        if (category == AppConstants.CIRCLE_CATEGORY.MERCHANT) {
            avUserStatus.put(UserStatus.MERCHANT_TYPE, type);
        } else {
            avUserStatus.put(UserStatus.DATE_TYPE, type);
        }
    }

    /**
     * 选中的类型：1 起，0 表示未选
     */
    private int getCheckedType() {
        View checked = rgType.findViewById(rgType.getCheckedRadioButtonId());
        // Converts the child index back to an array index. For example, the third button has index
        // 2, so it returns 3, which matches descArray[3]. With nothing checked the id is -1,
        // findViewById returns null and the result is 0.
        return checked == null ? 0 : rgType.indexOfChild(checked) + 1;
    }

    private void post() {
        // Trimmed, so text made only of spaces counts as empty in checkContent and is not saved as
        // is.
        String content = etContent.getText().toString().trim();
        if (!checkContent(content)) {
            return;
        }
        int type = getCheckedType();
        // Type 0 is only rejected when a type is required; otherwise 0 is passed on to
        // putTypeFields.
        if (needType && type == 0) {
            ToastUtil.showWrongToast(mContext, R.string.please_choose_trend_type);
            return;
        }

        AVObject avUserStatus = new AVObject(UserStatus.CLASS_NAME);
        avUserStatus.put(UserStatus.CREATER, AVUser.getCurrentUser());
        avUserStatus.put(UserStatus.CONTENT, content);
        List<AVFile> avFiles = new ArrayList<>();
        // If any one file is missing, the whole post is abandoned and nothing is saved.
        try {
            for (File file : imageFiles) {
                avFiles.add(AVFile.withAbsoluteLocalPath(file.getName(), file.getAbsolutePath()));
            }
        } catch (FileNotFoundException e) {
            ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
            return;
        }
        // The IMAGES field is left off entirely when no images were picked.
        if (!avFiles.isEmpty()) {
            avUserStatus.put(UserStatus.IMAGES, avFiles);
        }
        // GEO is only written when DataUtil has a location; otherwise the post has no geo point.
        LatLng latLng = DataUtil.getInstance().getLatLng();
        if (latLng != null) {
            AVGeoPoint avGeoPoint = new AVGeoPoint();
            avGeoPoint.setLatitude(latLng.latitude);
            avGeoPoint.setLongitude(latLng.longitude);
            avUserStatus.put(UserStatus.GEO, avGeoPoint);
        }
        avUserStatus.put(UserStatus.CATEGORY, category);
        // Called after CATEGORY is set, so subclasses can add fields for their own category.
        putTypeFields(avUserStatus, type);
        // New posts start with ACTIVE 0 and PRAISE 0. MyPushActivity's query filters on ACTIVE 0.
        avUserStatus.put(UserStatus.ACTIVE, 0);
        avUserStatus.put(UserStatus.PRAISE, 0);

        showProgressDialog(R.string.tip_publishing);
        avUserStatus.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                dismissProgressDialog();
                // RESULT_OK and finish happen only on success. On failure the screen stays open
                // with its text and images, so the user can post again.
                if (e == null) {
                    ToastUtil.showSquareToast(PostTrendActivity.this, R.string.post_success);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showWrongToast(PostTrendActivity.this, R.string.post_fail);
                }
            }
        });
    }
}
