/*
 * Keeps a map of StdSensor objects keyed by ConnectionParamsSet and keeps it in step with
 * pairings, workout events and configuration. Listeners on the session, config and profile
 * managers call refreshStdSensors. It requests a StdSensor for every paired set, plus the
 * accelerometer, barometer, GPS and temperature sets chosen in StdSensorCfgManager, and releases
 * the rest. onPoll drives every sensor; all types except GPS, barometer and temperature are gated
 * by the connectingAllowed flag, which is read and written under the ML lock. Values come from the
 * preferred processor for each data type, and raw data is fanned out to registered data listeners.
 */
package com.ralrevio.support.stdsensors;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceBlueSc;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceDi2;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceFoot;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceHrm;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwr;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwrSpdCad;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRflkt;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRpmCrank;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdprocessors.StdPreferredProcessors;
import com.ralrevio.support.stdprocessors.StdProcessor;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Lifecycle order: onStart registers the listeners, onAllStarted does the first refresh, and
 * onStop releases and drops every sensor.
 */
public class StdSensorManager extends StdManager implements StdValue.IStdValueProvider {

    @NonNull
    private static final Logger L = new Logger("StdSensorManager");

    @NonNull
    private final ConcurrentHashMap<ConnectionParamsSet, StdSensor> mSensors = new ConcurrentHashMap<>();

    @NonNull
    private final CopyOnWriteArraySet<StdSensorManagerDataListener> mStdSensorManagerDataListeners =
            new CopyOnWriteArraySet<>();

    /**
     * Holds the connectingAllowed flag; every read and write in this class is inside synchronized
     * (ML). It starts true, so sensors may connect until setConnectingAllowed(false) is called.
     */
    private static class MustLock {
        boolean connectingAllowed = true;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final StdSensor.Parent mStdSensorParent = new StdSensor.Parent() {

        @Override
        @NonNull
        public Context getContext() {
            return StdSensorManager.this.getContext();
        }

        @Override
        public Boolean getWorkoutState() {
            return StdSessionManager.get().getWorkoutState();
        }

        @Override
        public void onConnectionStateChanged(@NonNull StdSensor stdSensor,
                                             @NonNull HardwareConnectorEnums.SensorConnectionState state) {
            L.v("<< StdSensor onConnectionStateChanged", stdSensor, state);
            StdSensorManager.this.onConnectionStateChanged(stdSensor, state);
        }
    };

    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorProfileManagerListener =
            new StdSensorProfileManager.Listener() {

                @Override
                protected void onChanged() {
                    L.v("<< StdSensorProfileManager onChanged");
                    refreshStdSensors("profiles changed");
                }
            };


    /**
     * Global intent listener for four actions. PAIR_SIM and PAIR_ANT share one branch, so either
     * action accepts any of the device names below, including the ANT one.
     */
    private class TestReceiver extends GlobalIntentListener {
        static final String PREFIX = "com.ralrevio.support.stdsensors.StdSensorManager.";
        static final String PAIR_SIM = PREFIX + "PAIR_SIM";
        static final String PAIR_ANT = PREFIX + "PAIR_ANT";
        static final String FORGET_ALL = PREFIX + "FORGET_ALL";
        static final String FORGET_ALL_SIM = PREFIX + "FORGET_ALL_SIM";

