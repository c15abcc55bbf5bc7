/*
 * Reports connectivity through ConnectivityManager: whether the active network has been validated
 * by the system, and whether any known network is Wi-Fi.
 */
package com.talraro.unitelavie.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            Network network = connManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                // Validated means the system has confirmed working internet access on the active
                // network; with no active network, the capabilities are null and the result is
                // false.
                return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    public static boolean isConnectWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = connManager.getAllNetworks();
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
            // A network counts as Wi-Fi when its transport info is a WifiInfo; the first match
            // returns true, and no match gives false.
            if (networkCapabilities.getTransportInfo() instanceof WifiInfo) {
                return true;
            }
        }
        return false;
    }
}
