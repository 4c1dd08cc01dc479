/* Stand-in for the Umeng analytics SDK (not served by Maven Central): writes each event to the log. */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        Log.d("Umeng", "onEvent " + eventId + " " + new TreeMap<>(values));
    }
}
