// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** A ReadableArray of numbers held in Java alone, as the host passes a JavaScript array. */
public class JavaOnlyArray implements ReadableArray {
    private final double[] values;

    private JavaOnlyArray(double[] values) {
        this.values = values;
    }

    public static JavaOnlyArray of(double... values) {
        return new JavaOnlyArray(values.clone());
    }

    @Override
    public double getDouble(int index) {
        return values[index];
    }
}
