package com.mirito;

// A pair whose values can be changed in place, such as a device and its latest RSSI.
public class MutablePair<F, S> {
    public F first;
    public S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
