/*
 * An ExpandableListView measured tall enough for every row, for use inside a scrolling page.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 按全部条目高度测量的 ExpandableListView，放在可滚动的页面里用。
 */
public class FixedExpandableListView extends ExpandableListView {

    public FixedExpandableListView(Context context) {
        super(context);
    }

    public FixedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
        // that fits; with AT_MOST the list sums its rows' heights.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
