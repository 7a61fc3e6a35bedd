/*
 * Runs the device VPN over the tunnel. A START intent builds a TunnelHandeler from the stored
 * settings and starts it connecting. When the tunnel reports a VPN address, onVpnConnected sets up
 * the interface and starts a thread that copies each outgoing packet into the tunnel. Packets from
 * the tunnel arrive through onDataRecieved and are written to the interface; both directions add
 * their byte counts to Statistic. A STOP intent disconnects the tunnel, closes the interface and
 * stops the service. The remaining TunnelReceiver callbacks either log or do nothing.
 */
package com.jaltemex.luluvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;
import com.jaltemex.common.Tunnel.TunnelHandeler;
import com.jaltemex.common.Tunnel.TunnelReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Carries the device's packets through the tunnel whose settings SettingPreferences stored.
 * Started by MainActivity with com.jaltemex.luluvpn.START and com.jaltemex.luluvpn.STOP.
 */
public class EasyVpnService extends VpnService implements TunnelReceiver {
    /**
     * Set on START and read both by the packet thread and by STOP; it stays null until the first
     * START.
     */
    TunnelHandeler tunnel;
    ParcelFileDescriptor vpnInterface;
    /**
     * Write side of the interface. It is null while no interface is up, and onDataRecieved drops
     * packets in that case.
     */
    FileOutputStream vpnOut;
    /**
     * Running totals for the life of this service object; nothing shown here resets them when the
     * tunnel reconnects.
     */
    long byteIn, byteOut;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it can pass a null intent. That intent matches
        // neither action, so the call does nothing.
        String action = intent == null ? null : intent.getAction();
        if ("com.jaltemex.luluvpn.START".equals(action)) {
            SettingPreferences preferences = SettingPreferences.getInstance(getApplicationContext());
            tunnel = new TunnelHandeler(preferences.gettunnel_ip(), preferences.gettunnel_port(),
                    preferences.getUserName(), preferences.getProtocol(), preferences.getHttp_host());
            tunnel.tunnelReceiver = this;
            tunnel.startConnecting();
        } else if ("com.jaltemex.luluvpn.STOP".equals(action)) {
            if (tunnel != null) {
                tunnel.sendExitPing();
                tunnel.disconnect();
            }
            closeInterface();
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public synchronized void onVpnConnected(String address) {
        tunnel.protectSocket(this);
        // A repeated connect reply closes any interface that is already up before building a new
        // one.
        closeInterface();
        try {
            vpnInterface = new Builder()
                    .addAddress(InetAddress.getByName(address), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .setSession(SettingPreferences.getInstance(getApplicationContext()).getName())
                    .setBlocking(true)
                    .establish();
        } catch (Exception e) {
            MyDatabaseHelper.getInstance(getApplicationContext()).addLog(1, "VPN interface failed " + e);
            return;
        }
        // establish() returns null when the app is not prepared for VPN; the service then runs
        // without an interface.
        if (vpnInterface == null)
            return;
        vpnOut = new FileOutputStream(vpnInterface.getFileDescriptor());
        final FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
        new Thread(new Runnable() {
            public void run() {
                // Each read from the interface returns one whole IP packet.
                byte[] packet = new byte[2046];
                try {
                    int len;
                    // The thread ends on a read of 0 or less, or on the IOException thrown once
                    // closeInterface closes the descriptor.
                    while ((len = in.read(packet)) > 0) {
                        tunnel.sendvpnpacket(packet, len);
                        byteOut += len;
                        Statistic.getInstance(getApplicationContext()).setByte_out(byteOut);
                    }
                } catch (IOException e) {
                    // the interface was closed
                }
            }
        }, "EasyVpnService").start();
    }

    @Override
    public synchronized void onDataRecieved(byte[] buff, int len) {
        // Packets that arrive before the interface exists, or after it is closed, are dropped.
        if (vpnOut == null)
            return;
        try {
            // Offset 2 skips the tunnel header; len counts only the IP packet, so byteIn never
            // includes the header.
            vpnOut.write(buff, 2, len);
            byteIn += len;
            Statistic.getInstance(getApplicationContext()).setByte_in(byteIn);
        } catch (IOException e) {
            // the interface was closed
        }
    }

    /**
     * Synchronized like onDataRecieved, so the descriptor is never closed and vpnOut never cleared
     * in the middle of a write.
     */
    private synchronized void closeInterface() {
        try {
            if (vpnInterface != null)
                vpnInterface.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        vpnInterface = null;
        vpnOut = null;
    }

    @Override
    public void onTunnelStatusChanged(boolean connected) {
        MyDatabaseHelper.getInstance(getApplicationContext()).addLog(0, "Tunnel connected " + connected);
    }

    @Override
    public void onNetworkStrengthChanged(int strength) {
        MyDatabaseHelper.getInstance(getApplicationContext()).addLog(0, "Network strength " + strength);
    }

    @Override
    public void onRtpReceived(byte[] frame, int len) {
    }

    @Override
    public void onShowRegStatus(int status, String balanceUrl) {
    }

    @Override
    public void onSipResponseReceived(int method, int statusCode, int callId) {
    }

    @Override
    public void onCallBye(int callId) {
    }
}
