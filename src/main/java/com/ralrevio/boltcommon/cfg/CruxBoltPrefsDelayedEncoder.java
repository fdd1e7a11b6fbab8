/*
 * Collects which user, app-profile and sensor settings have changed and later turns them into one
 * CruxBoltPrefs handed to the subclass through onCruxBoltPrefs. Each add records only a key, not a
 * value, and only after enable has been called; it then schedules syncNow through syncSoon.
 * syncNow takes the pending sets under the lock, reads the current values from BCfgManager and
 * encodes them. The syncAll methods instead encode every key of one category and drop the matching
 * pending entries, since the full read already covers them. All pending state lives in ML and is
 * touched only while synchronized on it.
 */
package com.ralrevio.boltcommon.cfg;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BSensorCfg;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BSensorCfgPacket;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper object to collect cfg changes and encode them into CruxBoltPrefs after a short delay.
 */
public abstract class CruxBoltPrefsDelayedEncoder {

    private static final String TAG = "CruxBoltPrefsDelayedEncoder";

    private final Handler mHandler = new Handler(TAG);

    /**
     * The bolt id used for every BCfgManager read in the sync methods, which may be null.
     */
    private final @Nullable String mBoltId;

    public CruxBoltPrefsDelayedEncoder(@Nullable String boltId) {
        mBoltId = boltId;
    }

    /**
     * Called with the prefs collected by a sync.
     */
    protected abstract void onCruxBoltPrefs(int requestId, @NonNull CruxBoltPrefs cruxBoltPrefs, @NonNull String reason);

    @SuppressWarnings("FieldCanBeLocal")
    private @NonNull final MustLock ML = new MustLock();

    /**
     * Every field is read and written only inside synchronized (ML). The sets hold keys, so
     * repeated adds of the same setting collapse into one entry. The current value is looked up
     * only at sync time.
     */
    private static class MustLock {
        @NonNull Set<BCompCfg> pendingBCompCfg = new HashSet<>();
        @NonNull Set<BBoltCfgKey> pendingBBoltCfg = new HashSet<>();
        @NonNull Set<BSensorCfgKey> pendingBSensorCfg = new HashSet<>();
        /**
         * Starts false, so adds are rejected until enable is called; nothing in this class sets it
         * back to false.
         */
        boolean enabled = false;
    }

    /**
     * The boltId argument is only logged. The key holds just the sensor id and setting, and
     * syncNow reads the value using mBoltId.
     */
    public boolean add(@Nullable String boltId, int sensorId, @NonNull BSensorCfg bSensorCfg) {
        synchronized (ML) {
            if (!ML.enabled)
                return false;

            Log.v(TAG, "add", boltId, sensorId, bSensorCfg);
            ML.pendingBSensorCfg.add(new BSensorCfgKey(bSensorCfg, sensorId));
        }
        // Called outside the synchronized block so the lock is not held while scheduling.
        syncSoon();
        return true;
    }

    public boolean add(@NonNull BCompCfg bCompCfg) {
        synchronized (ML) {
            if (!ML.enabled)
                return false;

            Log.v(TAG, "add", bCompCfg);
            ML.pendingBCompCfg.add(bCompCfg);
        }
        syncSoon();
        return true;
    }

    @SuppressWarnings("unused")
    public boolean add(int appProfileId, @NonNull BBoltCfg bBoltCfg) {
        synchronized (ML) {
            if (!ML.enabled)
                return false;

            Log.v(TAG, "add", appProfileId, bBoltCfg);
            ML.pendingBBoltCfg.add(new BBoltCfgKey(bBoltCfg, appProfileId));
        }
        syncSoon();
        return true;
    }

    /**
     * Once enabled is cfg changes will be tracked and eventually syncNow
     */
    public void enable() {
        synchronized (ML) {
            ML.enabled = true;
        }
    }

