// Stand-in for SmartRefreshLayout 1.0.x's RefreshLayout: the layout as handed to its listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    boolean autoRefresh();

    void finishRefresh();

    void finishLoadmore();

    void setLoadmoreFinished(boolean finished);
}
