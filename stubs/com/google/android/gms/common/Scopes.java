// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.common;

public final class Scopes {

    public static final String FITNESS_ACTIVITY_WRITE = "https://www.googleapis.com/auth/fitness.activity.write";
    public static final String FITNESS_LOCATION_WRITE = "https://www.googleapis.com/auth/fitness.location.write";
    public static final String FITNESS_BODY_WRITE = "https://www.googleapis.com/auth/fitness.body.write";

    private Scopes() {
    }
}
