/*
 * Runs EasyVpnService end to end against TunnelServerStub over TCP, with
 * VpnService.Builder.establish shadowed to open a temporary file as the interface. The file starts
 * with one device packet. The service reads that packet into the tunnel, it comes back, and the
 * service writes it after the original, so the file ends up holding the packet twice. The test
 * then checks the byte counters and the HTTP host, and that STOP disconnects the tunnel, stops the
 * service and makes the server receive a short type 1 packet.
 */
package com.jaltemex.luluvpn;

import static com.jaltemex.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.jaltemex.TestSupport;
import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;
import com.jaltemex.common.Tunnel.ByteUtil;
import com.jaltemex.stubs.TunnelServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyVpnServiceTest.ShadowBuilder.class)
public class EasyVpnServiceTest {

    /** The VPN interface is a file: the device's packet is in it, and what the service writes follows. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Set by the test before the service starts.
         */
        static File device;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Reading and writing share one descriptor and so one file offset. The service's read
            // takes bytes 0 to 59, and its write lands right after them at offset 60.
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void startCarriesPacketsThroughTheTunnelAndStopDisconnects() throws Exception {
        // Clears the singletons so that the Statistic listener and settings set below are the ones
        // the service uses.
        TestSupport.resetSingletons();
        // Index 0 holds the last byte-in total the listener reported, and index 1 the last
        // byte-out total.
        long[] counts = new long[2];
        Statistic.getInstance(RuntimeEnvironment.getApplication()).onStatistics = new Statistic.OnStatistics() {
            public void onByteIn(long in) { counts[0] = in; }
            public void onByteOut(long out) { counts[1] = out; }
        };
        byte[] packet = new byte[60];
        Arrays.fill(packet, (byte) 0x45);
        // The temporary file serves as the interface, with one 60-byte packet already in it.
        ShadowBuilder.device = File.createTempFile("tun", null);
        Files.write(ShadowBuilder.device.toPath(), packet);

        try (TunnelServerStub server = new TunnelServerStub(0, 0)) {
            SettingPreferences settings = SettingPreferences.getInstance(RuntimeEnvironment.getApplication());
            settings.setUserName("7");
            // Together with the server's TCP port, protocol 1 makes the service connect over TCP,
            // where the stored http_host is sent and checked below.
            assertEquals(1, settings.parseFromJson("{\"status\":1,\"expiry_date\":\"2027-01-01\",\"tunnel_ip\":\"127.0.0.1\","
                    + "\"tunnel_name\":\"office\",\"protocol\":1,\"tunnel_port\":" + server.tcp.getLocalPort() + ",\"http_host\":\"vpn.example\"}"));

            // Flags 0 and start id 1; the START action makes the service build and connect the
            // tunnel.
            ServiceController<EasyVpnService> controller = Robolectric.buildService(EasyVpnService.class,
                    new Intent("com.jaltemex.luluvpn.START")).create().startCommand(0, 1);
            EasyVpnService service = controller.get();
            // A length of 120 means the packet went out, came back and was written after the
            // original 60 bytes.
            await(() -> ShadowBuilder.device.length() == 2 * packet.length);
            assertArrayEquals(packet, Arrays.copyOfRange(Files.readAllBytes(ShadowBuilder.device.toPath()), packet.length, 2 * packet.length));
            // Both counters reach 60: byteOut counts the packet read from the file, and byteIn
            // counts the IP bytes written back without their header.
            await(() -> counts[0] == packet.length && counts[1] == packet.length);
            await(service.tunnel::isConnected);
            assertEquals("vpn.example", server.httpHost);

            // Sends STOP to the same service object, so it disconnects the tunnel that START
            // created.
            controller.withIntent(new Intent("com.jaltemex.luluvpn.STOP")).startCommand(0, 2);
            assertFalse(service.tunnel.isConnected());
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The server receives a 3-byte packet of type 1 whose third byte is 1.
            await(() -> server.received.stream().anyMatch(p -> ByteUtil.header_getpacket_type(p, 0) == 1 && p.length == 3 && p[2] == 1));
        }
    }
}
