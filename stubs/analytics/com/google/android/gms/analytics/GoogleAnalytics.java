// Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation package
// is not served here: a tracker logs each hit and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers. */
public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** A tracker for the configuration in the given xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
