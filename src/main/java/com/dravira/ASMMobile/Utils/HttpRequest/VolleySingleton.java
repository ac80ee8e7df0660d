package com.dravira.ASMMobile.Utils.HttpRequest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dravira.ASMMobile.BuildConfig;

/**
 * One request queue for the whole app.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // the application context, so the queue does not hold on to an activity
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Only the first caller's context builds the queue; later contexts are ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    /**
     * The service address setting (system property asm.service.url, else the build's) followed by
     * the method name.
     */
    public static String getAbsoluteUrl(String method) {
        // The property is read on every call, so setting it after start-up still redirects later
        // requests. No separator is added between the address and the method.
        return System.getProperty("asm.service.url", BuildConfig.SERVICE_URL) + method;
    }
}
