/*
 * Checks how SettingPreferences.parseFromJson turns an account reply into stored settings, and
 * which keys Clear removes. Each check reads the SharedPreferences file userDetails directly to
 * see exactly what was written.
 */
package com.jaltemex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {
    SettingPreferences settings = new SettingPreferences(RuntimeEnvironment.getApplication());
    /**
     * Opens the same file that settings writes; mode 0 is MODE_PRIVATE.
     */
    SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", 0);

    @Test
    public void parseFromJsonStoresTheTunnelOnlyWhenPaidAndWhole() {
        // A reply with status 1 and every tunnel key returns 1 and stores the tunnel address and
        // port.
        assertEquals(1, settings.parseFromJson("{\"status\":1,\"expiry_date\":\"2027-01-01\",\"tunnel_ip\":\"127.0.0.1\","
                + "\"tunnel_name\":\"office\",\"protocol\":0,\"tunnel_port\":4000,\"http_host\":\"vpn.example\"}"));
        assertEquals("127.0.0.1", stored.getString("tunnel_ip", null));
        assertEquals(4000, stored.getInt("tunnel_port", 0));

        // Status 2 returns 2, and the status is still stored as given.
        assertEquals(2, settings.parseFromJson("{\"status\":2}"));
        assertEquals(2, stored.getInt("status", 0));

        // status 1 with a key missing: the status is stored, the tunnel stays as it was
        assertEquals(2, settings.parseFromJson("{\"status\":1,\"expiry_date\":\"2027-02-01\",\"tunnel_ip\":\"10.0.0.9\"}"));
        // The status 1 itself is stored, but neither tunnel_ip nor expiry_date changes, so a reply
        // with missing keys skips the whole tunnel update, not just the absent keys.
        assertEquals(1, stored.getInt("status", 0));
        assertEquals("127.0.0.1", settings.gettunnel_ip());
        assertEquals("2027-01-01", stored.getString("expiry_date", null));
        // Null and unparsable input both return 2 instead of throwing.
        assertEquals(2, settings.parseFromJson(null));
        assertEquals(2, settings.parseFromJson("not json"));
    }

    /**
     * Clear returns true and removes status, user, pass, tunnel_ip, tunnel_port and http_host,
     * while pin, tunnel_name, protocol and expiry_date remain in the file.
     */
    @Test
    public void clearRemovesOnlyItsSixKeys() {
        settings.setUserName("alice");
        settings.setPassword("secret");
        settings.setPin("1234");
        settings.parseFromJson("{\"status\":1,\"expiry_date\":\"2027-01-01\",\"tunnel_ip\":\"127.0.0.1\","
                + "\"tunnel_name\":\"office\",\"protocol\":0,\"tunnel_port\":4000,\"http_host\":\"vpn.example\"}");
        assertTrue(settings.Clear());
        for (String key : new String[]{"status", "user", "pass", "tunnel_ip", "tunnel_port", "http_host"})
            assertFalse(key, stored.contains(key));
        for (String key : new String[]{"pin", "tunnel_name", "protocol", "expiry_date"})
            assertTrue(key, stored.contains(key));
    }
}
