package com.jaltemex.common.Tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The UDP transport: one packet a datagram. start() opens clientSocket and receives on it in a
 * thread of its own until the socket is closed; each datagram goes to dataReceiver.
 */
public class UDPReciver {
    public DataReceiver dataReceiver;
    public DatagramSocket clientSocket;
    private final InetAddress tunnelIp;
    private final int tunnelPort;

    public UDPReciver(InetAddress tunnelIp, int tunnelPort) {
        this.tunnelIp = tunnelIp;
        this.tunnelPort = tunnelPort;
    }

    public void start() {
        try {
            final DatagramSocket socket = new DatagramSocket();
            clientSocket = socket;
            new Thread(new Runnable() {
                public void run() {
                    receive(socket);
                }
            }, "UDPReciver").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buff = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                dataReceiver.dataReceived(buff, packet.getLength());
            } catch (IOException e) {
                // closed by disconnect() or reconnect()
            }
        }
    }

    /** Sends to the tunnel address. */
    public void send(byte[] buff, int len) {
        send(buff, len, tunnelIp, tunnelPort);
    }

    /** Sends to the channel that the connect reply gave. */
    public void send(byte[] buff, int len, InetAddress ip, int port) {
        try {
            clientSocket.send(new DatagramPacket(buff, len, ip, port));
        } catch (Exception e) {
            System.out.println("UDP send failed " + e);
        }
    }

    /** A new socket, and so a new source port, for the next connect packet. */
    public void reconnect() {
        disconnect();
        start();
    }

    public void disconnect() {
        if (clientSocket != null)
            clientSocket.close();
    }
}
