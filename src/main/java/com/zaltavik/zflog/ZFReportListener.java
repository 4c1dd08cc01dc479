package com.zaltavik.zflog;

/**
 * Hears each step of a purchase-log report: the state (params, start, give up, result) and its
 * message.
 */
public interface ZFReportListener {
    /**
     * state is one of the ServiceKeys STATE_ values, and the form of msg depends on it.
     */
    void onReport(String state, String msg);
}
