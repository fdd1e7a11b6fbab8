// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.analytics;

import java.util.Map;

/** Keeps its settings; hits are sent nowhere. */
public class Tracker {

    private final String mTrackingId;
    private String mAppName;
    private String mScreenName;
    private boolean mExceptionReporting;
    private boolean mAutoActivityTracking;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        mAutoActivityTracking = enable;
    }

    public void send(Map<String, String> params) {
    }
}
