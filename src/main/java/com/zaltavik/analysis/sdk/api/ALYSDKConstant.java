/*
 * Two global logging switches, both off by default, that any caller can change.
 */
package com.zaltavik.analysis.sdk.api;

public class ALYSDKConstant {
    public static boolean sLogEnabled = false;
    public static boolean sDebugLog = false;
}
