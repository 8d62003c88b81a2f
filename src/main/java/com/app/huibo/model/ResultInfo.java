/*
 * Plain holder for a parsed JSON response with a code, a message and a data string; data can be
 * set but has no getter here.
 */
package com.app.huibo.model;

/**
 * json返回结果
 */

public class ResultInfo {

    private int code;

    private String message;

    private String data;


    public int getCode() {

        return code;
    }

    public void setCode(int code) {

        this.code = code;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public void setData(String data) {

        this.data = data;
    }

}
