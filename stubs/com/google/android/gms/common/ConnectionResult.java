// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    public String getErrorMessage() {
        // Gives fixed text for SERVICE_MISSING; Play services return the message the result was
        // built with, null for a bare status code.
        return (mStatusCode == SERVICE_MISSING) ? "Google Play services not available" : null;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // No resolution exists without Play services.
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
