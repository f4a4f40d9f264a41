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
import io.stefan.tata.po.PayOrder;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * --历史订阅--
 * 当前用户的订阅订单（PayOrder，type 为订阅），最新的在前：订阅量、总价（分）和下单时间。
 */
public class SubscriptionHistoryActivity extends BaseActivity {

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.tvEmpty)
    TextView tvEmpty;

    private final List<AVObject> items = new ArrayList<>();
    private final DataAdapter dataAdapter = new DataAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_list_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.historical_subscription);
        tvEmpty.setText(R.string.no_subscription);
        listView.setAdapter(dataAdapter);
        loadData();
    }

    @OnClick(R.id.ibLeft)
    public void onClick(View v) {
        finish();
    }

    private void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser == null) {
            return;
        }
        AVQuery<AVObject> avQuery = new AVQuery<>(PayOrder.CLASS_NAME);
        avQuery.whereEqualTo(PayOrder.CREATER, avUser);
        avQuery.whereEqualTo(PayOrder.TYPE, AppConstants.PAY_TYPE.SUBSCRIPTION);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.merchant_list_item, parent, false);
            }
            AVObject avPayOrder = getItem(position);
            String text = getString(R.string.subscription_order_format,
                    avPayOrder.getInt(PayOrder.COUNT), avPayOrder.getInt(PayOrder.TOTAL));
            ((TextView) convertView.findViewById(R.id.tvContent)).setText(text);
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(
                    TimeUtil.getFormatTime(avPayOrder.getCreatedAt().getTime(), "yyyy-MM-dd HH:mm"));
            return convertView;
        }
    }
}
