package com.jaltemex.common.Tunnel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The TCP transport: packets back to back on one stream. Start() opens a new clientSocket each
 * time, reads whole packets by their 2-byte header in a thread of its own and hands each to
 * dataReceiver.
 */
public class TCPReciever {
    public DataReceiver dataReceiver;
    public Socket clientSocket;
    private final InetAddress tunnelIp;
    private final int tunnelPort;
    private String host;
    private OutputStream out;

    public TCPReciever(InetAddress tunnelIp, int tunnelPort) {
        this.tunnelIp = tunnelIp;
        this.tunnelPort = tunnelPort;
    }

    /** A host that is not empty opens the stream with an HTTP request head that carries it. */
    public void setHost(String host) {
        this.host = host;
    }

    /** Throws when the connection fails; once connected, tells dataReceiver socketConnected(). */
    public void Start() throws IOException {
        final Socket socket = new Socket(tunnelIp, tunnelPort);
        synchronized (this) {
            clientSocket = socket;
            out = socket.getOutputStream();
            if (host != null && !host.isEmpty())
                out.write(("GET / HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes("UTF-8"));
        }
        new Thread(new Runnable() {
            public void run() {
                receive(socket);
            }
        }, "TCPReciever").start();
        dataReceiver.socketConnected();
    }

    private void receive(Socket socket) {
        byte[] buff = new byte[2 + 0x7FF];
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readFully(buff, 0, 2);
                int len = ByteUtil.header_getpacket_len(buff, 0);
                in.readFully(buff, 2, len);
                dataReceiver.dataReceived(buff, len + 2);
            }
        } catch (IOException e) {
            // the stream ended
        }
        if (socket == clientSocket)
            dataReceiver.socketClosed();
    }

    public synchronized void send(byte[] buff, int len) {
        try {
            out.write(buff, 0, len);
        } catch (Exception e) {
            System.out.println("TCP send failed " + e);
        }
    }

    public void Stop() {
        try {
            if (clientSocket != null)
                clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
