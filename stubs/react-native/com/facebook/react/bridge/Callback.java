// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** A JavaScript function that native code calls back. */
public interface Callback {
    void invoke(Object... args);
}
