/*
 * Shows a small anchored popup with a report action and, when a delete listener is set, a delete
 * action, while dimming the host activity. The constructor inflates the view and installs the
 * dismiss listener. show() then binds the click handlers, places the popup to the left of and
 * slightly below the anchor, and lowers the activity window's alpha.
 */
package io.stefan.tata.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * @desc 举报弹窗
 */

public class ReportPopWindow extends PopupWindow {

    private TextView tvReport, tvDelete;

    /**
     * Reused buffer for the anchor's on-screen x and y, filled by show().
     */
    private final int[] mLocation = new int[2];

    private View.OnClickListener onReportClickListener, onDeleteClickListener;

    private final Activity activity;

    public ReportPopWindow(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.report_pop_window,null);
        tvReport = view.findViewById(R.id.tvReport);
        tvDelete = view.findViewById(R.id.tvDelete);
        setContentView(view);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        // show dims the whole activity each time; the dismiss listener restores full opacity.
        this.activity = activity;
        setOnDismissListener(() -> setBackgroundAlpha(activity, 1f));
    }

    /**
     * Listeners are bound here rather than in the constructor, so the setters must be called
     * before show(). Each item closes the popup after calling its listener.
     */
    public void show(View parent) {
        boolean isShowDelete = false;
        tvReport.setOnClickListener(v -> {
            if (onReportClickListener != null) {
                onReportClickListener.onClick(v);
            }
            dismiss();
        });

        if (onDeleteClickListener != null) {
            isShowDelete = true;
            tvDelete.setVisibility(View.VISIBLE);
            tvDelete.setOnClickListener(v -> {
                onDeleteClickListener.onClick(v);
                dismiss();
            });
        }
        parent.getLocationOnScreen(mLocation);
        // The popup is shifted left by a multiple of the anchor width, further when delete is
        // shown. An anchor at x = 900 with width 40 gives 900 − 140 = 760 with delete and 900 − 60
        // = 840 without. y moves down by the anchor height divided by 5.5, e.g. 55 / 5.5 = 10.
        float scale = isShowDelete ? 3.5f : 1.5f;
        int x  = mLocation[0] - (int) (parent.getMeasuredWidth() * scale);
        int y = mLocation[1] + (int) (parent.getMeasuredHeight() / 5.5f);
        setBackgroundAlpha(activity, 0.618f);
        showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * 设置背景透明度
     * @param alpha 0.0~1.0
     */
    private void setBackgroundAlpha(Activity activity, float alpha) {
        // The alpha applies to the whole activity window, so everything behind the popup is
        // dimmed.
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    public void setOnReportClickListener(View.OnClickListener onClickListener) {
        onReportClickListener = onClickListener;
    }

    public void setOnDeleteClickListener(View.OnClickListener onClickListener) {
        onDeleteClickListener = onClickListener;
    }
}
