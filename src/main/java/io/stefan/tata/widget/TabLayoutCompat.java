/*
 * Converts the two dp values to pixels and sets them as left and right margins on each tab view
 * found in the TabLayout's first child, then requests a new layout of that strip.
 */
package io.stefan.tata.widget;

import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * TabLayout 指示条宽度调整：给每个标签视图左右留出边距，指示条随标签视图变窄。
 */
public class TabLayoutCompat {

    public static void setIndicator(TabLayout tabLayout, int leftDp, int rightDp) {
        // A null layout or one with no children is left as it is.
        if (tabLayout == null || tabLayout.getChildCount() == 0) {
            return;
        }
        // TabLayout 唯一的子视图就是放标签视图的横向条
        View strip = tabLayout.getChildAt(0);
        if (!(strip instanceof ViewGroup)) {
            return;
        }
        ViewGroup tabStrip = (ViewGroup) strip;
        int left = dpToPx(tabLayout, leftDp);
        int right = dpToPx(tabLayout, rightDp);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            ViewGroup.LayoutParams params = tabView.getLayoutParams();
            // Tab views whose params are not LinearLayout params keep their margins.
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
                lp.leftMargin = left;
                lp.rightMargin = right;
                // Setting the params back schedules a layout of that tab view.
                tabView.setLayoutParams(lp);
            }
        }
        tabStrip.requestLayout();
    }

    private static int dpToPx(View view, int dp) {
        // applyDimension returns a float that the cast truncates; e.g. 8 dp at density 2.625 gives
        // 21.0, so 21 px, and 3 dp at 1.5 gives 4.5, so 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics());
    }
}
