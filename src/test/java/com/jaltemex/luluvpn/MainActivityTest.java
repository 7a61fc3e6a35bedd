/*
 * Tests MainActivity's sign-in screen against an AccountServerStub on port 9000. It covers saved
 * credentials and permission requests at launch, the offline dialog, the empty-form toast, a
 * refused sign-in written to the log, a paid sign-in that starts and stops EasyVpnService, a
 * declined VPN consent, and the traffic counters. setUp clears the app singletons before each
 * test. logScreen opens LogActivity through the menu to read the log lines exactly as the user
 * sees them.
 */
package com.jaltemex.luluvpn;

import static com.jaltemex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltemex.TestSupport;
import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;
import com.jaltemex.stubs.AccountServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    AccountServerStub account;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The same 9000 is read back as the stored tunnel port after the paid sign-in.
        account = new AccountServerStub(9000, 1, "");
    }

    @After
    public void tearDown() {
        account.close();
    }

    /**
     * Stored in the field so that view and logScreen read from the latest activity.
     */
    MainActivity launch() {
        return activity = StartApp.launch(account);
    }

    TextView view(int id) {
        return activity.findViewById(id);
    }

    List<String> logScreen() {
        // Each call builds a new LogActivity, which reads the log anew, so await can poll this
        // method until a line appears.
        shadowOf(activity).clickMenuItem(R.id.log);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        ListView list = log.findViewById(R.id.log_list);
        // Reads the lines through the adapter, in the order getLogs returned them.
        String[] lines = new String[list.getAdapter().getCount()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = (String) list.getAdapter().getItem(i);
        return Arrays.asList(lines);
    }

    @Test
    public void launchShowsSavedCredentialsAndAsksForPermissions() {
        SettingPreferences saved = SettingPreferences.getInstance(RuntimeEnvironment.getApplication());
        saved.setUserName("alice");
        saved.setPassword("secret");
        saved.setPin("1234");
        launch();
        // The form is filled from the stored user, password and PIN.
        assertEquals("alice", view(R.id.editUserId_lulu).getText().toString());
        assertEquals("secret", view(R.id.editPassword_lulu).getText().toString());
        assertEquals("1234", view(R.id.edit_pin_lulu).getText().toString());
        // Launch asks for INTERNET and ACCESS_NETWORK_STATE and shows no alert dialog.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.INTERNET));
        assertTrue(asked.contains(Manifest.permission.ACCESS_NETWORK_STATE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineLaunchOffersWifiSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // With both permissions granted and no active network, launch shows the offline dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Work offline", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens the system Wi-Fi settings; idle runs the work the click posted
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void emptyFormOnlyToastsAndRefusedSignInIsLogged() throws Exception {
        launch();
        view(R.id.btnConnect_lulu).performClick();
        // Matched character for character, including the double space and the trailing space.
        assertEquals("username password or  pin empty ", ShadowToast.getTextOfLatestToast());
        // An empty form logs nothing.
        assertTrue(logScreen().isEmpty());

        // With only the PIN filled, the server refuses the sign-in, and the log line ends with
        // status 2 and its trailing spaces.
        view(R.id.edit_pin_lulu).setText("1234");
        view(R.id.btnConnect_lulu).performClick();
        await(() -> logScreen().stream().anyMatch(l -> l.endsWith("ERROR  Username password Or Pin no match   2  ")));
        assertTrue(logScreen().stream().anyMatch(l -> l.endsWith("INFO Start Connecting")));
        // The PIN is sent as the form field pin.
        assertEquals("1234", account.lastForm.get("pin"));
        assertEquals("Connect", view(R.id.btnConnect_lulu).getText().toString());
        // A tunnel address is stored even though the sign-in was refused, and no service is
        // started.
        assertEquals("203.0.113.45", SettingPreferences.getInstance(activity).gettunnel_ip());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void paidSignInStartsTheVpnAndDisconnectStopsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Operator 42402 is split into mcc 424 and mnc 2 in the sign-in form, the leading zero of
        // 02 dropped.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("42402");
        // A null prepare result means VPN consent is already given, so no consent screen is
        // started.
        ShadowVpnService.setPrepareResult(null);
        // Marks the PIN used below as paid on the account server.
        account.markPaid("1234");
        launch();
        ((Spinner) activity.findViewById(R.id.networkList_lulu)).setSelection(2);
        // Lets the spinner selection settle; choosing the third entry sends record DU in the
        // sign-in form.
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.editUserId_lulu).setText("alice");
        view(R.id.edit_pin_lulu).setText("1234");
        view(R.id.btnConnect_lulu).performClick();

        // Both the status text and the button read Connected once the paid reply has been handled.
        await(() -> "Connected".equals(view(R.id.txt_status_lulu).getText().toString()));
        assertEquals("Connected", view(R.id.btnConnect_lulu).getText().toString());
        assertEquals("DU", account.lastForm.get("record"));
        assertEquals("424", account.lastForm.get("mcc"));
        assertEquals("2", account.lastForm.get("mnc"));
        // The sign-in request sends logout 0, and the later disconnect sends logout 1 together
        // with uuid device-1.
        assertEquals("0", account.lastForm.get("logout"));
        SettingPreferences settings = SettingPreferences.getInstance(context);
        assertEquals("Pin will Expire " + settings.getExpired_date(), view(R.id.expired_date).getText().toString());
        // The paid reply set the tunnel to the local address on port 9000 and kept the user and
        // PIN entered.
        assertEquals("127.0.0.1", settings.gettunnel_ip());
        assertEquals(9000, settings.gettunnel_port());
        assertEquals("alice", settings.getUserName());
        assertEquals("1234", settings.getPin());
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.jaltemex.luluvpn.START", start.getAction());
        assertEquals(EasyVpnService.class.getName(), start.getComponent().getClassName());

        // A second click on the same button disconnects: it sends STOP, and the button returns to
        // Connect.
        view(R.id.btnConnect_lulu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.jaltemex.luluvpn.STOP", shadowOf(activity.getApplication()).getNextStartedService().getAction());
        assertEquals("Connect", view(R.id.btnConnect_lulu).getText().toString());
        await(() -> "Disconnected".equals(view(R.id.txt_status_lulu).getText().toString()));
        assertEquals("1", account.lastForm.get("logout"));
        assertEquals("device-1", account.lastForm.get("uuid"));
    }

    @Test
    public void declinedVpnConsentLeavesTheFormDisconnected() throws Exception {
        // A non-null prepare intent means consent must be asked for, so the activity starts that
        // intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        account.markPaid("1234");
        launch();
        view(R.id.edit_pin_lulu).setText("1234");
        view(R.id.btnConnect_lulu).performClick();
        await(() -> "Connected".equals(view(R.id.txt_status_lulu).getText().toString()));
        // Skips the other activities started for a result until it reaches the consent intent.
        Intent consent;
        do
            consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!"android.net.vpn.PREPARE".equals(consent.getAction()));
        // Cancelling the consent resets the button and status and starts no service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Connect", view(R.id.btnConnect_lulu).getText().toString());
        assertEquals("Disconnected", view(R.id.txt_status_lulu).getText().toString());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void countersShowStatisticAndBackKeepsTheActivity() {
        launch();
        Statistic statistic = Statistic.getInstance(activity);
        // setByte_in feeds the Upload label and setByte_out feeds the Download label, each showing
        // the raw byte count.
        statistic.setByte_in(1500);
        statistic.setByte_out(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The two labels are spaced differently, and each is matched exactly.
        assertEquals("Upload \u2191  1500", view(R.id.byte_in_Text_lulu).getText().toString());
        assertEquals("Download \u2193300", view(R.id.byte_out_Text_lulu).getText().toString());

        // Pressing Back leaves the activity running rather than finishing it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
