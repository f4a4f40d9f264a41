/*
 * Scroll state, direction and position codes, plus the callback through which a scroll helper
 * reports each change to listeners.
 */
package io.stefan.tata.ui.vicinity;

interface OnScrollCallback {
    int STATE_SCROLLING = 1;
    int STATE_STOPPED = 2;

    int SCROLL_DIRECTION_NOTHING = 0;
    int SCROLL_DIRECTION_UP = 1;
    int SCROLL_DIRECTION_DOWN = 2;

    int SCROLL_POSITION_OTHER = 0;
    int SCROLL_POSITION_TOP = 1;
    int SCROLL_POSITION_BOTTOM = 2;

    void onScrollChanged(int scrollState, int scrollDirection, int scrollPosition);
}
