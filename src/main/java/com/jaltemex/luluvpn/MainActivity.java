/*
 * Runs the sign-in screen that starts and stops the VPN tunnel. A click on the button reads the
 * user name, password, pin and chosen network. On the first connect, getMainTunnel fetches the
 * tunnel server's ip, port and path as JSON and caches them in fields; vpnDetails then posts a
 * form with the credentials, operator codes and device id to that server. A result code of 1 from
 * preferences.parseFromJson leads to VPN consent, and onActivityResult sends the START action to
 * EasyVpnService. While connected, the same button goes to the else branch, which sends a logout
 * form and the STOP action. The activity also registers itself with the Statistic singleton to
 * show byte counters.
 */
package com.jaltemex.luluvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Statistic.OnStatistics so the shared Statistic instance can push byte counts here;
 * onCreate registers and onDestroy unregisters.
 */
public class MainActivity extends AppCompatActivity implements Statistic.OnStatistics {
    /**
     * Set true after a successful connect response and back to false on declined consent or
     * logout; together with the button text and logoutStatus it decides whether a click connects
     * or disconnects.
     */
    boolean isTextChanged = false;

    private EditText txtUserName, txtPassword, txt_pin;
    private Button btnConnect;

    AlertDialog.Builder alertDialogBuilder;
    ArrayAdapter<String> adapter;
    /**
     * Replaced by a fresh main-looper Handler on every byte callback, so it holds no lasting
     * state.
     */
    Handler mHandler;
    /**
     * Log sink shared with LogActivity's menu entry; the calls below pass level 0 for progress and
     * 1 for failures.
     */
    MyDatabaseHelper helper;

    TextView byte_in, byte_out, expired_date, txt_status;

    /**
     * Filled only when the network operator string is non-empty, so it keeps its previous value (0
     * on first use) otherwise.
     */
    int mcc;

