/*
 * Sends every debug message to Android's log under the tag ChinaPay.
 */
package com.lanvilio.chinapay.other;

import android.util.Log;

public class Logger {
    public static void log(String message) {
        Log.d("ChinaPay", message);
    }
}
