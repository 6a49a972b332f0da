// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A WritableMap held in Java alone; it prints as its entries. */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, String> entries = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        entries.put(key, value);
    }

    @Override
    public String getString(String name) {
        return entries.get(name);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
