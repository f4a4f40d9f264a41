// Stand-in for LeanCloud's AVUser: a _User row plus the session. Sign-in by phone and password or by
// SMS code (see AVSMS) sets the current user, which stays until logOut or the next AVOSCloud.initialize.
// Passwords are kept in the store apart from the rows. Follows are rows of _Followee (user, followee);
// the server hook (CloudHooks) keeps the mirror rows of _Follower (user, follower).
package com.avos.avoscloud;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.List;

/**
 * Checks phone sign-in, SMS sign-up and password changes against passwords and codes kept in the
 * in-process store, where LeanCloud's AVUser sends them to its server. The current user is held
 * only in a static field, so it does not outlive the process, unlike the SDK, which saves it on
 * the device.
 */
public class AVUser extends AVObject {
    static final String CLASS_NAME = "_User";
    static final String PHONE = "mobilePhoneNumber";

    static AVUser currentUser;
    private String newPassword;

    public AVUser() {
        super(CLASS_NAME);
    }

    public static synchronized AVUser getCurrentUser() {
        return currentUser;
    }

    public static synchronized void logOut() {
        currentUser = null;
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<>(CLASS_NAME);
    }

    /** Sets the password written by the next save. */
    public void setPassword(String password) {
        newPassword = password;
        dirty.add("password"); // not a row key: only makes the next save happen; onSaved stores it
    }

    @Override
    void onSaved() {
        if (newPassword != null) {
            synchronized (Store.class) {
                Store.passwords.put(objectId, newPassword);
            }
            newPassword = null;
        }
    }

    private static AVUser findByPhone(String phone) {
        AVQuery<AVUser> q = getQuery();
        q.whereEqualTo(PHONE, phone);
        List<AVUser> users = q.find(null, 1);
        return users.isEmpty() ? null : users.get(0);
    }

    private static synchronized void setCurrent(AVUser user) {
        currentUser = user;
    }

    public static void loginByMobilePhoneNumberInBackground(String phone, String password, LogInCallback<AVUser> callback) {
        AVUser user = findByPhone(phone);
        AVException error = null;
        if (user == null) {
            error = new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user.");
        } else if (password == null || !password.equals(storedPassword(user.objectId))) {
            error = new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
        } else {
            setCurrent(user);
        }
        AVCallback.post(callback, error == null ? user : null, error);
    }

    /** Logs the phone's user in, or creates a user for a new phone (no detail yet, clientType "client"). */
    public static void signUpOrLoginByMobilePhoneInBackground(String phone, String smsCode, LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        if (!AVSMS.useCode(phone, smsCode)) {
            error = new AVException(AVException.INVALID_SMS_CODE, "Invalid SMS code.");
        } else {
            user = findByPhone(phone);
            if (user == null) {
                user = new AVUser();
                user.put("username", phone);
                user.put(PHONE, phone);
                user.put("mobilePhoneVerified", true);
                user.put("clientType", "client");
                user.put("authLevel", 0);
                try {
                    user.saveNow();
                } catch (AVException e) {
                    error = e;
                    user = null;
                }
            }
            if (user != null) {
                setCurrent(user);
            }
        }
        AVCallback.post(callback, user, error);
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        AVException error = null;
        if (TextUtils.isEmpty(phone) || findByPhone(phone) == null) {
            error = new AVException(AVException.PHONE_NOT_FOUND_FOR_RESET, "No user has this mobile phone number.");
        } else {
            // No SMS goes out here, unlike LeanCloud, which texts the code. The code is only
            // logged and kept for resetPasswordBySmsCodeInBackground to match.
            AVSMS.newCode(phone);
        }
        AVCallback.post(callback, null, error);
    }

    /** The code names the phone it was sent to; that phone's user gets the new password. */
    public static void resetPasswordBySmsCodeInBackground(String smsCode, String newPassword, UpdatePasswordCallback callback) {
        AVException error = new AVException(AVException.INVALID_SMS_CODE, "Invalid SMS code.");
        String phone = null;
        synchronized (Store.class) {
            for (java.util.Map.Entry<String, String> e : Store.smsCodes.entrySet()) {
                if (e.getValue().equals(smsCode)) {
                    phone = e.getKey();
                }
            }
        }
        AVUser user = phone == null ? null : findByPhone(phone);
        if (user != null && !TextUtils.isEmpty(newPassword) && AVSMS.useCode(phone, smsCode)) {
            synchronized (Store.class) {
                Store.passwords.put(user.objectId, newPassword);
            }
            error = null;
        }
        AVCallback.post(callback, null, error);
    }

