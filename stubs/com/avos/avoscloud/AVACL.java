// Stand-in for LeanCloud's AVACL: read/write grants kept on the object and stored with its row
// ("*" = public, otherwise a user's objectId). The stand-in keeps them; it does not enforce them.
package com.avos.avoscloud;

import java.util.LinkedHashMap;
import java.util.Map;

public class AVACL {
    final Map<String, Object> grants = new LinkedHashMap<>();

    public AVACL() {
    }

    AVACL(Map<String, Object> grants) {
        for (Map.Entry<String, Object> e : grants.entrySet()) {
            this.grants.put(e.getKey(), new LinkedHashMap<>((Map<?, ?>) e.getValue()));
        }
    }

    public void setPublicReadAccess(boolean allowed) {
        grant("*", "read", allowed);
    }

    public void setWriteAccess(AVUser user, boolean allowed) {
        if (user != null && user.getObjectId() != null) {
            grant(user.getObjectId(), "write", allowed);
        }
    }

    @SuppressWarnings("unchecked")
    private void grant(String who, String what, boolean allowed) {
        Map<String, Object> g = (Map<String, Object>) grants.get(who);
        if (g == null) {
            grants.put(who, g = new LinkedHashMap<>());
        }
        g.put(what, allowed);
    }
}
