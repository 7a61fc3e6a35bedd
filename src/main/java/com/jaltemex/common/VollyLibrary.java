/*
 * Application subclass that exposes itself through getInstance once the platform calls onCreate,
 * and hands out one lazily built Volley RequestQueue for tagged network requests.
 */
package com.jaltemex.common;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VollyLibrary extends Application {
    private static VollyLibrary mInstance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance=this;
    }

    public static synchronized VollyLibrary getInstance(){
        if(mInstance==null)mInstance=new VollyLibrary();
        return mInstance;
    }

    public RequestQueue getRequestQueue(){
        // Built on first use with the application context and reused on every later call.
        if(requestQueue==null)requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    public void addToRequestQueue(Request request,String tag){
        // The tag lets cancelAllRequests drop every queued request that was added with the same
        // tag.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelAllRequests(String tag){getRequestQueue().cancelAll(tag);}
}
