/*
 * Holds a lazily created singleton and one shared Volley RequestQueue. The queue is built from the
 * given context on the first getRequestQueue call and reused after that. addToRequestQueue marks a
 * request with TAG and switches off its response caching.
 */
package com.beltalia.emissentry.app.enrollment;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * This is the class responsible for holding http requests
 */

public class RequestQueueManager {

    public static final String TAG = "f";
    private static RequestQueueManager instance;
    private static RequestQueue requestQueue;

    private RequestQueueManager() {

    }

    public static RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public static RequestQueue getRequestQueue(Context context) {
        // The context passed on the first call is the one the queue keeps; later contexts are
        // ignored.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        // Disable response caching for this request
        req.setShouldCache(false);
    }
}
