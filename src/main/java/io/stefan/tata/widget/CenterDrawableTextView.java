/*
 * Centres the compound drawables together with the text, instead of leaving the drawables pinned
 * to the edges. updateGravity runs after construction and after every setCompoundDrawables call.
 * It packs the content at the start for side drawables, or at the top for top and bottom
 * drawables. onDraw then measures that content and shifts the canvas by half the free space. With
 * no drawables the gravity is plain CENTER and drawing is unchanged.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 图标和文字作为一个整体居中的 TextView：左右图标时整体水平居中，上下图标时整体垂直居中。
 */
public class CenterDrawableTextView extends AppCompatTextView {

    public CenterDrawableTextView(Context context) {
        super(context);
        updateGravity();
    }

    public CenterDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateGravity();
    }

    public CenterDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateGravity();
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        updateGravity();
    }

    /**
     * 文字贴着图标排在起始端，onDraw 再把整体平移到中间。
     */
    private void updateGravity() {
        Drawable[] drawables = getCompoundDrawables();
        int gravity;
        // Side drawables take precedence here and in onDraw, so a view with both a left and a top
        // drawable is centred only horizontally.
        if (drawables[0] != null || drawables[2] != null) {
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else if (drawables[1] != null || drawables[3] != null) {
            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else {
            gravity = Gravity.CENTER;
        }
        if (getGravity() != gravity) {
            setGravity(gravity);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        Layout layout = getLayout();
        int padding = getCompoundDrawablePadding();
        if (layout != null && (drawables[0] != null || drawables[2] != null)) {
            float textWidth = 0;
            // The widest line is used, so multi-line text is centred by its longest line.
            for (int i = 0; i < layout.getLineCount(); i++) {
                textWidth = Math.max(textWidth, layout.getLineWidth(i));
            }
            float contentWidth = textWidth;
            if (drawables[0] != null) {
                // Each side drawable adds its own width plus the drawable padding.
                contentWidth += drawables[0].getBounds().width() + padding;
            }
            if (drawables[2] != null) {
                contentWidth += drawables[2].getBounds().width() + padding;
            }
            float available = getWidth() - getPaddingLeft() - getPaddingRight();
            canvas.save();
            // Example: 300 available, 100 of text and one 24-wide icon with 8 padding give 132 of
            // content, shifted by 84. Content wider than the space available is not shifted.
            canvas.translate(Math.max(0, (available - contentWidth) / 2), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else if (layout != null && (drawables[1] != null || drawables[3] != null)) {
            // The layout height covers every line of text, and each top or bottom drawable adds
            // its height plus the padding.
            float contentHeight = layout.getHeight();
            if (drawables[1] != null) {
                contentHeight += drawables[1].getBounds().height() + padding;
            }
            if (drawables[3] != null) {
                contentHeight += drawables[3].getBounds().height() + padding;
            }
            float available = getHeight() - getPaddingTop() - getPaddingBottom();
            canvas.save();
            canvas.translate(0, Math.max(0, (available - contentHeight) / 2));
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
