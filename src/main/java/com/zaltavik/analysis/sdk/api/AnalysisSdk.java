package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.core.AnalysisCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalysisSdk {

    /**
     * Returned as is, so callers change the SDK's own map.
     */
    private static final Map<String, Object> extraMap = new HashMap<String, Object>();
    private static final List<GetUerIdListener> userIdListeners = new CopyOnWriteArrayList<GetUerIdListener>();

    /**
     * Starts the SDK core, then gives the user id it found to each listener that waits for it.
     */
    public static void init(Context context, String productId) {
        AnalysisCore.getInstance().init(context, productId);
        String userId = AnalysisCore.getInstance().getConfig().deviceId;
        // Listeners stay registered after being told, so a second init tells them again.
        for (GetUerIdListener listener : userIdListeners) {
            listener.onSuccess(userId);
        }
    }

    /**
     * Answers at once when the user id is known; else the listener waits for init.
     */
    public static void registGetUserIdListener(GetUerIdListener listener) {
        String userId = AnalysisCore.getInstance().getConfig().deviceId;
        // An empty id means init has not run, since init always finds a non-empty one.
        if (TextUtils.isEmpty(userId)) {
            userIdListeners.add(listener);
        } else {
            listener.onSuccess(userId);
        }
    }

    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        userIdListeners.remove(listener);
    }

    public static Map<String, Object> getExtraMap() {
        return extraMap;
    }
}
