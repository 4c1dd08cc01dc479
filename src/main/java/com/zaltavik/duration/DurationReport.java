package com.zaltavik.duration;

import android.text.TextUtils;

import com.zaltavik.analysis.utils._uff3f;

import java.util.concurrent.atomic.AtomicBoolean;

public class DurationReport {

    private static AbsDuration absDuration = new DurationSEServiceImpl();

    private static AtomicBoolean isInited = new AtomicBoolean(false);

    public static void initReport(String user_id) {
        if (TextUtils.isEmpty(user_id)) {
            _uff3f._ˉˉ("userId  inconrrect");
            return;
        }
        isInited.set(true);
        absDuration.init("", "", user_id, "");
    }

    public static void initReport(String appId, String app_channel, String user_id, String app_name) {
        if (TextUtils.isEmpty(user_id)) {
            _uff3f._ˉˉ("userId  inconrrect");
            return;
        }
        isInited.set(true);
        absDuration.init(appId, app_channel, user_id, app_name);
    }

    public static void onAppResume() {
        if (!isInited.get()) {
            _uff3f._ˉˉ("please call onAppResume after calling  initReport");
            return;
        }
        absDuration.onResume();
    }

    public static void onAppPause() {
        if (!isInited.get()) {
            _uff3f._ˉˉ("please call onAppPause after calling initReport");
            return;
        }
        absDuration.onPause();
    }
}
