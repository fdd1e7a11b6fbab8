// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

/**
 * Only a session is set here; the Play services builder also accepts data sets.
 */
public class SessionInsertRequest {

    private final Session mSession;

    private SessionInsertRequest(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }

    public static class Builder {

        private Session mSession;

        public Builder setSession(Session session) {
            mSession = session;
            return this;
        }

        public SessionInsertRequest build() {
            if (mSession == null)
                throw new IllegalStateException("Must specify a valid session");
            return new SessionInsertRequest(mSession);
        }
    }
}
