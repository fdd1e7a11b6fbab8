/*
 * Keeps a list of segment providers and drains a queue of providers to sync on one background
 * AsyncTask at a time. syncProvider and syncAllProviders enqueue providers without duplicates and
 * start the task unless one is already running. The task pops providers until the queue is empty,
 * deleting local segments of unauthenticated ones and syncing the rest. All shared state sits in
 * the MustLock object and is read or changed only while holding it, and progress is announced
 * through local broadcasts that Listener subclasses receive.
 */
package com.ralrevio.support.segments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.intents.LocalIntentListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs segments of the registered providers, one provider at a time, in the background.
 */
public class StdSegmentSyncManager {

    @NonNull private static final Logger L = new Logger("SegmentSyncManager");

    /**
     * Subclasses override the no-op hooks they need; dispatch and filter setup are final, so the
     * four actions here are the only ones handled.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.segments.sync.";

        private static final String SYNC_STARTED = PREFIX + "SYNC_STARTED";
        private static final String SYNC_COMPLETE = PREFIX + "SYNC_COMPLETE";
        private static final String PROVIDER_SYNC_STARTED = PREFIX + "PROVIDER_SYNC_STARTED";
        private static final String PROVIDER_SYNC_COMPLETE = PREFIX + "PROVIDER_SYNC_COMPLETE";

        protected void onSyncStarted() {}
        protected void onSyncComplete() {}
        protected void onProviderSyncStarted(@NonNull StdSegmentProviderType type) {}
        protected void onProviderSyncComplete(@NonNull StdSegmentProviderType type) {}

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(SYNC_STARTED)) {
                onSyncStarted();
            } else if (action.equals(SYNC_COMPLETE)) {
                onSyncComplete();
            } else if (action.equals(PROVIDER_SYNC_STARTED)) {
                StdSegmentProviderType providerType = (StdSegmentProviderType) intent.getSerializableExtra("providerType");
                // A broadcast without a provider type is ignored rather than passed on as null.
                if (providerType == null) return;
                onProviderSyncStarted(providerType);
            } else if (action.equals(PROVIDER_SYNC_COMPLETE)) {
                StdSegmentProviderType providerType = (StdSegmentProviderType) intent.getSerializableExtra("providerType");
                if (providerType == null) return;
                onProviderSyncComplete(providerType);
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            // Must list every action onReceive checks, otherwise that hook is never called.
            filter.addAction(SYNC_STARTED);
            filter.addAction(SYNC_COMPLETE);
            filter.addAction(PROVIDER_SYNC_STARTED);
            filter.addAction(PROVIDER_SYNC_COMPLETE);
        }

        public static void notifySyncStarted(@NonNull Context context) {
            Intent intent = new Intent(SYNC_STARTED);
            sendLocalBroadcast(context, intent);
        }

        public static void notifySyncComplete(@NonNull Context context) {
            Intent intent = new Intent(SYNC_COMPLETE);
            sendLocalBroadcast(context, intent);
        }

        public static void notifyProviderSyncStarted(@NonNull Context context, @NonNull StdSegmentProviderType providerType) {
            Intent intent = new Intent(Listener.PROVIDER_SYNC_STARTED);
            // The enum travels as a Serializable extra under the key the receiver reads back.
            intent.putExtra("providerType", providerType);
            sendLocalBroadcast(context, intent);
        }

        public static void notifyProviderSyncComplete(@NonNull Context context, @NonNull StdSegmentProviderType providerType) {
            Intent intent = new Intent(Listener.PROVIDER_SYNC_COMPLETE);
            intent.putExtra("providerType", providerType);
            sendLocalBroadcast(context, intent);
        }
    }

    @NonNull private final Context mContext;

    @NonNull private final Prefs mPrefs;

    /**
     * Groups all mutable sync state under one monitor; its fields are touched only inside
     * synchronized (ML).
     */
    private static class MustLock {

        /**
         * Every provider ever added, in order; the list never shrinks, and duplicates are not
         * rejected.
         */
        @NonNull final List<StdSegmentProvider> allProviders = new ArrayList<>();

        /**
         * Providers waiting to be synced, consumed from the front by the background task;
         * addUnique keeps each at most once.
         */
        @NonNull final Array<StdSegmentProvider> pendingProviders = new Array<>();

        /**
         * Non-null from the start of a sync until onPostExecute, and this is what isSyncing
         * reports.
         */
        @Nullable
        AsyncTask<Void, Void, Void> syncTask;

        /**
         * Set on each pop from the queue, so it becomes null once the task finds the queue empty.
         */
        @Nullable
        StdSegmentProvider syncingProvider;
    }

    @NonNull private final MustLock ML = new MustLock();

    public StdSegmentSyncManager(@NonNull Context context) {
        mContext = context;
        mPrefs = new Prefs(context, "SegmentSyncManager");
    }

    public void addProvider(@NonNull StdSegmentProvider provider) {
        L.i("addProvider", provider);
        synchronized (ML) {
            ML.allProviders.add(provider);
        }
    }

    public long getLastSyncTimeMs() {
        synchronized (ML) {
            // -1 means no provider sync has ever succeeded; the stored value is wall-clock
            // milliseconds from TimeInstant.nowMs.
            return mPrefs.getLong("lastSyncTimeMs", -1L);
        }
    }

