/*
 * Shows one system notice. It reads a notice id from the launching intent, fetches that record
 * from the cloud store in the background, then puts the record's title in the title bar and
 * renders its content as HTML. Views are bound in onCreate and the fetch starts from onPostCreate,
 * so tvContent already exists when the callback fills it.
 */
package io.stefan.tata.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.SystemNotice;
import io.stefan.tata.util.ToastUtil;

public class NoticeDetailActivity extends BaseActivity {

    @BindView(R.id.tvContent)
    TextView tvContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.notice_detail);
        // Loading after setTitle means a fetched title replaces the fixed notice_detail title once
        // the record arrives.
        loadData();
    }

    @OnClick({R.id.ibLeft})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finish();
                break;
        }
    }

    /**
     * 加载详情数据
     */
    private void loadData() {
        Intent intent = getIntent();
        // With no "id" extra, or an empty one, nothing is fetched and no progress dialog shows.
        // The screen keeps only the fixed title and an empty content view.
        if (intent != null && intent.hasExtra("id")) {
            String nid = intent.getStringExtra("id");
            if (!TextUtils.isEmpty(nid)) {
                showProgressDialog(R.string.tip_loading);
                AVQuery<AVObject> avQuery = new AVQuery<>(SystemNotice.CLASS_NAME);
                avQuery.getInBackground(nid, new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        // The dialog is dismissed before the result is checked, so it closes on
                        // both success and failure.
                        dismissProgressDialog();
                        if (e == null && avObject != null) {
                            // 加载通知标题
                            String title = avObject.getString(SystemNotice.TITLE);
                            // An empty title or content leaves the earlier value in place rather
                            // than blanking it.
                            if (!TextUtils.isEmpty(title)) {
                                setTitle(title);
                            }
                            // 加载通知内容
                            String content = avObject.getString(SystemNotice.CONTENT);
                            if (!TextUtils.isEmpty(content)) {
                                // Content is stored as HTML markup. fromHtml turns tags such as
                                // <b> into styled spans for the TextView.
                                tvContent.setText(Html.fromHtml(content));
                            }
                        } else {
                            // A request error and a null record both end here with the same
                            // failure toast.
                            ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                        }
                    }
                });
            }
        }
    }
}
