// Stand-in for LeanCloud's SaveCallback (callback; the app overrides done).
package com.avos.avoscloud;

public abstract class SaveCallback extends AVCallback<Void> {
    public abstract void done(AVException e);

    @Override
    protected void internalDone0(Void t, AVException e) {
        done(e);
    }
}
