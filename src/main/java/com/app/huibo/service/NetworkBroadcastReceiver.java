/*
 * Broadcast receiver that recomputes whether any network is connected, stores the answer in the
 * shared static AppConfig.networkConnected, and then passes it to an optional listener. Before API
 * 23 it checks only the Wi-Fi and mobile network types; from 23 on it walks every network the
 * system reports.
 */
package com.app.huibo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.ExceptionLog;

/**
 * 网络连接状态监听
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private NetworkListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                // Returns without notifying the listener, so the flag keeps its old value.
                return;
            }

            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                AppConfig.networkConnected = (wifiNetInfo != null && wifiNetInfo.isConnected())
                        || (mobileNetInfo != null && mobileNetInfo.isConnected());
            } else {
                Network[] networks = connectivityManager.getAllNetworks();

                // The flag ends true as soon as one network is CONNECTED, because of the break;
                // otherwise each non-connected entry sets it false, and an empty array also yields
                // false. Example: [DISCONNECTED, CONNECTED] sets false, then true.
                if (networks.length > 0) {
                    for (Network network : networks) {
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                        if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            AppConfig.networkConnected = true;
                            break;
                        } else {
                            AppConfig.networkConnected = false;
                        }
                    }
                } else {
                    AppConfig.networkConnected = false;
                }
            }
        } catch (Exception ex) {
            // Any exception leaves the flag at whatever it last held, and the listener below is
            // still called with that value.
            ExceptionLog.logMessage(ex.getLocalizedMessage());
        }

        if (this.listener != null) {
            this.listener.onNetworkChanged(AppConfig.networkConnected);
        }
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    public interface NetworkListener {
        void onNetworkChanged(boolean connected);
    }
}
