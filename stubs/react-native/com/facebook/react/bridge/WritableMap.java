// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** A map that a native module fills for JavaScript. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
