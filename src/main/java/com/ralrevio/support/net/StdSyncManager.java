/*
 * Keeps a list of sync providers and syncs queued ones one at a time on a background AsyncTask.
 * syncAllProviders filters the list by network need and startup flag, queues each match once, then
 * starts a task unless one is already running. The task pops providers until the queue is empty:
 * it syncs authenticated ones, wipes the local data of the others, and stores the time of a
 * qualifying success in Prefs. All shared state lives in the MustLock object, which is also the
 * monitor every access synchronizes on. Subclasses can react through the four protected hooks.
 */
package com.ralrevio.support.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;

public class StdSyncManager {

    @NonNull
    private final Logger L;

    @NonNull
    private final Prefs mPrefs;

    /**
     * Prefs and Logger are both keyed by "StdSyncManager-" + name, so managers built with
     * different names keep separate last-sync times, while equal names share one.
     */
    public StdSyncManager(@NonNull Context context, @NonNull String name) {
        mPrefs = new Prefs(context, "StdSyncManager-" + name);
        L = new Logger("StdSyncManager-" + name);
    }

    /**
     * Providers are only ever appended here, and nothing removes them.
     */
    public void addProvider(@NonNull StdSyncProvider syncProvider) {
        L.i("addProvider", syncProvider);
        synchronized (mustLock) {
            mustLock.allProviders.add(syncProvider);
        }
    }

    /**
     * Only the list reference is taken under the lock, and iteration happens outside it, so slow
     * deleteAllLocal calls do not block other lock users. Every provider that requires network is
     * wiped, authenticated or not.
     */
    public void deleteAllNetworkProviderLocal() {
        final Array<StdSyncProvider> allProviders;
        synchronized (mustLock) {
            allProviders = mustLock.allProviders;
        }
        for (StdSyncProvider provider : allProviders) {
            if (provider.requiresNetwork()) {
                L.i("deleteAllNetworkProviderLocal deleting", provider);
                provider.deleteAllLocal();
            }
        }
    }

    /**
     * Returns -1 until the background loop records a qualifying successful sync.
     */
    public long getLastSyncTimeMs() {
        return mPrefs.getLong("lastSyncTimeMs", -1);
    }

    /**
     * Non-null only while the background loop is working on a provider; it becomes null when
     * popFirst finds the queue empty.
     */
    @Nullable
    public StdSyncProvider getSyncingProvider() {
        synchronized (mustLock) {
            return mustLock.syncingProvider;
        }
    }

