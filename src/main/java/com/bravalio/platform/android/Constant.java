/*
 * Holds process-wide static state that SDK calls read: the platform base URL, the current
 * activity, the device and player IDs, and the signed-in user.
 */
package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.login.XinydUser;

public class Constant {
    // The platform server's base URL, ending in '/'
    public static String platformURL;
    public static Activity activity;
    public static String deviceID;
    public static String currentPlayerID;
    public static XinydUser currentUser;
}
