/*
 * Builds a full-width bottom popup with a confirm-report action and a cancel action, sliding its
 * content panel in when built and out before closing. Builder holds the context and an optional
 * confirm listener. create() inflates the layout, configures the window and wires the click and
 * touch handlers, which all share the same llContent panel and the window they close. Each of the
 * three ways out (confirm, cancel, or releasing a touch above the panel) starts the slide-out
 * animation on the panel and posts dismiss 300 ms later on that panel.
 */
package io.stefan.tata.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * @desc 举报弹窗
 */

public class ReportBottomWindow extends PopupWindow {

    public ReportBottomWindow(Context context) {
        super(context);
    }

    /**
     * Collects settings before create(); the setter returns the builder so calls can be chained.
     */
    public static class Builder {

        private Context mContext;
        private View.OnClickListener onConfirmClickListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setOnConfirmClickListener(View.OnClickListener listener) {
            onConfirmClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new window. The confirm listener is read from this builder when the
         * button is clicked, not when create() runs, so a listener set after create() still takes
         * effect.
         */
        @SuppressLint("InflateParams")
        public ReportBottomWindow create() {
            ReportBottomWindow reportBottomWindow = new ReportBottomWindow(mContext);
            View layout = LayoutInflater.from(mContext)
                    .inflate(R.layout.report_bottom_window, null, false);
            final LinearLayout llContent = layout.findViewById(R.id.llContent);
            reportBottomWindow.setContentView(layout);
            reportBottomWindow.setWidth(LayoutParams.MATCH_PARENT);
            reportBottomWindow.setHeight(LayoutParams.WRAP_CONTENT);
            reportBottomWindow.setFocusable(true);
            reportBottomWindow.setTouchable(true);
            reportBottomWindow.setOutsideTouchable(true);
            reportBottomWindow.setBackgroundDrawable(new ColorDrawable(
                    mContext.getResources().getColor(R.color.translucent_background)));
            // 设置动画
            final Animation animIn = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in);
            llContent.startAnimation(animIn);
            // 宣布举报
            final TextView tvConfirmReport = layout.findViewById(R.id.tvConfirmReport);
            tvConfirmReport.setOnClickListener(v -> {
                // The caller's action runs before the close animation starts; with no listener the
                // button just closes the window.
                if (onConfirmClickListener != null) {
                    onConfirmClickListener.onClick(v);
                }
                final Animation animOut =
                        AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
                llContent.startAnimation(animOut);
                // Dismissing right away would remove the panel before its slide-out could be seen,
                // so the dismiss waits a fixed 300 ms.
                llContent.postDelayed(reportBottomWindow::dismiss, 300);
            });
            // 取消
            final TextView tvCancel = layout.findViewById(R.id.tvCancel);
            tvCancel.setOnClickListener(v -> {
                final Animation animOut =
                        AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
                llContent.startAnimation(animOut);
                llContent.postDelayed(reportBottomWindow::dismiss, 300);
            });
            // 当点击屏幕时隐藏弹窗
            layout.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getTop() is the panel's offset inside its parent, compared with the touch y
                    // in the root layout's coordinates. With the panel top at 800, a release at y
                    // = 500 closes the window while one at y = 900 does not.
                    int height = v.findViewById(R.id.llContent).getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height) {
                            final Animation animOut =
                                    AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
                            llContent.startAnimation(animOut);
                            llContent.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reportBottomWindow.dismiss();
                                }
                            }, 300);
                        }
                    }
                    // Returning true consumes every event, so the root layout keeps receiving the
                    // gesture up to ACTION_UP.
                    return true;
                }
            });
            return reportBottomWindow;
        }
    }
}
