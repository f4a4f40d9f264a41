// Stand-in for LeanCloud's LogInCallback (callback; the app overrides done).
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> extends AVCallback<T> {
    public abstract void done(T user, AVException e);

    @Override
    protected void internalDone0(T t, AVException e) {
        done(t, e);
    }
}
