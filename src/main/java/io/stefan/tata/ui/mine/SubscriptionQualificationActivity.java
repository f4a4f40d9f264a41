/*
 * Lets the user choose a subscription term, enter a quantity and pay for it. loadData fetches the
 * first PriceConfig row's business-service price; initView then builds one checkable row per term
 * and keeps the selected term's multiplier in itemCount. The total shown is price × term
 * multiplier × quantity, recomputed on quantity edits and term taps, and kept as an Integer tag on
 * the amount label. Ordering is refused until the price load succeeds. Confirming the pay dialog
 * requests an order string from the cloud function and hands it to AliPayUtil, whose result
 * becomes a toast.
 */
package io.stefan.tata.ui.mine;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.PriceConfig;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.alipay.AliPayUtil;
import io.stefan.tata.util.alipay.PayResult;
import io.stefan.tata.widget.CheckableRelativeLayout;
import io.stefan.tata.widget.PayDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订阅资格
 */
public class SubscriptionQualificationActivity extends BaseActivity implements TextWatcher {

    @BindView(R.id.llSubscription)
    LinearLayout llSubscription;

    @BindView(R.id.etCount)
    EditText etCount;

    @BindView(R.id.tvAmountOfMoney)
    TextView tvAmountOfMoney;

    @BindView(R.id.tvOrderImmediately)
    TextView tvOrderImmediately;

    /**
     * The order button reacts only once isLoadRunning is false and isLoadSuccess is true, that is,
     * after a successful price load.
     */
    private boolean isLoadRunning = true;
    private boolean isLoadSuccess = false;

    /**
     * Starts at the first term row in initView and is replaced on each row tap.
     */
    private CheckableRelativeLayout currentLayout;
    /**
     * Stays 0 until the price query succeeds, so totals computed before that are 0.
     */
    private int businessServicePrice;

