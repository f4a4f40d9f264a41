/*
 * Collects a topic, a title, a body and up to IMAGE_MAX_COUNT local images, then publishes them as
 * a post. Images come from the in-app camera or the system picker. They are kept as absolute paths
 * in imagePaths and previewed in llImages. send checks the fields, then upload stores one file at
 * a time, with each save callback starting the next; only when every file is stored does savePosts
 * write the post object. Every failure in that chain goes through postFail, which closes the
 * progress dialog that send opened.
 */
package io.stefan.tata.ui.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.Topics;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.widget.PopBottomWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc 发帖：话题（从话题页进入时由 "target" 带入，否则自己选）、标题、正文、最多 IMAGE_MAX_COUNT 张图片（拍照或相册）。
 * 图片逐张上传，再保存 ForumPosts（active 0，praise 0，commentCount 0）。调用方已检查登录和昵称。
 */
public class PostActivity extends BaseActivity {

    /**
     * These request codes tell onActivityResult which launched screen is returning, so the two
     * values must differ.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_ALBUM = 2;

    @BindView(R.id.tvTopic)
    TextView tvTopic;
    @BindView(R.id.etTitle)
    EditText etTitle;
    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.llImages)
    LinearLayout llImages;

    /**
     * Selected topic. It is null until it comes from the intent extra or from the picker dialog,
     * and send refuses to post while it is null.
     */
    private AVObject avTopic;
    /**
     * Absolute local paths of the chosen images, in display and upload order. Its size caps
     * further additions and drives the upload recursion.
     */
    private List<String> imagePaths = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitle(R.string.post_title);
        setTitleRightButtonText(R.string.post_send);

