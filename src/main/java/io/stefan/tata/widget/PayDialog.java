/*
 * Shows a payment dialog with an amount label, a choice between two payment methods and cancel and
 * confirm buttons. init inflates the layout and wires the radio group, which records the chosen
 * method as a resource id. The cancel and confirm clicks go to optional listeners, and the confirm
 * listener receives the chosen method.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * 支付宝，微信 支付提交Dialog
 */

public class PayDialog extends AppCompatDialog {
    private TextView tvAmount;

    /**
     * Holds R.id.ali_pay or R.id.we_chat_pay, not the radio button id. It starts at ali_pay, so
     * confirming without touching the radio group reports that value.
     */
    private int payment = R.id.ali_pay;

    private OnConfirmClickListener onConfirmClickListener;
    private OnCancelClickListener onCancelClickListener;

    public PayDialog(Context context) {
        super(context);
        init();
    }

    public PayDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    protected PayDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Every lookup is null-checked, so a layout missing a view only skips that view's wiring.
     */
    private void init() {
        setContentView(R.layout.pay_dialog);
        tvAmount = findViewById(R.id.tvAmount);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                switch (checkedId) {
                    case R.id.rbAliPay:
                        payment = R.id.ali_pay;
                        break;
                    case R.id.rbWeChatPay:
                        payment = R.id.we_chat_pay;
                        break;
                    default:
                        break;
                }
            });
        }
        TextView tvCancel = findViewById(R.id.tvCancel);
        if (tvCancel != null) {
            // A cancel listener replaces the default behaviour, so the dialog is cancelled only
            // when no listener is set.
            tvCancel.setOnClickListener((v) -> {
                if (onCancelClickListener != null) {
                    onCancelClickListener.onCancelClick(PayDialog.this);
                } else {
                    cancel();
                }
            });
        }

        TextView tvConfirm = findViewById(R.id.tvConfirm);
        if (tvConfirm != null) {
            // Confirm never dismisses the dialog itself; with no listener set, the click does
            // nothing.
            tvConfirm.setOnClickListener((v) -> {
                if (onConfirmClickListener != null) {
                    onConfirmClickListener.onConfirmClick(PayDialog.this, payment);
                }
            });
        }
    }

    /**
     * A null text is ignored, leaving the current amount in place.
     */
    public void setAmount(String text) {
        if (tvAmount != null && text != null) {
            tvAmount.setText(text);
        }
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.onConfirmClickListener = listener;
    }

    public void setOnCancelClickListener(OnCancelClickListener listener) {
        this.onCancelClickListener = listener;
    }

    public interface OnConfirmClickListener {
        void onConfirmClick(DialogInterface dialog, int payment);
    }

    public interface OnCancelClickListener {
        void onCancelClick(DialogInterface dialog);
    }
}
