// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The app's Context as React Native hands it to native modules. Events that a module emits reach
 * the emitter of whoever created the context.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        super(base);
        this.eventEmitter = eventEmitter;
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(eventEmitter);
    }
}
