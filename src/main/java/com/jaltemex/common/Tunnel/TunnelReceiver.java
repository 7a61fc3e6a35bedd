package com.jaltemex.common.Tunnel;

/**
 * What TunnelHandeler reports to the VPN service or a calling client.
 */
public interface TunnelReceiver {
    void onTunnelStatusChanged(boolean connected);

    /** address: the VPN parameters of the connect reply, the address the VPN interface takes. */
    void onVpnConnected(String address);

    void onNetworkStrengthChanged(int strength);

    /** buff holds a whole DATA packet: the IP packet starts after the 2-byte header, len long. */
    void onDataRecieved(byte[] buff, int len);

    void onRtpReceived(byte[] frame, int len);

    /** status 0 failed, 1 trying, 2 registered (with the balance URL). */
    void onShowRegStatus(int status, String balanceUrl);

    void onSipResponseReceived(int method, int statusCode, int callId);

    void onCallBye(int callId);
}
