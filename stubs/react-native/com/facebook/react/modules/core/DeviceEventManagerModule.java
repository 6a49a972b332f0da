// Stand-in for React Native's bridge (com.facebook.react): see bridge/Arguments.
package com.facebook.react.modules.core;

/** Holds the JavaScript module that receives a native module's events. */
public final class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
