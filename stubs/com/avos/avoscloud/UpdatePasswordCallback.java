// Stand-in for LeanCloud's UpdatePasswordCallback (callback; the app overrides done).
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback extends AVCallback<Void> {
    public abstract void done(AVException e);

    @Override
    protected void internalDone0(Void t, AVException e) {
        done(e);
    }
}
