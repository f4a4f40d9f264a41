/*
 * Lets a RelativeLayout carry a checked flag that selectors can style. setChecked refreshes the
 * drawable state only when the flag actually changes, and onCreateDrawableState adds state_checked
 * while the flag is set.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * 可选中的 RelativeLayout：选中态并入 drawable 状态（state_checked），点击后选中自己。
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 先让点击监听处理（调用方在里面取消上一个选中行），再选中自己。
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // A click never unchecks, so a row that is already checked stays checked.
        setChecked(true);
        return handled;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes into the spare space of
        // the array returned by super.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
