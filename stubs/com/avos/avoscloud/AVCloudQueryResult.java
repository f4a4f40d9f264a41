// Stand-in for LeanCloud's AVCloudQueryResult: the answer to a CQL statement (the app only checks
// that no error came with it).
package com.avos.avoscloud;

public class AVCloudQueryResult {
    AVCloudQueryResult() {
    }
}