    /**
     * Get the set state of enabled, initially set false.
     * @return Return true if enabled otherwise false.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isEnabled() {
        synchronized (ML) {
            return ML.enabled;
        }
    }

    /**
     * Sync all APP cfg values to the Bolt
     * Note: onCruxBoltPrefs must be implemented to encode and send the actual data
     */
    public void syncAllAppCfgNow(int requestId) {
        final BCfgManager cfgMgr = BCfgManager.get();
        synchronized (ML) {
            // Pending app entries are cleared before the full read, so any change queued earlier
            // is covered by this sync rather than sent again later.
            ML.pendingBBoltCfg.clear();
        }

        // The nodes count ends up as profiles times BBoltCfg keys. For example, 3 profiles with 10
        // keys each give 30, minus any profile whose registration failed.
        final List<Integer> profileIds = cfgMgr.getAppProfileIds(null, true);
        final CruxBoltPrefs cruxPrefs = new CruxBoltPrefs();

        int nodes = 0;

        for (int profileId : profileIds) {
            CruxPrefs appPrefs = cruxPrefs.registerAppPrefs(profileId);
            if (appPrefs == null) {
                Log.e(TAG, "syncNow registerAppPrefs FAILED");
                continue;
            }

            for (BBoltCfg key : BBoltCfg.VALUES) {
                Object boltValue = cfgMgr.getValue(mBoltId, profileId, key);
                Log.v(TAG, "syncAllAppCfgNow", mBoltId, profileId, key, boltValue);
                BBoltCfgPacket.encodeToCruxPrefs(appPrefs, key, boltValue);
                nodes++;
            }
        }

        Log.v(TAG, "syncAllAppCfgNow", nodes + " items over " + profileIds.size() + " profiles");
        onCruxBoltPrefs(requestId, cruxPrefs, "syncAllAppCfgNow");
    }

    /**
     * Sync all USER cfg values to the Bolt
     * Note: onCruxBoltPrefs must be implemented to encode and send the actual data
     */
    public void syncAllUserCfgNow(int requestId) {
        final BCfgManager cfgMgr = BCfgManager.get();
        final CruxBoltPrefs cruxPrefs = new CruxBoltPrefs();
        CruxPrefs userProfile = cruxPrefs.registerUserPrefs();

        // Pending user entries are cleared even when registerUserPrefs returned null. In that case
        // the callback still runs, with prefs holding no user values.
        synchronized (ML) {
            ML.pendingBCompCfg.clear();
        }

        if (userProfile != null) {
            for (BCompCfg key : BCompCfg.VALUES) {
                Object boltValue = cfgMgr.getValue(key);
                Log.v(TAG, "syncAllUserCfgNow", mBoltId, key, boltValue);
                BCompCfgPacket.encodeToCruxPrefs(userProfile, key, boltValue);
                // If the item is modifiable also send its updateTime, when known
                if (key.isElemntModifiable()) {
                    TimeInstant timStamp = cfgMgr.getUpdateTime(key);
                    if (timStamp != null) {
                        userProfile.putUpdateTime(key.getCode(), timStamp);
                    }
                }
            }
        }

        onCruxBoltPrefs(requestId, cruxPrefs, "syncAllUserCfgNow");
    }

    /**
     * Sync all SENSOR cfg values of the given sensor to the Bolt
     * Note: onCruxBoltPrefs must be implemented to encode and send the actual data
     */
    public void syncAllBSensorCfgNow(int requestId, int sensorId) {
        final BCfgManager cfgMgr = BCfgManager.get();
        final CruxBoltPrefs cruxPrefs = new CruxBoltPrefs();
        CruxPrefs sensorProfile = cruxPrefs.registerSensorPrefs(sensorId);

        synchronized (ML) {
            // Only entries for this sensor are removed; pending changes for other sensors stay
            // queued for the next syncNow.
            for (Iterator<BSensorCfgKey> iter = ML.pendingBSensorCfg.iterator(); iter.hasNext() ; ) {
                BSensorCfgKey key = iter.next();
                if (key.sensorId == sensorId) {
                    iter.remove();
                }
            }
        }


        for (BSensorCfg key : BSensorCfg.VALUES) {
            Object boltValue = cfgMgr.getValue(mBoltId, sensorId, key);
            // When sensor registration fails, values are still read but not encoded, and
            // onCruxBoltPrefs is still called with prefs lacking this sensor.
            if (sensorProfile != null) {
                BSensorCfgPacket.encodeToCruxPrefs(sensorProfile, key, boltValue);
            }
        }

        onCruxBoltPrefs(requestId, cruxPrefs, "syncAllBSensorCfgNow");
    }


    //******************************************************************************************
    // Examine pending and call onCruxBoltPrefs with them
    //******************************************************************************************