        @Override
        protected void onReceive(@NonNull String name, @NonNull Intent intent) {
            L.w("onReceive", name);

            switch (name) {
                case PAIR_SIM:
                case PAIR_ANT:
                    // The "cp" string extra names the device; without it the intent is logged and
                    // ignored.
                    String cp = intent.getStringExtra("cp");

                    if (cp == null) {
                        L.e("onReceive no cp arg");
                        return;
                    }

                    StdSensor stdSensor = null;

                    switch (cp) {
                        case "FOOTPOD":
                            stdSensor = registerCp(SIMDeviceFoot.CP);
                            break;

                        case "RPM":
                            stdSensor = registerCp(SIMDeviceRpmCrank.CP);
                            break;

                        case "BLUESC":
                            stdSensor = registerCp(SIMDeviceBlueSc.CP);
                            break;

                        case "HRM":
                            stdSensor = registerCp(SIMDeviceHrm.CP);
                            break;

                        case "PWR":
                            stdSensor = registerCp(SIMDevicePwr.CP);
                            break;

                        case "DI2":
                            stdSensor = registerCp(SIMDeviceDi2.CP);
                            break;

                        case "PWR_SPD_CAD":
                            stdSensor = registerCp(SIMDevicePwrSpdCad.CP);
                            break;

                        case "RFLKT":
                            stdSensor = registerCp(SIMDeviceRflkt.CP);
                            break;

                        case "ANT_PIONEER_PM_L":
                            // Unlike the simulated devices, this builds new ANT params on each
                            // intent; registerCp may still merge them into an existing sensor
                            // rather than adding one.
                            stdSensor = registerCp(new ANTConnectionParams(ANTSensorType.ANT_PIONEER_PM_L, 1885, 5));
                            break;

                        default:
                            L.e("onReceive invalid cp", cp);
                    }

                    // An unknown name leaves stdSensor null, so nothing is paired.
                    if (stdSensor == null) {
                        return;
                    }

                    L.i("onReceive pairing", stdSensor);
                    // registerCp only marks the sensor available; pairing it is what makes
                    // getPairedCpSets, and so refreshStdSensors, include it. 0xFFFF is the same
                    // value that cleanupSensors passes to isPaired.
                    StdSensorProfileManager.get().pair(stdSensor, 0xFFFF, null);
                    break;

                case FORGET_ALL:
                    // Unpairs every sensor in the map, simulated or not. The values view is weakly
                    // consistent, so changes made while unpairing do not break the loop.
                    for (StdSensor ss : getSensors()) {
                        L.i("onReceive un-pairing", ss);
                        StdSensorProfileManager.get().unpair(ss, 0xFFFF, null);
                    }
                    break;

                case FORGET_ALL_SIM:
                    for (StdSensor ss : getSensors()) {
                        // Only sets that report isSim are unpaired; real sensors stay paired.
                        if (ss.getConnectionParamsSet().isSim()) {
                            L.i("onReceive un-pairing", ss);
                            StdSensorProfileManager.get().unpair(ss, 0xFFFF, null);
                        }
                    }
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            // The filter carries exactly the four actions handled in onReceive.
            filter.addAction(PAIR_SIM);
            filter.addAction(PAIR_ANT);
            filter.addAction(FORGET_ALL);
            filter.addAction(FORGET_ALL_SIM);
        }
    }

    @NonNull
    private final TestReceiver mTestReceiver = new TestReceiver();

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {

        @Override
        protected void onCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull StdCfgManager.StdCfgType cfgType,
                                    String tag) {
            switch (cfgType) {
                case WORKOUT_TYPE:
                    L.i("<< StdCfgManager onCfgChanged", appToken, profileId, cfgType);
                    refreshStdSensors("workout type changed");
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onSensorCfgChanged(@Nullable String appToken,
                                          int sensorId,
                                          @NonNull StdCfgManager.StdSensorCfgType sensorCfgType) {
            L.v("<< StdCfgManager onSensorCfgChanged", appToken, sensorId, sensorCfgType);

            // Linear search by numeric id; the first match in map order is used.
            StdSensor stdSensor = getSensor(sensorId);

            if (stdSensor == null) {
                L.e("onSensorCfgChanged no sensor", sensorId);
                return;
            }

            stdSensor.onSensorCfgChanged(sensorCfgType);
        }
    };

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
                                      @NonNull StdSessionManager.Event event,
                                      @Nullable String intentTag) {
            L.v("<< StdSessionManager onSessionEvent", stdWorkoutId, event);

            switch (event) {
                case START:
                case STOP:
                    // The refresh runs before the forwarding loop below, and refresh puts new
                    // sensors into mSensors first, so a sensor created for START still receives
                    // the START event.
                    refreshStdSensors("workout start/stop");
                    break;

                default:
                    break;
            }

            for (StdSensor stdSensor : mSensors.values()) {
                stdSensor.onSessionEvent(stdWorkoutId, event);
            }
        }

