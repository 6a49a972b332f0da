package com.zenvetra.nixsensor_lib;

/**
 * Callback for changes to the compensation state.
 */
public interface CompensationListener {
    /**
     * Called with the compensation state.
     */
    void onCompensationChanged(boolean state);
}
