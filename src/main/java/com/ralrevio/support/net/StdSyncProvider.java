package com.ralrevio.support.net;

import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;

/**
 * Work unit for StdSyncManager. sync is called on its background thread, and deleteAllLocal runs
 * when the provider is not authenticated.
 */
public interface StdSyncProvider {

    boolean requiresNetwork();

    @StringRes
    int getNameId();

    boolean isAuthenticated();

    boolean isSyncOnStartup();

    /**
     * @return how many items were deleted
     */
    int deleteAllLocal();

    /**
     * @return true if this sync was a success
     */
    @WorkerThread
    boolean sync();
}
