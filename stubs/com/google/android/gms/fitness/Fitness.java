// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.SessionInsertRequest;

/** Every call fails with API_NOT_CONNECTED, since no client ever connects. */
public final class Fitness {

    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");

    public static final HistoryApi HistoryApi = new HistoryApi() {
        @Override
        public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            return notConnected();
        }
    };

    public static final SessionsApi SessionsApi = new SessionsApi() {
        @Override
        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            return notConnected();
        }
    };

    public static final ConfigApi ConfigApi = new ConfigApi() {
        @Override
        public PendingResult<Status> disableFit(GoogleApiClient client) {
            return notConnected();
        }
    };

    private static PendingResult<Status> notConnected() {
        return new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
    }

    private Fitness() {
    }
}