    private static String storedPassword(String userId) {
        synchronized (Store.class) {
            return Store.passwords.get(userId);
        }
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword, UpdatePasswordCallback callback) {
        AVException error = null;
        if (objectId == null || this != getCurrentUser()) {
            error = new AVException(AVException.OTHER_CAUSE, "The user is not logged in.");
        } else if (oldPassword == null || !oldPassword.equals(storedPassword(objectId))) {
            error = new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The old password is wrong.");
        } else if (TextUtils.isEmpty(newPassword)) {
            error = new AVException(AVException.OTHER_CAUSE, "The new password is empty.");
        } else {
            synchronized (Store.class) {
                Store.passwords.put(objectId, newPassword);
            }
        }
        AVCallback.post(callback, null, error);
    }

    // ---- follows ----

    /** The users whom userObjectId follows. Other where clauses and includes name the _Followee row's keys ("followee", "followee.detail"). */
    public static <T extends AVUser> AVQuery<T> followeeQuery(String userObjectId, Class<T> clazz) {
        return followQuery("_Followee", "followee", userObjectId);
    }

    /** The users who follow this user (keys as in followeeQuery, with "follower"). */
    public <T extends AVUser> AVQuery<T> followerQuery(Class<T> clazz) throws AVException {
        if (objectId == null) {
            throw new AVException(AVException.MISSING_OBJECT_ID, "The user has no objectId.");
        }
        return followQuery("_Follower", "follower", objectId);
    }

    private static <T extends AVUser> AVQuery<T> followQuery(String className, String userKey, String userObjectId) {
        AVQuery<T> q = new AVQuery<>(className);
        q.whereEqualTo("user", createWithoutData(CLASS_NAME, userObjectId));
        q.include(userKey);
        q.resultKey = userKey;
        return q;
    }

    private AVQuery<AVObject> followeeRows(String userObjectId) {
        AVQuery<AVObject> q = new AVQuery<>("_Followee");
        q.whereEqualTo("user", this);
        q.whereEqualTo("followee", createWithoutData(CLASS_NAME, userObjectId));
        return q;
    }

    /** Adds a _Followee row; 137 when already following. The callback gets that row. */
    public void followInBackground(String userObjectId, FollowCallback callback) {
        AVObject row = null;
        AVException error = null;
        if (objectId == null) {
            error = new AVException(AVException.MISSING_OBJECT_ID, "The user has no objectId.");
        } else if (Store.row(CLASS_NAME, userObjectId) == null) {
            error = new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user.");
        } else if (!followeeRows(userObjectId).find(null, 1).isEmpty()) {
            error = new AVException(AVException.DUPLICATE_VALUE, "Already followed.");
        } else {
            row = new AVObject("_Followee");
            row.put("user", createWithoutData(CLASS_NAME, objectId));
            row.put("followee", createWithoutData(CLASS_NAME, userObjectId));
            try {
                row.saveNow();
            } catch (AVException e) {
                error = e;
                row = null;
            }
        }
        @SuppressWarnings("unchecked") FollowCallback<AVObject> cb = callback;
        AVCallback.post(cb, row, error);
    }

    /** Deletes the _Followee row(s); not following is no error. */
    public void unfollowInBackground(String userObjectId, FollowCallback callback) {
        AVException error = null;
        try {
            if (objectId == null) {
                throw new AVException(AVException.MISSING_OBJECT_ID, "The user has no objectId.");
            }
            for (AVObject row : followeeRows(userObjectId).find(null, 1000)) {
                Store.delete(row.className, row.objectId);
            }
        } catch (AVException e) {
            error = e;
        }
        @SuppressWarnings("unchecked") FollowCallback<AVObject> cb = callback;
        AVCallback.post(cb, null, error);
    }

    public static final Creator<AVUser> CREATOR = new Creator<AVUser>() {
        @Override
        public AVUser createFromParcel(Parcel source) {
            return (AVUser) AVObject.CREATOR.createFromParcel(source);
        }

        @Override
        public AVUser[] newArray(int size) {
            return new AVUser[size];
        }
    };
}