    public boolean hasAuthenticatedNetworkProviders() {
        synchronized (mustLock) {
            for (StdSyncProvider provider : mustLock.allProviders) {
                if (provider.requiresNetwork() && provider.isAuthenticated()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null filter means that property is not checked. For example, onlyNetwork=true with
     * onlySyncOnStartup=null queues every network provider, whatever its startup flag.
     */
    public void syncAllProviders(@Nullable Boolean onlyNetwork, @Nullable Boolean onlySyncOnStartup) {
        L.i("syncAllProviders onlyNetwork=" + onlyNetwork);
        synchronized (mustLock) {
            for (StdSyncProvider provider : mustLock.allProviders) {
                final boolean requiresNetwork = provider.requiresNetwork();
                final boolean matchesNetwork = onlyNetwork == null || onlyNetwork == requiresNetwork;

                final boolean isSyncOnStartup = provider.isSyncOnStartup();
                final boolean matchesSyncOnStartup = onlySyncOnStartup == null || onlySyncOnStartup == isSyncOnStartup;

                final boolean matches = matchesNetwork && matchesSyncOnStartup;
                if (matches) {
                    // A false result means the provider is already pending, so repeated calls
                    // before the queue drains do not sync it twice.
                    final boolean wasAdded = mustLock.pendingProviders.addUnique(provider);
                    if (wasAdded) {
                        L.i("syncAllProviders added", provider);
                    } else {
                        L.i("syncAllProviders already added", provider);
                    }
                }
            }

            // This runs while the lock is still held; Java monitors are reentrant, so the nested
            // synchronized block in syncPendingProviders does not deadlock.
            syncPendingProviders();
        }
    }

    /**
     * Stays true from task creation until onPostExecute clears it, which is slightly after the
     * loop has emptied the queue.
     */
    public boolean isSyncing() {
        synchronized (mustLock) {
            return mustLock.syncTask != null;
        }
    }

    /**
     * At most one task runs at a time. While one is running, new providers only wait in
     * pendingProviders, where the running loop can still pop them.
     */
    @SuppressLint("StaticFieldLeak")
    private void syncPendingProviders() {
        synchronized (mustLock) {
            if (mustLock.syncTask != null) {
                L.w("syncPendingProviders sync already in progress");
                return;
            }

            L.i(">> ASYNC executeOnExecutor in syncPendingProviders");
            mustLock.syncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    L.i("<< ASYNC doInBackground in syncPendingProviders");
                    final long startMs1 = TimePeriod.upTimeMs();
                    // This hook, and the per-provider hooks below, run on the background thread.
                    onSyncStarted();

                    while (true) {
                        final StdSyncProvider provider;
                        synchronized (mustLock) {
                            // Popping and publishing happen in one locked step, so
                            // getSyncingProvider always reports the provider the loop is handling.
                            mustLock.syncingProvider = mustLock.pendingProviders.popFirst();
                            provider = mustLock.syncingProvider;
                        }

                        if (provider == null) {
                            L.i("syncPendingProviders doInBackground took", TimePeriod.upTimeElapsedMs(startMs1), "ms");
                            return null;
                        }

                        // Unauthenticated providers are not synced; their local data is deleted
                        // instead, and no per-provider hooks fire for them.
                        if (provider.isAuthenticated()) {
                            onProviderSyncStarted(provider);

                            final long startMs2 = TimePeriod.upTimeMs();
                            L.i("syncPendingProviders sync", provider);
                            final boolean ok = provider.sync();
                            L.ie(ok, "syncPendingProviders sync", provider, ToString.ok(ok), "took", TimePeriod.upTimeElapsedMs(startMs2), "ms");

                            onProviderSyncComplete(provider);

                            // Only successful syncs of providers not flagged sync-on-startup
                            // update lastSyncTimeMs; a successful startup-only provider leaves it
                            // unchanged.
                            if (ok && !provider.isSyncOnStartup()) {
                                mPrefs.putLong("lastSyncTimeMs", TimeInstant.nowMs());
                            }
                        } else {
                            final int deleted = provider.deleteAllLocal();
                            L.i("syncPendingProviders not authorized deleted", deleted);
                        }
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    L.i("<< ASYNC onPostExecute in syncPendingProviders");

                    // syncTask is cleared before onSyncComplete runs, so a syncAllProviders call
                    // made from that hook can start a new task.
                    synchronized (mustLock) {
                        mustLock.syncTask = null;
                    }

                    onSyncComplete();

                    synchronized (mustLock) {
                        // Providers queued after the loop found the queue empty are synced by a
                        // new task.
                        if (mustLock.syncTask == null && mustLock.pendingProviders.iterator().hasNext()) {
                            // onPostExecute runs on the main thread, so the follow-up task is
                            // created and started from there.
                            syncPendingProviders();
                        }
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting on the serial default executor.
            mustLock.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * This single object holds all mutable sync state and is the monitor guarding it.
     */
    private final MustLock mustLock = new MustLock();

    private static class MustLock {

        @Nullable
        AsyncTask<Void, Void, Void> syncTask;

        @NonNull
        final Array<StdSyncProvider> allProviders = new Array<>();

        @NonNull
        final Array<StdSyncProvider> pendingProviders = new Array<>();

        @Nullable
        StdSyncProvider syncingProvider;
    }

    //
    // Sub-class Override
    //

    protected void onSyncStarted() {
    }

    /**
     * Called on the background thread just before an authenticated provider's sync().
     */
    protected void onProviderSyncStarted(@NonNull StdSyncProvider provider) {
    }

    protected void onProviderSyncComplete(@NonNull StdSyncProvider provider) {
    }

    /**
     * Called on the main thread from onPostExecute, after syncTask has been cleared.
     */
    protected void onSyncComplete() {
    }
}
