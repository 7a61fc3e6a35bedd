/*
 * Keeps the tunnel account and connection settings in the private "userDetails" SharedPreferences
 * store, and mirrors them in plain fields so reads never touch the store. The constructor loads
 * every field except device_id once. Each setter writes its key with a blocking commit and then
 * updates the field, so the store and the field stay in step within one instance. parseFromJson
 * turns a server JSON reply into calls to those setters, CheckedOnline tests connectivity, and
 * Clear removes a subset of keys from the store. Callers that go through getInstance share one
 * instance.
 */
package com.jaltemex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class SettingPreferences {
	/**
	 * Built lazily by getInstance and guarded by that method's class lock.
	 */
	private static SettingPreferences sInstance;
	private SharedPreferences preferences;
    private Context mContext;

    /**
     * These are cached copies; getters return them rather than re-reading the store, so a second
     * instance made with the public constructor will not see writes made through another instance.
     */
    String userName,password,name,tunnel_ip,http_host,pin,expired_date;
    /**
     * device_id is never loaded from the store, so it reads 0 until setDevice_id runs on this same
     * instance.
     */
    int device_id,tunnel_port,protocol,status;
    public static synchronized SettingPreferences getInstance(Context context) {
        if (sInstance == null) {
            // The application context outlives any Activity passed in, so the long-lived singleton
            // does not keep a screen alive.
            sInstance = new SettingPreferences(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Key names read here must match the keys the setters write, or stored values will not survive
     * a restart.
     */
    public SettingPreferences(Context context) {
        mContext=context;
        // Missing keys fall back to the defaults below, so tunnel_port 8080, protocol 1 and
        // status 1 apply until a server response is stored.
        this.preferences =mContext.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        this.userName =preferences.getString("user","");
        this.password =preferences.getString("pass","");
        this.tunnel_ip =preferences.getString("tunnel_ip","203.0.113.45");
        this.tunnel_port =preferences.getInt("tunnel_port", 8080);
        this.protocol =preferences.getInt("protocol", 1);
        this.status =preferences.getInt("status", 1);
        this.http_host =preferences.getString("http_host","");
        this.name =preferences.getString("tunnel_name","");
        this.pin = preferences.getString("pin","");
        this.expired_date =preferences.getString("expiry_date","");
    }
    public String getExpired_date() {
        return expired_date;
    }

    public void setExpired_date(String expired_date) {
        // Every setter follows this pattern: commit writes synchronously and blocks the caller
        // until the write finishes, and only then is the cached field updated.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("expiry_date", expired_date);
        editor.commit();
        System.out.println("Data Show "+expired_date);
        this.expired_date = expired_date;
    }
    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pin", pin);
        editor.commit();
        this.pin = pin;
    }
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("status", status);
        editor.commit();
        this.status = status;
        System.out.println(" Status from Server "+status);
    }
    public String getHttp_host() {
        return http_host;
    }

    public void setHttp_host(String http_host) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("http_host", http_host);
        editor.commit();
        this.http_host = http_host;
    }


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        Log.e("username", "userName is " + userName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", userName);
        editor.commit();
        this.userName = userName;
    }
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        Log.e("password", "password is set");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pass", password);
        editor.commit();
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        Log.e("name", "Name " + name);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tunnel_name", name);
        editor.commit();
        this.name = name;
    }

    public String gettunnel_ip() {
        return tunnel_ip;
    }

    public void settunnel_ip(String tunnel_ip) {
        Log.e("password", "Tunnel Ip  is " + tunnel_ip);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tunnel_ip", tunnel_ip);
        editor.commit();
        this.tunnel_ip = tunnel_ip;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("protocol", protocol);
        editor.commit();
        this.protocol = protocol;
    }
    public int gettunnel_port() {
        return tunnel_port;
    }

    public void settunnel_port(int tunnel_port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tunnel_port", tunnel_port);
        editor.commit();
        this.tunnel_port = tunnel_port;
    }

    public int getDevice_id() {
        return device_id;
    }
    public void setDevice_id(int device_id) {
        // Stored under the key "uuid", which the constructor never reads back.
        preferences.edit().putInt("uuid", device_id).commit();
        this.device_id = device_id;
    }
    /**
     * Returns 1 only when the reply has status 1 and every tunnel field parses, and 2 otherwise.
     * Status is saved before the check, so {"status":0} saves status 0 and returns 2 with the
     * tunnel settings untouched. Null input returns 2 without writing anything.
     */
    public int parseFromJson(String json) {
        int responseCode=2; // 2 for Fail
        try {
            if (json != null) {
                Log.e("Response here ", "Response from url 1>>>>>>: " + json);
                // Malformed JSON throws here and ends in the catch block, which leaves the result
                // at 2.
                JSONObject j = new JSONObject(json);
                Log.e("Response here ", "Response from url 2>>>>>>: " );
                int status = j.getInt("status");
                // Saved even when it is not 1, so getStatus always reflects the latest parsed
                // server answer.
                setStatus(status);
                System.out.println("Status from  "+status);
                if(status==1){
                // Every field is read before any is saved, so a missing or unconvertible key
                // throws before the setters below run, and a partial reply never mixes old and new
                // tunnel settings.
                String expired_date=j.getString("expiry_date");
                System.out.println(" Expired date  "+expired_date);
                    String tunnel_ip = j.getString("tunnel_ip");
                System.out.println("Tunnel Ip  "+tunnel_ip);

                    String tunnelName = j.getString("tunnel_name");
                System.out.println("Tunnel Name  "+tunnelName);
                    int protocol = j.getInt("protocol");
                System.out.println("Tunnel protocol  "+protocol);
                    int tunnel_port = j.getInt("tunnel_port");
                System.out.println("Tunnel port  "+tunnel_port);
                    String http_host = j.getString("http_host");
                System.out.println(" Http host  "+http_host);

                System.out.println("Json Value of "+" tunnel_ip "+tunnel_ip+"Port "+tunnel_port+"  Protocol "+protocol+" "+expired_date);
                    // Each setter commits on its own, so these six calls are six separate blocking
                    // disk writes.
                    settunnel_ip(tunnel_ip);
                    setName(tunnelName);
                    settunnel_port(tunnel_port);
                    setProtocol(protocol);
                    setHttp_host(http_host);
                    setExpired_date(expired_date);

                responseCode=1;  // 1 for Success
                }
                else {
                    responseCode=2;

                }
            }//end if

        } catch (Exception e) {
            System.out.println("Error from the tunnel_ip "+e);
        }
        return responseCode;
    }// end method


    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available. Otherwise it shows a long Toast, which must be created on a thread with a Looper,
     * such as the main thread.
     */
    public boolean CheckedOnline(){
        boolean OnlineStatus=false;
        ConnectivityManager con_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is why null is
        // checked first.
        NetworkInfo networkInfo = con_manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable())
            OnlineStatus = true;
        else{
            OnlineStatus=false;
            Toast.makeText(mContext, " No Internet connection! Please Check Connection",Toast.LENGTH_LONG).show();
        }

        return OnlineStatus;

    }

    /**
     * Removes six keys, each with its own commit. The pin, expiry_date, tunnel_name, protocol and
     * uuid keys stay in the store, and the cached fields keep their old values until setters run
     * again. Always returns true.
     */
    public boolean Clear(){
        // Once removed, a newly built instance reads the constructor defaults instead, for example
        // tunnel_port 8080 and status 1.
        preferences.edit().remove("status").commit();
        preferences.edit().remove("user").commit();
        preferences.edit().remove("pass").commit();
        preferences.edit().remove("tunnel_ip").commit();
        preferences.edit().remove("tunnel_port").commit();
        preferences.edit().remove("http_host").commit();
        System.out.println("Call from Main Activity  ");

        return true;
    }

    }
