package com.app.huibo.db;

/**
 * Pairs a numeric code with a display name; there are no setters, and only the name has a getter.
 */
public class CodeName  {
    private int code;
    private String name;

    public CodeName(int code, String name) {
        this.code = code;
        this.name = name;
    }


    public String getName() {
        return name;
    }
}
