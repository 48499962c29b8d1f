/*
 * Keeps a single Volley RequestQueue for all requests, built lazily by the synchronized
 * getInstance so that concurrent first calls still create only one. The constructor reads
 * NVContext.context, which must be set before the first call.
 */
package com.fennovan.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fennovan.NVContext;

/**
 * One Volley queue for the app, made from the application context on first use.
 */
public class DataService {

    private static DataService instance;
    private final RequestQueue requestQueue;

    private DataService() {
        requestQueue = Volley.newRequestQueue(NVContext.context.getApplicationContext());
    }

    public static synchronized DataService getInstance() {
        if (instance == null) {
            instance = new DataService();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }
}
