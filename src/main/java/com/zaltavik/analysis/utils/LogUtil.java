/*
 * Writes every SDK message at debug level under a single tag.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "AnalysisSdk";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
