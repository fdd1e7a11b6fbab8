package com.ralrevio.support.stdsensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * This is the central store for mapping settings.
 * CP = ConnectionParams
 * CpSet = a collection of ConnectionParams which forms a sensor.
 */
public class StdSensorProfileManager extends StdManager {

    private static final Logger L = new Logger("StdSensorProfileManager");

    /**
     * The default profile
     */
    public static final int DEFAULT_PROFILE = 65535;

    @SuppressLint("StaticFieldLeak")
    private static StdSensorProfileManager sInstance;

    /**
     * Profile management
     */
    @NonNull
    private final Prefs mProfiles_ById;

    /**
     * Mapping from ConnectionParams to the persistent sensorId.
     */
    @NonNull
    private final Prefs mSensorIds_ByCpSetId;
    /**
     * Mapping from ConnectionParams to the serialize ConnectionParams.
     */
    @NonNull
    private final Prefs mCpSets_ByCpSetId;
    /**
     * CpSets paired to the default profile.
     */
    @NonNull
    private final Prefs mCpSets_PairedToDefault;

    public StdSensorProfileManager(@NonNull Context context) {
        super(context);
        mProfiles_ById = new Prefs(context, "StdSensorProfileManager-ProfileList");
        mCpSets_ByCpSetId = new Prefs(context, "BSensorStore-CpSets");
        mSensorIds_ByCpSetId = new Prefs(context, "BSensorStore-Ids");
        mCpSets_PairedToDefault = new Prefs(context, "BSensorStore-Paired");
    }

    /**
     * Add a profile.
     *
     * @param profileName the name of the profile to add
     * @return the newly added profile id
     */
    public int addProfile(@NonNull String profileName) {
        // Get next available profileId
        int nextProfileId = mProfiles_ById.getInt("nextProfileId", 0);
        mProfiles_ById.putInt("nextProfileId", nextProfileId + 1);

        L.v("addProfile", nextProfileId, profileName);

        String selectedKey = toSelectedKey(nextProfileId);
        mProfiles_ById.putBoolean(selectedKey, false);

        String nameKey = toNameKey(nextProfileId);
        mProfiles_ById.putString(nameKey, profileName);

        return nextProfileId;
    }

    /**
     * Add a profile.
     *
     * @param profileId the profileId of the profile to add
     * @param profileName the name of the profile to add
     */
    public void addProfileWithId(int profileId, @NonNull String profileName) {
        L.v("addProfileWithId", profileId, profileName);

        // Get next available profileId
        int nextProfileId = mProfiles_ById.getInt("nextProfileId", 0);

        if (profileId >= nextProfileId) {
            mProfiles_ById.putInt("nextProfileId", profileId + 1);
        }

        String selectedKey = toSelectedKey(profileId);
        mProfiles_ById.putBoolean(selectedKey, false);

        String nameKey = toNameKey(profileId);
        mProfiles_ById.putString(nameKey, profileName);
    }

    /**
     * Delete a profile
     *
     * @param profileId the profile id to delete
     * @return true if the profile was deleted
     */
    public boolean delete(int profileId) {
        L.i("delete", profileId);

        boolean deleted = false;

        // The paired prefs are found only while the profile still exists, so they are cleared
        // before its keys are removed.
        Prefs cpSetsPrefs = getPairedCpSetsPrefs(profileId);
        if (cpSetsPrefs != null) {
            cpSetsPrefs.clearAllAndDelete();
        }

        {
            Prefs queryPrefs = getPairedQueryPrefs(profileId);
            if (queryPrefs != null) {
                queryPrefs.clearAllAndDelete();
            }
        }

        deleted |= mProfiles_ById.remove(toNameKey(profileId));
        deleted |= mProfiles_ById.remove(toSelectedKey(profileId));

        if (deleted) {
            Listener.notifyChanged(getContext());
        }

        return deleted;
    }

