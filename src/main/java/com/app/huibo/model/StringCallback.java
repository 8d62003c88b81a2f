/*
 * Single-method callback that receives one string result.
 */
package com.app.huibo.model;

/**
 * 字符串结果回调
 */
public interface StringCallback {

    public void onResult(String result);
}
