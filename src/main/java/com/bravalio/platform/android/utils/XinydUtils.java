/*
 * Writes error messages to logcat under the fixed tag "Xinyd".
 */
package com.bravalio.platform.android.utils;

import android.util.Log;

public class XinydUtils {
    public static void logE(String msg) {
        Log.e("Xinyd", msg);
    }
}
