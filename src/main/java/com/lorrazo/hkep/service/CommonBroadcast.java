/*
 * Reacts to connectivity-change broadcasts by working out whether a network is connected. On API
 * 21 and later it scans every Network; below that it looks only at the Wi-Fi and mobile entries.
 * On a connection it goes on only if the app is in the foreground, the XmppConnectionUtils
 * connection is down, the account is not a demo account and its member code lacks "Demo-". It then
 * reads the stored member code when no repeat login is flagged.
 */
package com.lorrazo.hkep.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.model.DataLoader;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

/**
 * @Description(通用Broadcast)
 */
@SuppressLint("NewApi")
public class CommonBroadcast extends BroadcastReceiver {
    public static final String TAG = "CommonBroadcast";
    /**
     * Action name for an exit broadcast; onReceive here acts only on CONNECTIVITY_ACTION.
     */
    public static final String BROAD_CAST_EXIT = "exit_app";

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("网络状态发生变化");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            boolean success = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                System.out.println("API level 大于23");
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                Network[] allNetworks = cm.getAllNetworks();
                StringBuilder sb = new StringBuilder();
                // Reset so only a connected network found in the loop sets it; an empty network
                // list leaves it false.
                success = false;
                for (Network net : allNetworks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(net);
                    if (networkInfo.isConnected()) {
                        success = true;
                        break;
                    }
                }

            } else {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Together the four branches make success true exactly when Wi-Fi is connected,
                // whatever the mobile state. Mobile alone, e.g. Wi-Fi down and mobile up, gives
                // false.
                if (wifi.isConnected() && mobile != null && mobile.isConnected()) {
                    success = true;
                } else if (!wifi.isConnected() && mobile != null && mobile.isConnected()) {
                    success = false;
                } else if (wifi.isConnected() && (mobile == null || !mobile.isConnected())) {
                    success = true;

                } else {
                    success = false;
                }
            }
            Log.e("Task", "重新连接网络" + success);
            if (success) {
                if (HKEPEbookApp.isAppOnForeground()) {
                    // Each guard must pass in turn, so a connection that is already live or a demo
                    // account stops here.
                    if (!XmppConnectionUtils.getConnection().isConnected() && !DataLoader.getInstance().isDemoAccount(context)) {
                        if (!HKEPEbookApp.getUserItem().memberCode.contains("Demo-")) {
                            System.out.println("===openfire==login======");
                            if (!DataLoader.getInstance().isRepeatLogin()) {
                                String temp = DataLoader.getInstance().getMemberCode();
                            }
                        }
                    }
                }
            }

        }
    }
}
