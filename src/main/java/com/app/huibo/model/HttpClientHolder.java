package com.app.huibo.model;

import com.a.a.m;

public class HttpClientHolder {

    /**
     * Null until setClient is called. getClient returns it as is.
     */
    private static m client = null;

    public static m getClient() {
        return client;
    }

    public static void setClient(m client) {
        HttpClientHolder.client = client;
    }

}
