package com.app.huibo.utils;

/**
 * 网络请求前的准备
 */
public class NetworkUtils {

    /**
     * Called on a worker thread before each Apache HttpClient request. That client needs no global
     * setup, so there is nothing to do here.
     */
    public static void prepareRequest() {
    }
}
