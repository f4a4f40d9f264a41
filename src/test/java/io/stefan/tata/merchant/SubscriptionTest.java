/*
 * Orders the subscription twice from the merchant zone, once with no payment result set and once
 * with the paid status. It checks the price shown for each choice, the amount in the pay dialog,
 * the stored PayOrder rows of type 3, and the history, which lists only the paid order.
 */
package io.stefan.tata.merchant;

import android.app.Dialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.ui.mine.MerchantZoneActivity;
import io.stefan.tata.ui.mine.SubscriptionHistoryActivity;
import io.stefan.tata.ui.mine.SubscriptionQualificationActivity;
import io.stefan.tata.widget.PayDialog;

import static io.stefan.tata.TestData.click;
import static io.stefan.tata.merchant.MerchantData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: the subscription priced by term and quantity, ordered (type 3), unpaid or paid; its history lists the paid. */
@RunWith(AppTestRunner.class)
public class SubscriptionTest {

    /**
     * Places one order: it waits for the pay dialog to show, checks that the dialog carries the
     * screen's total, confirms, and waits for the given toast.
     */
    private static void order(SubscriptionQualificationActivity screen, int toast) {
        click(screen.findViewById(R.id.tvOrderImmediately));
        await(() -> ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals(text(screen, R.id.tvAmountOfMoney), ((TextView) pay.findViewById(R.id.tvAmount)).getText().toString());
        // Clearing earlier toasts means only a toast raised by this confirm can end the wait.
        ShadowToast.reset();
        click(pay.findViewById(R.id.tvConfirm));
        awaitToast(screen, toast);
    }

    @Test
    public void pricedOrderedUnpaidAndListed() {
        AVUser me = logIn("13900000001", "小李");
        approve(me, "TATA01");
        // businessService is the monthly price. The six-month row shows 6 × 100 = 600, and the
        // default choice of one month with quantity 1 totals 100.
        row("PriceConfig", "idAuth", 500, "videoAuth", 800, "businessService", 100);
        MerchantZoneActivity zone = build(mineEntry(R.id.tvMerchantZone), MerchantZoneActivity.class);
        SubscriptionQualificationActivity screen = open(zone, zone.findViewById(R.id.tvSubscription),
                SubscriptionQualificationActivity.class);
        LinearLayout rows = screen.findViewById(R.id.llSubscription);
        assertEquals(4, rows.getChildCount());
        assertEquals("600 分", ((TextView) rows.getChildAt(2).findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("100 分", text(screen, R.id.tvAmountOfMoney));
        // No pay status is set for this order, so it ends with the cancel tip and stays unpaid.
        order(screen, R.string.pay_result_status_cancel);

        View sixMonths = rows.getChildAt(2);
        click(sixMonths);
        // The term rows act as a single choice: checking one clears the default.
        assertTrue(((Checkable) sixMonths).isChecked());
        assertFalse(((Checkable) rows.getChildAt(0)).isChecked());
        type(screen, R.id.etCount, "2");
        // Six months times a quantity of 2 is 12 months, and 12 × 100 = 1200.
        assertEquals("1200 分", text(screen, R.id.tvAmountOfMoney));
        PayTask.setNextResultStatus("9000");
        order(screen, R.string.subscription_success);
        List<AVObject> orders = find("PayOrder", "type", 3);
        assertEquals(2, orders.size());
        // Orders come back in store order: first the unpaid one with orderStatus 0, then the paid
        // one with count 12 and orderStatus 1.
        assertEquals("1|100|0", orders.get(0).getInt("count") + "|" + orders.get(0).getInt("total") + "|" + orders.get(0).getInt("orderStatus"));
        assertEquals("12|1200|1", orders.get(1).getInt("count") + "|" + orders.get(1).getInt("total") + "|" + orders.get(1).getInt("orderStatus"));

        // the history lists the paid order only
        SubscriptionHistoryActivity history = open(screen, screen.findViewById(R.id.tvRight), SubscriptionHistoryActivity.class);
        ListView list = history.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.tvContent);
        assertEquals("订阅 12 个月，共 1200 分", first.getText().toString());
    }
}
