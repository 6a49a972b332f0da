package com.zenvetra.nixsensor_lib;

/**
 * Callback for the result of a serial authorization check.
 */
public interface AuthorizationListener {
    /**
     * Called with whether the serial is authorized.
     */
    void onAuthorizationChecked(boolean authorized);
}