    @WorkerThread
    public void syncNow() {
        // Must run on a worker thread; syncSoon satisfies this by calling it from an AsyncTask
        // background thread.
        ThreadChecker.assertWorker();

        final Set<BCompCfg> pendingBCompCfg;
        final Set<BBoltCfgKey> pendingBBoltCfg;
        final Set<BSensorCfgKey> pendingBSensorCfg;

        // The sets are swapped for fresh ones under the lock rather than cleared. Adds that arrive
        // while encoding land in the new sets and schedule another sync, and the taken sets can be
        // iterated without holding the lock.
        synchronized (ML) {
            pendingBCompCfg = ML.pendingBCompCfg; 
            pendingBBoltCfg = ML.pendingBBoltCfg;
            pendingBSensorCfg = ML.pendingBSensorCfg;
            ML.pendingBCompCfg = new HashSet<>();
            ML.pendingBBoltCfg = new HashSet<>();
            ML.pendingBSensorCfg = new HashSet<>();
        }

        CruxBoltPrefs cruxPrefs = new CruxBoltPrefs();
        final BCfgManager cfgMgr = BCfgManager.get();

        CruxPrefs userPrefs = cruxPrefs.registerUserPrefs();
        if (userPrefs != null) {
            for (BCompCfg key : pendingBCompCfg) {
                Object value = cfgMgr.getValue(key);
                Log.v(TAG, "syncNow", mBoltId, key, value);
                BCompCfgPacket.encodeToCruxPrefs(userPrefs, key, value); // Maybe null if not decoded

                // If the item is modifiable also send its updateTime, when known
                if (key.isElemntModifiable()) {
                    TimeInstant timStamp = cfgMgr.getUpdateTime(key);
                    if (timStamp != null) {
                        userPrefs.putUpdateTime(key.getCode(), timStamp);
                    }
                }
            }
        } else {
            Log.e(TAG, "syncNow registerUserPrefs FAILED");
        }

        // Each pending app key registers app prefs for its own profile id before its value is
        // encoded. A failed registration skips just that key.
        for (BBoltCfgKey key : pendingBBoltCfg) {
            CruxPrefs appPrefs = cruxPrefs.registerAppPrefs(key.profileId);
            if (appPrefs == null) {
                Log.e(TAG, "syncNow registerAppPrefs FAILED");
                continue;
            }
            Object value = cfgMgr.getValue(mBoltId, key.profileId, key.boltCfg);
            Log.v(TAG, "syncNow", mBoltId, key.profileId, key.boltCfg, value);
            BBoltCfgPacket.encodeToCruxPrefs(appPrefs, key.boltCfg, value);
        }

        for (BSensorCfgKey key : pendingBSensorCfg) {
            CruxPrefs sensorPrefs = cruxPrefs.registerSensorPrefs(key.sensorId);
            if (sensorPrefs == null) {
                Log.e(TAG, "syncNow registerSensorPrefs FAILED");
                continue;
            }
            Object value = cfgMgr.getValue(mBoltId, key.sensorId, key.sensorCfg);
            BSensorCfgPacket.encodeToCruxPrefs(sensorPrefs, key.sensorCfg, value);
        }

        // Delayed syncs are not tied to a caller's request, so they always report request id 0,
        // unlike the syncAll methods.
        final int requestId = 0;
        onCruxBoltPrefs(requestId, cruxPrefs, "syncNow");
    }

    private void syncSoon() {
        // Removing earlier posted work before posting again means a burst of adds within the delay
        // of 20 passed to postDelayed leads to a single syncNow.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void run() {
                // The sync runs on the AsyncTask thread pool so that syncNow's worker-thread
                // assertion holds and encoding stays off the handler's thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    @NonNull
                    protected Void doInBackground(Void... params) {
                        syncNow();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(@NonNull Void v) {
                        super.onPostExecute(v);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 20);
    }

    /**
     * Identifies one app setting in one app profile. Equality compares the enum constant by
     * identity and the profile id, so adding the same pair twice stores one entry.
     */
    private static class BBoltCfgKey {

        @NonNull private final BBoltCfg boltCfg;
        private final int profileId;

        private BBoltCfgKey(@NonNull BBoltCfg boltCfg, int profileId) {
            this.boltCfg = boltCfg;
            this.profileId = profileId;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BBoltCfgKey that = (BBoltCfgKey) o;

            if (profileId != that.profileId) return false;
            return boltCfg == that.boltCfg;
        }

        @Override
        public int hashCode() {
            // The hash mixes the setting's hash with the profile id, matching equals, which
            // compares those same two fields.
            int result = boltCfg.hashCode();
            result = 31 * result + profileId;
            return result;
        }
    }

    /**
     * Identifies one sensor setting for one sensor id, with the same equality rules as
     * BBoltCfgKey. syncAllBSensorCfgNow relies on sensorId to remove one sensor's entries.
     */
    private static class BSensorCfgKey {

        @NonNull private final BSensorCfg sensorCfg;

        private final int sensorId;

        private BSensorCfgKey(@NonNull BSensorCfg sensorCfg, int sensorId) {
            this.sensorCfg = sensorCfg;
            this.sensorId = sensorId;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BSensorCfgKey that = (BSensorCfgKey) o;

            if (sensorId != that.sensorId) return false;
            return sensorCfg == that.sensorCfg;
        }

        @Override
        public int hashCode() {
            int result = sensorCfg.hashCode();
            result = 31 * result + sensorId;
            return result;
        }
    }

}
