/*
 * Loads every SystemHelp row and lists their question text, then opens HelpDetailActivity with the
 * tapped row, or FeedbackActivity from the title's right button. The list is built in loadData's
 * callback, which fills two lists in step: helps keeps the AVObjects and the adapter shows the
 * matching questions. Item clicks rely on that shared order to map a position back to its
 * AVObject. Whether the query is served from the local cache depends on AppConstants.useCache.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.SystemHelp;
import io.stefan.tata.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助与反馈：列出 SystemHelp 的问题，点问题看解答；标题右边进入意见反馈。
 */
public class HelpActivity extends BaseActivity {
    @BindView(R.id.listView)
    ListView listView;

    /**
     * Kept in the same order as the adapter's question strings, so position n here is the row
     * shown at position n in the list.
     */
    private final List<AVObject> helps = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.settings_help_feedback);
        setTitleRightButtonText(R.string.mistake_feedback);
        loadData();
    }

    @OnClick({R.id.ibLeft, R.id.tvRight})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                startNextActivity(mContext, FeedbackActivity.class);
                break;
        }
    }

    @OnItemClick(R.id.listView)
    public void onItemClick(int position) {
        Intent intent = new Intent();
        // The whole AVObject goes into the intent, so HelpDetailActivity gets the answer without
        // another query.
        intent.putExtra("target", helps.get(position));
        startNextActivity(mContext, HelpDetailActivity.class, intent);
    }

    private void loadData() {
        AVQuery<AVObject> avQuery = new AVQuery<>(SystemHelp.CLASS_NAME);
        // The cache policy and max age are only applied when caching is switched on in
        // AppConstants; otherwise the query uses the SDK's default policy.
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        showProgressDialog(R.string.tip_loading);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // The dialog is closed before either branch, so a failed load does not leave it on
                // screen.
                dismissProgressDialog();
                if (e != null) {
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    return;
                }
                // Cleared before refilling, so a repeated load replaces the rows instead of
                // appending duplicates, and helps stays the same length as questions.
                helps.clear();
                List<String> questions = new ArrayList<>();
                if (list != null) {
                    for (AVObject help : list) {
                        helps.add(help);
                        questions.add(help.getString(SystemHelp.QUESTION));
                    }
                }
                // A fresh adapter is set on every successful load. An empty or null result shows
                // an empty list with no placeholder text.
                listView.setAdapter(new ArrayAdapter<>(HelpActivity.this, R.layout.help_list_item, questions));
            }
        });
    }
}
