// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
