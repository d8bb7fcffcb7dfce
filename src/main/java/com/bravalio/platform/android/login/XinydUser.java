/*
 * Wraps a user ID that is set in the constructor and only read afterwards.
 */
package com.bravalio.platform.android.login;

public class XinydUser {
    private String userID;

    public XinydUser(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }
}
