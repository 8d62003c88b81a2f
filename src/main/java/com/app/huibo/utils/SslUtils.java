package com.app.huibo.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * https 连接用的 SocketFactory
 */
public class SslUtils {

    /**
     * The default factory: system trust store and hostname check.
     */
    public static SSLSocketFactory getSslSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }
}
