package com.zenvetra.nixsensor_lib;

import java.util.ArrayList;

/**
 * Listener instance for notifying interested entities of events
 * that occur on a spectrophotometer device
 *
 */
public interface IDeviceListener {

    /**
     * Called once the device is connected and usable.
     */
    void onDeviceReady();

    void onDeviceDisconnected();

    void onUsbConnectionChanged();

    void onBatteryChanged();

    /**
     * Receives an error code with a readable message.
     */
    void onBluetoothError(int error, String message);

    void onScanProgress(int progress, String message);

    /**
     * Delivers the colors measured by a completed scan.
     */
    void onScanComplete(ArrayList<NixScannedColor> colors);

    void onConnectingStarted();

    void onApiLocked(String serialNumber);

}
