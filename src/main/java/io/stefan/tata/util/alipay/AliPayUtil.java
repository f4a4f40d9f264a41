/*
 * Runs an Alipay payment off the main thread and hands the result back on a chosen looper. A
 * lazily created singleton holds a handler and the latest callback. init builds the handler and
 * must run before pay, because the worker thread posts through it. pay starts a thread that calls
 * PayTask.payV2, wraps the returned map in a PayResult and sends it as a message. The handler then
 * calls the stored callback on the looper's thread.
 */
package io.stefan.tata.util.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AliPayUtil {
    private static final int SDK_PAY_FLAG = 1;
    private PayCallBack payCallBack;
    private Handler msgHandler;

    private static class SingletonHolder {
        /**
         * The holder class delays creating the instance until getInstance first runs.
         */
        private static final AliPayUtil INSTANCE = new AliPayUtil();
    }

    public static AliPayUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public AliPayUtil init(Looper looper) {
        msgHandler = new MsgHandler(looper, this);
        return this;
    }

    public void pay(final Activity activity, final String orderInfo, PayCallBack callBack) {
        // Bad input returns silently, so the callback is never called.
        if (activity == null || TextUtils.isEmpty(orderInfo)) {
            return;
        }
        // Only one callback is kept, and the handler reads it when the result arrives, so a later
        // pay call makes an earlier payment's result go to the newer callback.
        payCallBack = callBack;
        Runnable payRunnable = () -> {
            PayTask payTask = new PayTask(activity);
            Map<String, String> result = payTask.payV2(orderInfo, true);
            Log.i("AliPay Result:", result.toString());
            PayResult payResult = new PayResult(result);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = payResult;
            msgHandler.sendMessage(msg);
        };
        new Thread(payRunnable).start();
    }

    public interface PayCallBack {
        void onPay(PayResult result);
    }

    private static class MsgHandler extends Handler {
        private AliPayUtil theInstance;

        public MsgHandler(Looper looper, AliPayUtil instance) {
            super(looper);
            WeakReference<AliPayUtil> wrInstance = new WeakReference<>(instance);
            theInstance = wrInstance.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    if (msg.obj == null || !(msg.obj instanceof PayResult)) {
                        return;
                    }
                    PayResult payResult = (PayResult) msg.obj;
                    if (theInstance.payCallBack != null) {
                        theInstance.payCallBack.onPay(payResult);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