    private ViewPager viewPager;
    String uuid;
    RequestQueue requestQueue;
    /**
     * Order must match the cases in onItemSelected, which map positions 0 to 2 onto these same
     * strings.
     */
    String[] networkName = {"WIFI", "Etisalat", "DU"};
    SettingPreferences preferences;
    Statistic statistic;
    private Spinner spinner;
    /**
     * Stays empty until the spinner reports a selection, and is sent as the record form field.
     */
    String record = "";
    String userName, password,
            pin, app = "easytunnel-ssl";
    /**
     * Both stay null until getMainTunnel's response fills them; later connects reuse them, so the
     * lookup runs at most once per activity instance.
     */
    String easyTunnel_ip, path;
    /**
     * easyTunnel_port stays 0 until the lookup succeeds; 0 together with a null ip is what
     * triggers the lookup.
     */
    int mnc, easyTunnel_port;
    /**
     * 0 normally; the disconnect branch sets it to 1 so the logout form carries logout=1, and the
     * posted UI reset returns it to 0.
     */
    int logoutStatus = 0;

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Locks the screen to portrait, so rotation does not recreate the activity and drop the
        // cached tunnel fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        final PermissionsManager permissionsManager = PermissionsManager.getInstance();
        // Both callbacks are empty, so the screen carries on the same way whether permissions are
        // granted or denied.
        permissionsManager.requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(String permission) {
            }
        });

        txtUserName = findViewById(R.id.editUserId_lulu);
        txtPassword = findViewById(R.id.editPassword_lulu);
        btnConnect = findViewById(R.id.btnConnect_lulu);
        spinner = findViewById(R.id.networkList_lulu);
        byte_in = findViewById(R.id.byte_in_Text_lulu);
        byte_out = findViewById(R.id.byte_out_Text_lulu);
        txt_pin = findViewById(R.id.edit_pin_lulu);
        expired_date = findViewById(R.id.expired_date);
        txt_status = findViewById(R.id.txt_status_lulu);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, networkName);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                // Positions outside 0 to 2 leave record unchanged; onNothingSelected also keeps
                // the last value.
                switch (which) {
                    case 0:
                        record = "WIFI";
                        break;
                    case 1:
                        record = "Etisalat";
                        break;
                    case 2:
                        record = "DU";
                        break;

                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }


        });

        // These singletons are built on the application context, so they outlive this activity.
        preferences = SettingPreferences.getInstance(getApplicationContext());
        statistic = Statistic.getInstance(getApplicationContext());
        helper = MyDatabaseHelper.getInstance(getApplicationContext());
        requestQueue = Volley.newRequestQueue(this);
        // Registers for byte callbacks; onDestroy clears it only if it still points here.
        statistic.onStatistics = this;

        // Restore the saved credentials
        txtUserName.setText(preferences.getUserName());
        txtPassword.setText(preferences.getPassword());
        txt_pin.setText(preferences.getPin());

        // One handler serves both connect and disconnect; the branch is chosen from the button
        // text and the two flags.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Copied into fields as well as locals so the asynchronous getMainTunnel response
                // can pass them to vpnDetails later.
                userName = txtUserName.getText().toString();
                password = txtPassword.getText().toString();
                pin = txt_pin.getText().toString();
                System.out.println("username password and pin " + userName);
                // A pin alone is enough; otherwise both user name and password are needed
                if (pin.isEmpty() && (userName.isEmpty() || password.isEmpty())) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "username password or  pin empty ", Toast.LENGTH_LONG).show();
                    return;
                }
                helper.addLog(0, "Start Connecting");
                System.out.println("username password and pin >>" + userName);

                // Connect only when the button reads exactly "Connect", no session is marked
                // active and no logout is pending; after success the button shows
                // R.string.connected, so the next click takes the else branch.
                if (btnConnect.getText().toString().equals("Connect") && !isTextChanged && logoutStatus == 0) {

                    helper.addLog(0, "Connecting in process");

                    try {

                        // Example: an operator string "31026" gives substring(0,3) = "310", so mcc
                        // 310, and substring(3) = "26", so mnc 26. A parse failure falls into the
                        // catch, which only logs, and mcc and mnc keep their old values.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            String simOperator = telephonyManager.getNetworkOperator();
                            if (!TextUtils.isEmpty(simOperator)) {
                                // The operator code is the three digit MCC followed by the MNC
                                mcc = Integer.parseInt(simOperator.substring(0, 3));
                                mnc = Integer.parseInt(simOperator.substring(3));
                                Log.e("Log", "Telephone Code " + simOperator + "  " + mcc + " " + mnc);
                            }
                        }


                    } catch (Exception e) {
                        System.out.println("Error from Telephony Number" + e);
                        // Posts the log write to the main looper; the request below still goes
                        // ahead with the old mcc and mnc.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                helper.addLog(1, "Not identified Network");
                            }
                        });
                    }
                    // The device's ANDROID_ID, sent as the uuid form field on both connect and
                    // logout.
                    uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    System.out.println("username password and pin 3 " + userName + " " + uuid);

                    helper.addLog(0, "Trying get tunnel info " + app);
                    // First connect: no cached ip and port, so the lookup runs and its response
                    // calls vpnDetails. Later connects skip straight to vpnDetails with the cached
                    // values.
                    if (easyTunnel_ip == null && easyTunnel_port == 0) {
                        getMainTunnel();
                    } else {
                        vpnDetails(userName, password, pin, mnc, mcc, record, easyTunnel_ip, easyTunnel_port, path, uuid, logoutStatus);
                    }

                    // Saved as soon as the request is queued, before the server answers, so values
                    // the server rejects are still restored on the next launch.
                    preferences.setUserName(userName);
                    preferences.setPassword(password);
                    preferences.setPin(pin);

                } else {

                    // Set before the logout form is built so it carries logout=1; the runnable
                    // below resets it after the stop is sent.
                    logoutStatus = 1;
                    if (logoutStatus != 0) {
                        System.out.println("Logout status " + logoutStatus);
                        if (!easyTunnel_ip.isEmpty() || easyTunnel_port != 0) {
                            vpnDetailsLogout(userName, password, pin, mnc, mcc, record, easyTunnel_ip, easyTunnel_port, path, uuid, logoutStatus);
                            // The STOP action and the reset to the Connect state are posted
                            // without waiting for the logout response, so the local tunnel stops
                            // whatever the server answers.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    startService(getServiceIntent().setAction("com.jaltemex.luluvpn.STOP"));
                                    btnConnect.setText("Connect");
                                    System.out.println("Sevivice Destroy Method Called ");
                                    btnConnect.setBackgroundResource(R.drawable.background_login2);
                                    isTextChanged = false;
                                    logoutStatus = 0;
                                    System.out.println("Logout Status  " + logoutStatus);
                                }
                            });
                        }

                    }
                }

            }
        });


        // Shown only when preferences.CheckedOnline() is false. "Connect" opens Wi-Fi settings,
        // "Work offline" only dismisses, and any failure while showing the dialog is printed and
        // ignored.
        if (!preferences.CheckedOnline()) {

            try {
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("EasyTunnel");
                alertDialogBuilder.setMessage("You need a network connection to \n use this application.Please turn on \n mobile network or WI-FI in settings");
                alertDialogBuilder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setNegativeButton("Work offline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Asks the lookup server for the tunnel address for app. On success it caches ip, port and
     * path and calls vpnDetails with the current field values. A missing key ends in a
     * JSONException that is only logged. A network error is only logged too, so the button stays
     * on Connect and the next click runs the lookup again.
     */
    private void getMainTunnel() {
        String url = "https://auth-server.example/?app=" + app;
        JsonObjectRequest json = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object jsonResponse) {

                        helper.addLog(0, " Main tunnel server response " + jsonResponse.toString());
                        System.out.println(" Main tunnel server response " + jsonResponse.toString());
                        try {


                            // Re-parses the response's text into a JSONObject. getString and
                            // getInt throw when a key is absent, which ends this attempt in the
                            // catch below.
                            JSONObject obj = new JSONObject(jsonResponse.toString());
                            easyTunnel_ip = obj.getString("ip");
                            easyTunnel_port = obj.getInt("port");
                            path = obj.getString("path");
                            System.out.println(" Json response from server    " + easyTunnel_ip + " " + easyTunnel_port + "  " + path);

                            if (easyTunnel_ip != null) {
                                vpnDetails(userName, password, pin, mnc, mcc, record, easyTunnel_ip, easyTunnel_port, path, uuid, logoutStatus);
                            } else {
                                helper.addLog(1, "Exception from  tunnel server");
                            }

                        } catch (JSONException e) {
                            System.out.println("Exception from main tunnel " + e.getMessage());
                            helper.addLog(1, "Exception from main tunnel " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                helper.addLog(1, "An Error occurred while making the request" + volleyError.getMessage());
                System.out.println("An Error occurred while making the request" + volleyError.getMessage());
            }
        });

        requestQueue.add(json);
    }


    /**
     * Posts the connect form to the tunnel server and reacts to the result code. All values come
     * in as parameters, so getParams sends what the fields held at call time, not what they hold
     * when Volley builds the body.
     */
    private void vpnDetails(final String userName, final String password, final String pin, final int mnc, final int mcc, final String record,
                            final String easytunnel_ip, final int easytunnel_port, final String path, final String uuid, final int logoutStatus) {
        int port = 443;
        // The form carries the credentials, so it always goes over https; port 443 is left out of the URL
        String portSuffix = ":" + easytunnel_port;

        if (easytunnel_port == port) {
            portSuffix = "";
        }
        String url = "https://" + easytunnel_ip + portSuffix + path;
        System.out.println(" URL is >>>>>>> " + url);
        helper.addLog(0, " Requesting vpn details ");
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            helper.addLog(0, "Response from Server  " + response);
                            System.out.println("Response from Server " + response);
                            // parseFromJson turns the body into an int code; only 1 counts as
                            // success, and any other code is logged as a mismatch with the UI left
                            // unchanged.
                            int result_code = preferences.parseFromJson(response);
                            helper.addLog(0, " Result Code  " + result_code + "  ");
                            System.out.println("Result Code  " + result_code);
                            if (result_code == 1) {
                                // VpnService.prepare returns an intent when the user still has to
                                // grant VPN consent and null when consent already exists. In the
                                // null case, onActivityResult is called directly with RESULT_OK so
                                // both cases reach the same START path.
                                Intent vpnIntent = VpnService.prepare(MainActivity.this);
                                if (vpnIntent != null)
                                    startActivityForResult(vpnIntent, 0);
                                else {
                                    onActivityResult(0, RESULT_OK, null);
                                    helper.addLog(0, " VPN START   ");
                                }
                                // The button turns to connected at once, before consent is known;
                                // if consent is declined, onActivityResult puts it back to
                                // Connect.
                                btnConnect.setText(R.string.connected);
                                btnConnect.setBackgroundResource(R.drawable.background_login);
                                isTextChanged = true;
                                helper.addLog(0, " VPN Connected  ");
                                // Read back from preferences after parseFromJson, so it shows
                                // whatever expiry value the preferences hold at that point.
                                String date = preferences.getExpired_date();
                                expired_date.setText("Pin will Expire " + date);
                                txt_status.setText("Connected");

                            } else {
                                helper.addLog(1, " Username password Or Pin no match   " + result_code + "  ");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures only reach logcat, not the helper log, and the button stays
                            // on Connect.
                            if (error != null) {
                                Log.d("Error.Response", String.valueOf(error.getMessage()));
                            }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", userName);
                    params.put("pass", password);
                    params.put("pin", pin);
                    params.put("mnc", String.valueOf(mnc));
                    params.put("mcc", String.valueOf(mcc));
                    params.put("record", record);
                    params.put("ip", easytunnel_ip);
                    params.put("port", String.valueOf(easytunnel_port));
                    params.put("path", path);
                    params.put("uuid", uuid);
                    params.put("logout", String.valueOf(logoutStatus));
                    return params;
                }
            };
            requestQueue.add(stringRequest);


        } catch (Exception e) {
            helper.addLog(1, " An Error occurred while making the request 2" + e.getMessage());
        }

    }

    // Sends the logout request to the tunnel server
    private void vpnDetailsLogout(final String userName, final String password, final String pin, final int mnc, final int mcc, final String record,
                                  final String easytunnel_ip, final int easytunnel_port, final String path, final String uuid, final int logoutStatus) {
        // Builds the URL with the same rule as vpnDetails, so logout reaches the same tunnel
        // server that accepted the connect.
        int port = 443;
        // The form carries the credentials, so it always goes over https; port 443 is left out of the URL
        String portSuffix = ":" + easytunnel_port;

        if (easytunnel_port == port) {
            portSuffix = "";
        }
        String url = "https://" + easytunnel_ip + portSuffix + path;
        System.out.println(" URL is >>>>>>> " + url);
        helper.addLog(0, " Requesting vpn details log out");
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            helper.addLog(0, "Response from Server  " + response);
                            System.out.println("Response from Server " + response);
                            int result_code = preferences.parseFromJson(response);
                            helper.addLog(0, " Result Code  " + result_code + "  ");
                            System.out.println("Result Code  " + result_code);
                            // A code other than 1 marks the status text Disconnected; a code of 1
                            // leaves the text as it was.
                            if (result_code != 1) {
                                txt_status.setText("Disconnected");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null) {
                                // Logged only. The STOP action has already been sent from the
                                // click handler, so a failed logout does not keep the tunnel
                                // running.
                                Log.d("Error.Response", String.valueOf(error.getMessage()));
                            }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", userName);
                    params.put("pass", password);
                    params.put("pin", pin);
                    params.put("mnc", String.valueOf(mnc));
                    params.put("mcc", String.valueOf(mcc));
                    params.put("record", record);
                    params.put("ip", easytunnel_ip);
                    params.put("port", String.valueOf(easytunnel_port));
                    params.put("path", path);
                    params.put("uuid", uuid);
                    params.put("logout", String.valueOf(logoutStatus));
                    return params;
                }
            };
            requestQueue.add(stringRequest);


        } catch (Exception e) {
            helper.addLog(1, " An Error occurred while making the request 2" + e.getMessage());
        }

    }


    /**
     * The request code is not checked. Every result, including the direct call from vpnDetails, is
     * treated as the VPN consent answer.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result == RESULT_OK) {

            // Starts EasyVpnService with the START action; the service picks up the connection
            // settings that parseFromJson stored.
            startService(getServiceIntent().setAction("com.jaltemex.luluvpn.START"));
            System.out.println("Service Start 1");

        } else {
            // VPN consent declined: no service runs, so the form goes back to Connect
            btnConnect.setText("Connect");
            btnConnect.setBackgroundResource(R.drawable.background_login2);
            isTextChanged = false;
            txt_status.setText("Disconnected");
        }
    }

    /**
     * Explicit intent to EasyVpnService; callers add the START or STOP action, which the service
     * tells apart.
     */
    private Intent getServiceIntent() {

        System.out.println("Service Start 2");

        return new Intent(this, EasyVpnService.class);
    }

    @Override
    protected void onDestroy() {
        // Clears the listener only if it still points here, so a newer instance's registration on
        // the shared Statistic is kept.
        if (statistic.onStatistics == this)
            statistic.onStatistics = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // do not finish.
        moveTaskToBack(true);
    }

    /**
     * Posts to the main looper so callers on any thread can show the toast.
     */
    public void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onByteIn(final long byteIn) {
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                byte_in.setText("Upload" + " " + "\u2191" + "  " + byteIn);
                System.out.println("Uploaded Speed " + byteIn);
            }
        });
    }

    @Override
    public void onByteOut(final long byteOut) {
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                byte_out.setText("Download" + " " + "\u2193" + byteOut);
                System.out.println("Downloaded  Speed " + byteOut);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.log) {
            startActivity(new Intent(this, LogActivity.class));
        }
        return true;
    }


}
