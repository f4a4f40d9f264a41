// Stand-in for LeanCloud's AVInstallation: this device's _Installation row with a random id.
package com.avos.avoscloud;

import java.util.UUID;

public class AVInstallation extends AVObject {
    static AVInstallation current;

    AVInstallation() {
        super("_Installation");
        put("installationId", UUID.randomUUID().toString().replace("-", ""));
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            current = new AVInstallation();
        }
        return current;
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
