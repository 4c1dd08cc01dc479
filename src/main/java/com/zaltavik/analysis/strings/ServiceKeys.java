/*
 * Holds string constants shared across the SDK: the report URL, the names of the report
 * parameters, the extras key, the preference file and key names, and the states and messages given
 * to a report listener. The report URL is the only field that is not final, and the tests reassign
 * it at run time to point reports at another port.
 */
package com.zaltavik.analysis.strings;

public class ServiceKeys {

    // Where purchase logs are reported: the setting zflog.report.url, by default the report
    // server stand-in on this machine.
    public static String URL_LOG_REPORT = System.getProperty("zflog.report.url", "http://127.0.0.1:8765/report");

    // report parameters
    public static final String KEY_DEVICE_INFO = "device_info";
    /**
     * The tests read these same names back from each report the server received. For example,
     * event_data carries the player id passed to reportBasic.
     */
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_SUBC_ID = "subc_id";
    public static final String KEY_PROMOTION_ID = "promotion_id";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_GAME_PLAYER_ID = "game_player_id";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_ORIGINAL = "original";
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_VA_ID = "va_id";
    public static final String KEY_EVENT_DATA = "event_data";
    public static final String KEY_EXTRAS = "extras";

    // key of the SDK extras
    public static final String EXTRA_CHANNEL_ID = "channel_id";

    // preferences
    public static final String PREF_FILE_NAME = "analysis_sdk";
    /**
     * PREF_DEVICE_ID holds the random id that CommonUtils.getDeviceId keeps when the device has no
     * ANDROID_ID. PREF_SERVER_ID is read by getServerId.
     */
    public static final String PREF_DEVICE_ID = "device_id";
    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_GAME_PLAYER_ID = "game_player_id";
    public static final String PREF_SERVER_ID = "server_id";

    // report states told to the listener
    public static final String STATE_PARAMS = "params";
    /**
     * The tests hear these states as the prefixes of "state: msg". A report that gives up ends
     * with a result whose message is RESULT_GIVE_UP.
     */
    public static final String STATE_START = "start";
    public static final String STATE_GIVE_UP = "give_up";
    public static final String STATE_RESULT = "result";
    public static final String RESULT_GIVE_UP = "give up";
    /**
     * The tests expect the params message to begin with "queue size: 1;" when the new report is
     * the only one queued.
     */
    public static final String REPORT_QUEUE_SIZE_PREFIX = "queue size: ";

    public static final String SEPARATOR = "|";
}
