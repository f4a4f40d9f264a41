// Stand-in for AndroidPicker's confirm-popup base: a dialog at the bottom of the screen with a
// header row of 取消 (android.R.id.button2), the title (android.R.id.title) and 确定
// (android.R.id.button1), a top line, and the picker's wheels (NumberPickers) below. 确定 reports
// the choice and closes; 取消 or a touch outside (when allowed) only closes.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public abstract class ConfirmPicker {

    protected final Activity activity;
    private int cancelTextColor = Color.BLACK;
    private int cancelTextSize = 15;
    private int submitTextColor = Color.BLACK;
    private int submitTextSize = 15;
    private int pressedTextColor = Color.GRAY;
    private int titleTextSize = 16;
    private CharSequence titleText = "";
    private int topLineColor = Color.LTGRAY;
    private int topLineHeight = 1;
    private int topPadding;
    private int textColor = Color.BLACK;
    private boolean canceledOnTouchOutside = true;
    private boolean useWeight = true;
    private Dialog dialog;

    protected ConfirmPicker(Activity activity) {
        this.activity = activity;
    }

    public void setCancelTextColor(int color) {
        cancelTextColor = color;
    }

    /** In sp. */
    public void setCancelTextSize(int size) {
        cancelTextSize = size;
    }

    public void setSubmitTextColor(int color) {
        submitTextColor = color;
    }

    /** In sp. */
    public void setSubmitTextSize(int size) {
        submitTextSize = size;
    }

    /** Colour of 取消 and 确定 while pressed. */
    public void setPressedTextColor(int color) {
        pressedTextColor = color;
    }

    /** In sp. */
    public void setTitleTextSize(int size) {
        titleTextSize = size;
    }

    public void setTitleText(int resId) {
        titleText = activity.getText(resId);
    }

    public void setTopLineColor(int color) {
        topLineColor = color;
    }

    /** In dp. */
    public void setTopLineHeight(int height) {
        topLineHeight = height;
    }

    /** Padding above and below the header row, in pixels. */
    public void setTopPadding(int padding) {
        topPadding = padding;
    }

    /** Wheel text colour: the selected one where NumberPicker can take it (API 29+). */
    public void setTextColor(int selectedColor, int normalColor) {
        textColor = selectedColor;
    }

    /** NumberPicker draws its own dividers, so their colour stays the platform's. */
    public void setDividerColor(int color) {
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    /** True: the wheels share the width equally; false: each is as wide as its content. */
    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    /** The wheels, from left to right. */
    protected abstract View[] makeWheels();

    /** 确定 was pressed: report the choice. */
    protected abstract void onSubmit();

    public void show() {
        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        for (View wheel : makeWheels()) {
            if (wheel instanceof NumberPicker && Build.VERSION.SDK_INT >= 29) {
                ((NumberPicker) wheel).setTextColor(textColor);
            }
            wheels.addView(wheel, useWeight
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, topPadding, 0, topPadding);
        TextView cancel = button(android.R.id.button2, "取消", cancelTextColor, cancelTextSize);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        TextView submit = button(android.R.id.button1, "确定", submitTextColor, submitTextSize);
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            onSubmit();
        });
        header.addView(cancel);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(submit);

        View topLine = new View(activity);
        topLine.setBackgroundColor(topLineColor);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(header);
        root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) (topLineHeight * density))));
        root.addView(wheels);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private TextView button(int id, String text, int color, int sizeSp) {
        TextView button = new TextView(activity);
        button.setId(id);
        button.setText(text);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedTextColor, color}));
        button.setClickable(true);
        return button;
    }

    /** A wheel that stops at its ends and opens no keyboard. */
    protected NumberPicker numberWheel() {
        NumberPicker wheel = new Wheel(activity);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        return wheel;
    }

    /** A NumberPicker whose setValue, like a turn by hand, tells its change listener. */
    private static class Wheel extends NumberPicker {
        private OnValueChangeListener listener;

        Wheel(Activity activity) {
            super(activity);
        }

        @Override
        public void setOnValueChangedListener(OnValueChangeListener listener) {
            this.listener = listener;
            super.setOnValueChangedListener(listener);
        }

        @Override
        public void setValue(int value) {
            int old = getValue();
            super.setValue(value);
            if (listener != null && getValue() != old) {
                listener.onValueChange(this, old, getValue());
            }
        }
    }
}