    /**
     * Reset all profiles and remove all paired sensors.
     *
     * @return true if all was deleted
     */
    @WorkerThread
    public boolean deleteAll() {
        ThreadChecker.assertWorker();

        long t0 = TimePeriod.upTimeMs();

        L.i("deleteAll");

        boolean deleted = mProfiles_ById.clearAll();

        Context context = getContext();
        {
            // Remove all paired CpSets preference files
            for (Prefs prefs : Prefs.getAll(context, "^BSensorStore-Paired-.*")) {
                L.i("deleteAll", prefs);
                prefs.clearAllAndDelete();
            }
        }

        {
            // Remove all paired query preference files
            for (Prefs prefs : Prefs.getAll(context, "^StdSensorProfileManager-PairedQueryPrefs-.*")) {
                L.i("deleteAll", prefs);
                prefs.clearAllAndDelete();
            }
        }

        if (deleted) {
            Listener.notifyChanged(context);
        }

        L.v("deleteAll took", TimePeriod.upTimeElapsedMs(t0), "ms");

        return deleted;
    }

    /**
     * @param selectedOnly if true, only returns profile ids for profiles that are selected
     * @return the set of stored profile ids
     */
    @NonNull
    public Set<Integer> getAllProfileIds(boolean selectedOnly) {
        Set<Integer> profileIds = new HashSet<>();

        for (String key : mProfiles_ById.keySet()) {
            Integer profileId = fromSelectedKey(key);
            if (profileId != null) {
                if (selectedOnly) {
                    if (mProfiles_ById.getBoolean(key, false)) {
                        profileIds.add(profileId);
                    }
                } else {
                    profileIds.add(profileId);
                }
            }
        }

        return profileIds;
    }

    /**
     * Deserialize a ConnectionParamsSet that was previously stored using saveCpSet.
     *
     * @param cpSetId the id of the ConnectionParamsSet
     * @return a ConnectionParamsSet or null
     */
    @Nullable
    public ConnectionParamsSet getCpSet(@NonNull String cpSetId) {
        return ConnectionParamsSet.deserialize(mCpSets_ByCpSetId.getString(cpSetId, ""));
    }

    /**
     * Fetch all paired cpSets across all profiles.
     *
     * @param selectedOnly if true, only gets paired cpSets from profiles that are selected
     * @return the set of paired CpSets
     */
    @NonNull
    public Collection<ConnectionParamsSet> getPairedCpSets(boolean selectedOnly) {
        long t0 = TimePeriod.upTimeMs();
        Set<ConnectionParamsSet> pairedCpSets = new HashSet<ConnectionParamsSet>();

        Set<Integer> profileIds = getAllProfileIds(selectedOnly);

        profileIds.add(DEFAULT_PROFILE);

        for (Integer profileId : profileIds) {
            Prefs pairedCpSetsPrefs = getPairedCpSetsPrefs(profileId);

            Set<String> pairedCpSetIds = pairedCpSetsPrefs.getAll().keySet();
            Set<String> badCpSetIds = new HashSet<>();

            for (String cpSetId : pairedCpSetIds) {
                ConnectionParamsSet cpSet = ConnectionParamsSet.deserialize(mCpSets_ByCpSetId.getString(cpSetId, ""));
                if (cpSet == null) {
                    L.es("getPairedCpSets failed to parse", cpSetId);
                    badCpSetIds.add(cpSetId);
                } else {
                    pairedCpSets.add(cpSet);
                }
            }
            if (!badCpSetIds.isEmpty()) {
                for (String badCpSetId : badCpSetIds) {
                    pairedCpSetsPrefs.remove(badCpSetId);
                    mCpSets_ByCpSetId.remove(badCpSetId);
                }
            }
        }

        L.v("getPairedCpSets took", TimePeriod.upTimeElapsedMs(t0), "ms");
        return pairedCpSets;
    }