    @Nullable
    public StdSegmentProviderType getSyncingProviderType() {
        synchronized (ML) {
            if (ML.syncingProvider != null) {
                return ML.syncingProvider.getStdSegmentProviderType();
            }
        }
        return null;
    }

    public boolean hasAllowedProvider() {
        synchronized (ML) {
            for (StdSegmentProvider provider : ML.allProviders) {
                if (provider.isAllowed()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasAuthenticatedNetworkProviders() {
        synchronized (ML) {
            for (StdSegmentProvider provider : ML.allProviders) {
                if (provider.requiresNetwork() && provider.isAuthenticated()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isProviderAuthenticated(@NonNull StdSegmentProviderType type) {
        synchronized (ML) {
            for (StdSegmentProvider stdSegmentProvider : ML.allProviders) {
                // Only the first provider of this type decides; no match gives false.
                if (stdSegmentProvider.getStdSegmentProviderType() == type) {
                    return stdSegmentProvider.isAuthenticated();
                }
            }
            return false;
        }
    }

    public boolean isSyncing() {
        synchronized (ML) {
            return ML.syncTask != null;
        }
    }

    public boolean syncProvider(@NonNull StdSegmentProviderType type) {
        synchronized (ML) {
            for (StdSegmentProvider stdSegmentProvider : ML.allProviders) {
                if (stdSegmentProvider.getStdSegmentProviderType() == type) {
                    // Every registered provider of the type is queued, not just the first; one
                    // already pending is left where it is.
                    if (ML.pendingProviders.addUnique(stdSegmentProvider)) {
                        L.i("syncProvider added", stdSegmentProvider);
                    } else {
                        L.i("syncProvider already added", stdSegmentProvider);
                    }
                }
            }
            // Always true, since syncPendingProviders returns true whether it starts a task or
            // finds one running.
            return syncPendingProviders();
        }
    }

    public boolean syncAllProviders() {
        synchronized (ML) {
            for (StdSegmentProvider stdSegmentProvider : ML.allProviders) {
                if (ML.pendingProviders.addUnique(stdSegmentProvider)) {
                    L.i("syncAllProviders added", stdSegmentProvider);
                } else {
                    L.i("syncAllProviders already added", stdSegmentProvider);
                }
            }
            return syncPendingProviders();
        }
    }

    /**
     * Starts the drain task if none is running; otherwise leaves the queued providers for the
     * running task's loop.
     */
    private boolean syncPendingProviders() {
        // MUST be called with ML held

        if (ML.syncTask != null) {
            L.w("syncPendingProviders sync already in progress");
            // No second task is started; the running one pops from the same queue.
            return true;
        }

        L.i(">> ASYNC executeOnExecutor in syncPendingProviders");

        ML.syncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                L.i("<< ASYNC doInBackground in syncPendingProviders");
                long upTimeMs = TimePeriod.upTimeMs();
                Listener.notifySyncStarted(mContext);

                StdSegmentProvider provider;

                while (true) {
                    synchronized (ML) {
                        // Pop and publish under the lock, then sync outside it so the other
                        // methods are not blocked while a provider works.
                        ML.syncingProvider = ML.pendingProviders.popFirst();
                        provider = ML.syncingProvider;
                    }

                    // An empty queue ends the loop, leaving syncingProvider null.
                    if (provider == null) break;

                    StdSegmentProviderType providerType = provider.getStdSegmentProviderType();

                    if (!provider.isAuthenticated()) {
                        // An unauthenticated provider is not synced; its locally stored segments
                        // are deleted instead, with no per-provider broadcasts.
                        int deleted = provider.deleteAllLocal(mContext);
                        L.i("syncPendingProviders not authorized", providerType, "deleted", deleted, "segments");

                    } else {
                        Listener.notifyProviderSyncStarted(mContext, providerType);
                        long providerSyncTimeMs = TimePeriod.upTimeMs();
                        L.i("syncPendingProviders sync", providerType);
                        boolean success = provider.sync(mContext);
                        L.ie(success, "syncPendingProviders sync", providerType, ToString.ok(success), "took", TimePeriod.upTimeElapsedMs(providerSyncTimeMs), "ms");
                        Listener.notifyProviderSyncComplete(mContext, providerType);

                        if (success) {
                            // Only a successful sync updates the last-sync time; a failed one
                            // keeps the older value.
                            mPrefs.putLong("lastSyncTimeMs", TimeInstant.nowMs());
                        }
                    }

                }
                L.i("syncPendingProviders doInBackground took", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                L.i("<< ASYNC onPostExecute in syncPendingProviders");
                synchronized (ML) {
                    // AsyncTask runs this on the main thread after doInBackground; syncTask is
                    // cleared before the completion broadcast so listeners reacting to it see
                    // isSyncing false and can start a new sync.
                    ML.syncTask = null;
                }
                Listener.notifySyncComplete(mContext);
            }
        };
        // THREAD_POOL_EXECUTOR runs the task on the shared pool rather than AsyncTask's default
        // serial executor, so other queued AsyncTasks do not delay it.
        ML.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }
}
