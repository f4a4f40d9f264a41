/*
 * Reuses the MyPushActivity list to show the current user's PayOrder rows whose type is
 * SUBSCRIPTION and orderStatus is 1, newest first. Each row shows the count and total formatted
 * through a string resource, and the order time as "yyyy-MM-dd HH:mm".
 */
package io.stefan.tata.ui.mine;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.po.PayOrder;
import io.stefan.tata.util.TimeUtil;

/**
 * --历史订阅--
 * 当前用户已支付的订阅订单（PayOrder，type 为订阅，orderStatus 为 1），最新的在前：订阅量、总价（分）和下单时间。
 * 列表与 MyPushActivity 相同。
 */
public class SubscriptionHistoryActivity extends MyPushActivity {

    @Override
    protected int getTitleRes() {
        return R.string.historical_subscription;
    }

    @Override
    protected int getEmptyRes() {
        return R.string.no_subscription;
    }

    @Override
    protected AVQuery<AVObject> createQuery(AVUser avUser) {
        AVQuery<AVObject> avQuery = new AVQuery<>(PayOrder.CLASS_NAME);
        avQuery.whereEqualTo(PayOrder.CREATER, avUser);
        avQuery.whereEqualTo(PayOrder.TYPE, AppConstants.PAY_TYPE.SUBSCRIPTION);
        // Orders with any other orderStatus value are left out of the list.
        avQuery.whereEqualTo(PayOrder.ORDER_STATUS, 1);
        return avQuery;
    }

    @Override
    protected String getContentText(AVObject item) {
        // Both numbers are read with getInt, so a missing field shows as 0. The total is inserted
        // as stored, with no unit conversion.
        return getString(R.string.subscription_order_format, item.getInt(PayOrder.COUNT), item.getInt(PayOrder.TOTAL));
    }

    @Override
    protected String getTimeText(AVObject item) {
        // An absolute timestamp, unlike the relative time MyPushActivity shows for pushes.
        return TimeUtil.getFormatTime(item.getCreatedAt().getTime(), "yyyy-MM-dd HH:mm");
    }
}
