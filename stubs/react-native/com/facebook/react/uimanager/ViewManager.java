// Stand-in for React Native's bridge (com.facebook.react): see bridge/Arguments.
package com.facebook.react.uimanager;

/** A native view that a package offers to JavaScript. */
public abstract class ViewManager {
}