    /**
     * Get the paired cpSets for the given profile id.<BR>
     * CpSets that failed to parse will get removed automatically.
     *
     * @param profileId the profile
     * @return a Collection of the paired Sensor's cpSets
     */
    @NonNull
    public Collection<ConnectionParamsSet> getPairedCpSetsForProfile(int profileId) {
        long t0 = TimePeriod.upTimeMs();
        Set<ConnectionParamsSet> pairedCpSets = new HashSet<ConnectionParamsSet>();

        Prefs pairedCpSetsPrefs = getPairedCpSetsPrefs(profileId);

        Set<String> pairedCpSetIds = pairedCpSetsPrefs.getAll().keySet();
        Set<String> badCpSetIds = new HashSet<>();

        for (String cpSetId : pairedCpSetIds) {
            ConnectionParamsSet cpSet = ConnectionParamsSet.deserialize(mCpSets_ByCpSetId.getString(cpSetId, ""));
            if (cpSet == null) {
                L.es("getPairedCpSetsForProfile failed to parse", cpSetId);
                badCpSetIds.add(cpSetId);
            } else {
                pairedCpSets.add(cpSet);
            }
        }

        if (!badCpSetIds.isEmpty()) {
            for (String badCpSetId : badCpSetIds) {
                pairedCpSetsPrefs.remove(badCpSetId);
                mCpSets_ByCpSetId.remove(badCpSetId);
            }
        }

        L.v("getPairedCpSetsForProfile took", TimePeriod.upTimeElapsedMs(t0), "ms");
        return pairedCpSets;
    }

    /**
     * Fetch all paired queries across the selected profiles and the default profile.
     *
     * @return a map from queryId to queries
     */
    @NonNull
    public Map<String, StdSensorFinderQuery> getPairedQueries() {
        Map<String, StdSensorFinderQuery> pairedQueries = new HashMap<>();

        Set<Integer> profileIds = getAllProfileIds(true); // selected profiles

        profileIds.add(DEFAULT_PROFILE);

        for (int profileId : profileIds) {
            Prefs queryPrefs = getPairedQueryPrefs(profileId);
            if (queryPrefs == null) {
                L.e("getPairedQueries no queryPrefs", profileId);
                continue;
            }

            Set<String> queryIds = queryPrefs.keySet();

            L.i("getPairedQueries", queryPrefs, queryIds.size(), "paired queries");

            for (String queryId : queryIds) {
                byte[] data = queryPrefs.getByteArray(queryId);

                if (data == null) {
                    L.e("refreshQueries no data at", queryId);
                    queryPrefs.remove(queryId);
                    continue;
                }

                StdSensorFinderQuery query = StdSensorFinderQuery.decode(data);

                if (query == null) {
                    L.e("refreshQueries decode failed", queryId, ToString.obj(data));
                    queryPrefs.remove(queryId);
                    continue;
                }

                L.i("refreshQueries", queryId, query);
                pairedQueries.put(queryId, query);
            }
        }

        return pairedQueries;
    }

    /**
     * @param profileId   the profile id
     * @param defaultName the name to return of the profile id does not exist
     * @return the name of the profile
     */
    @NonNull
    public String getProfileName(int profileId, @NonNull String defaultName) {
        String nameKey = toNameKey(profileId);
        return mProfiles_ById.getString(nameKey, defaultName);
    }

    /**
     * @param stdSensor the sensor to check all profiles
     * @return the ids of the profiles the sensor is paired to
     */
    @NonNull
    public Collection<Integer> getProfiles(@NonNull StdSensor stdSensor) {
        Set<Integer> profileIds = new HashSet<>();
        for (int profileId : getAllProfileIds(false)) {
            if (isPaired(stdSensor, profileId)) {
                profileIds.add(profileId);
            }
        }
        return profileIds;
    }

    /**
     * @param connectionParamsSet the cpSet to check a specific profile
     * @param profileId           the profile id
     * @return true if the cpSet is paired to the profile
     */
    public boolean isPaired(@NonNull ConnectionParamsSet connectionParamsSet, int profileId) {
        Prefs pairedCpSetsPrefs = getPairedCpSetsPrefs(profileId);
        return pairedCpSetsPrefs != null && pairedCpSetsPrefs.contains(connectionParamsSet.getId());
    }

    /**
     * @param stdSensor the sensor to check a specific profile
     * @param profileId the profile id
     * @return true if the sensor is paired to the profile
     */
    public boolean isPaired(@NonNull StdSensor stdSensor, int profileId) {
        // First check if sensor was directly paired to profileId
        ConnectionParamsSet connectionParamsSet = stdSensor.getConnectionParamsSet();
        if (isPaired(connectionParamsSet, profileId)) {
            return true;
        }

        // Then check if it matched a paired query
        StdSensorFinderQuery query = StdSensorFinder.get().getQuery(stdSensor.getSensorId());
        if (query != null) {
            return isPaired(query.getId(), profileId);
        }

        return false;
    }

