// Stand-in for LeanCloud's FollowCallback (callback; the app overrides done).
package com.avos.avoscloud;

public abstract class FollowCallback<T extends AVObject> extends AVCallback<T> {
    public abstract void done(T object, AVException e);

    @Override
    protected void internalDone0(T t, AVException e) {
        done(t, e);
    }
}
