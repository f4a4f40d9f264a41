/*
 * A title-less dialog with a transparent window background that shows the mm_progress_dialog
 * layout with a message line, hidden whenever the message is empty.
 */
package io.stefan.tata.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * 加载中对话框：转圈 + 一行提示文字，由 BaseActivity 的 showProgressDialog 系列驱动。
 */
public class MMProgressDialog extends Dialog {
    private TextView tvMessage;

    public MMProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mm_progress_dialog);
        Window window = getWindow();
        if (window != null) {
            // Color 0 is fully transparent, so only the layout's own background shows around the
            // content.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        tvMessage = findViewById(R.id.tvMessage);
    }

    public void setMessage(CharSequence message) {
        tvMessage.setText(message);
        // GONE rather than INVISIBLE, so an empty or null message takes no space in the dialog.
        tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }
}
