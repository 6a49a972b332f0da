/*
 * Orders device/RSSI pairs by descending signal strength so the closest device comes first, with
 * null pairs placed last.
 */
package com.mirito;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

// this class is used to sort devices according to their RSSI.
public class SignalComparator implements Comparator<MutablePair<BluetoothDevice, Integer>> {
    @Override
    public int compare(MutablePair<BluetoothDevice, Integer> device1, MutablePair<BluetoothDevice, Integer> device2) {
        if (device1 == null && device2 == null) {
            return 0;
        } else if (device1 == null) {
            return 1;
        } else if (device2 == null) {
            return -1;
        }
        // For example, -40 against -70 gives -30, so -40 comes first.
        return device2.second - device1.second;
    }
}
