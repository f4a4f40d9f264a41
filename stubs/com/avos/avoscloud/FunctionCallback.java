// Stand-in for LeanCloud's FunctionCallback (callback; the app overrides done).
package com.avos.avoscloud;

public abstract class FunctionCallback<T> extends AVCallback<T> {
    public abstract void done(T result, AVException e);

    @Override
    protected void internalDone0(T t, AVException e) {
        done(t, e);
    }
}
