/*
 * Requests a Wi-Fi network and binds the whole process to it while it is available, then unbinds
 * when it is lost. Sockets the process opens without naming a network then go over Wi-Fi. init
 * registers the request once, uninit unregisters it and resets state so init can run again, and
 * check logs the current binding. check dereferences the manager, so it needs a prior init.
 */
package com.sysalin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public class NetworkRoutingHelper {
    static public final String TAG = "NetworkRoutingHelper";
    private static ConnectivityManager mConnectivityManager = null;
    /**
     * Kept so that uninit can unregister the same callback instance.
     */
    private static ConnectivityManager.NetworkCallback mNetworkCallback;

    public static void init(Context context) {
        Log.i(TAG, "init() invoked: "  + context.toString());
        if(mConnectivityManager != null) return;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "NetworkCallback.onAvailable(): " + network.toString());
                bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "NetworkCallback.onLost(): " + network.toString());
                // Passing null clears the binding and returns the process to the system default
                // network.
                bindProcessToNetwork(null);
            }

        };

        // Only the Wi-Fi transport is requested, with no internet capability required.
        NetworkRequest networkRequest =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();

        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    }

    public static void uninit() {
        if(mConnectivityManager == null) return;
        // Unregistering before clearing the fields stops further callbacks from calling into a
        // null manager.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        mNetworkCallback = null;
        mConnectivityManager = null;
    }

    public static void check() {
        Network network = mConnectivityManager.getBoundNetworkForProcess();
        Log.i(TAG, "ConnectivityManager.getBoundNetworkForProcess() is " +
                (network == null ? "(null)" : network.toString()));
    }

    static private void bindProcessToNetwork(Network network) {
        // The result is only logged; a failed bind leaves the previous binding in place.
        boolean isOk = mConnectivityManager.bindProcessToNetwork(network);
        Log.i(TAG, "ConnectivityManager.bindProcessToNetwork(): " + (isOk ? "ok" : "failed"));
    }
}
