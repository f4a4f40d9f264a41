// Stand-in for SmartRefreshLayout 1.0.x's OnRefreshListener: runs when the list is pulled down
// at its top, or on autoRefresh.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    void onRefresh(RefreshLayout refreshlayout);
}
