/*
 * Runs the identity-authentication screen: it loads the authentication fee, checks a typed name
 * and ID number, records the request, takes payment and then marks the request paid. Control
 * passes through chained callbacks: makeAuth, queryIDCardAppCode, checkIdNumber, submitAuth,
 * showPayDialog, getOrderInfo, payExpense, doPayResult and updateAuth, each step starting the next
 * only when its own step succeeds. Four fields link the steps: the fee from loadData, a flag
 * saying that load has finished, the saved request record, and a success flag read when the screen
 * closes. Every failure branch hides the progress dialog and shows a toast, and the chain stops
 * there.
 */
package io.stefan.tata.ui.mine;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.IdentityAuth;
import io.stefan.tata.po.ModuleConfig;
import io.stefan.tata.po.PriceConfig;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.alipay.AliPayUtil;
import io.stefan.tata.util.alipay.PayResult;
import io.stefan.tata.util.event.IdentityAuthEvent;
import io.stefan.tata.widget.PayDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class IdentityAuthActivity extends BaseActivity {
    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.etIdentityNum)
    EditText etIdentityNum;
    @BindView(R.id.tvExpenseDesc)
    TextView tvExpenseDesc;

    /**
     * Fee read by loadData; it stays null if that query fails or returns nothing, and
     * showPayDialog then refuses to open.
     */
    private Integer idAuthPrice = null;
    private boolean isSubmitSuccess = false;
    /**
     * Starts true and becomes false once the fee query's callback runs, whether or not it
     * succeeded; submitAuth opens the pay dialog only after that.
     */
    private boolean isLoadRunning = true;

    /**
     * Request record saved by submitAuth with state 0; updateAuth changes this same record to
     * state 1 after payment.
     */
    private AVObject avIdAuthObject=null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indentity_auth_actvity);
        ButterKnife.bind(this);
        bindActivity(this);

    }

    /**
     * The fee query starts here, after the layout is bound, so tvExpenseDesc exists when the
     * callback fills it in.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.identity_authentication);
        loadData();
    }


    /**
     * The screen reports RESULT_OK only after updateAuth has succeeded. Otherwise it finishes
     * without calling setResult, so the caller gets Android's default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (isSubmitSuccess) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @OnClick({R.id.ibLeft, R.id.tvSubmitAndPay})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                onBackPressed();
                break;
            case R.id.tvSubmitAndPay:
                makeAuth();
                break;
        }
    }

    private void loadData() {
        AVQuery<AVObject> avQuery = new AVQuery<>(PriceConfig.CLASS_NAME);
        avQuery.selectKeys(Collections.singletonList(PriceConfig.ID_AUTH));
        // 3600 * 24 gives a maximum cache age of 86400.
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(3600 * 24L);
        }
        showProgressDialog(R.string.tip_loading);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                dismissProgressDialog();
                // On error or an empty result the label keeps its layout text and idAuthPrice
                // stays null.
                if (e == null && avObject != null) {
                    idAuthPrice = avObject.getInt(PriceConfig.ID_AUTH);
                    String text = getString(R.string.identity_auth_fee_format, idAuthPrice);
                    tvExpenseDesc.setText(text);
                }
                // Cleared on both paths so a finished request can go on to payment even if the fee
                // is unknown; showPayDialog then catches the null fee.
                isLoadRunning = false;
            }
        });
    }

    /**
     * Only checks the ID number's length: 17 or 19 characters are rejected, but any 18 characters
     * pass. A name made only of spaces is not empty, so it passes too.
     */
    private void makeAuth() {
        final String name = etName.getEditableText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_name);
            return;
        }
        final String idNumber = etIdentityNum.getEditableText().toString();
        if (TextUtils.isEmpty(idNumber)) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_identity_num);
            return;
        }
        if (idNumber.length() != 18) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_correct_identity_num);
            return;
        }
        queryIDCardAppCode(name, idNumber);
    }

    /**
     * The progress dialog opened here stays up through checkIdNumber and submitAuth. Each of their
     * ending branches hides it.
     */
    private void queryIDCardAppCode(final String name, final String idNumber) {
        AVQuery<AVObject> avQuery = new AVQuery<>(ModuleConfig.CLASS_NAME);
        avQuery.selectKeys(Collections.singletonList(ModuleConfig.ID_CARD_APP_CODE));
        showProgressDialog(R.string.tiP_verify_running);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null && avObject != null) {
                    String appCode = avObject.getString(ModuleConfig.ID_CARD_APP_CODE);
                    // The dialog is left open on success because checkIdNumber continues the same
                    // visible operation.
                    checkIdNumber(appCode, name, idNumber);
                } else {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }

    /**
     * The URL comes from a string resource formatted with the ID number first and the name second.
     * The app code read from the config record goes into the Authorization header as "APPCODE
     * <code>".
     */
    private void checkIdNumber(String appCode, final String name, final String idNumber) {
        String url = getString(R.string.check_identity_number_url, idNumber, name);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", String.format("APPCODE %1$s", appCode))
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissProgressDialog();
                ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null response, a null body and an empty body are each handled like a network
                // failure.
                if (response == null) {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                    return;
                }
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                    return;
                }
                String result = responseBody.string();
                if (TextUtils.isEmpty(result)) {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(result);
                    // optJSONObject gives null when "resp" is missing. The getInt call after it
                    // then throws, and the catch below shows the generic failure toast.
                    JSONObject jsonResp = jObj.optJSONObject("resp");
                    int code = jsonResp.getInt("code");
                    // Only code 0 counts as verified. Any other code shows the service's own
                    // "desc" text to the user.
                    if (code == 0) {
                        submitAuth(name, idNumber);
                        return;
                    }
                    dismissProgressDialog();
                    String desc = jsonResp.getString("desc");
                    ToastUtil.showWrongToast(mContext, desc);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }

    /**
     * Saves a new request owned by the current user with STATE 0. The pay dialog opens only if the
     * fee query has already finished. If it has not, the record stays saved with no dialog, and
     * tapping submit again runs the whole chain and saves another record.
     */
    private void submitAuth(String name, String idNumber) {
        AVUser avUser = AVUser.getCurrentUser();
        AVObject avObject = new AVObject(IdentityAuth.CLASS_NAME);
        avObject.put(IdentityAuth.CREATER, avUser);
        avObject.put(IdentityAuth.NAME, name);
        avObject.put(IdentityAuth.ID_NUMBER, idNumber);
        avObject.put(IdentityAuth.STATE,0);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
               dismissProgressDialog();
                if (e==null){
                    avIdAuthObject=avObject;
                    if (!isLoadRunning){
                        showPayDialog();
                    }
                }else {
                    ToastUtil.showWrongToast(mContext,R.string.tip_submit_fail);
                }
            }
        });
    }

    /**
     * Reads and checks the inputs again, because the user can edit them while the requests are
     * running, and also needs the fee loaded. With a fee of 30, the dialog shows the rmb_format
     * text for 30.
     */
    private void showPayDialog() {
        final String name = etName.getEditableText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_name);
            return;
        }
        final String idNumber = etIdentityNum.getEditableText().toString();
        if (TextUtils.isEmpty(idNumber)) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_identity_num);
            return;
        }
        if (idNumber.length() != 18) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_correct_identity_num);
            return;
        }
        if (idAuthPrice == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_load_identity_auth_fee_fail);
            return;
        }
        PayDialog payDialog = new PayDialog(this);
        payDialog.setAmount(getString(R.string.rmb_format, idAuthPrice));
        payDialog.setOnCancelClickListener(null);
        // Confirming always asks for one order of type 1, then closes the dialog while the order
        // request runs.
        payDialog.setOnConfirmClickListener((dialog, payment) -> {
            int count=1;
            getOrderInfo(1, count);
            dialog.dismiss();
        });
        payDialog.show();
    }

    /**
     * Calls the "generateOrder" cloud function with the type and count sent as strings, for
     * example {"type":"1","count":"1"}.
     */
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
                        // The cloud result is expected to be a Map. Any other type fails the cast,
                        // and the catch shows the generic failure toast.
                        JSONObject jObj = new JSONObject((Map) object);//把返回参数转换为json
                        int errorCode = jObj.getInt("errcode");
                        // errcode 0 gives an "orderString" that goes straight to the payment SDK.
                        // Any other errcode shows the server's "message" text.
                        if (errorCode == 0) {
                            String orderInfo = jObj.getString("orderString");
                            payExpense(orderInfo);
                        } else {
                            String errorMsg = jObj.getString("message");
                            ToastUtil.showWrongToast(mContext, errorMsg);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                    }
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }

    private void payExpense(String orderInfo) {
        // Looper.myLooper() returns the looper of the thread that calls payExpense, or null if
        // that thread has none. AliPayUtil is initialised with it before paying.
        AliPayUtil.getInstance().init(Looper.myLooper()).pay(this, orderInfo, new AliPayUtil.PayCallBack() {
            @Override
            public void onPay(PayResult payResult) {
                doPayResult(payResult);
            }
        });
    }

    /**
     * Only status "9000" goes on to updateAuth. Each other listed status shows the message from
     * its matching pay_result_status resource, and a null result or an unlisted status shows the
     * "other" message.
     */
    private void doPayResult(PayResult payResult) {
        if (payResult==null){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_other);
            return;
        }
        String resultStatus = payResult.getResultStatus();
        if ("9000".equals(resultStatus)){
            updateAuth();
        }else if ("8000".equals(resultStatus)){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_in_progress);
        }else if ("4000".equals(resultStatus)){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_fail);
        }else if ("5000".equals(resultStatus)){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_duplicate_request);
        }else if ("6001".equals(resultStatus)){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_cancel);
        }else if ("6002".equals(resultStatus)){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_network_connect_error);
        }else if ("6004".equals(resultStatus)){
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_unknown);
        }else {
            ToastUtil.showWrongToast(mContext,R.string.pay_result_status_other);
        }

    }


    /**
     * Does nothing if no record was saved, so a payment can only update the record that submitAuth
     * stored on this screen.
     */
    private void updateAuth() {
        if (avIdAuthObject!=null){
            avIdAuthObject.put(IdentityAuth.STATE,1);
            avIdAuthObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissProgressDialog();
                    if (e==null){
                        // Other screens learn of the new authentication through the posted
                        // IdentityAuthEvent.
                        EventBus.getDefault().post(new IdentityAuthEvent());
                        // The flag must be set before onBackPressed so that it sets RESULT_OK
                        // before finishing.
                        isSubmitSuccess=true;
                        onBackPressed();
                        ToastUtil.showSquareToast(mContext,R.string.tip_auth_success);
                    }else {
                        ToastUtil.showWrongToast(mContext,R.string.tip_auth_fail);
                    }
                }
            });
        }
    }


}
