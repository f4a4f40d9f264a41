// Stand-in for LeanCloud's FindCallback (callback; the app overrides done).
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> extends AVCallback<List<T>> {
    public abstract void done(List<T> objects, AVException e);

    @Override
    protected void internalDone0(List<T> t, AVException e) {
        done(t, e);
    }
}
