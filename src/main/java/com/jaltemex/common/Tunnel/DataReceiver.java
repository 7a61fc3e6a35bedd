package com.jaltemex.common.Tunnel;

/**
 * What a transport (UDPReciver, TCPReciever) hands its traffic to: one whole packet per call,
 * header included.
 */
public interface DataReceiver {
    void dataReceived(byte[] buff, int len);

    void socketConnected();

    void socketClosed();
}
