package com.pn.sdk.utils;

import java.util.HashMap;

/**
 * String key/value pairs handed to new JSONObject(Map).
 */
public class Parameter extends HashMap<String, String> {

    public Parameter() {
        super();
    }

    public void add(String key, String value) {
        put(key, value);
    }
}
