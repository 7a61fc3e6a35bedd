/*
 * Drives TunnelHandeler against a TunnelServerStub that listens on local UDP and TCP ports. A
 * Recorder serves as the TunnelReceiver and turns each callback into a string or a copied byte
 * array. Each test first connects and waits for isConnected. It then checks what the handler sent,
 * through the server's received packets, and what the handler reported back, through the Recorder.
 * tearDown disconnects only a handler that has a pingTask, then closes the server.
 */
package com.jaltemex.common.Tunnel;

import static com.jaltemex.TestSupport.await;
import static com.jaltemex.common.Tunnel.TunnelHandeler.TRANSPORT_TYPE_TCP;
import static com.jaltemex.common.Tunnel.TunnelHandeler.TRANSPORT_TYPE_UDP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltemex.stubs.TunnelServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunnelHandelerTest {
    TunnelServerStub server;
    Recorder recorder = new Recorder();
    TunnelHandeler handler;

    static class Recorder implements TunnelReceiver {
        /**
         * Synchronized lists, because callbacks arrive on the transports' receive threads while
         * the test thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> packets = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

        public void onTunnelStatusChanged(boolean connected) { }
        public void onVpnConnected(String address) { events.add("vpn " + address); }
        public void onNetworkStrengthChanged(int strength) { events.add("strength " + strength); }
        /**
         * Copies the IP packet from after the 2-byte header. Both transports reuse one buffer for
         * every packet they receive, so keeping a reference would let later packets overwrite it.
         */
        public void onDataRecieved(byte[] buff, int len) { packets.add(Arrays.copyOfRange(buff, 2, 2 + len)); }
        /**
         * Copied for the same reason, since frame may be a buffer the handler reuses.
         */
        public void onRtpReceived(byte[] frame, int len) { frames.add(Arrays.copyOf(frame, len)); }
        public void onShowRegStatus(int status, String url) { events.add("reg " + status + " " + url); }
        public void onSipResponseReceived(int method, int code, int callId) { events.add("sip " + method + " " + code + " " + callId); }
        public void onCallBye(int callId) { events.add("bye " + callId); }
    }

    @Before
    public void setUp() throws Exception {
        // Ports of 0 let the system choose free ports; connect reads them back through
        // getLocalPort.
        server = new TunnelServerStub(0, 0);
    }

    @After
    public void tearDown() {
        // A handler that was never started, such as the one in the last test, has no pingTask and
        // is not disconnected.
        if (handler != null && handler.pingTask != null)
            handler.disconnect();
        server.close();
    }

    TunnelHandeler connect(int transport, String httpHost) throws Exception {
        // A transport of 0 dials the UDP port; any other value dials the TCP port.
        int port = transport == 0 ? server.udp.getLocalPort() : server.tcp.getLocalPort();
        handler = new TunnelHandeler("127.0.0.1", port, "7", transport, httpHost);
        handler.tunnelReceiver = recorder;
        handler.startConnecting();
        // Runs the main looper for up to ten seconds until the connect reply has been handled.
        await(handler::isConnected);
        return handler;
    }

    /** The packets the server got of one type, and for SIP and AUDIO of one inner type. */
    List<byte[]> receivedOf(int type, int inner) {
        List<byte[]> found = new ArrayList<>();
        synchronized (server.received) {
            // A packet matches on the outer header type at offset 0. When inner is not negative,
            // it must also match the type of the second header at offset 2; passing -1 skips that
            // check.
            for (byte[] p : server.received)
                if (ByteUtil.header_getpacket_type(p, 0) == type && (inner < 0 || ByteUtil.header_getpacket_type(p, 2) == inner))
                    found.add(p);
        }
        return found;
    }

    @Test
    public void connectsAndPingsOverUdpAndTcp() throws Exception {
        connect(TRANSPORT_TYPE_UDP, "");
        assertTrue(recorder.events.contains("vpn 10.8.0.2"));
        // Awaited rather than asserted, because the strength report can arrive after isConnected
        // turns true.
        await(() -> recorder.events.contains("strength 5"));
        byte[] conn = receivedOf(TunnelHandeler.PACKET_CONN, -1).get(0);
        // The connect packet carries the user name "7" as the u32 value 7 at offset 6, followed by
        // the text ;vpn=1 at offsets 10 to 15.
        assertEquals(7, ByteUtil.byte_read_u32(conn, 6));
        assertEquals(";vpn=1", new String(conn, 10, 6));
        handler.disconnect();
        assertFalse(handler.isConnected());

        recorder.events.clear();
        // Over TCP, the host is sent first in an HTTP request head, and the server records it as
        // httpHost.
        connect(TRANSPORT_TYPE_TCP, "vpn.example");
        assertTrue(recorder.events.contains("vpn 10.8.0.3"));
        await(() -> recorder.events.contains("strength 5"));
        assertEquals("vpn.example", server.httpHost);
    }

    @Test
    public void vpnPacketGoesOutAndComesBack() throws Exception {
        connect(TRANSPORT_TYPE_TCP, "");
        // Fills 1400 bytes with 0, 1, …, 255, 0, …, so any shift or truncation shows up in the
        // comparison.
        byte[] packet = new byte[1400];
        for (int i = 0; i < packet.length; i++)
            packet[i] = (byte) i;
        handler.sendvpnpacket(packet, packet.length);
        await(() -> !recorder.packets.isEmpty());
        // The same bytes come back through onDataRecieved, which shows the header added on send is
        // stripped again on receive.
        assertArrayEquals(packet, recorder.packets.get(0));
    }

    @Test
    public void registersAndPlacesAndEndsACall() throws Exception {
        connect(TRANSPORT_TYPE_UDP, "");
        handler.setSipDetails("sip.example", "alice", "pw", "100");
        handler.setBalanceUrl("http://balance.example/?user=");
        handler.register();
        // Registration reports status 2 with the SIP user name appended to the balance URL.
        await(() -> recorder.events.contains("reg 2 http://balance.example/?user=alice"));
        assertTrue(handler.isRegistered());

        handler.sipInvite("5551234", false);
        // The server's 200 answer to the INVITE is reported as method 1, code 200, call 0, and the
        // handler then sends exactly one ACK.
        await(() -> recorder.events.contains("sip 1 200 0"));
        await(() -> receivedOf(TunnelHandeler.PACKET_SIP, TunnelHandeler.SIP_METHOD_ACK).size() == 1);

        // Ending call 0 reports a 200 for method 3 and produces a second ACK.
        handler.byeCall(0, 0, false);
        await(() -> recorder.events.contains("sip 3 200 0"));
        await(() -> receivedOf(TunnelHandeler.PACKET_SIP, TunnelHandeler.SIP_METHOD_ACK).size() == 2);

        // a BYE from the server is answered with 200 and ends the call
        byte[] bye = new byte[5];
        // Builds a 5-byte BYE by hand: an outer SIP header of length 3, an inner header with type
        // SIP_METHOD_BYE and length 0, then call id 4 as one byte.
        ByteUtil.byte_write_header(TunnelHandeler.PACKET_SIP, 3, bye, 0);
        ByteUtil.byte_write_header(TunnelHandeler.SIP_METHOD_BYE, 0, bye, 2);
        ByteUtil.byte_write_u8(4, bye, 4);
        // Called directly on the test thread, so onCallBye has already fired when the next line
        // runs.
        handler.dataReceived(bye, bye.length);
        assertTrue(recorder.events.contains("bye 4"));
        // The reply is a SIP packet whose inner header has type SIP_METHOD_BYE and 200 in its
        // 11-bit length field, followed by call id 4.
        await(() -> receivedOf(TunnelHandeler.PACKET_SIP, TunnelHandeler.SIP_METHOD_BYE).stream()
                .anyMatch(p -> ByteUtil.header_getpacket_len(p, 2) == 200 && p[4] == 4));
    }

    @Test
    public void rtpFramesGoOutInThreesAndComeBack() throws Exception {
        connect(TRANSPORT_TYPE_UDP, "");
        byte[][] frames = {{1, 2, 3}, {4, 5}, {6}, {7, 7}};
        // The last two arguments are the same for all three frames. The frames come back as three
        // separate frames, in the order they were sent.
        for (int i = 0; i < 3; i++)
            handler.sendRtpx(frames[i], frames[i].length, 5, 100);
        await(() -> recorder.frames.size() == 3);
        for (int i = 0; i < 3; i++)
            assertArrayEquals(frames[i], recorder.frames.get(i));

        // silence flushes a part batch; with nothing buffered it sends silence itself
        handler.sendRtpx(frames[3], frames[3].length, 5, 101);
        handler.sendRTPSilence(5, 0);
        await(() -> recorder.frames.size() == 4);
        assertArrayEquals(frames[3], recorder.frames.get(3));
        // Exactly one SILENCE packet reaches the server. The first sendRTPSilence flushed the
        // buffered fourth frame instead of sending silence, and only this second call, with
        // nothing buffered, sends silence.
        handler.sendRTPSilence(5, 0);
        handler.sendDTMF(5, '9');
        await(() -> receivedOf(TunnelHandeler.PACKET_AUDIO, TunnelHandeler.TUNNEL_TYPE_DTMF).size() == 1);
        assertEquals(1, receivedOf(TunnelHandeler.PACKET_AUDIO, TunnelHandeler.TUNNEL_TYPE_SILENCE).size());
        // The DTMF digit travels as its character code at offset 4, after both headers.
        assertEquals('9', receivedOf(TunnelHandeler.PACKET_AUDIO, TunnelHandeler.TUNNEL_TYPE_DTMF).get(0)[4]);
    }

    /**
     * A 13-byte connect reply with header length 11 produces no callback. A handler that never
     * connected then sends nothing on register.
     */
    @Test
    public void shortConnectReplyIsDroppedAndRegisterWaitsForTheTunnel() throws Exception {
        // Never started, so it has no open transport; dataReceived is called on it directly.
        TunnelHandeler idle = new TunnelHandeler("127.0.0.1", server.udp.getLocalPort(), "7", TRANSPORT_TYPE_UDP, "");
        idle.tunnelReceiver = recorder;
        byte[] reply = new byte[13];
        ByteUtil.byte_write_header(TunnelHandeler.PACKET_CONN, 11, reply, 0);
        ByteUtil.byte_write_u8(20, reply, 12);
        idle.dataReceived(reply, reply.length);
        idle.register();
        assertTrue(recorder.events.isEmpty());
        assertTrue(server.received.isEmpty());
    }
}
