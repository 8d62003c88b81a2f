// Stand-in for the PLDroid player's AVOptions: named integer options handed to the player.
package com.pili.pldroid.player;

import java.util.HashMap;

public class AVOptions {
    private final HashMap<String, Integer> values = new HashMap<>();

    public void setInteger(String name, int value) {
        values.put(name, value);
    }

    public int getInteger(String name, int defaultValue) {
        Integer value = values.get(name);
        return value == null ? defaultValue : value;
    }
}
