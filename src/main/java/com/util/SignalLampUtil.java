/*
 * Runs a background check every 10 seconds on device network, outside internet access and a TCP
 * connection to the XMPP server, reporting each result as a "BROADCAST_CHECK_OPENFIRE" broadcast
 * with an "interval" extra. startSignalLampThread sets the loop flag and starts a thread on run().
 * stopSignalLampThread clears the flag, which run reads at the top of each round, so the thread
 * ends only after its current sleep and checks.
 */
package com.util;

import android.content.Context;
import android.content.Intent;

import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Timer;

public class SignalLampUtil implements Runnable {
    public SignalLampUtil(Context c) {
        this.context = c;
    }

    /**
     * Milliseconds slept before each round.
     */
    final int Check_Time = 10000;//检测时间间隔

    public final Context context;
    Socket s = new Socket();

    Timer mCheckTimer;
    public Thread signalLampThread;
    public boolean isLoopSignalLamp = false;

    /**
     * Description:心跳检测线程停止标记
     */
    public void stopSignalLampThread() {
        this.isLoopSignalLamp = false;
    }

    public void startSignalLampThread(Context context) {
        this.isLoopSignalLamp = true;
        signalLampThread = new Thread(this);
        signalLampThread.start();
    }

    public void run() {
        // The whole loop holds this object's monitor, so a second thread started on the same
        // instance waits until the first one's loop ends.
        synchronized (this) {
            while (isLoopSignalLamp) {
                try {
                    Thread.sleep(Check_Time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no network, the flag is cleared and the thread ends after one broadcast.
                if (!Utils.isInternetAvaiable(context)) {
                    isLoopSignalLamp = false;
                    Intent intent = new Intent();
                    intent.putExtra("interval", 1000000);
                    intent.setAction("BROADCAST_CHECK_OPENFIRE");
                    context.sendBroadcast(intent);
                    return;
                }

                boolean baidu = false;
                try {
                    // A fixed public HTTPS page must answer 200; any other code or an exception
                    // counts as no outside internet. In that case the thread ends after
                    // broadcasting, although isLoopSignalLamp stays true.
                    HttpURLConnection conn = AppUtil.openConnection("https://www.baidu.com/");
                    int httpCode = conn.getResponseCode();
                    if (httpCode == 200) {
                        baidu = true;
                    }
                } catch (Exception ex) {
                }
                if (baidu == false) {
                    //无外网
                    Intent intent = new Intent();
                    intent.putExtra("interval", 100000L);
                    intent.setAction("BROADCAST_CHECK_OPENFIRE");
                    context.sendBroadcast(intent);
                    return;
                }
                Date date = new Date();
                try {
                    Socket s = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(XmppConnectionUtils.SERVER_HOST, XmppConnectionUtils.SERVER_PORT);
                    // The connect gives up after 3 seconds. A failure is broadcast and the loop
                    // moves on to the next round instead of ending.
                    s.connect(socketAddress, 3 * 1000);
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Intent failIntent = new Intent();
                    failIntent.putExtra("interval", 100000L);
                    failIntent.setAction("BROADCAST_CHECK_OPENFIRE");
                    context.sendBroadcast(failIntent);
                    continue;
                }
                Date mDate = new Date();
                Intent intent = new Intent();
                // On success, the extra carries the connect time in milliseconds; a connect that
                // took 120 ms sends 120L.
                intent.putExtra("interval", mDate.getTime() - date.getTime());
                intent.setAction("BROADCAST_CHECK_OPENFIRE");
                context.sendBroadcast(intent);
            }
        }
    }
}
