/*
 * Shows text cut to a fixed number of lines, with a button that animates the height between the
 * collapsed and full text. setText marks the content as changed, and the next onMeasure measures
 * the text unclamped. If the text fits within maxExpandLines, it fixes the line count and leaves
 * the button hidden. Otherwise it records the full text height, clamps to maxExpandLines when
 * collapsed, shows the button and posts a runnable that records the non-text height and the
 * collapsed height after layout. Clicking the button flips isCollapsed and runs an
 * ExpandCollapseAnimation from the current height to the recorded target. Touches are intercepted
 * while the animation runs.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * 全文 or 收缩布局View
 */

public class ExpandableTextView extends LinearLayout {
    private TextView tvSource;
    private TextView tvExpand;
    /**
     * Lines shown while collapsed; read from maxExpandLines in init, default 3.
     */
    private int maxExpandLines = 0;
    /**
     * Animation length in milliseconds, from animDuration, default 500.
     */
    private int duration = 0;
    /**
     * Set by setText and cleared by the next visible onMeasure, so the costly remeasure runs once
     * per text change.
     */
    private boolean isChange = false;
    /**
     * Full height of the unclamped text plus its vertical compound padding, used as the text part
     * of the expanded target.
     */
    private int realTextViewHeight = 0;
    private boolean isCollapsed = true;
    private int collapsedHeight = 0;
    private int lastHeight = 0;
    private OnExpandStateChangeListener onExpandStateChangeListener;
    private boolean isAnimate = false;
    /**
     * Runs after layout. lastHeight is the height taken by everything except the text (expand
     * button, padding). collapsedHeight is the collapsed measured height; laid out expanded, it is
     * lastHeight plus the first maxExpandLines lines. Both serve as animation targets.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            lastHeight = getHeight() - tvSource.getHeight();
            collapsedHeight = isCollapsed ? getMeasuredHeight()
                    : lastHeight + tvSource.getLayout().getLineTop(maxExpandLines)
                    + tvSource.getCompoundPaddingTop() + tvSource.getCompoundPaddingBottom();
        }
    };

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    /**
     * Reads maxExpandLines and animDuration with defaults 3 and 500. Both are fixed for the view's
     * lifetime.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextViewAttr);
        maxExpandLines = array.getInteger(R.styleable.ExpandableTextViewAttr_maxExpandLines, 3);
        duration = array.getInteger(R.styleable.ExpandableTextViewAttr_animDuration, 500);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvSource = findViewById(R.id.id_source_text);
        tvExpand = findViewById(R.id.id_expand_text);
        int padding = (int) getResources().getDimension(R.dimen.space_b_1);
        tvExpand.setCompoundDrawablePadding(padding);
        tvExpand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped first, so the button text, icon and listener argument all
                // describe the new state.
                isCollapsed = !isCollapsed;
                Animation animation;
                if (isCollapsed) {
                    tvExpand.setText(R.string.expand);
                    tvExpand.setCompoundDrawablesWithIntrinsicBounds(R.drawable.expand, 0, 0, 0);
                    if (onExpandStateChangeListener != null) {
                        onExpandStateChangeListener.onExpandStateChanged(true);
                    }
                    // Collapses from the current height to the collapsedHeight recorded by the
                    // posted runnable.
                    animation = new ExpandCollapseAnimation(getHeight(), collapsedHeight);
                } else {
                    tvExpand.setText(R.string.collapse);
                    tvExpand.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collapse, 0, 0, 0);
                    if (onExpandStateChangeListener != null) {
                        onExpandStateChangeListener.onExpandStateChanged(false);
                    }
                    // Expands to the full text height plus lastHeight. For example, a text height
                    // of 400 with lastHeight 60 gives a target of 460.
                    animation = new ExpandCollapseAnimation(getHeight(),
                            realTextViewHeight + lastHeight);
                }
                // The fill-after is cleared again in onAnimationEnd. The final size is kept
                // because applyTransformation writes it into the layout params.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimate = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clearAnimation();
                        isAnimate = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Cancels any animation still in progress, so each new one starts from the current
                // height.
                clearAnimation();
                startAnimation(animation);
            }
        });
    }

    /**
     * Returns true while an animation runs, so children, including the toggle button, get no touch
     * events until it ends.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isAnimate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Returns before clearing isChange, so a change made while the view is gone is still
        // processed on the first visible measure.
        if (this.getVisibility() == GONE) {
            return;
        }

        if (!isChange) {
            return;
        }
        isChange = false;
        tvExpand.setVisibility(GONE);
        // Measures with unlimited lines and the button hidden, so getLineCount reports the real
        // number of lines.
        tvSource.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (tvSource.getLineCount() <= maxExpandLines) {
            // Short text is pinned to its own line count and the button stays gone. For example, 2
            // lines with maxExpandLines 3 gives exactly 2 lines.
            tvSource.setLines(tvSource.getLineCount());
        } else {
            // Recorded before clamping, while the layout still holds every line.
            realTextViewHeight = getRealTextViewHeight(tvSource);
            if (isCollapsed) {
                tvSource.setLines(maxExpandLines);
            }
            tvExpand.setVisibility(View.VISIBLE);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Posted so the heights are read after layout completes, expanded or collapsed.
            tvSource.post(runnable);
        }
    }

    /**
     * Takes the top of the line after the last one, which is the full text height, and adds top
     * and bottom compound padding.
     */
    private int getRealTextViewHeight(TextView textView) {
        int textHeight = textView.getLayout().getLineTop(textView.getLineCount());
        int padding = textView.getCompoundPaddingBottom() + textView.getCompoundPaddingTop();
        return textHeight + padding;
    }

    public void setText(String text) {
        isChange = true;
        tvSource.setText(text);
    }

    /**
     * Sets the button to match the requested state and drops any running animation. It then resets
     * the height to WRAP_CONTENT, because previous animations had fixed it. This needs layout
     * params, so the view must already be attached to a parent.
     */
    public void setText(String text, boolean isCollapsed) {
        isChange = true;
        this.isCollapsed = isCollapsed;
        if (isCollapsed) {
            tvExpand.setText(R.string.expand);
            tvExpand.setCompoundDrawablesWithIntrinsicBounds(R.drawable.expand, 0, 0, 0);
        } else {
            tvExpand.setText(R.string.collapse);
            tvExpand.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collapse, 0, 0, 0);
        }
        clearAnimation();
        setText(text);
        getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener changeListener) {
        onExpandStateChangeListener = changeListener;
    }

    public interface OnExpandStateChangeListener {
        void onExpandStateChanged(boolean isCollapsed);
    }

    private class ExpandCollapseAnimation extends Animation {
        int startValue = 0;
        int endValue = 0;

        /**
         * 伸缩
         *
         * @param startValue - 开始 value
         * @param endValue   - 结束 value
         */
        ExpandCollapseAnimation(int startValue, int endValue) {
            setDuration(duration);
            this.startValue = startValue;
            this.endValue = endValue;
        }

        /**
         * Moves the height linearly between startValue and endValue, and caps the text at that
         * value minus lastHeight. For example, start 180, end 460, interpolatedTime 0.5 gives 320,
         * and with lastHeight 60 the text max height is 260.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            int value = (int) (startValue + ((endValue - startValue) * interpolatedTime));
            tvSource.setMaxHeight(value - lastHeight);
            ExpandableTextView.this.getLayoutParams().height = value;
            ExpandableTextView.this.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
