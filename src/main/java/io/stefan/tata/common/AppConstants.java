/*
 * Holds the app-wide settings and the literal keys and codes that other classes share. There are
 * mutable feature switches, cloud query cache settings, paging and image limits, and nested holder
 * classes for preference keys, extra names and numeric or string codes for categories, types and
 * states. Nothing here has behavior. Because the values act as keys and codes, changing one
 * changes what is matched or passed along, not just a label.
 */
package io.stefan.tata.common;

import com.avos.avoscloud.AVQuery;

public class AppConstants {

    /**
     * Not final, so any code can flip it at runtime, and the new value is shared by the whole
     * process; the same holds for the other non-final switches below.
     */
    public static boolean useCache = false;

    /**
     * With the AVQuery NETWORK_ELSE_CACHE policy, the query tries the network first and falls back
     * to a cached result only when the network request fails.
     */
    public static final AVQuery.CachePolicy CACHE_POLICY = AVQuery.CachePolicy.NETWORK_ELSE_CACHE;

    /**
     * Evaluates to 86,400, which is one day if the value is read as seconds.
     */
    public static final int MAX_CACHE_AGE = 24 * 60 * 60;

    public static boolean usePin = false;

    public static boolean useContentLimit = false;

    public static boolean useForumAccessRole = false;

    /**
     * Declared as byte, so any change must stay within 127; callers that need an int get it
     * widened without loss.
     */
    public static final byte LIMIT = 10;

    /**
     * A byte like LIMIT, capping the count at nine.
     */
    public static final byte IMAGE_MAX_COUNT = 9;

    /**
     * Key strings: the string itself is the key that is written and read, so editing a value
     * changes the key, not just the constant.
     */
    public static class KEY {
        public static final String NEW_MSG_ALERT = "new_msg_alert";
        public static final String NICKNAME = "nickname";
        public static final String GENDER = "gender";
    }

    /**
     * Key names grouped as extras; the code that sends a value and the code that reads it only
     * agree while both use the same constant.
     */
    public static class EXTRA {
        public static final String LIST = "list";
        public static final String USER = "user";
        public static final String TARGET = "target";
        public static final String TEXT = "text";
        public static final String STATE = "state";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String POSITION = "position";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String FILE = "file";
        public static final String CODE = "code";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String DESCRIPTION = "description";
        public static final String DETAIL = "detail";
        public static final String BRIEF = "brief";
        public static final String FROM_LOGIN = "from_login";
        public static final String FROM_CONVERSATION = "from_conversation";
        public static final String FROM_ACCOUNT_SECURITY = "from_account_security";
        public static final String FROM_VICINITY_CIRCLE = "from_vicinity_circle";
        public static final String FROM_MY_FOCUS = "from_my_focus";
    }

    /**
     * Distinguishes the purpose of a verification flow by number.
     */
    public static class VERIFY {
        public static final int CREATE_ACCOUNT = 1;
        public static final int RESET_PASSWORD = 2;
    }

    public static class GENDER {
        public static final String MALE = "male";
        public static final String FEMALE = "female";
    }

    /**
     * NORMAL is 0, which is also the default value of an unset int field, so an uninitialized
     * category reads as NORMAL.
     */
    public static class CIRCLE_CATEGORY {
        public static final int NORMAL = 0;
        public static final int MERCHANT = 1;
        public static final int PUSH = 2;  //推荐圈子
    }

    public static class DATE_TYPE {
        public static final int EAT = 1;
        public static final int PLAY = 2;
        public static final int TRAVEL = 3;
        public static final int MARRIAGE = 4;
        public static final int BUSINESS = 5;
    }

    public static class LOAD_TYPE {
        public static final int REFRESH = 1;
        public static final int MORE = 2;
    }

    /**
     * The codes are Strings "1" to "6", not ints, so compare them with equals rather than == or a
     * switch on int.
     */
    public static class SYSTEM_CONVERSATION_TYPE {
        public static final String FOLLOW = "1";
        public static final String STATUS_PRAISE = "2";
        public static final String POSTS_PRAISE = "3";
        public static final String POSTS_COMMENT = "4";
        public static final String COMMENT_REPLY = "5";
        public static final String EVENT_PUSH = "6";
    }

    public static class PAY_TYPE {
        public static final int ID_AUTH = 1;
        public static final int VIDEO_AUTH = 2;
        public static final int SUBSCRIPTION = 3;
    }

    public static class REPORT_TYPE {
        public static final int STATUS = 1;
        public static final int POST = 2;
        public static final int USER = 3;
    }

    /**
     * CHECKED is 0 and UNCHECKED is 1, so code must test against these names rather than treat the
     * value as a boolean-like flag.
     */
    public static class PUSH_CHECK_STATE {
        public static final int CHECKED = 0;
        public static final int UNCHECKED = 1;
    }

    public static class CLIENT_TYPE {
        public static final String CLIENT = "client";
        public static final String MERCHANT = "merchant";
    }
}
