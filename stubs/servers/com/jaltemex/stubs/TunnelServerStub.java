// Stand-in for the tunnel server, which can't be had here: UDP and TCP on 127.0.0.1, speaking
// the wire format of TunnelHandeler. It answers what it receives and keeps a copy of each packet.
// Start it alone with: java -cp target/test-classes com.jaltemex.stubs.TunnelServerStub UDP_PORT TCP_PORT
package com.jaltemex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TunnelServerStub implements Closeable {
    static final int CONN = 0, PING = 1, SIP = 2, AUDIO = 3, DATA = 6;
    static final int REGISTER = 7, INVITE = 1, BYE = 3;
    /** Loopback has no radio to measure: the link is at full strength. */
    static final int FULL_STRENGTH = 5;

    public final DatagramSocket udp;
    public final ServerSocket tcp;
    /** Every packet received, whole, over either transport. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** The Host line of the last HTTP head that opened a TCP stream. */
    public volatile String httpHost;
    private final AtomicInteger lastId = new AtomicInteger();

    public TunnelServerStub(int udpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(udpPort, loopback);
        tcp = new ServerSocket(tcpPort, 50, loopback);
        thread(this::serveUdp);
        thread(this::acceptTcp);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        TunnelServerStub server = new TunnelServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("tunnel stand-in on 127.0.0.1 udp " + server.udp.getLocalPort() + " tcp " + server.tcp.getLocalPort());
        Thread.currentThread().join();
    }

    private static void thread(Runnable body) {
        Thread t = new Thread(body, "TunnelServerStub");
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp() {
        byte[] buff = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buff, buff.length);
                udp.receive(in);
                for (byte[] reply : answer(Arrays.copyOf(buff, in.getLength()), udp.getLocalPort()))
                    udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                thread(() -> serveTcp(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveTcp(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[2];
            in.readFully(header);
            if (header[0] >= 'A') {
                skipHttpHead(in, header);
                in.readFully(header);
            }
            while (true) {
                int len = ((header[0] & 0x07) << 8) | (header[1] & 0xFF);
                byte[] packet = Arrays.copyOf(header, 2 + len);
                in.readFully(packet, 2, len);
                for (byte[] reply : answer(packet, tcp.getLocalPort()))
                    out.write(reply);
                in.readFully(header);
            }
        } catch (IOException e) {
            // the client closed the stream
        }
    }

    private void skipHttpHead(DataInputStream in, byte[] start) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(start);
        while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n"))
            head.write(in.readUnsignedByte());
        for (String line : head.toString(StandardCharsets.UTF_8).split("\r\n"))
            if (line.startsWith("Host: "))
                httpHost = line.substring(6);
    }

    /** The packets that answer one received packet. */
    List<byte[]> answer(byte[] p, int ownPort) {
        received.add(p);
        List<byte[]> replies = new ArrayList<>();
        int type = u16(p, 0) >> 11;
        if (type == CONN) {
            int id = lastId.incrementAndGet();
            byte[] vpnAddress = ("10.8.0." + (1 + id % 254)).getBytes(StandardCharsets.US_ASCII);
            byte[] r = new byte[13 + vpnAddress.length];
            putU32(id, r, 2);
            r[6] = 127; r[7] = 0; r[8] = 0; r[9] = 1;
            putU16(ownPort, r, 10);
            r[12] = (byte) vpnAddress.length;
            System.arraycopy(vpnAddress, 0, r, 13, vpnAddress.length);
            replies.add(packet(CONN, r));
        } else if (type == PING && p[2] == 0) {
            replies.add(packet(PING, new byte[]{0, 0, (byte) FULL_STRENGTH}));
        } else if (type == SIP && (u16(p, 2) & 0x7FF) == 0) {
            int method = u16(p, 2) >> 11;
            byte[] r = null;
            if (method == REGISTER) {
                int userLen = u16(p, 5);
                int urlLen = u16(p, 7 + userLen);
                byte[] url = Base64.getDecoder().decode(Arrays.copyOfRange(p, 9 + userLen, 9 + userLen + urlLen));
                r = new byte[7 + url.length];
                putU16(url.length, r, 5);
                System.arraycopy(url, 0, r, 7, url.length);
            } else if (method == INVITE || method == BYE) {
                r = new byte[5];
            }
            if (r != null) {
                putU16(method << 11 | 200, r, 2);
                r[4] = p[4];
                replies.add(packet(SIP, r));
            }
        } else if (type == AUDIO || type == DATA) {
            replies.add(p);
        }
        return replies;
    }

    /** Sets the header of r, whose first two bytes are left for it. */
    private static byte[] packet(int type, byte[] r) {
        putU16(type << 11 | (r.length - 2), r, 0);
        return r;
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static void putU16(int v, byte[] b, int off) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void putU32(long v, byte[] b, int off) {
        putU16((int) (v >> 16), b, off);
        putU16((int) v, b, off + 2);
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
