// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** An array that JavaScript passes to a native method. */
public interface ReadableArray {
    double getDouble(int index);
}
