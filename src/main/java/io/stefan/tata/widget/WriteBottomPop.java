/*
 * Presents a full-width bottom input panel for writing a reply, with a send button that hands the
 * EditText to a listener. The constructor calls initView, which inflates the layout, stores the
 * EditText in a field shared by the send handler and setEditTextHint, and starts the panel's
 * slide-in. Sending, or releasing a touch above the panel, slides the panel out, hides the soft
 * keyboard and dismisses the window 300 ms later.
 */
package io.stefan.tata.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.stefan.tata.R;
import io.stefan.tata.util.SoftKeyBoardUtil;

public class WriteBottomPop extends PopupWindow {

    private EditText editText;
    /**
     * Optional; it is read at click time, so it may be set any time after construction.
     */
    private OnSendClickListener onSendClickListener;

    public WriteBottomPop(Context context) {
        super(context);
        initView(context);
    }

    @SuppressLint("InflateParams")
    private void initView(final Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.pop_bottom_reply, null, false);
        final LinearLayout llContent = layout.findViewById(R.id.llContent);
        editText = layout.findViewById(R.id.editText);

        setContentView(layout);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(
                context.getResources().getColor(R.color.translucent_background)));

        // 设置动画
        final Animation animIn = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        llContent.startAnimation(animIn);
        // 发送评论
        final TextView tvSend = layout.findViewById(R.id.tvSend);

        tvSend.setOnClickListener(v -> {
            if (onSendClickListener != null) {
                // The EditText itself, not its text, is passed, so the listener reads or clears
                // the content. It runs before the keyboard is hidden and the window closes.
                onSendClickListener.onSendClick(editText);
            }
            final Animation animOut = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
            llContent.startAnimation(animOut);
            SoftKeyBoardUtil.hideSoftKeyboard(editText);
            llContent.postDelayed(() -> dismiss(), 300);
        });
        // 当点击屏幕时隐藏弹窗
        layout.setOnTouchListener((v, event) -> {
            // Only an ACTION_UP whose y lies above the panel's top closes the window. Touches on
            // the panel itself are ignored, and returning true keeps the gesture coming to this
            // listener.
            int height = v.findViewById(R.id.llContent).getTop();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < height) {
                    final Animation animOut =
                            AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
                    llContent.startAnimation(animOut);
                    SoftKeyBoardUtil.hideSoftKeyboard(editText);
                    llContent.postDelayed(() -> dismiss(), 300);
                }
            }
            return true;
        });
    }

    public void setEditTextHint(String hint) {
        // A null or empty hint leaves the layout's own hint in place.
        if (!TextUtils.isEmpty(hint) && editText != null) {
            editText.setHint(hint);
        }
    }

    public void setOnSendClickListener(OnSendClickListener listener) {
        onSendClickListener = listener;
    }

    /**
     * Callback for the send button; it receives the popup's EditText.
     */
    public interface OnSendClickListener {
        void onSendClick(EditText editText);
    }
}
