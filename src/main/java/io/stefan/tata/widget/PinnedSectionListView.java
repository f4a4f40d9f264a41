/*
 * A ListView that paints a copy of the current section header over its top edge. After each normal
 * draw, updatePinned finds the nearest header row at or above the first visible position, builds
 * and measures a view for it through the adapter, and works out how far the next header pushes it
 * up; dispatchDraw then paints it. dispatchTouchEvent keeps touches that start on the copy,
 * turning a release on it into an item click and a drag past touch slop into a normal scroll. A
 * new adapter or a data change drops the cached view through resetPinned.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题吸顶的 ListView。适配器实现 PinnedSectionListAdapter，说明哪种 view type 是分组标题；
 * 当前分组的标题画在列表顶部，下一个标题顶上来时把它推上去。点吸顶标题等同于点这一行。
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by the adapter, or by the adapter inside a HeaderViewListAdapter, to say which
     * view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * pinnedView, pinnedViewType and pinnedPosition describe the cached header copy;
     * pinnedPosition -1 means no copy is drawn.
     */
    private View pinnedView;
    private int pinnedViewType = ITEM_VIEW_TYPE_IGNORE;
    private int pinnedPosition = -1;
    /** 被下一个标题推上去的距离（≤ 0） */
    private int pinnedOffset;

    /**
     * Kept so the observer can be unregistered from the previous adapter when setAdapter is called
     * again.
     */
    private ListAdapter observedAdapter;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetPinned();
        }

        @Override
        public void onInvalidated() {
            resetPinned();
        }
    };

    private final int touchSlop;
    private boolean touchingPinned;
    /**
     * The ACTION_DOWN that landed on the copy, replayed to the list if the finger then drags away.
     */
    private MotionEvent downEvent;

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
            observedAdapter = null;
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            observedAdapter = adapter;
        }
        resetPinned();
    }

    /**
     * Also reached from the observer: the cached view may show old data, so it is dropped and
     * invalidate() makes the next draw rebuild it.
     */
    private void resetPinned() {
        pinnedView = null;
        pinnedViewType = ITEM_VIEW_TYPE_IGNORE;
        pinnedPosition = -1;
        invalidate();
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter when headers or footers are added, so the wrapped one is the
        // one checked for the interface.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter pinnedAdapter, int position) {
        // Negative types such as the header/footer type of the wrapper are never treated as
        // pinned.
        int type = getAdapter().getItemViewType(position);
        return type >= 0 && pinnedAdapter.isItemViewTypePinned(type);
    }

    private void updatePinned() {
        PinnedSectionListAdapter pinnedAdapter = getPinnedAdapter();
        ListAdapter adapter = getAdapter();
        if (pinnedAdapter == null || getChildCount() == 0) {
            pinnedPosition = -1;
            return;
        }
        int first = getFirstVisiblePosition();
        int section = -1;
        // Walks backward from the first visible row to the closest header; Math.min keeps the
        // starting index inside the adapter's range.
        for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
            if (isPinned(pinnedAdapter, i)) {
                section = i;
                break;
            }
        }
        // 标题行自己还完整露在顶部时不必吸顶
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            pinnedPosition = -1;
            return;
        }
        // The header view is rebuilt only when the section changes or nothing is cached; a cached
        // view of the same view type goes to getView as convertView for reuse.
        if (section != pinnedPosition || pinnedView == null) {
            int type = adapter.getItemViewType(section);
            View convertView = type == pinnedViewType ? pinnedView : null;
            View view = adapter.getView(section, convertView, this);
            // Width is the list's inner width exactly; height is the row's fixed layout height if
            // it has one, otherwise whatever the row asks for.
            int widthSpec = MeasureSpec.makeMeasureSpec(
                    getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int heightSpec = (lp != null && lp.height > 0)
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedViewType = type;
            pinnedPosition = section;
        }
        pinnedOffset = 0;
        // Push-up: if the next header's top is above the copy's bottom, the copy moves up by the
        // overlap. E.g. top padding 0, copy height 60 and next header top 45 give pinnedOffset
        // -15; at top 60 or lower it stays 0.
        int pinnedBottom = getPaddingTop() + pinnedView.getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            if (position > section && isPinned(pinnedAdapter, position)) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < pinnedBottom) {
                    pinnedOffset = nextTop - pinnedBottom;
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after super.dispatchDraw so the child positions are the ones just drawn and the
        // copy paints over the rows.
        updatePinned();
        if (pinnedPosition >= 0 && pinnedView != null) {
            canvas.save();
            // Clipping to the padded area hides whatever part of the copy has been pushed above
            // the top padding.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    private boolean isInPinned(float x, float y) {
        if (pinnedPosition < 0 || pinnedView == null) {
            return false;
        }
        int top = getPaddingTop() + pinnedOffset;
        return y >= top && y < top + pinnedView.getHeight()
                && x >= getPaddingLeft() && x < getWidth() - getPaddingRight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isInPinned(ev.getX(), ev.getY())) {
                    touchingPinned = true;
                    // A copy is kept because the event passed in may be recycled once dispatch
                    // returns.
                    downEvent = MotionEvent.obtain(ev);
                    // Returning true on DOWN keeps this view the target, so the MOVE and UP of the
                    // same gesture come back here with touchingPinned set.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchingPinned) {
                    if (Math.abs(ev.getY() - downEvent.getY()) > touchSlop
                            || Math.abs(ev.getX() - downEvent.getX()) > touchSlop) {
                        // 从标题上开始的拖动交还给列表滚动
                        touchingPinned = false;
                        // The saved DOWN goes first so the list sees a whole gesture before the
                        // move that passed the slop.
                        super.dispatchTouchEvent(downEvent);
                        clearDownEvent();
                        return super.dispatchTouchEvent(ev);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchingPinned) {
                    touchingPinned = false;
                    clearDownEvent();
                    if (isInPinned(ev.getX(), ev.getY())) {
                        // Only a release still inside the copy counts as a click, reported for the
                        // section's own position as a tap on that row would be.
                        performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchingPinned) {
                    touchingPinned = false;
                    clearDownEvent();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void clearDownEvent() {
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }
}
