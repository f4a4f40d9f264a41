/*
 * Keeps a process-wide stack of activities behind a lazily created singleton. pushActivity ignores
 * null, and finishActivity removes the activity, then finishes it unless it is already finishing
 * or being recreated for a configuration change.
 */
package io.stefan.tata.util;

import android.app.Activity;

import java.util.Stack;

/**
 * 记录已创建的 Activity：BaseActivity.onCreate 入栈，onDestroy 出栈。
 */
public class ActivityStack {
    private final Stack<Activity> activities = new Stack<>();

    private static class SingletonHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }

    public static ActivityStack getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void pushActivity(Activity activity) {
        if (activity != null) {
            activities.push(activity);
        }
    }

    /**
     * 移出栈；尚未结束的 Activity 顺带 finish（配置变更重建时不 finish，否则新实例也会被关掉）。
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }
    }
}
