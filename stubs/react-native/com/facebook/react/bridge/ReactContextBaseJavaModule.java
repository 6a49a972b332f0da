// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/** A native module that holds the context it was made for. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
