/*
 * Shows a list of the current user's UserStatus push entries, newest first, each row showing
 * content text and a relative time. The subclass hooks getTitleRes, getEmptyRes, createQuery,
 * getContentText and getTimeText let SubscriptionHistoryActivity reuse the same list with its own
 * query and row text. onPostCreate sets up the title, empty text and adapter, then calls loadData.
 * loadData sends the query, sorts by createdAt and, on success, replaces items. DataAdapter reads
 * items directly, so it and loadData share that one list.
 */
package io.stefan.tata.ui.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * --我的推送--
 * 商家自己发起的活动推送（未删除的），最新的在前。
 * SubscriptionHistoryActivity 沿用这里的列表，只换标题、查询和行文字。
 */
public class MyPushActivity extends BaseActivity {

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.tvEmpty)
    TextView tvEmpty;

    /**
     * Owned by the activity and read by DataAdapter. It is only replaced inside the query
     * callback, followed by notifyDataSetChanged.
     */
    private final List<AVObject> items = new ArrayList<>();
    private final DataAdapter dataAdapter = new DataAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_list_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    /**
     * Title, empty text and adapter are set here rather than in onCreate, after the views are
     * bound. Each call goes through an overridable hook, so a subclass's values are used.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(getTitleRes());
        tvEmpty.setText(getEmptyRes());
        listView.setAdapter(dataAdapter);
        loadData();
    }

    @OnClick(R.id.ibLeft)
    public void onClick(View v) {
        finish();
    }

    protected int getTitleRes() {
        return R.string.my_push;
    }

    protected int getEmptyRes() {
        return R.string.no_push;
    }

    /**
     * 当前用户未删除的推送
     */
    protected AVQuery<AVObject> createQuery(AVUser avUser) {
        AVQuery<AVObject> avQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        avQuery.whereEqualTo(UserStatus.CREATER, avUser);
        avQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.PUSH);
        avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
        return avQuery;
    }

    protected String getContentText(AVObject item) {
        return item.getString(UserStatus.CONTENT);
    }

    /**
     * Formats the creation time through TimeUtil.convertTime. SubscriptionHistoryActivity
     * overrides this with a fixed date pattern.
     */
    protected String getTimeText(AVObject item) {
        return TimeUtil.convertTime(item.getCreatedAt().getTime());
    }

    private void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        // With no logged-in user nothing is queried: the list stays empty and tvEmpty keeps the
        // visibility it has in the layout.
        if (avUser == null) {
            return;
        }
        AVQuery<AVObject> avQuery = createQuery(avUser);
        // Sorting is added here, not in createQuery, so every subclass query also comes back
        // newest first.
        avQuery.orderByDescending("createdAt");
        showProgressDialog(R.string.tip_loading);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    items.clear();
                    if (list != null) {
                        items.addAll(list);
                    }
                    dataAdapter.notifyDataSetChanged();
                    // The empty message is shown only after a successful load with no rows. A
                    // failure just shows a toast and leaves the previous rows in place.
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                }
            }
        });
    }

    private class DataAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AVObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, because AVObjects have no numeric id to give.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is; both TextViews are overwritten below, so no old
            // text remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.merchant_list_item, parent, false);
            }
            AVObject item = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvContent)).setText(getContentText(item));
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(getTimeText(item));
            return convertView;
        }
    }
}
