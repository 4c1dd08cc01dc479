/*
 * Keeps one singleton that registers a connectivity broadcast receiver on the context given to
 * init. On each broadcast the receiver works out whether a network is connected and whether it is
 * Wi-Fi, then calls every listener registered at that moment. Listeners can be added or removed at
 * any time, and one added after a broadcast hears only later broadcasts.
 */
package com.zaltavik.analysis.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells each listener of every connectivity change. Listeners may remove themselves while they are
 * told: the list is copied on write.
 */
public class NetworkMonitor {

    private static final NetworkMonitor instance = new NetworkMonitor();

    private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<NetworkStateListener>();
    private Context registeredContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            boolean netIsOk = info != null && info.isConnected();
            // isWifi is false whenever netIsOk is false, so listeners never get (false, true).
            boolean isWifi = netIsOk && info.getType() == ConnectivityManager.TYPE_WIFI;
            // The loop runs over a snapshot of the copy-on-write list, so a listener removed
            // during the loop is still called this time.
            for (NetworkStateListener listener : listeners) {
                listener.onNetworkChanged(netIsOk, isWifi);
            }
        }
    };

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Calling init again with the same context does nothing, so the receiver is not registered
        // twice and listeners are not called twice. A different context registers the receiver
        // again.
        if (registeredContext == context) {
            return;
        }
        registeredContext = context;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(NetworkStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }
}
