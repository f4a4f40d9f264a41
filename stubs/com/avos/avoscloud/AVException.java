// Stand-in for LeanCloud's AVException: an error code (the SDK's numbers) and a message.
package com.avos.avoscloud;

public class AVException extends Exception {
    public static final int OBJECT_NOT_FOUND = 101;
    // Codes the stand-in answers with; the screens compare these numbers.
    static final int OTHER_CAUSE = -1;
    static final int MISSING_OBJECT_ID = 104;
    static final int INVALID_QUERY = 102;
    static final int SCRIPT_ERROR = 141;
    static final int DUPLICATE_VALUE = 137;
    static final int PHONE_NOT_FOUND_FOR_RESET = 203;
    static final int USERNAME_PASSWORD_MISMATCH = 210;
    static final int USER_DOESNOT_EXIST = 211;
    static final int INVALID_PHONE_NUMBER = 127;
    static final int INVALID_SMS_CODE = 603;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
