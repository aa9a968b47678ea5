// Replacement of the Hyphenate (Easemob) IM SDK 3.2: error codes, with the SDK's values.
package com.hyphenate;

public class EMError {

    public static final int EM_NO_ERROR = 0;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;
    public static final int USER_REMOVED = 207;
    public static final int USER_KICKED_BY_CHANGE_PASSWORD = 216;
    public static final int USER_KICKED_BY_OTHER_DEVICE = 217;
    public static final int USER_FORBIDDEN = 305;
    public static final int FILE_NOT_FOUND = 400;
}
