// Stand-in for LeanCloud's CountCallback (callback; the app overrides done).
package com.avos.avoscloud;

public abstract class CountCallback extends AVCallback<Integer> {
    public abstract void done(int count, AVException e);

    @Override
    protected void internalDone0(Integer t, AVException e) {
        done(t == null ? 0 : t, e);
    }
}
