/*
 * Static entry point for duration reporting. An init call with a non-empty user id marks the
 * reporter ready and passes the ids to one shared AbsDuration backed by DurationSEServiceImpl.
 * Resume and pause reach that object only after such an init; calls made earlier are logged and
 * dropped.
 */
package com.zaltavik.duration;

import android.text.TextUtils;

import com.zaltavik.analysis.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class DurationReport {

    /**
     * One instance shared by every static method, so all init, resume and pause calls act on the
     * same state.
     */
    private static AbsDuration absDuration = new DurationSEServiceImpl();

    /**
     * An AtomicBoolean, so resume or pause calls on other threads see a completed init; nothing in
     * this class sets it back to false.
     */
    private static AtomicBoolean isInited = new AtomicBoolean(false);

    /**
     * Short form that sends empty strings for app id, channel and app name.
     */
    public static void initReport(String user_id) {
        if (TextUtils.isEmpty(user_id)) {
            LogUtil.log("userId  inconrrect");
            return;
        }
        // An empty user id returns above and leaves the flag as it was, so a bad id never unlocks
        // resume or pause.
        isInited.set(true);
        absDuration.init("", "", user_id, "");
    }

    public static void initReport(String appId, String app_channel, String user_id, String app_name) {
        if (TextUtils.isEmpty(user_id)) {
            LogUtil.log("userId  inconrrect");
            return;
        }
        isInited.set(true);
        absDuration.init(appId, app_channel, user_id, app_name);
    }

    /**
     * Forwarded only once some init call has passed the user id check.
     */
    public static void onAppResume() {
        if (!isInited.get()) {
            LogUtil.log("please call onAppResume after calling  initReport");
            return;
        }
        absDuration.onResume();
    }

    public static void onAppPause() {
        if (!isInited.get()) {
            LogUtil.log("please call onAppPause after calling initReport");
            return;
        }
        absDuration.onPause();
    }
}
