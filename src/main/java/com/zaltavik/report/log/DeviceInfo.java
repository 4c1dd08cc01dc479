/*
 * Takes a snapshot of device, OS, network, locale, display and time-zone properties once, in the
 * constructor, and renders it either as a separator-joined string or as a JSON object, which
 * LogReporter sends as its device-info parameter. Failures in the telephony or connectivity
 * lookups are swallowed, so the affected fields stay null and later print as the text "null".
 */
package com.zaltavik.report.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.strings.ServiceKeys;
import com.zaltavik.analysis.utils.CommonUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 6052268655231655894L;
    private String deviceId;
    private String imei;
    private String imsi;
    private String systemOs;
    private String productModel;
    private String phoneModel;
    private String netStatus;
    private String localCountry;
    private String resolution;
    private String language;
    private String timeZone;

    private DeviceInfo() {

    }

    public DeviceInfo(Context mContext) {
        TelephonyManager telephonyManager;
        // Sits outside both try blocks, so an exception from CommonUtils.getDeviceId propagates
        // out of the constructor.
        deviceId = CommonUtils.getDeviceId(mContext);

        // Any Throwable here, including a null TelephonyManager, leaves localCountry null; imei
        // and imsi are set to empty strings only once the cast succeeds, and stay null if it
        // fails.
        try {
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            imei = "";
            imsi = "";
            localCountry = telephonyManager.getSimCountryIso();
        } catch (Throwable t) {
        }

        // Combines the release name and API level, e.g. "13" and 33 give "13:33".
        systemOs = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
        // Despite the field names, productModel holds the device model and phoneModel holds the
        // brand.
        productModel = Build.MODEL;
        phoneModel = Build.BRAND;

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Null when there is no active network or when the lookup throws.
            netStatus = info != null ? info.getTypeName() : null;
        } catch (Exception e) {

        }

        DisplayMetrics dMetrics = mContext.getResources().getDisplayMetrics();
        // Width comes first, e.g. 1080 and 2340 give "1080x2340".
        resolution = dMetrics.widthPixels + "x" + dMetrics.heightPixels;

        Locale defaultLocale = Locale.getDefault();
        language = defaultLocale.getLanguage();

        TimeZone defaultTimeZone = TimeZone.getDefault();
        // Passing false selects the standard-time short name, so the result reads "TimeZone <short
        // name> Timezone id <zone id>".
        timeZone = "TimeZone " + defaultTimeZone.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + defaultTimeZone.getID();
    }

    public String toString() {
        // Joins all eleven fields in declaration order with ServiceKeys.SEPARATOR; null fields
        // appear as "null".
        return deviceId + ServiceKeys.SEPARATOR + imei + ServiceKeys.SEPARATOR + imsi + ServiceKeys.SEPARATOR + systemOs + ServiceKeys.SEPARATOR + productModel + ServiceKeys.SEPARATOR + phoneModel + ServiceKeys.SEPARATOR + netStatus + ServiceKeys.SEPARATOR + localCountry + ServiceKeys.SEPARATOR + resolution + ServiceKeys.SEPARATOR + language + ServiceKeys.SEPARATOR + timeZone;
    }

    /**
     * Values are quoted as-is without escaping, and any null field appears as the text "null".
     */
    public String toJson() {
        return "{\"device_id\":\"" + deviceId +
                "\",\"imei\":\"" + imei +
                "\",\"imsi\":\"" + imsi +
                "\",\"system_os\":\"" + systemOs +
                "\",\"product_model\":\"" + productModel +
                "\",\"phone_model\":\"" + phoneModel +
                "\",\"net_status\":\"" + netStatus +
                "\",\"local_country\":\"" + localCountry +
                "\",\"resolution\":\"" + resolution +
                "\",\"language\":\"" + language +
                "\",\"timezone\":\"" + timeZone +
                "\"}";
    }
}
