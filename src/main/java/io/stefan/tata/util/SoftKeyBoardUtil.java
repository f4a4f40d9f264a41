/*
 * Hides or shows the soft keyboard through InputMethodManager. Hiding needs a window token, so the
 * Activity variant uses the focused view, or the decor view when nothing has focus, and hands it
 * to the View variant. A null activity, view or manager makes either call do nothing.
 */
package io.stefan.tata.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyBoardUtil {

    /**
     * 收起当前焦点所在窗口的软键盘。
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftKeyboard(view);
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 强制弹出软键盘。调用方刚显示了带输入框的弹窗，输入框不在 Activity 的窗口里，
     * 所以这里不指定 View。
     */
    @SuppressWarnings("deprecation")
    public static void showSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the keyboard's current state, so a call made while the
            // keyboard is already up hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
