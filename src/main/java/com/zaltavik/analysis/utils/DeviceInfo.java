/*
 * Gathers device, app and environment facts through static Android and JDK calls and flattens them
 * into a string-keyed map for the analysis service. buildInfoMap is the main entry: it calls the
 * getters here and several on DeviceIds in a fixed sequence, and turns numbers into strings by
 * concatenating them with an empty string. Most getters wrap their platform call in a catch of
 * Throwable and fall back to an empty string, zero, -1 or a fixed label, so a failing probe leaves
 * a default entry rather than aborting the map. The class holds only constants and shares no
 * mutable state.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltavik.analysis.sdk.info.SdkInfo;
import com.zaltavik.analysis.strings.ServiceKeys;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfo {

    private static final String EMPTY_STRING = "";
    private static final Uri FACEBOOK_ATTRIBUTION_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    /**
     * Divides by 2^30 bytes and rounds to the nearest whole number, so 1610612736 bytes (1.5 GiB)
     * gives 2 and anything under half a GiB gives 0.
     */
    private static long toGigabytes(double d) {
        return Math.round(d / 1073741824);
    }

    /**
     * Any failure of the lookup, including the exception thrown for an absent package, is reported
     * as not installed.
     */
    private static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {

        }

        return false;
    }

    /**
     * Returns the default locale's toString form, such as en_US, or an empty string if any step
     * throws.
     */
    public static String getLocaleString(Context context) {
        try {
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            Locale locale = config.locale;
            Locale er = Locale.getDefault();
            return er.toString();

        } catch (Throwable e) {
            return EMPTY_STRING;
        }
    }

    /**
     * The logical density factor comes from getDisplayMetrics, for example 2.0 on an xhdpi screen;
     * the initial 0 is returned if reading it throws.
     */
    public static double getDensity(Context context) {
        double density = 0;
        try {
            DisplayMetrics metrics = getDisplayMetrics(context);
            density = metrics.density;
        } catch (Throwable ignore) {

        }
        return density;
    }

    /**
     * An empty or null operator name, or any failure such as an unavailable telephony service,
     * yields the fixed label NoCarrier.
     */
    public static String getCarrierName(Context context) {
        String carrierName = EMPTY_STRING;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        } catch (Throwable ignore) {
        }
        if (TextUtils.isEmpty(carrierName)) {
            carrierName = "NoCarrier";
        }
        return carrierName;
    }

    /**
     * On API 21 and later the percentage is read directly from BatteryManager. Older versions read
     * the sticky battery broadcast, which registering a null receiver simply returns, and scale
     * level by scale: level 45 of scale 50 gives 45*100/50 = 90. A null context gives 0.
     */
    public static int getBatteryLevel(Context c) {
        if (c != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
                return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            } else {
                Intent intent = new ContextWrapper(c.getApplicationContext()).registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / intent.getIntExtra(
                        BatteryManager.EXTRA_SCALE, -1);
            }
        }

        return 0;
    }

    /**
     * Every value is a string, so numeric results are prefixed with an empty string, and a version
     * code of 0 becomes "0". DeviceIds.getRootFlag is called once for each of the two root keys,
     * so its probe runs twice. Because this is a HashMap, a later put with an equal key replaces
     * the earlier value.
     */
    public static Map<String, String> buildInfoMap(Context context) {
        HashMap<String, String> infoMap = new HashMap<>();

        infoMap.put(ServiceKeys.DEVICE_ID_KEY, DeviceIds.getDeviceId(context)); //0
        infoMap.put(ServiceKeys.OPEN_ID_KEY, DeviceIds.getOpenId()); //1
        infoMap.put(ServiceKeys.MAC_ADDRESS_KEY, DeviceIds.getMacAddress(context)); //2
        infoMap.put(ServiceKeys.OS_VERSION_KEY, getOsVersion()); //3
        infoMap.put(ServiceKeys.TOTAL_MEMORY_KEY, "" + DeviceIds.getTotalMemory()); //4
        infoMap.put(ServiceKeys.MANUFACTURER_KEY, getManufacturer()); //5
        infoMap.put(ServiceKeys.INSTALL_TIME_KEY, "" + DeviceIds.getInstallTime(context)); //6
        infoMap.put(ServiceKeys.MODEL_KEY, DeviceIds.getModel()); //7
        infoMap.put(ServiceKeys.VERSION_CODE_KEY, "" + getVersionCode(context)); //8
        infoMap.put(ServiceKeys.VERSION_NAME_KEY, "" + getVersionName(context)); //9
        infoMap.put(ServiceKeys.BOOT_TIME_KEY, "" + DeviceIds.getBootTime(context)); //10
        infoMap.put(ServiceKeys.UPTIME_KEY, "" + DeviceIds.getUptime(context)); //11
        infoMap.put(ServiceKeys.ROOT_FLAG_KEY, "" + DeviceIds.getRootFlag(context));//12
        infoMap.put(ServiceKeys.LOCALE_STRING_KEY, getLocaleString(context));//13
        infoMap.put(ServiceKeys.ROOT_FLAG_ALT_KEY, "" + DeviceIds.getRootFlag(context));  //14
        infoMap.put(ServiceKeys.ATTRIBUTION_ID_KEY, "" + getAttributionId(context)); //15
        infoMap.put(ServiceKeys.LOCALE_KEY, "" + getLocale()); //16
        infoMap.put(ServiceKeys.TIMEZONE_NAME_KEY, "" + getTimeZoneName()); //17
        infoMap.put(ServiceKeys.TIMEZONE_ID_KEY, "" + getTimeZoneId()); //18
        infoMap.put(ServiceKeys.CARRIER_KEY, "" + getCarrierName(context));//19
        infoMap.put(ServiceKeys.DENSITY_KEY, "" + getDensity(context)); //20
        infoMap.put(ServiceKeys.CPU_COUNT_KEY, "" + getCpuCount()); // 21
        infoMap.put(ServiceKeys.TOTAL_STORAGE_KEY, "" + getTotalStorageGb()); //22
        infoMap.put(ServiceKeys.AVAILABLE_STORAGE_KEY, "" + getAvailableStorageGb()); // 23
        infoMap.put(ServiceKeys.BUILD_ID_KEY, "" + getBuildId()); //24
        infoMap.put(ServiceKeys.EMPTY_VALUE_KEY, EMPTY_STRING); //25
        // The SDK version entry is a fixed literal and is not derived from the device.
        infoMap.put(ServiceKeys.SDK_VERSION_ID_KEY, "3205"); //26

        return infoMap;

    }

    /**
     * Reads this app's own package and returns 0 when the lookup throws or yields null.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) return info.versionCode;
        } catch (Throwable ignore) {
        }
        return 0;

    }

    /**
     * Fills a fresh DisplayMetrics from the default display. If the window service or display
     * lookup throws, the unfilled instance is returned instead of null, so callers such as
     * getDensity need no null check.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
        } catch (Throwable ignore) {

        }

        return metrics;
    }

    /**
     * Android allows versionName to be null, and that null is returned as is; buildInfoMap's
     * string concatenation then stores the text "null".
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (pInfo != null) return pInfo.versionName;
        } catch (Throwable ignore) {
        }

        return EMPTY_STRING;
    }

    public static String getLocale() {
        try {
            return Locale.getDefault().toString();
        } catch (Throwable e) {
        }


        return EMPTY_STRING;
    }


    public static boolean isPrimaryAppInstalled(Context context) {
        return isPackageInstalled(ServiceKeys.PRIMARY_PACKAGE, context);
    }

    /**
     * Returns one of three states: 1 when ServiceIdFetcher reports support, 0 when it does not,
     * and -1 when fetching throws.
     */
    public static int getDeviceFlag(Context context) {
        try {
            ServiceIdFetcher fac = ServiceIdFetcher.fetch(context);
            return fac.isSupported() ? 1 : 0;
        } catch (Throwable ignore) {
        }
        return -1;
    }

    /**
     * Reads the first row from an external content provider. The result stays empty when the
     * provider is absent (null cursor) or returns no rows, and the finally block closes the cursor
     * even if reading throws.
     */
    private static String getAttributionId(Context context) {
        String attributionId = "";
        final String[] columnNames = {""};
        final Cursor cursor = context.getContentResolver().query(FACEBOOK_ATTRIBUTION_URI, columnNames, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    attributionId = cursor.getString(cursor.getColumnIndex(""));
                }
            } finally {
                cursor.close();
            }
        }

        return attributionId;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Prefixes the platform build ID with "Build/".
     */
    public static String getBuildId() {
        return "Build/" + Build.ID;
    }


    /**
     * The count is clamped to at least 1; it remains 0 only when the runtime call throws.
     */
    public static int getCpuCount() {
        int count = 0;
        try {
            count = Runtime.getRuntime().availableProcessors();
            count = Math.max(count, 1);
        } catch (Throwable ignore) {
        }

        return count;
    }

    /**
     * Multiplies free blocks by block size on external storage. The long cast keeps the product
     * out of int range: 10,000,000 blocks of 4096 bytes is 40,960,000,000 bytes, which toGigabytes
     * turns into 38. Unmounted storage yields 0.
     */
    public static long getAvailableStorageGb() {
        long size = 0;
        try {
            if (isExternalStorageMounted()) {
                File dir = Environment.getExternalStorageDirectory();
                StatFs fs = new StatFs(dir.getPath());
                size = fs.getAvailableBlocks() * (long) fs.getBlockSize();
            }
            size = toGigabytes(size);
        } catch (Throwable ignore) {
        }
        return size;
    }

    /**
     * Works like getAvailableStorageGb but multiplies the total block count instead of the free
     * count.
     */
    public static long getTotalStorageGb() {
        long size = 0;
        try {
            if (isExternalStorageMounted()) {
                File dir = Environment.getExternalStorageDirectory();
                StatFs fs = new StatFs(dir.getPath());
                size = fs.getBlockCount() * (long) fs.getBlockSize();
            }

            size = toGigabytes(size);
        } catch (Throwable ignore) {
        }

        return size;
    }

    public static String getOsVersion() {
        String version = EMPTY_STRING;
        try {
            version = Build.VERSION.RELEASE;
        } catch (Throwable e) {
        }
        return version;
    }

    public static int getSdkVersion() {
        int sdkVersion = 0;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (Throwable ignore) {
        }

        return sdkVersion;
    }

    /**
     * Spaces become underscores, so a manufacturer reported as "Foo Bar" gives Foo_Bar.
     */
    public static String getManufacturer() {
        String deviceManufacturer = EMPTY_STRING;
        try {
            deviceManufacturer = Build.MANUFACTURER.replace(" ", "_");
        } catch (Throwable e) {
        }
        return deviceManufacturer;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The short display name depends on whether daylight time is in effect at this moment, so the
     * same zone can return different abbreviations across the year.
     */
    public static String getTimeZoneName() {
        try {
            TimeZone tz = TimeZone.getDefault();
            return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Returns the zone's ID string, such as Europe/Berlin, or an empty string on failure.
     */
    public static String getTimeZoneId() {
        try {
            TimeZone tz = TimeZone.getDefault();
            return tz.getID();
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Stays -1 unless DeviceIds reports the SDK flag key as enabled, in which case SdkInfo
     * supplies the code.
     */
    public static int getSdkFlag(Context context) {
        int sdkFlag = -1;
        if (DeviceIds.isKeyEnabled(ServiceKeys.SDK_FLAG_KEY)) {
            sdkFlag = SdkInfo.getSdkCode(context);
        }
        return sdkFlag;
    }

    public static boolean isSecondaryAppInstalled(Context context) {
        return isPackageInstalled(ServiceKeys.SECONDARY_PACKAGE, context);
    }
}
