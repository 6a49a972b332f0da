// Stand-in for React Native's bridge (com.facebook.react), which runs only with its native
// libraries on a phone: the members that NixLibraryModule and NixLibraryPackage call.
package com.facebook.react.bridge;

/** Makes the maps that a native module hands to JavaScript. */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
