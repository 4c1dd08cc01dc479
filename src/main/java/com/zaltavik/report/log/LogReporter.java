/*
 * Builds analytics log reports and sends each as a POST with form parameters to
 * ServiceKeys.URL_LOG_REPORT, waiting for a user id and for the network when needed. Each report
 * method fills a parameter map through buildParams, wraps it in a ReportRequest, adds that to the
 * shared requests list and passes it to processRequest. processRequest holds a request back until
 * its map has a non-empty device id and the network is available; the request's onSuccess and
 * onNetworkChanged callbacks call processRequest again when either condition changes. A request
 * leaves the list and the network monitor when it completes or gives up, and an optional
 * ZFReportListener receives a message at each stage.
 */
package com.zaltavik.report.log;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.core.AnalysisCore;
import com.zaltavik.analysis.http.BaseRequest;
import com.zaltavik.analysis.http.RequestCallback;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.network.monitor.NetworkStateListener;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.AnalysisSdk;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.strings.ServiceKeys;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.preference.PreferenceStore;
import com.zaltavik.zflog.ZFReportListener;
import com.statistics.core.StatisticsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogReporter {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LogReporter instance = null;

    /**
     * Holds every request that has neither completed nor given up; additions and removals
     * synchronize on the list itself.
     */
    private ArrayList<ReportRequest> requests = new ArrayList<ReportRequest>();
    /**
     * Optional; while null, notifyListener and logParams do nothing.
     */
    private ZFReportListener listener;

    // common params
    private void buildParams(Map<String, String> params, Context context, String original, String signature) {
        // A new DeviceInfo is built on every call, so each report carries the network and locale
        // state of the moment it was created.
        params.put(ServiceKeys.KEY_DEVICE_INFO, new DeviceInfo(context).toJson());
        params.put(ServiceKeys.KEY_VERSION_CODE, String.valueOf(AnalysisCore.getInstance().getConfig().versionCode));
        params.put(ServiceKeys.KEY_PACKAGE_NAME, context.getPackageName());
        // May be empty; processRequest then waits, and onSuccess later overwrites this key with
        // the delivered user id.
        params.put(ServiceKeys.KEY_DEVICE_ID, AnalysisCore.getInstance().getConfig().deviceId);
        params.put(ServiceKeys.KEY_SUBC_ID, StatisticsInfo.getSubChannelId());
        params.put(ServiceKeys.KEY_PROMOTION_ID, StatisticsInfo.getPromotionId());
        // An empty string is used when the extras map has no channel id.
        String channelId = AnalysisSdk.getExtraMap().containsKey(ServiceKeys.EXTRA_CHANNEL_ID) ? (String) AnalysisSdk.getExtraMap().get(ServiceKeys.EXTRA_CHANNEL_ID) : "";
        params.put(ServiceKeys.KEY_CHANNEL_ID, channelId);

        String userId = PreferenceStore.getString(ServiceKeys.PREF_USER_ID);
        // Null preference values become "" so these two keys never map to null.
        userId = userId == null ? "" : userId;
        params.put(ServiceKeys.KEY_USER_ID, userId);

        String gamePlayerId = PreferenceStore.getString(ServiceKeys.PREF_GAME_PLAYER_ID);
        gamePlayerId = gamePlayerId == null ? "" : gamePlayerId;
        params.put(ServiceKeys.KEY_GAME_PLAYER_ID, gamePlayerId);
        params.put(ServiceKeys.KEY_PRODUCT_ID, AnalysisCore.getInstance().getConfig().productId);
        params.put(ServiceKeys.KEY_SIGNATURE, signature);

        params.put(ServiceKeys.KEY_ORIGINAL, original);

        String serverId = CommonUtils.getServerId(context);
        params.put(ServiceKeys.KEY_SERVER_ID, serverId);

        // Logging only; the map is the same whether or not it runs.
        if (ALYSDKConstant.sLogEnabled) {
            LogUtil.log("makeParamsMap(),product_id：" + AnalysisCore.getInstance().getConfig().productId);
            LogUtil.log("makeParamsMap(),signature：" + signature);
            LogUtil.log("makeParamsMap(),original：" + original);
            LogUtil.log("makeParamsMap(),promotion_id：" + StatisticsInfo.getPromotionId());
            LogUtil.log("makeParamsMap(),subc_id：" + StatisticsInfo.getSubChannelId());
            LogUtil.log("makeParamsMap(),device_id：" + AnalysisCore.getInstance().getConfig().deviceId);
            LogUtil.log("makeParamsMap(),game_player_id：" + gamePlayerId);
            LogUtil.log("makeParamsMap(),user_id：" + userId);
        }

    }

    private void notifyListener(String reportState, String reportMsg) {
        if (listener != null) {
            listener.onReport(reportState, reportMsg);
        }
    }

    /**
     * Called after the request is added, so the queue size includes it: an empty queue before the
     * first report shows 1. Keys absent from the map, such as the va id in reportWithExtras, print
     * as "null".
     */
    private void logParams(Map<String, String> paramsMap) {
        if (listener != null) {
            StringBuffer sbLastReport = new StringBuffer();
            sbLastReport.append(ServiceKeys.REPORT_QUEUE_SIZE_PREFIX + requests.size() + ";")
                    .append(ServiceKeys.KEY_USER_ID + " :" + paramsMap.get(ServiceKeys.KEY_USER_ID) + ";")
                    .append(ServiceKeys.KEY_GAME_PLAYER_ID + " :" + paramsMap.get(ServiceKeys.KEY_GAME_PLAYER_ID) + ";")
                    .append(ServiceKeys.KEY_PRODUCT_ID + " :" + paramsMap.get(ServiceKeys.KEY_PRODUCT_ID) + ";")
                    .append(ServiceKeys.KEY_SIGNATURE + " :" + paramsMap.get(ServiceKeys.KEY_SIGNATURE) + ";")
                    .append(ServiceKeys.KEY_ORIGINAL + " :" + paramsMap.get(ServiceKeys.KEY_ORIGINAL) + ";")
                    .append(ServiceKeys.KEY_SUBC_ID + " :" + paramsMap.get(ServiceKeys.KEY_SUBC_ID) + ";")
                    .append(ServiceKeys.KEY_PROMOTION_ID + " :" + paramsMap.get(ServiceKeys.KEY_PROMOTION_ID) + ";")
                    .append(ServiceKeys.KEY_VA_ID + " :" + paramsMap.get(ServiceKeys.KEY_VA_ID) + ";");
            listener.onReport(ServiceKeys.STATE_PARAMS, sbLastReport.toString());
        }
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static LogReporter getInstance() {
        if (instance == null) {
            synchronized(LogReporter.class) {
                if (instance == null) {
                    instance = new LogReporter();
                }
            }
        }

        return instance;
    }

    /**
     * Entry point for a first send and for every retry; each return path leaves the request queued
     * except the give-up branch.
     */
    protected void processRequest(ReportRequest request) {
        // Prevents a second send when a callback arrives while the request is already in flight.
        if (request.isRunning()) {
            return;
        }

        // request for user id first
        if (!request.hasUserId()) {
            // Sending resumes from onSuccess once the user id arrives.
            request.registerUserIdListener();
            LogUtil.log("logReportRequest() The userId is not exist, wait to send after got it");
            notifyListener(ServiceKeys.STATE_START, "logReportRequest() The userId is not exist, wait to send after got it.");
            return;
        }


        // With no network nothing happens here; the request stays queued and its onNetworkChanged
        // calls back in when the network returns.
        if (AnalysisCore.getInstance().isNetworkAvailable()) {
            if (request.canRetry()) {
                notifyListener(ServiceKeys.STATE_START, "logReportRequest() start, left retry times: " + request.getRetryTimes());
                request.execute();
            } else {
                notifyListener(ServiceKeys.STATE_GIVE_UP, "logReportRequest() give up after max retry times.");
                // Requests that can no longer retry leave the queue and the network monitor here.
                // Otherwise they would stay in requests for the life of the singleton.
                removeRequest(request);
                NetworkMonitor.getInstance().removeListener(request);
            }
        }
    }

    public void setListener(ZFReportListener listener) {
        this.listener = listener;
    }

    /**
     * Sends with no extras; eventId goes into the event-data parameter.
     */
    public boolean reportBasic(Context context, String eventId, String original, String signature) {

        return reportWithExtras(context, eventId, original, signature, null);
    }

    /**
     * Same as reportFull without extras.
     */
    public boolean reportWithIds(Context context, String eventData, String vaId, String original, String signature) {

        return reportFull(context, eventData, vaId, original, signature, null);
    }

    /**
     * Always returns true; the outcome of the send reaches the caller only through the
     * ZFReportListener.
     */
    public boolean reportFull(Context context, final String eventData, final String vaId, final String original, final String signature, HashMap<String, String> maps) {

        Map<String, String> params = new HashMap<String, String>(14);
        buildParams(params, context, original, signature);
        params.put(ServiceKeys.KEY_EVENT_DATA, eventData);
        params.put(ServiceKeys.KEY_VA_ID, vaId);
        // An empty or null extras map adds no extras key at all.
        if (maps != null && maps.size() > 0) {
            params.put(ServiceKeys.KEY_EXTRAS, CommonUtils.mapToJson(maps));
        }

        // Derived from the whole map, so two reports with equal parameters get equal keys.
        int key = params.hashCode();
        final ReportRequest request = new ReportRequest(key, params, 0);
        synchronized(requests) {

            requests.add(request);
        }

        logParams(params);
        processRequest(request);

        return true;
    }

    /**
     * Matches reportFull except that no va id key is put into the map.
     */
    public boolean reportWithExtras(Context context, String eventData, String original, String signature, HashMap<String, String> maps) {

        Map<String, String> params = new HashMap<String, String>(14);
        buildParams(params, context, original, signature);
        params.put(ServiceKeys.KEY_EVENT_DATA, eventData);
        if (maps != null && maps.size() > 0) {
            params.put(ServiceKeys.KEY_EXTRAS, CommonUtils.mapToJson(maps));
        }

        int key = params.hashCode();
        final ReportRequest request = new ReportRequest(key, params, 0);
        synchronized(requests) {
            requests.add(request);
        }

        logParams(params);
        processRequest(request);
        return true;
    }

    /**
     * Does nothing when the request is already gone, so completion and give-up can both call it.
     */
    protected void removeRequest(ReportRequest request) {
        synchronized(requests) {
            if (requests.contains(request)) {
                requests.remove(request);
            }
        }
    }

    /**
     * gameId is ignored; the call is forwarded to reportBasic.
     */
    public boolean reportDeprecated(Context context, String eventData, String gameId, String original, String signature) {
        if (ALYSDKConstant.sLogEnabled) {
            LogUtil.log("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }

        return reportBasic(context, eventData, original, signature);
    }

    /**
     * One queued report, acting as its own HTTP callback, user-id listener and network listener,
     * so all three paths end in processRequest or onComplete of the outer instance.
     */
    private class ReportRequest extends BaseRequest implements RequestCallback, GetUerIdListener, NetworkStateListener {
        public int key;
        public Map<String, String> params;
        /**
         * Set from the constructor argument, which every caller here passes as 0.
         */
        public int retryTimes = 0;

        public ReportRequest(final int key, Map<String, String> params, int times) {
            this.key = key;
            this.params = params;
            retryTimes = times;
            // Registers as a network listener when constructed. onComplete and a give-up in
            // processRequest unregister it.
            NetworkMonitor.getInstance().addListener(this);
            // Routes the HTTP result back to this object's onComplete.
            setCallback(this);
        }

        @Override
        public boolean canRetry() {

            // Allows a retry while getRetryTimes is at most 3 and the network is up, e.g. 3 passes
            // but 4 gives up.
            return getRetryTimes() <= 3 && AnalysisCore.getInstance().isNetworkAvailable();
        }

        @Override
        public String getUrl() {
            return ServiceKeys.URL_LOG_REPORT;
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public String getBody() {
            // No raw body; the payload is the params map returned by getParams.
            return null;
        }

        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public void onComplete(String result, int code) {
            if (ALYSDKConstant.sLogEnabled) {
                LogUtil.log("ZFLogReport complete: " + result);
            }
            // Runs for any result and code, and also for the give-up path from onNetworkChanged
            // with code 0.
            notifyListener(ServiceKeys.STATE_RESULT, "result: " + result);

            removeRequest(this);

            NetworkMonitor.getInstance().removeListener(this);
        }

        @Override
        public void onNetworkChanged(boolean netIsOk, boolean isWifi) {

            // Only a working network with no send in flight triggers another attempt.
            if (netIsOk && !isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("ZFLogReport after network ok, request again!");
                }
                if (canRetry()) {
                    processRequest(this);
                } else {
                    // Routes a give-up through onComplete so the request still leaves the queue
                    // and the network monitor.
                    onComplete(ServiceKeys.RESULT_GIVE_UP, 0);
                }
            }
        }

        // GetUerIdListener
        @Override
        public void onSuccess(String userId) {
            // Stores the user id under the device-id key, which is the key hasUserId checks, so
            // the next processRequest passes that check.
            params.put(ServiceKeys.KEY_DEVICE_ID, userId);
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("ZFLogReport getUserid: " + userId);
            }

            // Unregisters before sending so later user-id callbacks do not re-enter processRequest
            // for this request.
            AnalysisSdk.unregistGetUserIdListener(this);

            if (!isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("ZFLogReport after getuser, request again!");
                }

                processRequest(this);
            }
        }

        @Override
        public void onFailure(String msg, int err) {

        }

        void registerUserIdListener() {
            AnalysisSdk.registGetUserIdListener(this);
        }

        boolean hasUserId() {

            // True only when the device-id key exists and its value is neither null nor empty.
            if (params != null && params.containsKey(ServiceKeys.KEY_DEVICE_ID)) {
                return !TextUtils.isEmpty(params.get(ServiceKeys.KEY_DEVICE_ID));
            }

            return false;
        }

        @Override
        public boolean needEncrypt() {
            return false;
        }
    }
}
