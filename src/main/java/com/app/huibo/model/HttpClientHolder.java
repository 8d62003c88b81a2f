/*
 * Static slot for a shared Volley RequestQueue; getClient returns null until setClient has been
 * called.
 */
package com.app.huibo.model;

import com.android.volley.RequestQueue;

public class HttpClientHolder {

    private static RequestQueue client = null;

    public static RequestQueue getClient() {
        return client;
    }

    public static void setClient(RequestQueue client) {
        HttpClientHolder.client = client;
    }

}
