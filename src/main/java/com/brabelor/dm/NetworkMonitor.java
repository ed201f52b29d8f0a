/*
 * Receiver for connectivity broadcasts, registered by DownloadActivity.registerReceivers. On each
 * broadcast it asks ConnectivityManager for the active network and pushes the result into
 * DownloadManager's static state: it sets resumeOnNetwork and passes the network type to
 * onNetworkChanged.
 */
package com.brabelor.dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor extends BroadcastReceiver {
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {

                    DownloadManager.resumeOnNetwork = true;
                    DownloadManager.onNetworkChanged(networkInfo.getType());

                } else {

                    // When getActiveNetworkInfo returns null, meaning there is no active network,
                    // -1 is passed as the type.
                    DownloadManager.resumeOnNetwork = false;
                    DownloadManager
                            .onNetworkChanged(-1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
