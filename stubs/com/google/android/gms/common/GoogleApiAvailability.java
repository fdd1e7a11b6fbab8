// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS)
            return null;
        // Builds a plain dialog with only an OK button; Play services build one that offers to
        // install or update the services.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
