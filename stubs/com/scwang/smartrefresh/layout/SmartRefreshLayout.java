// Stand-in for SmartRefreshLayout 1.0.x: a layout around one content view (the list). Pulling down
// by 64dp while the content is at its top runs the refresh listener; pulling up at its end, or
// scrolling it to its end, runs the load-more listener unless setLoadmoreFinished(true). Only one
// of the two runs at a time, each until its finish call; a line of text shows which one runs.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView header;
    private final TextView footer;
    private final int touchSlop;
    private final int triggerDistance;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean refreshing;
    private boolean loading;
    private boolean loadmoreFinished;
    private float downY;
    private int pull = PULL_NONE;

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            View content = getContent();
            // scrolled (so it can go back up) and cannot go further down: the end is reached
            if (content != null && pull == PULL_NONE && content.canScrollVertically(-1) && !content.canScrollVertically(1)) {
                startLoadmore();
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (64 * getResources().getDisplayMetrics().density);
        header = indicator(context, "正在刷新…", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        footer = indicator(context, "正在加载…", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private TextView indicator(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        int padding = triggerDistance / 4;
        view.setPadding(padding, padding, padding, padding);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // the indicators draw over the content inflated after them
        header.bringToFront();
        footer.bringToFront();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
    }

    /** Shows the refresh state and runs the refresh listener on the next main-loop turn. */
    @Override
    public boolean autoRefresh() {
        if (refreshing || loading) {
            return false;
        }
        refreshing = true;
        header.setVisibility(VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no refresh listener the header hides at once, whereas the library's 1.0.x
                // finishes such a refresh by itself after 3000 ms.
                if (refreshListener != null) {
                    refreshListener.onRefresh(SmartRefreshLayout.this);
                } else {
                    finishRefresh();
                }
            }
        });
        return true;
    }

    @Override
    public void finishRefresh() {
        // Hides the header at once, whereas the library's no-argument finishRefresh waits until
        // about one second after the refresh began and animates the header away.
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public void finishLoadmore() {
        loading = false;
        footer.setVisibility(GONE);
    }

    @Override
    public void setLoadmoreFinished(boolean finished) {
        // This only stops further load-more runs; the library's classic footer also shows a
        // no-more-data line, which has no counterpart here.
        loadmoreFinished = finished;
    }

    private void startRefresh() {
        if (!refreshing && !loading && refreshListener != null) {
            refreshing = true;
            header.setVisibility(VISIBLE);
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadmore() {
        if (!refreshing && !loading && !loadmoreFinished && loadmoreListener != null) {
            loading = true;
            footer.setVisibility(VISIBLE);
            loadmoreListener.onLoadmore(this);
        }
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    /** Which pull a move of dy starts, given where the content stands. */
    private int pullFor(float dy) {
        View content = getContent();
        if (content == null || refreshing || loading) {
            return PULL_NONE;
        }
        if (dy > touchSlop && refreshListener != null && !content.canScrollVertically(-1)) {
            return PULL_DOWN;
        }
        if (dy < -touchSlop && loadmoreListener != null && !loadmoreFinished && !content.canScrollVertically(1)) {
            return PULL_UP;
        }
        return PULL_NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                pull = pullFor(ev.getY() - downY);
                break;
            default:
                break;
        }
        return pull != PULL_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        View content = getContent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = PULL_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pull == PULL_NONE) {
                    pull = pullFor(dy);
                }
                if (content != null && pull != PULL_NONE) {
                    float limit = triggerDistance * 1.5f;
                    content.setTranslationY(Math.max(-limit, Math.min(limit, dy)) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.setTranslationY(0);
                }
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (up && pull == PULL_DOWN && dy >= triggerDistance) {
                    pull = PULL_NONE;
                    startRefresh();
                } else if (up && pull == PULL_UP) {
                    pull = PULL_NONE;
                    startLoadmore();
                }
                pull = PULL_NONE;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
