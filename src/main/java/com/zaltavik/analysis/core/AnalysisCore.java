/*
 * Holds process-wide SDK state in one singleton. init must run first: it keeps the application
 * context, starts the preference store and the connectivity receiver, then fills Config with the
 * version code, the product id passed in and a device id. Until init runs, context is null, so
 * getContext returns null and isNetworkAvailable cannot be used.
 */
package com.zaltavik.analysis.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.preference.PreferenceStore;

public class AnalysisCore {

    private static final AnalysisCore instance = new AnalysisCore();

    private final Config config = new Config();
    private Context context;

    public static AnalysisCore getInstance() {
        return instance;
    }

    public void init(Context context, String productId) {
        // The application context is kept, not the caller's, so this static singleton does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        // This must come before getDeviceId below, which reads and writes the preference store
        // when it falls back to a stored random id.
        PreferenceStore.init(this.context);
        NetworkMonitor.getInstance().init(this.context);
        try {
            // If the package lookup fails, versionCode keeps its default of 0.
            config.versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log("AnalysisCore init(), no package info: " + e.getMessage());
        }
        config.productId = productId;
        config.deviceId = CommonUtils.getDeviceId(this.context);
    }

    public Config getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * What the SDK knows of this app and device; the device id is empty until init.
     */
    public static class Config {
        public int versionCode;
        public String productId = "";
        public String deviceId = "";
    }
}