    //订阅量
    private int itemCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_qualification_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.subscription_qualification);
        setTitleRightButtonText(R.string.historical_subscription);

        String count = "1";
        etCount.setText(count);
        etCount.setSelection(count.length());
        // Added after setText, so the initial "1" does not run afterTextChanged; initView computes
        // that first total.
        etCount.addTextChangedListener(this);

        loadData();
    }

    @OnClick({R.id.ibLeft, R.id.tvRight, R.id.tvOrderImmediately})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                startNextActivity(this, SubscriptionHistoryActivity.class);
                break;
            case R.id.tvOrderImmediately:
                if (isLoadRunning || !isLoadSuccess) {
                    return;
                }

                // The empty check covers a cleared field; getInputCount later yields 0 for any
                // text that does not parse.
                String text = etCount.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showWrongToast(mContext, R.string.please_input_count);
                } else {
                    showPayDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // For empty or non-digit text, the label is cleared and the tag set to 0 so showPayDialog
        // reads no stale total.
        if (TextUtils.isEmpty(s) || !TextUtils.isDigitsOnly(s)) {
            tvAmountOfMoney.setText("");
            tvAmountOfMoney.setTag(0);
            return;
        }

        try {
            String strCount = etCount.getEditableText().toString();
            // Digits too many for an int make parseInt throw; the catch only prints, so the label
            // keeps its previous total.
            int inputCount = Integer.parseInt(strCount);
            // Example: price 10, term multiplier 3, quantity 2 gives 10 × 3 × 2 = 60.
            int amount = businessServicePrice * itemCount * inputCount;
            String text = getString(R.string.amount_of_money_format, String.valueOf(amount));
            tvAmountOfMoney.setText(text);
            tvAmountOfMoney.setTag(amount);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns 0 for empty, non-numeric or out-of-range text, which callers treat as no quantity.
     */
    private int getInputCount() {
        int inputCount = 0;
        try {
            String strCount = etCount.getEditableText().toString();
            inputCount = Integer.parseInt(strCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputCount;
    }

    private void loadData() {
        // Reads just the business-service field of the first PriceConfig record.
        AVQuery<AVObject> avQuery = new AVQuery<>(PriceConfig.CLASS_NAME);
        avQuery.selectKeys(Collections.singletonList(PriceConfig.BUSINESS_SERVICE));
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(86400L);
        }
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // On failure isLoadSuccess stays false, so ordering remains disabled;
                // isLoadRunning is cleared in both cases.
                if (e == null && avObject != null) {
                    businessServicePrice = avObject.getInt(PriceConfig.BUSINESS_SERVICE);
                    initView(businessServicePrice);
                    isLoadSuccess = true;
                }
                isLoadRunning = false;
            }
        });
    }

    private void initView(int price) {
        Resources res = getResources();

        // Period labels and term multipliers are paired by index, so termArray needs at least as
        // many entries as periodArray.
        String[] periodArray = res.getStringArray(R.array.subscription_period);
        int[] termArray = res.getIntArray(R.array.subscription_term);

        int bottomMargin = (int) res.getDimension(R.dimen.space_a_1);
        for (int i = 0; i < periodArray.length; i++) {
            CheckableRelativeLayout child = (CheckableRelativeLayout) LayoutInflater.from(this)
                    .inflate(R.layout.subscription_qualification_item_layout, llSubscription, false);
            TextView tvPeriod = child.findViewById(R.id.tvPeriod);
            tvPeriod.setText(periodArray[i]);

            TextView tvPrice = child.findViewById(R.id.tvPrice);
            // Each row's price is its term multiplier times the unit price, e.g. 3 × 10 = 30.
            String strAmount = String.valueOf(termArray[i] * price);
            tvPrice.setText(res.getString(R.string.amount_of_money_format, strAmount));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = bottomMargin;

            // The index stored as tag is what the click listener reads back to pick
            // termArray[index].
            child.setTag(i);
            child.setChecked(0 == i);
            if (0 == i) {
                currentLayout = child;
            }

            child.setOnClickListener(v -> {

                Object tag = v.getTag();
                if (null != tag && tag instanceof Integer) {
                    int index = (int) tag;

                    itemCount = termArray[index];

                    int inputCount = getInputCount();
                    // With no valid quantity, the term still changes but the shown total is left
                    // as it was.
                    if (inputCount > 0) {
                        int amount = itemCount * price * inputCount;
                        String strAmount2 = String.valueOf(amount);
                        String text = res.getString(R.string.amount_of_money_format, strAmount2);
                        tvAmountOfMoney.setText(text);
                        tvAmountOfMoney.setTag(amount);
                    }

                }

                // Only the previous row is unchecked here; currentLayout then points at the tapped
                // row.
                currentLayout.setChecked(false);
                currentLayout = (CheckableRelativeLayout) v;
            });

            llSubscription.addView(child, lp);
        }

        // Matches the default selection of row 0, so the first total uses the first term.
        itemCount = termArray[0];

        int inputCount = getInputCount();
        if (inputCount > 0) {
            int amount = itemCount * price * inputCount;
            String strAmount = String.valueOf(amount);
            String text = res.getString(R.string.amount_of_money_format, strAmount);
            tvAmountOfMoney.setText(text);
            tvAmountOfMoney.setTag(amount);
        }
    }

    private void showPayDialog() {
        //金额
        Object tag = tvAmountOfMoney.getTag();
        // The total comes from the label's tag; if there is no Integer tag, the dialog's amount is
        // left unset.
        Integer amount = null;
        if (null != tag && tag instanceof Integer) {
            amount = (Integer) tag;
        }

        PayDialog payDialog = new PayDialog(this);
        if (null != amount) {
            String text = getResources().getString(R.string.amount_of_money_format, String.valueOf(amount));
            payDialog.setAmount(text);
        }
        payDialog.setOnCancelClickListener(null);
        payDialog.setOnConfirmClickListener((dialog, payment) -> {
            int inputCount = getInputCount();
            // A zero quantity leaves the dialog open and sends nothing.
            if (0 != inputCount) {
                //订购
                getOrderInfo(3, itemCount * inputCount);
                dialog.dismiss();
            }
        });
        payDialog.show();
    }

    private void getOrderInfo(int type, int count) {
        Map<String, String> dicParameters = new HashMap<>();
        dicParameters.put("type", String.valueOf(type));
        dicParameters.put("count", String.valueOf(count));

        showProgressDialog(R.string.tip_getting_order_info);
        AVCloud.callFunctionInBackground("generateOrder", dicParameters, new FunctionCallback() {
            @Override
            public void done(Object object, AVException e) {
                dismissProgressDialog();

                if (e == null && object != null) {
                    Log.d("getOrderInfo", object.toString());

                    try {
                        // The cloud reply is read as a map; errcode 0 yields orderString for
                        // payment, any other code shows the server's message, and a parse failure
                        // shows the generic failure toast.
                        JSONObject jsonObject = new JSONObject((Map) object);
                        int errorCode = jsonObject.getInt("errcode");
                        if (errorCode == 0) {
                            String orderInfo = jsonObject.getString("orderString");
                            payExpense(orderInfo);
                        } else {
                            String errorMsg = jsonObject.getString("message");
                            ToastUtil.showWrongToast(mContext, errorMsg);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                    }
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }

    /**
     * 支付费用
     * @param orderInfo 订单信息
     */
    private void payExpense(String orderInfo) {
        // AliPayUtil is bound to the calling thread's Looper before paying, and its callback
        // result goes to doPayResult.
        AliPayUtil.getInstance().init(Looper.myLooper()).pay(this, orderInfo, new AliPayUtil.PayCallBack() {
            @Override
            public void onPay(PayResult payResult) {
                doPayResult(payResult);
            }
        });
    }

    private void doPayResult(PayResult payResult) {
        // A null result and any status not listed below both show the generic "other" message;
        // only the first status string shows the success toast.
        if (null == payResult) {
            ToastUtil.showWrongToast(mContext, R.string.pay_result_status_other);
        } else {
            String resultStatus = payResult.getResultStatus();
            if ("9000".equals(resultStatus)) {
                ToastUtil.showSquareToast(mContext, R.string.subscription_success);
            } else if ("8000".equals(resultStatus)) {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_in_progress);
            } else if ("4000".equals(resultStatus)) {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_fail);
            } else if ("5000".equals(resultStatus)) {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_duplicate_request);
            } else if ("6001".equals(resultStatus)) {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_cancel);
            } else if ("6002".equals(resultStatus)) {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_network_connect_error);
            } else if ("6004".equals(resultStatus)) {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_unknown);
            } else {
                ToastUtil.showWrongToast(mContext, R.string.pay_result_status_other);
            }
        }
    }
}
