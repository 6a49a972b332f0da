// Stand-in for Google Analytics (com.google.android.gms.analytics): see GoogleAnalytics.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Logs each hit under its configuration's name; nothing is sent. */
public class Tracker {
    private final String name;

    Tracker(String name) {
        this.name = name;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", name + " " + hit);
    }
}
