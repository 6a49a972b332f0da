package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Utility helper to facilitate detecting nearby
 * spectrophotometer instances
 *
 */
public class NixDeviceScanner {

    // BluetoothAdapter instance
    private BluetoothAdapter bluetoothAdapter;

    // Context instance
    private Reference<Context> contextRef;

    // LeScanCallback instance
    private BluetoothAdapter.LeScanCallback scanCallback;

    // Scan state
    private boolean scanning;

    // CountDownTimer instance for the scan time out
    private CountDownTimer scanTimer;

    /**
     * Creates an instance of the NixDeviceScanner
     *
     * @param context The context in which to use the device scanner
     *
     */
    public NixDeviceScanner(Context context) {

        // Held weakly so the scanner does not keep an activity alive; once collected, results and
        // the enable prompt are silently dropped.
        contextRef = new WeakReference<>(context);

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // Throws if the system has no Bluetooth service, since the manager is not checked for
        // null.
        bluetoothAdapter = bluetoothManager.getAdapter();

    }

    /**
     * Determines if the device currently has an active scan
     *
     * @return True if a scan is active, false otherwise
     *
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts searching for scanning devices using the provided scan callback implementation
     * for a default time out
     *
     * @param callback The callback implementation to provide results to
     *
     */
    public void startDevicesScan(BluetoothAdapter.LeScanCallback callback) {
        startDevicesScan(callback, 20000);
    }

    /**
     * Stops the active device scan
     *
     * This method should be called to terminate a currently active scan.
     *
     */
    public void stopDevicesScan() {

        if(scanTimer != null) {
            scanTimer.cancel();
        }

        scanning = false;
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Always stops the internal filtering callback, never the caller's, because only the
            // internal one was registered.
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            String deviceName = parseDeviceName(scanRecord);

            if(deviceName == null) {
                return;
            }

            // Matching is exact after lower-casing, so "Nix Pro 2" matches but names with extra
            // suffixes are ignored.
            String[] nixDevices = new String[]{"nix pro", "nix pro 2"};
            boolean nixDetected = false;

            for(String nixDeviceName : nixDevices) {
                try {
                    if (deviceName.toLowerCase(Locale.US).equals(nixDeviceName)) {
                        nixDetected = true;
                    }
                } catch(NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            }

            if(!nixDetected) {
                return;
            }

            if(contextRef.get() != null) {

                // Results are reposted to the main thread because the scan callback may run on a
                // binder thread.
                new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The caller's callback is held until the next scan replaces it.
                        scanCallback.onLeScan(device, rssi, scanRecord);
                    }
                });

            }

        }

    };

    /**
     * Walks the advertisement as length-type-value records, where the length counts the type byte
     * plus the value.
     */
    private static String parseDeviceName(byte[] advertisedData) {
        int offset = 0;
        // Stopping two bytes short ensures a length and type byte can both be read.
        while (offset < advertisedData.length - 2) {
            // Parse the length of the current TLV
            int tlvLength = advertisedData[offset++] & 0xff;
            if (tlvLength == 0)
                break;

            // Parse the type of the current TLV
            int tlvType = advertisedData[offset++] & 0xff;

            // Stop if the TLV value extends past the end of the advertised data
            if (tlvLength - 1 > advertisedData.length - offset)
                break;

            switch (tlvType) {
                // Complete local name; the first name record found wins, whether complete or
                // shortened.
                case 0x09: {
                    byte[] localNameBytes = new byte[tlvLength - 1];

                    // Go through all the bytes that make up the local name
                    // (but not the TLV type and length)
                    int bytePos = 0;
                    while (bytePos < tlvLength - 1) {
                        // Put the current byte in the array that will be used
                        // to create a string out of all these bytes
                        localNameBytes[bytePos++] = advertisedData[offset++];
                    }

                    // The first name found is the result
                    return new String(localNameBytes);
                }
                case 0x08: {
                    // Shortened local name
                    byte[] localNameBytes = new byte[tlvLength - 1];
                    int bytePos = 0;
                    while (bytePos < tlvLength - 1) {
                        localNameBytes[bytePos++] = advertisedData[offset++];
                    }
                    return new String(localNameBytes);
                }
                default:
                    // If we parsed something other than the local device name,
                    // we're not interested
                    offset = offset + (tlvLength - 1);
                    break;
            }
        }
        // Returns null if the advertised data did not contain the local device name
        return null;
    }

    /**
     * Starts searching for scanning devices using the provided scan callback implementation
     * for the provided time out
     *
     * @param callback The callback implementation to provide results to
     * @param scanPeriod The time in milliseconds to search for devices
     *
     */
    public void startDevicesScan(BluetoothAdapter.LeScanCallback callback, long scanPeriod) {

        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            // Each start replaces the previous callback and cancels and replaces its timer, so
            // only the latest caller receives results, for the whole of its own period.
            scanCallback = callback;
            if(scanTimer != null) {
                scanTimer.cancel();
            }

            // A single-shot timer: interval equals the period, so only onFinish fires and ends the
            // scan.
            scanTimer = new CountDownTimer(scanPeriod, scanPeriod) {

                public void onTick(long millisUntilFinished) {
                    // not used...
                }

                public void onFinish() {
                    stopDevicesScan();
                }

            }.start();

            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);

        } else {

            // With Bluetooth off no scan starts; the user is asked to enable it, and NEW_TASK is
            // needed because the context may not be an activity.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(contextRef.get() != null) {
                contextRef.get().startActivity(enableBtIntent);
            }

        }

    }

}
