/*
 * Turns raw list scroll events into a simple state, direction and edge position for one callback.
 * onScrollStateChanged stores the first visible item and its top when scrolling begins. When the
 * list goes idle it reports STATE_STOPPED with the direction from that start to the resting point.
 * onScroll compares each new first item and top with the last pair seen, and reports only when
 * either one changed. Both methods use the list given to setScrollView when the event's view is
 * null.
 */
package io.stefan.tata.widget;

import android.view.View;
import android.widget.AbsListView;

/**
 * 列表滚动辅助：由列表的 OnScrollListener 转发事件，算出状态、方向和位置后回调。
 * 只转发 onScrollStateChanged 时，停下那一刻按本次滑动的起止位置报告方向。
 */
public class AbsListViewCompat<T extends AbsListView> {
    public static final int STATE_SCROLLING = 1;
    public static final int STATE_STOPPED = 2;

    public static final int SCROLL_DIRECTION_NOTHING = 0;
    /** 内容向上移动（看后面的条目） */
    public static final int SCROLL_DIRECTION_UP = 1;
    /** 内容向下移动（回到前面的条目） */
    public static final int SCROLL_DIRECTION_DOWN = 2;

    public static final int SCROLL_POSITION_OTHER = 0;
    public static final int SCROLL_POSITION_TOP = 1;
    public static final int SCROLL_POSITION_BOTTOM = 2;

    public interface OnScrollCallback {
        void onScrollChanged(int scrollState, int scrollDirection, int scrollPosition);
    }

    private T scrollView;
    private OnScrollCallback onScrollCallback;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /** 上一次看到的首个可见项及其顶边 */
    private int lastFirst = -1;
    private int lastTop;
    /** 本次滑动开始时的首个可见项及其顶边 */
    private int startFirst;
    private int startTop;

    public void setScrollView(T scrollView) {
        this.scrollView = scrollView;
    }

    public void setOnScrollCallback(OnScrollCallback callback) {
        this.onScrollCallback = callback;
    }

    public void onScrollStateChanged(AbsListView view, int state) {
        AbsListView listView = view != null ? view : scrollView;
        if (listView == null) {
            return;
        }
        int first = listView.getFirstVisiblePosition();
        int top = firstTop(listView);
        // The start point is recorded only when the list leaves idle, so a touch scroll that turns
        // into a fling keeps its original start.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            startFirst = first;
            startTop = top;
        }
        scrollState = state;
        if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Updating the last pair here means the next onScroll compares against the resting
            // point.
            lastFirst = first;
            lastTop = top;
            report(STATE_STOPPED, direction(startFirst, startTop, first, top), position(listView));
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        AbsListView listView = view != null ? view : scrollView;
        if (listView == null) {
            return;
        }
        int top = firstTop(listView);
        int direction = lastFirst < 0 ? SCROLL_DIRECTION_NOTHING
                : direction(lastFirst, lastTop, firstVisibleItem, top);
        boolean changed = lastFirst != firstVisibleItem || lastTop != top;
        lastFirst = firstVisibleItem;
        lastTop = top;
        if (changed) {
            // onScroll can arrive while the list is idle, and such changes are reported as
            // STATE_STOPPED.
            int state = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    ? STATE_STOPPED : STATE_SCROLLING;
            report(state, direction, position(listView));
        }
    }

    private void report(int state, int direction, int position) {
        if (onScrollCallback != null) {
            onScrollCallback.onScrollChanged(state, direction, position);
        }
    }

    private static int firstTop(AbsListView listView) {
        View child = listView.getChildAt(0);
        return child == null ? 0 : child.getTop();
    }

    private static int direction(int fromFirst, int fromTop, int toFirst, int toTop) {
        // A higher first index, or the same index with its top moved up, is UP. For example, first
        // 3 with top -20 moving to top -50 is UP, and first 3 moving to 2 is DOWN. An identical
        // pair gives NOTHING.
        if (toFirst > fromFirst || (toFirst == fromFirst && toTop < fromTop)) {
            return SCROLL_DIRECTION_UP;
        }
        if (toFirst < fromFirst || (toFirst == fromFirst && toTop > fromTop)) {
            return SCROLL_DIRECTION_DOWN;
        }
        return SCROLL_DIRECTION_NOTHING;
    }

    private static int position(AbsListView listView) {
        int childCount = listView.getChildCount();
        int first = listView.getFirstVisiblePosition();
        // TOP means there are no children, or item 0 sits at or below the top padding. BOTTOM
        // means the last item is visible and its bottom fits above the bottom padding. For
        // example, with 20 items, first 15 and 5 children, 20 >= 20 holds, so only the bottom-edge
        // check decides.
        if (childCount == 0 || (first == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop())) {
            return SCROLL_POSITION_TOP;
        }
        int total = listView.getCount();
        View last = listView.getChildAt(childCount - 1);
        if (first + childCount >= total
                && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom()) {
            return SCROLL_POSITION_BOTTOM;
        }
        return SCROLL_POSITION_OTHER;
    }
}