        @Override
        protected void onImminent(boolean imminent) {
            L.v("<< StdSessionManager onImminent", imminent);
            // Both true and false imminence trigger a refresh.
            refreshStdSensors("workout imminent");
        }
    };

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");

        Context ctx = getContext();
        // Only registers listeners; the map is first filled in onAllStarted, not here.
        mStdSessionManagerListener.start(ctx);
        mStdCfgManagerListener.start(ctx);
        mStdSensorProfileManagerListener.start(ctx);

        mTestReceiver.start(ctx);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");

        mStdSessionManagerListener.stop();
        mStdCfgManagerListener.stop();
        mStdSensorProfileManagerListener.stop();

        mTestReceiver.stop();

        // Each sensor releases everything it holds before the map is emptied. A later refresh
        // rebuilds sensors through saveCpSet and createStdSensor.
        for (StdSensor stdSensor : mSensors.values()) {
            stdSensor.releaseAll();
        }

        mSensors.clear();
    }

    @Override
    public void onAllStarted() {
        // The first population of mSensors happens here, from the paired and configured sets.
        refreshStdSensors("init");
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        // Sequences 0 to 4 do nothing beyond super.onPoll, so sensors are first polled at sequence
        // 5.
        if (pollSequence < 5) {
            return;
        }

        boolean connectingAllowed = false;
        // The flag is copied once under the lock, so every sensor in this poll sees the same value
        // even if setConnectingAllowed runs at the same moment.
        synchronized (ML) {
            connectingAllowed = ML.connectingAllowed;
        }

        final int leftAtHomeTimeoutSec = StdSensorCfgManager.get().getLeftAtHomeTimeoutSec();
        final Boolean workoutState = StdSessionManager.get().getWorkoutState();

        for (StdSensor stdSensor : mSensors.values()) {
            final HardwareConnectorTypes.SensorType sensorType = stdSensor.getSensorType();

            final boolean doThisOne;

            // GPS, barometer and temperature are always polled with doThisOne true; every other
            // type, the accelerometer included, follows the flag. With connectingAllowed false, an
            // HRM gets false while GPS still gets true.
            if ((sensorType == HardwareConnectorTypes.SensorType.GPS)
                    || (sensorType == HardwareConnectorTypes.SensorType.BAROM)
                    || (sensorType == HardwareConnectorTypes.SensorType.TEMP)) {
                doThisOne = true;
            } else {
                doThisOne = connectingAllowed;
            }

            stdSensor.onPoll(pollSequence, workoutState, doThisOne, leftAtHomeTimeoutSec);
        }

        // Dumps the full sensor list on every tenth sequence, such as 10, 20 and 30.
        if (pollSequence % 10 == 0) {
            logList();
        }
    }

