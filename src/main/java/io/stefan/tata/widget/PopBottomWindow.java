/*
 * A bottom popup that lists a string array as rows above a cancel row. Builder.setItems reads the
 * array and the listener; create inflates the layout, adds one row per item, wires the clicks and
 * configures a full-width focusable window, leaving showing it to the caller. A row click calls
 * the listener with the row's index and then dismisses.
 */
package io.stefan.tata.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * 底部选项弹窗：每个数组项一行，外加“取消”。点中某项先回调，再关闭弹窗。
 */
public class PopBottomWindow extends PopupWindow {

    public PopBottomWindow(Context context) {
        super(context);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence[] items;
        private OnItemClickListener onItemClickListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setItems(int arrayResId, OnItemClickListener listener) {
            items = mContext.getResources().getTextArray(arrayResId);
            onItemClickListener = listener;
            return this;
        }

        @SuppressLint("InflateParams")
        public PopBottomWindow create() {
            // Created first so the click lambdas below can capture it and dismiss it.
            final PopBottomWindow window = new PopBottomWindow(mContext);
            View layout = LayoutInflater.from(mContext).inflate(R.layout.pop_bottom_window, null, false);
            final LinearLayout llContent = layout.findViewById(R.id.llContent);
            LinearLayout llItems = layout.findViewById(R.id.llItems);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    TextView item = (TextView) inflater.inflate(R.layout.pop_bottom_item, llItems, false);
                    item.setText(items[i]);
                    // A final copy of i for the lambda; the listener receives this zero-based
                    // index into the array.
                    final int position = i;
                    item.setOnClickListener(v -> {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(v, position);
                        }
                        window.dismiss();
                    });
                    llItems.addView(item);
                }
            }
            layout.findViewById(R.id.tvCancel).setOnClickListener(v -> window.dismiss());
            // 点到内容上方的半透明区域时关闭
            layout.setOnTouchListener((v, event) -> {
                // Only a release above llContent's top closes the window; every event on the
                // layout is consumed either way.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < llContent.getTop()) {
                    window.dismiss();
                }
                return true;
            });

            window.setContentView(layout);
            window.setWidth(LayoutParams.MATCH_PARENT);
            window.setHeight(LayoutParams.WRAP_CONTENT);
            window.setFocusable(true);
            window.setTouchable(true);
            // Focusable together with outside-touchable lets touches outside the popup dismiss it.
            window.setOutsideTouchable(true);
            // The translucent resource color fills the whole window behind the content.
            window.setBackgroundDrawable(new ColorDrawable(
                    mContext.getResources().getColor(R.color.translucent_background)));
            // The slide-in starts on llContent when create runs, not when the window is shown.
            llContent.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in));
            return window;
        }
    }
}
