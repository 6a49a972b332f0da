// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** The JavaScript promise that a native method settles. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