    @NonNull
    public static synchronized StdSensorManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdSensorManager.class);
        }
        return sInstance;
    }

    public StdSensorManager(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public <T extends StdProcessor> T getProcessor(@NonNull Class<T> clazz) {

        // Returns the first connected sensor that has a processor of the class. With several such
        // sensors, which one wins depends on the map's undefined order; disconnected sensors are
        // skipped.
        for (final StdSensor stdSensor : mSensors.values()) {
            if (stdSensor.isConnected()) {
                final StdProcessor processor = stdSensor.getProcessor(clazz);
                if (processor != null) {
                    return clazz.cast(processor);
                }
            }
        }

        return null;
    }

    public boolean isOutdoorMode() {
        // Reads the app-level workout type by passing null for both arguments, then classifies it
        // with CruxWorkoutType.
        final int wt = StdCfgManager.get().getAppWorkoutType(null, null);
        return CruxWorkoutType.isOutdoor(wt);
    }

    public void resetLeftAtHomeDuration() {
        L.i("resetLeftAtHomeDuration");

        for (StdSensor stdSensor : mSensors.values()) {
            // Clears the left-at-home tracking of every sensor, which onPoll's
            // leftAtHomeTimeoutSec is checked against.
            stdSensor.resetLeftAtHomeDuration();
        }
    }

    public void setAllUnavailable() {
        L.i("setAllUnavailable");

        for (StdSensor stdSensor : mSensors.values()) {
            // Passes null, as cleanupSensors does, rather than a specific id as unregisterCp does.
            stdSensor.setUnavailable(null);
        }
    }

    @Override
    @NonNull
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // Looks up the preferred processor for the value's data type. It returns NotSourced when
        // there is no preferred processor or that processor gives null, so callers never get null.
        final CruxDataType cdt = cruxDefn.getCruxDataType();
        final StdPreferredProcessors preferred = StdPreferredProcessors.get();

        final StdProcessor stdProcessor = preferred.getPreferred(cdt);

        if (stdProcessor == null) {
            return StdValue.NotSourced(cruxDefn);
        }

        final StdValue stdValue = stdProcessor.getValue(cruxDefn);

        if (stdValue == null) {
            return StdValue.NotSourced(cruxDefn);
        }

        return stdValue;
    }

    public void removeStdSensorManagerDataListener(@NonNull StdSensorManagerDataListener stdSensorManagerDataListener) {
        mStdSensorManagerDataListeners.remove(stdSensorManagerDataListener);
    }

    public void addStdSensorManagerDataListener(@NonNull StdSensorManagerDataListener stdSensorManagerDataListener) {
        mStdSensorManagerDataListeners.add(stdSensorManagerDataListener);
    }

    public void notifyInstantData(int sensorId, @NonNull CruxDataType type, long timeMS, double value) {

        // Fans each sample out to every registered listener on the calling thread.
        for (final StdSensorManagerDataListener listener : mStdSensorManagerDataListeners) {
            listener.onInstantData(sensorId, type, timeMS, value);
        }
    }

    public void notifyDeltaData(int sensorId,
                                @NonNull CruxDataType type,
                                long timeMs,
                                long deltaMs_sys,
                                long deltaMs_sensor,
                                double value) {

        // Passes the system and sensor deltas through unchanged; this manager does no time
        // conversion.
        for (final StdSensorManagerDataListener listener : mStdSensorManagerDataListeners) {
            listener.onDeltaData(sensorId, type, timeMs, deltaMs_sys, deltaMs_sensor, value);
        }
    }

    public void notifyStdFitMesg(@NonNull StdFitUtils.StdFitMesg stdFitMsg) {

        // Each FIT message goes to every listener in turn.
        for (final StdSensorManagerDataListener listener : mStdSensorManagerDataListeners) {
            listener.onStdFitMesg(stdFitMsg);
        }
    }

    /**
     * Receives the raw samples and FIT messages that the notify methods push.
     */
    public interface StdSensorManagerDataListener {

        void onInstantData(int sensorId, @NonNull CruxDataType type, long timeMS, double value);

        void onDeltaData(int sensorId, @NonNull CruxDataType type, long timeMs,
                         long deltaMs_sys, long deltaMs_sensor, double value);

        void onStdFitMesg(@NonNull StdFitUtils.StdFitMesg stdFitMesg);
    }

    public void setConnectingAllowed(boolean connectingAllowed) {
        synchronized (ML) {
            // The flag is written and logged only on a real change. onPoll picks up the new value
            // on its next run.
            if (ML.connectingAllowed != connectingAllowed) {
                L.i("setScanAllowed", connectingAllowed);
                ML.connectingAllowed = connectingAllowed;
            }
        }
    }

    public void getExpectedCapabilities(@NonNull Set<Capability.CapabilityType> set) {
        // Adds to the caller's set, so the result is the union over all sensors in the map,
        // whatever their state.
        for (StdSensor stdSensor : mSensors.values()) {
            stdSensor.getExpectedCapabilities(set);
        }
    }

    @Nullable
    public StdSensor getSensor(int sensorId) {
        for (StdSensor stdSensor : mSensors.values()) {
            if (stdSensor.getSensorId() == sensorId) {
                return stdSensor;
            }
        }
        return null;
    }

    @Nullable
    public StdSensor getSensor(int sensorId, boolean requireConnected) {
        // Any match by id is returned only if requireConnected is false or the sensor is
        // connected.
        StdSensor stdSensor = getSensor(sensorId);
        if (stdSensor == null) {
            return null;
        }
        if (requireConnected && !stdSensor.isConnected()) {
            return null;
        }
        return stdSensor;
    }

    @Nullable
    public StdSensor getSensor(@NonNull ConnectionParams cp) {
        // Matches a sensor whose set contains these params; first match in map order.
        for (StdSensor stdSensor : mSensors.values()) {
            if (stdSensor.contains(cp)) {
                return stdSensor;
            }
        }
        return null;
    }

    @Nullable
    public StdSensor getSensor(@NonNull String sensorId) {
        // Matches by string id through StdSensor.contains, unlike the int overload, which compares
        // getSensorId.
        for (StdSensor stdSensor : mSensors.values()) {
            if (stdSensor.contains(sensorId)) {
                return stdSensor;
            }
        }
        return null;
    }

    @Nullable
    public StdSensor getSensor(@NonNull BluetoothDevice device) {
        // Searches each sensor's ConnectionParamsSet for the Bluetooth device.
        for (StdSensor stdSensor : getSensors()) {
            if (stdSensor.getConnectionParamsSet().contains(device)) {
                return stdSensor;
            }
        }
        return null;
    }

    @Nullable
    public StdSensor getSensor(ConnectionParamsSet cps) {
        // Direct key lookup, so it finds only a set equal to one used as a map key.
        return mSensors.get(cps);
    }

    @NonNull
    public Collection<StdSensor> getSensors() {
        // A live view of the map's values, not a copy; it reflects later additions and removals.
        return mSensors.values();
    }

    @NonNull
    public Array<StdSensor> getSensors(@NonNull StdSensorQuery filter) {
        // Builds a new Array holding the sensors that pass the query, in map iteration order.
        Array<StdSensor> out = new Array<StdSensor>();

        for (StdSensor stdSensor : getSensors()) {
            if (filter.passes(stdSensor)) {
                out.add(stdSensor);
            }
        }

        return out;
    }

    /**
     * Merges the ConnectionParams into an existing StdSensor where possible, else creates a new
     * StdSensor for them; either way the StdSensor is set available.
     */
    @NonNull
    public StdSensor registerCp(@NonNull ConnectionParams cp) {
        // The cp id becomes the sensor's available id whether the params are merged or new.
        final String sensorId = cp.getId();

        for (final StdSensor stdSensor : mSensors.values()) {
            // The first existing sensor that reports a merge takes the params, and no new entry is
            // made.
            if (stdSensor.merge(cp).merged()) {
                L.v("registerCp MERGED", stdSensor);
                stdSensor.setAvailable(sensorId);
                return stdSensor;
            }
        }

        ConnectionParamsSet cps = new ConnectionParamsSet(cp);
        // A new set is saved to obtain its database id, which becomes the sensor's id.
        int sensorDbId = StdSensorProfileManager.get().saveCpSet(cps);

        // The new sensor is marked available but not requested, so cleanupSensors removes it
        // unless it is paired or requested by then.
        StdSensor stdSensor = createStdSensor(sensorDbId, cps, mStdSensorParent);
        stdSensor.setAvailable(sensorId);
        mSensors.put(cps, stdSensor);
        L.i("registerCp NEW", stdSensor);

        return stdSensor;
    }

    /**
     * Set the (previously set through registerCp) StdSensor unavailable.
     */
    public void unregisterCp(@NonNull String sensorId) {
        // Looks up by string id; an unknown id is logged and ignored.
        StdSensor stdSensor = getSensor(sensorId);

        if (stdSensor == null) {
            L.e("unregisterCp not found", sensorId);
            return;
        }

        L.i("unregisterCp", stdSensor);
        stdSensor.setUnavailable(sensorId);
    }

    public void cleanupSensors() {
        // Removes entries that are neither paired nor requested. Paired or requested sensors stay
        // even when unavailable.
        final StdSensorProfileManager prof = StdSensorProfileManager.get();
        L.v("cleanupSensors");

        Iterator<Map.Entry<ConnectionParamsSet, StdSensor>> iter = mSensors.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ConnectionParamsSet, StdSensor> entry = iter.next();
            StdSensor stdSensor = entry.getValue();

            if (prof.isPaired(stdSensor, 0xFFFF)) {
                L.v("cleanupSensors keeping paired", stdSensor);
            } else if (stdSensor.isRequested()) {
                L.v("cleanupSensors keeping requested", stdSensor);
            } else {
                L.v("cleanupSensors removing unpaired/unrequested", stdSensor);
                stdSensor.setUnavailable(null); // BEFORE removing from mSensors
                // The map's entry-set iterator supports remove, which deletes the entry from
                // mSensors itself.
                iter.remove();
            }
        }
    }

    public void sendGetAllRssi() {
        // Asks every sensor in the map to send its RSSI request, connected or not.
        for (StdSensor stdSensor : mSensors.values()) {
            stdSensor.sendGetRssi();
        }
    }

    @Override
    public String toString() {
        synchronized (ML) {
            return "StdSensorManager [" + mSensors.size() + "]";
        }
    }

    // OVERRIDE

    protected void onConnectionStateChanged(@NonNull StdSensor stdSensor,
                                            @NonNull HardwareConnectorEnums.SensorConnectionState state) {
        // The base version only logs; subclasses override it to react. It is reached through
        // mStdSensorParent.
        L.d("onConnectionStateChanged", stdSensor, state);
    }

    @NonNull
    protected StdSensor createStdSensor(int sensorDbId,
                                        @NonNull ConnectionParamsSet cps,
                                        @NonNull StdSensor.Parent parent) {
        // registerCp and refreshStdSensors both build sensors through this factory, so a subclass
        // can supply its own StdSensor type.
        return new StdSensor(sensorDbId, cps, parent);
    }

    protected void refreshStdSensors(@NonNull String reason) {
        L.i("refreshStdSensors reason=", reason);

        // Paired sets, with the configured accelerometer, barometer, GPS and temperature sets in
        // place of any paired ones.
        final Collection<ConnectionParamsSet> cpSets = getPairedCpSets();

        L.v("refreshStdSensors", cpSets.size(), "cpSets");

        // Create any StdSensors that didn't exist
        for (ConnectionParamsSet cpSet : cpSets) {
            // Existing sensors are requested again on each refresh; the log line appears only when
            // request returns true.
            final StdSensor exists = mSensors.get(cpSet);

            if (exists == null) {
                // A newly seen set is saved first so the new sensor gets its database id before it
                // is put in the map and requested.
                int dbid = StdSensorProfileManager.get().saveCpSet(cpSet);
                StdSensor stdSensor = createStdSensor(dbid, cpSet, mStdSensorParent);
                mSensors.put(cpSet, stdSensor);

                if (stdSensor.request("StdSensorManager")) {
                    L.i("refreshStdSensors creating     ", stdSensor);
                }
            } else {
                if (exists.request("StdSensorManager")) {
                    L.i("refreshStdSensors re-requesting", exists);
                }
            }
        }

        // Release any StdSensors that are no longer paired
        for (Map.Entry<ConnectionParamsSet, StdSensor> entry : mSensors.entrySet()) {
            ConnectionParamsSet cpSet = entry.getKey();
            StdSensor stdSensor = entry.getValue();

            if (cpSets.contains(cpSet)) {
                L.v("refreshStdSensors keep         ", stdSensor);
            } else {
                if (stdSensor.release("StdSensorManager")) {
                    L.i("refreshStdSensors releasing    ", stdSensor);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static StdSensorManager sInstance;

    // PRIVATE

    @NonNull
    private Collection<ConnectionParamsSet> getPairedCpSets() {
        final boolean ignoreCount = true;

        final Collection<ConnectionParamsSet> out = StdSensorProfileManager.get().getPairedCpSets(ignoreCount);

        // Paired GPS, accelerometer, temperature and barometer sets are dropped, so for these
        // types only the one chosen in StdSensorCfgManager is requested. Other types fall through
        // the switch and are kept.
        for (Iterator<ConnectionParamsSet> iter = out.iterator(); iter.hasNext(); ) {
            final ConnectionParamsSet sensorCps = iter.next();
            final HardwareConnectorTypes.SensorType type = sensorCps.getSensorType();

            switch (type) {
                case GPS:
                case ACCEL:
                case TEMP:
                case BAROM:
                    iter.remove(); // These are taken from StdSensorCfgManager below
                    break;
            }
        }

        final StdSensorCfgManager sensorCfg = StdSensorCfgManager.get();

        final ConnectionParamsSet accelCps = sensorCfg.getAccelCpSet();
        final ConnectionParamsSet baromCps = sensorCfg.getBaromCpSet();
        final ConnectionParamsSet gpsCps = sensorCfg.getGpsCpSet();
        final ConnectionParamsSet tempCps = sensorCfg.getTempCpSet();

        // A null set means none is configured for that type, and nothing is added for it.
        if (accelCps != null) {
            out.add(accelCps);
        }

        if (baromCps != null) {
            out.add(baromCps);
        }

        if (gpsCps != null) {
            out.add(gpsCps);
        }

        if (tempCps != null) {
            out.add(tempCps);
        }

        return out;
    }

    private void logList() {
        // Prints one summary line per sensor, then one line per params in its set.
        L.d("=====================================================");
        L.d("count=", mSensors.size());

        for (StdSensor stdSensor : mSensors.values()) {
            L.d("==");

            final int sensorId = stdSensor.getSensorId();
            final ProductType productType = stdSensor.getProductType();
            final String name = "'" + stdSensor.getDisplayName(true) + "'";
            final HardwareConnectorEnums.SensorConnectionState intendedState = stdSensor.getConnectionState();
            final String isRequested = stdSensor.isRequested() ? "REQ" : "!REQ";
            final String isAvailable = stdSensor.isAvailable() ? "AVAIL" : "!AVAIL";

            L.d("  ", sensorId, productType, name, isRequested, intendedState, isAvailable);

            Set<ConnectionParams> set = stdSensor.getConnectionParamsSet().getConnectionParams();
            Collection<SensorConnection> sensorConnections = stdSensor.getSensorConnections();

            for (ConnectionParams cp : set) {
                String msg = "    " + cp.toString();

                for (SensorConnection sensorConnection : sensorConnections) {
                    // Appends the state of the first connection whose params equal this cp; a cp
                    // with no connection is printed without a state.
                    if (sensorConnection.getConnectionParams().equals(cp)) {
                        msg += " " + sensorConnection.getConnectionState();
                        break;
                    }
                }

                L.d(msg);
            }
        }
    }
}