    /**
     * @param queryId   the query to check a specific profile
     * @param profileId the profile id
     * @return true if the query is paired to the profile
     */
    public boolean isPaired(@NonNull String queryId, int profileId) {
        Prefs pairedQueryPrefs = getPairedQueryPrefs(profileId);
        return pairedQueryPrefs != null && pairedQueryPrefs.contains(queryId);
    }

    /**
     * @param sensorId  the sensorId
     * @return true if the sensor is currently paired to any profile
     */
    public boolean isPairedToAny(int sensorId) {
        StdSensor stdSensor = StdSensorManager.get().getSensor(sensorId);
        return stdSensor != null && isPairedToAny(stdSensor);
    }

    /**
     * @param stdSensor the sensor to check all profiles
     * @return true if the sensor is paired to any profile
     */
    public boolean isPairedToAny(@NonNull StdSensor stdSensor) {
        Set<Integer> profileIds = getAllProfileIds(false);
        profileIds.add(DEFAULT_PROFILE);
        for (int profileId : profileIds) {
            if (isPaired(stdSensor, profileId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param profileId the profile id
     * @return true if the profile is selected
     */
    public boolean isSelected(int profileId) {
        return mProfiles_ById.getBoolean(toSelectedKey(profileId), false);
    }

    /**
     * Pair the specified sensor to the specified profile. If the sensor is already
     * paired to a different profile, it will remain paired there too.<BR>
     * Note that if the sensor is already paired to the profile, it does nothing.<BR>
     *
     * @param stdSensor the sensor to be paired
     * @param profileId the profile id
     * @param intentTag sent to StdSensorProfileManager.Listener.onSensorPaired if successful
     * @return true if the sensor was paired - false if already paired
     */
    public boolean pair(@NonNull StdSensor stdSensor, int profileId, @Nullable String intentTag) {
        L.v("pair", stdSensor, profileId, intentTag);

        Prefs pairedCpSetsPrefs = getPairedCpSetsPrefs(profileId);
        if (pairedCpSetsPrefs == null) {
            L.e("pair no profile", profileId);
            return false;
        }

        String connectionParamsSetId = stdSensor.getConnectionParamsSet().getId();

        if (!mCpSets_ByCpSetId.contains(connectionParamsSetId)) {
            Logger.assert_("Unregistered cpSet being paired " + stdSensor);
        }

        if (pairedCpSetsPrefs.putString(connectionParamsSetId, "")) {
            L.i("pair", stdSensor, "to", profileId);

            // Notify listeners of pairing change
            Listener.notifySensorPaired(getContext(), stdSensor.getSensorId(), intentTag);
            Listener.notifyChanged(getContext());
            return true;
        } else {
            L.i("pair already paired", stdSensor, "to", profileId);
            return false;
        }
    }

    /**
     * Pair the specified cpSet to the specified profile. If the cpSet is already
     * paired to a different profile, it will remain paired there too.<BR>
     * Note that if the sensor is already paired to the profile, it does nothing.<BR>
     *
     * @param connectionParamsSet the cpSet to be paired
     * @param profileId           the profile id
     * @return true if the sensor was paired - false if already paired
     */
    public boolean pair(@NonNull ConnectionParamsSet connectionParamsSet, int profileId) {
        L.v("pair", connectionParamsSet, profileId);

        Prefs pairedCpSetsPrefs = getPairedCpSetsPrefs(profileId);
        if (pairedCpSetsPrefs == null) {
            L.e("pair no profile", profileId);
            return false;
        }

        String connectionParamsSetId = connectionParamsSet.getId();

        if (!mCpSets_ByCpSetId.contains(connectionParamsSetId)) {
            Logger.assert_("Unregistered cpSet being paired " + connectionParamsSet.getName());
        }

        if (pairedCpSetsPrefs.putString(connectionParamsSetId, "")) {
            L.i("pair cpSet", connectionParamsSet.getName(), "to", profileId);
            Listener.notifyChanged(getContext());
            return true;
        } else {
            L.i("pair already paired", connectionParamsSet.getName(), "to", profileId);
            return false;
        }
    }

    /**
     * Pair the specified query to the specified profile. If the query/profile already
     * exists, it does nothing.<BR>
     *
     * @param query     the query to be paired
     * @param profileId the profile id
     * @return true if the query was paired - false if already paired
     */
    public boolean pair(@NonNull StdSensorFinderQuery query, int profileId) {
        L.v("pair", query, profileId);

        Prefs pairedQueryPrefs = getPairedQueryPrefs(profileId);
        if (pairedQueryPrefs == null) {
            L.e("pair no profile", profileId);
            return false;
        }

        boolean pairAdded = pairedQueryPrefs.putByteArray(query.getId(), query.encode());
        if (pairAdded) {
            Listener.notifyChanged(getContext());
            return true;
        }
        return false;
    }

    /**
     * Save the cpSet and get a sensorId back.
     *
     * @param connectionParamsSet the cpSet
     * @return the sensorId
     */
    public int saveCpSet(@NonNull ConnectionParamsSet connectionParamsSet) {
        String connectionParamSetId = connectionParamsSet.getId();

        mCpSets_ByCpSetId.putString(connectionParamSetId, connectionParamsSet.serialize());

        if (mSensorIds_ByCpSetId.contains(connectionParamSetId)) {
            int sensorId = mSensorIds_ByCpSetId.getInt(connectionParamSetId, 0);
            L.v("saveCpSet", connectionParamsSet, "exists sensorId", sensorId);
            return sensorId;
        } else {
            int nextSensorId = mSensorIds_ByCpSetId.getAll().size();
            mSensorIds_ByCpSetId.putInt(connectionParamSetId, nextSensorId);
            L.v("saveCpSet", connectionParamsSet, "new sensorId", nextSensorId);
            return nextSensorId;
        }
    }

    /**
     * Select the specified profile.
     *
     * @param profileId the profileId to select
     * @param unique    if true, all other profiles are unselected
     * @return true if the profile was found
     */
    public boolean select(int profileId, boolean unique) {
        String selectedKey = toSelectedKey(profileId);
        if (!mProfiles_ById.contains(selectedKey)) {
            L.e("select not found", profileId);
            return false;
        } else {
            L.i("select", profileId, "unique=" + unique);

            if (unique) {
                for (String key : mProfiles_ById.keySet()) {
                    Integer profileId2 = fromSelectedKey(key);
                    if (profileId2 == null) {
                        continue;
                    }
                    mProfiles_ById.putBoolean(key, false);
                }
            }

            mProfiles_ById.putBoolean(selectedKey, true);
            Listener.notifyChanged(getContext());
            return true;
        }
    }

    /**
     * Set the name of the specified profile.
     *
     * @param profileId   the profileId to set
     * @param profileName the new profile name
     * @return true if the name was set
     */
    public boolean setProfileName(int profileId, @NonNull String profileName) {
        String nameKey = toNameKey(profileId);
        return mProfiles_ById.putString(nameKey, profileName);
    }

    /**
     * Unpair the specified sensor from all profiles.<BR>
     *
     * @param stdSensor the sensor to be unpaired
     * @param intentTag sent to StdSensorProfileManager.Listener.onSensorUnpaired if successful
     */
    public void unpair(@NonNull StdSensor stdSensor, @Nullable String intentTag) {
        Set<Integer> profileIds = getAllProfileIds(false);
        profileIds.add(DEFAULT_PROFILE);
        for (int profileId : profileIds) {
            unpair(stdSensor, profileId, intentTag);
        }
    }

    /**
     * Unpair the specified sensor from the specified profile.<BR>
     *
     * @param stdSensor the sensor to be unpaired
     * @param profileId the profile id
     * @param intentTag sent to StdSensorProfileManager.Listener.onSensorUnpaired if successful
     * @return true if the sensor was unpaired from the profile - false if was not paired to profile
     */
    public boolean unpair(@NonNull StdSensor stdSensor, int profileId, @Nullable String intentTag) {
        L.i("unpair", stdSensor, "from", profileId);
        boolean removed = unpair(stdSensor.getConnectionParamsSet(), profileId);
        if (removed) {
            int sensorId = stdSensor.getSensorId();
            Listener.notifySensorUnpaired(getContext(), sensorId, intentTag);
            onSensorUnpaired(sensorId);
        }
        return removed;
    }

    /**
     * Unpair the specified cpSet from all profiles.<BR>
     *
     * @param connectionParamsSet the cpSet to be unpaired
     * @return true if the cpSet was unpaired from any profile
     */
    public boolean unpair(@NonNull ConnectionParamsSet connectionParamsSet) {
        L.i("unpair", connectionParamsSet);
        boolean removed = false;
        Set<Integer> profileIds = getAllProfileIds(false);
        profileIds.add(DEFAULT_PROFILE);
        for (int profileId : profileIds) {
            removed |= unpair(connectionParamsSet, profileId);
        }
        return removed;
    }

    /**
     * Unpair the specified cpSet from the specified profile.
     *
     * @param connectionParamsSet the cpSet to be unpaired
     * @param profileId           the profile id
     * @return true if the cpSet was unpaired from the profile - false if was not paired to profile
     */
    public boolean unpair(@NonNull ConnectionParamsSet connectionParamsSet, int profileId) {
        L.i("unpair", connectionParamsSet, profileId);

        Prefs pairedCpSetsPrefs = getPairedCpSetsPrefs(profileId);
        if (pairedCpSetsPrefs == null) {
            L.e("unpair no profile", profileId);
            return false;
        }

        boolean removed = pairedCpSetsPrefs.remove(connectionParamsSet.getId());

        if (removed) {
            Listener.notifyChanged(getContext());
        }

        return removed;
    }

    /**
     * Unpair the specified queryId from the specified profile.
     *
     * @param queryId   the queryId to be unpaired
     * @param profileId the profile id
     * @return true if the queryId was unpaired from the profile - false if was not paired to profile
     */
    public boolean unpair(@NonNull String queryId, int profileId) {
        L.i("unpair", queryId, "from", profileId);

        Prefs pairedQueryPrefs = getPairedQueryPrefs(profileId);
        if (pairedQueryPrefs == null) {
            L.e("unpair no profile", profileId);
            return false;
        }

        boolean removed = pairedQueryPrefs.remove(queryId);

        if (removed) {
            Listener.notifyChanged(getContext());
        }

        return removed;
    }

    /**
     * Unselect the specified profile.
     *
     * @param profileId the profileId to unselect
     * @return true if the profile was found
     */
    public boolean unselect(int profileId) {
        String selectedKey = toSelectedKey(profileId);
        if (!mProfiles_ById.contains(selectedKey)) {
            L.e("unselect not found", profileId);
            return false;
        } else {
            L.i("unselect", profileId);

            mProfiles_ById.putBoolean(selectedKey, false);
            Listener.notifyChanged(getContext());
            return true;
        }
    }

    /**
     * Unselect all profiles.
     *
     * @return true if any profile was unselected
     */
    public boolean unselectAll() {
        L.i("unselectAll");
        boolean result = false;
        for (String key : mProfiles_ById.keySet()) {
            Integer profileId = fromSelectedKey(key);
            if (profileId == null) {
                continue;
            }
            result |= mProfiles_ById.putBoolean(key, false);
        }
        return result;
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();
        mTestReceiver.start(context);
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        L.i("onStop");
        mTestReceiver.stop();
    }

    @Nullable
    private Prefs getPairedCpSetsPrefs(int profileId) {
        if (profileId == DEFAULT_PROFILE) {
            return mCpSets_PairedToDefault;
        } else {
            if (profileExists(profileId)) {
                return new Prefs(getContext(), "BSensorStore-Paired-" + profileId);
            } else {
                return null;
            }
        }
    }

    @Nullable
    private Prefs getPairedQueryPrefs(int profileId) {
        if (profileId == DEFAULT_PROFILE) {
            return new Prefs(getContext(), "StdSensorProfileManager-PairedQueryPrefs");
        } else {
            if (profileExists(profileId)) {
                return new Prefs(getContext(), "StdSensorProfileManager-PairedQueryPrefs-" + profileId);
            } else {
                return null;
            }
        }
    }

    private boolean profileExists(int profileId) {
        return mProfiles_ById.contains(toSelectedKey(profileId));
    }

    @NonNull
    public static StdSensorProfileManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdSensorProfileManager.class);
        }
        return sInstance;
    }

    @Nullable
    private static Integer fromSelectedKey(@NonNull String selectedKey) {
        if (!selectedKey.contains("-selected")) {
            return null;
        }
        Integer profileId = Convert.toInt(selectedKey.replace("-selected", ""));
        if (profileId == null) {
            L.e("fromSelectedKey invalid profileId in key", selectedKey);
            return null;
        }
        return profileId;
    }

    @NonNull
    private static String toNameKey(int profileId) {
        return profileId + "-name";
    }

    @NonNull
    private static String toSelectedKey(int profileId) {
        return profileId + "-selected";
    }

    /**
     * Called after a sensor has been unpaired from a profile.
     */
    @CallSuper
    protected void onSensorUnpaired(int sensorId) {

    }

    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.stdsensors.StdSensorProfileManager.";

        private static final String CHANGED = PREFIX + "CHANGED";

        private static final String PAIRED = PREFIX + "PAIRED";
        private static final String UNPAIRED = PREFIX + "UNPAIRED";

        /**
         * Called when any configuration change is applied i.e.
         * select/unselect profile, pair/unpair sensor etc.
         */
        protected void onChanged() {
        }

        /**
         * Called when a sensor has been paired.
         *
         * @param sensorId  the sensorId
         * @param intentTag the tag passed when pairing
         */
        protected void onSensorPaired(int sensorId, @Nullable String intentTag) {
        }

        /**
         * Called when a sensor has been unpaired from a profile.
         *
         * @param sensorId  the sensorId
         * @param intentTag the tag passed when unpairing
         */
        protected void onSensorUnpaired(int sensorId, @Nullable String intentTag) {
        }

        ///////////////////////////////////////////////////////////////////////////
        // Intent Plumbing
        ///////////////////////////////////////////////////////////////////////////

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case CHANGED:
                    onChanged();
                    break;
                case PAIRED: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    if (sensorId == -1) {
                        return;
                    }
                    onSensorPaired(sensorId, intent.getStringExtra("intentTag"));
                    break;
                }
                case UNPAIRED: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    if (sensorId == -1) {
                        return;
                    }
                    onSensorUnpaired(sensorId, intent.getStringExtra("intentTag"));
                    break;
                }
            }

        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CHANGED);
            filter.addAction(PAIRED);
            filter.addAction(UNPAIRED);
        }

        private static void notifyChanged(@NonNull Context context) {
            Intent intent = new Intent(Listener.CHANGED);
            sendLocalBroadcast(context, intent);
        }

        private static void notifySensorPaired(@NonNull Context context, int sensorId, @Nullable String intentTag) {
            Intent intent = new Intent(Listener.PAIRED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("intentTag", intentTag);
            sendLocalBroadcast(context, intent);
        }

        static void notifySensorUnpaired(@NonNull Context context, int sensorId, @Nullable String intentTag) {
            Intent intent = new Intent(Listener.UNPAIRED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("intentTag", intentTag);
            sendLocalBroadcast(context, intent);
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // TEST
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private static final String PREFIX = "com.ralrevio.support.stdsensors.StdSensorProfileManager.test.";

        private static final String SELECT_PROFILE = PREFIX + "SELECT_PROFILE";
        private static final String UNSELECT_PROFILE = PREFIX + "UNSELECT_PROFILE";

        private static final String ADD_PROFILE = PREFIX + "ADD_PROFILE";

        private static final String UNSELECT_ALL_PROFILES = PREFIX + "UNSELECT_ALL_PROFILES";
        private static final String DELETE_ALL_PROFILES = PREFIX + "DELETE_ALL_PROFILES";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SELECT_PROFILE);
            filter.addAction(UNSELECT_PROFILE);
            filter.addAction(ADD_PROFILE);

            filter.addAction(UNSELECT_ALL_PROFILES);
            filter.addAction(DELETE_ALL_PROFILES);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
                case SELECT_PROFILE: {
                    int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId == -1) {
                        return;
                    }
                    select(profileId, true);
                    break;
                }
                case ADD_PROFILE: {
                    int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId == -1) {
                        return;
                    }
                    select(profileId, false);
                    break;
                }
                case UNSELECT_PROFILE: {
                    int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId == -1) {
                        return;
                    }
                    unselect(profileId);
                    break;
                }
                case UNSELECT_ALL_PROFILES:
                    unselectAll();
                    break;
                case DELETE_ALL_PROFILES:
                    deleteAll();
                    break;
            }
        }
    };

}
