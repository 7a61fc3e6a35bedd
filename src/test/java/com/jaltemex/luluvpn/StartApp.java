package com.jaltemex.luluvpn;

import static com.jaltemex.TestSupport.await;

import android.provider.Settings;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.stubs.AccountServerStub;
import com.jaltemex.stubs.TunnelServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in its host here, Robolectric, against the stand-ins of stubs/.
 * MainActivity is launched as Android would launch it, a pin is entered and Connect pressed; the
 * account is unpaid, so the sign-in is refused and the app's log shows it.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * MainActivity, launched, with its request queue pointed at the account stand-in. The stand-in
     * speaks plain HTTP, so the queue plays its TLS end: https URLs are passed on to it and http
     * ones refused, as a server that takes credentials over TLS alone would.
     */
    static MainActivity launch(AccountServerStub account) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.requestQueue = Volley.newRequestQueue(activity, new HurlStack(url -> !url.startsWith("https://") ? null
                : url.replace("https://auth-server.example/", "http://127.0.0.1:" + account.port() + "/")
                        .replace("https://127.0.0.1:", "http://127.0.0.1:")));
        return activity;
    }

    @Test
    public void start() throws Exception {
        try (TunnelServerStub tunnel = new TunnelServerStub(0, 0);
             AccountServerStub account = new AccountServerStub(tunnel.tcp.getLocalPort(), 1, "")) {
            MainActivity activity = launch(account);
            ((TextView) activity.findViewById(R.id.edit_pin_lulu)).setText("1234");
            activity.findViewById(R.id.btnConnect_lulu).performClick();
            MyDatabaseHelper log = MyDatabaseHelper.getInstance(activity);
            await(() -> log.getLogs().stream().anyMatch(line -> line.contains("no match")));
            System.out.println("=== The app's log ===");
            log.getLogs().forEach(System.out::println);
            System.out.println("=== Button: " + ((TextView) activity.findViewById(R.id.btnConnect_lulu)).getText());
        }
    }
}
