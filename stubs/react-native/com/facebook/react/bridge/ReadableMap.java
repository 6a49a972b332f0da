// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** A map that JavaScript or the host reads. */
public interface ReadableMap {
    String getString(String name);
}
