/*
 * Provides helpers that find the device id and the stored server id, and that render a string map
 * as JSON. The first two read the preference store, so they depend on PreferenceStore.init.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zaltavik.analysis.strings.ServiceKeys;
import com.zaltavik.analysis.utils.preference.PreferenceStore;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class CommonUtils {

    /**
     * The device's ANDROID_ID; where it has none, a random id made once and kept in the SDK's
     * preferences.
     */
    public static String getDeviceId(Context context) {
        // The preference fallback is consulted only when ANDROID_ID is null or empty.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PreferenceStore.getString(ServiceKeys.PREF_DEVICE_ID);
            // Before PreferenceStore.init, the read gives null and the write is dropped, so each
            // call would make a new random id.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                PreferenceStore.putString(ServiceKeys.PREF_DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }

    public static String getServerId(Context context) {
        String serverId = PreferenceStore.getString(ServiceKeys.PREF_SERVER_ID);
        // A missing key or an uninitialised store gives null, which becomes "".
        return serverId == null ? "" : serverId;
    }

    public static String mapToJson(Map<String, String> map) {
        // For example, {level=12} gives {"level":"12"}, as the report test expects for extras.
        return new JSONObject(map).toString();
    }
}
