/*
 * Called on each connectivity broadcast with whether a network is connected and, if it is, whether
 * it is Wi-Fi.
 */
package com.zaltavik.analysis.network.monitor;

public interface NetworkStateListener {
    void onNetworkChanged(boolean netIsOk, boolean isWifi);
}