        // The topic arrives as a parcelable AVObject. When it is absent, the label keeps its
        // layout text and the user has to pick a topic.
        avTopic = getIntent().getParcelableExtra(AppConstants.EXTRA.TARGET);
        if (avTopic != null) {
            tvTopic.setText(avTopic.getString(Topics.TITLE));
        }
    }

    @OnClick({R.id.ibLeft, R.id.tvRight, R.id.tvTopic, R.id.tvAddImage})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                send();
                break;
            case R.id.tvTopic:
                // 从话题页进入时话题已定
                if (!getIntent().hasExtra(AppConstants.EXTRA.TARGET)) {
                    chooseTopic();
                }
                break;
            case R.id.tvAddImage:
                // The cap is checked before the chooser opens, so a full set never launches the
                // camera or the picker. For example, if the limit were 3 and 3 paths were held,
                // only the toast would show.
                if (imagePaths.size() >= AppConstants.IMAGE_MAX_COUNT) {
                    ToastUtil.showWrongToast(mContext, getString(R.string.tip_image_max_format, AppConstants.IMAGE_MAX_COUNT));
                } else {
                    chooseImage();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data return here, so nothing is added to imagePaths.
        if (RESULT_OK != resultCode || data == null) {
            return;
        }
        if (REQUEST_CODE_CAMERA == requestCode) {
            // The camera screen returns the captured picture as a serializable File extra, not as
            // a Uri.
            File file = (File) data.getSerializableExtra(AppConstants.EXTRA.FILE);
            if (file != null) {
                addImage(file.getAbsolutePath());
            }
        } else if (REQUEST_CODE_ALBUM == requestCode && data.getData() != null) {
            // 相册给的是 content Uri，先复制成本地文件再上传
            File file = new File(getCacheDir(), "post_" + System.currentTimeMillis() + ".jpg");
            // Try-with-resources closes both streams before the catch runs. The content is copied
            // into a cache file named by the current time, so repeated picks get distinct files.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the in != null
                // test also stops it when the resolver gives no stream.
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Reached only when the whole copy completes; an IOException skips it and shows
                // the load-failure toast instead.
                addImage(file.getAbsolutePath());
            } catch (IOException e) {
                ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
            }
        }
    }

    private void chooseTopic() {
        // Queries the topic class with no filter or ordering and shows the returned titles in a
        // list dialog.
        AVQuery<AVObject> avQuery = new AVQuery<>(Topics.CLASS_NAME);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // An error, a null result and an empty list all end with a toast and no dialog.
                if (e != null || list == null || list.isEmpty()) {
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    return;
                }
                String[] titles = new String[list.size()];
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = list.get(i).getString(Topics.TITLE);
                }
                new AlertDialog.Builder(PostActivity.this)
                        .setItems(titles, (dialog, which) -> {
                            avTopic = list.get(which);
                            tvTopic.setText(titles[which]);
                        })
                        .show();
            }
        });
    }

    private void chooseImage() {
        PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);
        builder.setItems(R.array.post_choose_image, (view, position) -> {
            // Position 0 of the post_choose_image array launches the in-app camera; any other
            // position opens the system content picker for images.
            if (0 == position) {
                startNextActivityForResult(this, VirtualCameraActivity.class, REQUEST_CODE_CAMERA);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
            }
        });
        builder.create().showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void addImage(String path) {
        imagePaths.add(path);
        ImageView imageView = new ImageView(this);
        // Height is 0 before the row is laid out, so early thumbnails fall back to 72dp scaled by
        // screen density, e.g. 216 px at density 3.0. Thumbnails are always square.
        int size = llImages.getHeight() > 0 ? llImages.getHeight() : (int) (72 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = (int) getResources().getDimension(R.dimen.space_b_1_half);
        llImages.addView(imageView, params);
        // A file Uri string lets the image loader read the local path.
        GlideHelper.showSquareViewForThumb(this, Uri.fromFile(new File(path)).toString(), imageView);
    }

    private void send() {
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        // Checks run in the order topic, title, content, and only the first failure is toasted.
        // Whitespace-only input counts as empty after trim.
        if (avTopic == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_choose_topic);
        } else if (TextUtils.isEmpty(title)) {
            ToastUtil.showWrongToast(mContext, R.string.tip_input_title);
        } else if (TextUtils.isEmpty(content)) {
            ToastUtil.showWrongToast(mContext, R.string.tip_input_content);
        } else {
            showProgressDialog(R.string.tip_posting);
            // Starts the chain with an empty list of stored files. With no images, upload goes
            // straight to savePosts.
            upload(title, content, new ArrayList<>());
        }
    }

    /**
     * 一张传完再传下一张，全部传完后保存帖子
     */
    private void upload(String title, String content, List<AVFile> avFiles) {
        // avFiles.size() is both the count of stored files and the index of the next path. For
        // example, with 3 paths, calls run at sizes 0, 1 and 2, and at size 3 the post is saved.
        if (avFiles.size() == imagePaths.size()) {
            savePosts(title, content, avFiles);
            return;
        }
        String path = imagePaths.get(avFiles.size());
        AVFile avFile;
        try {
            // The local file name becomes the remote name. A missing file aborts the whole post
            // through postFail.
            avFile = AVFile.withAbsoluteLocalPath(new File(path).getName(), path);
        } catch (FileNotFoundException e) {
            postFail();
            return;
        }
        avFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // A file is appended only after its save succeeds, so each callback advances one
                // index and the final order matches imagePaths.
                if (e == null) {
                    avFiles.add(avFile);
                    upload(title, content, avFiles);
                } else {
                    postFail();
                }
            }
        });
    }

    private void savePosts(String title, String content, List<AVFile> avFiles) {
        AVObject avPosts = new AVObject(Posts.CLASS_NAME);
        avPosts.put(Posts.CREATER, AVUser.getCurrentUser());
        avPosts.put(Posts.TITLE, title);
        avPosts.put(Posts.CONTENT, content);
        // The uploaded files are stored in the same order as imagePaths.
        avPosts.put(Posts.IMAGES, avFiles);
        // 只存指针：传来的话题可能带着本地的关注状态字段
        avPosts.put(Posts.TOPIC, AVObject.createWithoutData(Topics.CLASS_NAME, avTopic.getObjectId()));
        avPosts.put(Posts.ACTIVE, 0);
        avPosts.put(Posts.PRAISE, 0);
        avPosts.put(Posts.COMMENT_COUNT, 0);
        avPosts.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // The progress dialog is dismissed here on success and in postFail on error,
                    // so it is closed on both paths.
                    dismissProgressDialog();
                    ToastUtil.showSquareToast(mContext, R.string.tip_post_success);
                    finish();
                } else {
                    postFail();
                }
            }
        });
    }

    /**
     * Shared failure exit for file creation, file upload and post save.
     */
    private void postFail() {
        dismissProgressDialog();
        ToastUtil.showWrongToast(mContext, R.string.tip_post_fail);
    }
}
