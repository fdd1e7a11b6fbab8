/*
 * Represents one physical sensor as an on/off switch over a set of SensorConnections obtained from
 * HardwareConnectorManager, together with the processors built from the capabilities those
 * connections report. Clients call request and release to express interest, and the externally
 * driven onPoll weighs that interest against connectingAllowed and a left-at-home poll counter,
 * then requests or releases the preferred connections as a group. Connection callbacks fold the
 * per-connection states into one resolved state kept under a private lock. Each newly detected
 * capability becomes one or more StdProcessor instances, which are polled, told about session,
 * config, device-info and state events, and queried for values. Availability, requested state,
 * merges, detected capabilities, state changes and firmware-upgrade status go out as local
 * broadcasts through the nested Listener, which subclasses override to receive them.
 */
package com.ralrevio.support.stdsensors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.capabilities.Headwind;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.capabilities.ant.RawAnt;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.capabilities.fitequip.FESensorInput;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.resources.ProductTypeResources;
import com.ralrevio.support.stdprocessors.StdAccelProcessor;
import com.ralrevio.support.stdprocessors.StdActivityControlProcessor;
import com.ralrevio.support.stdprocessors.StdActivityDownloadProcessor;
import com.ralrevio.support.stdprocessors.StdBatteryProcessor;
import com.ralrevio.support.stdprocessors.StdCadenceProcessorBike;
import com.ralrevio.support.stdprocessors.StdCadenceProcessorGeneric;
import com.ralrevio.support.stdprocessors.StdCadenceProcessorRun;
import com.ralrevio.support.stdprocessors.StdCalibrationStatusProcessor;
import com.ralrevio.support.stdprocessors.StdConfirmConnectionProcessor;
import com.ralrevio.support.stdprocessors.StdConnectionProcessor;
import com.ralrevio.support.stdprocessors.StdCrankLengthProcessor;
import com.ralrevio.support.stdprocessors.StdCruxCapabilityProcessor;
import com.ralrevio.support.stdprocessors.StdDeviceInfoProcessor;
import com.ralrevio.support.stdprocessors.StdDeviceTapProcessor;
import com.ralrevio.support.stdprocessors.StdElevationProcessorBarom;
import com.ralrevio.support.stdprocessors.StdElevationProcessorGps;
import com.ralrevio.support.stdprocessors.StdFEMeasurementProcessor;
import com.ralrevio.support.stdprocessors.StdFESensorInputProcessor;
import com.ralrevio.support.stdprocessors.StdFEStateProcessor;
import com.ralrevio.support.stdprocessors.StdFETypeProcessor;
import com.ralrevio.support.stdprocessors.StdFirmwareUpgradeProcessor;
import com.ralrevio.support.stdprocessors.StdFirmwareVersionProcessor;
import com.ralrevio.support.stdprocessors.StdGearSelectionProcessorFront;
import com.ralrevio.support.stdprocessors.StdGearSelectionProcessorRear;
import com.ralrevio.support.stdprocessors.StdGradeProcessorGeneric;
import com.ralrevio.support.stdprocessors.StdHeadwindProcessor;
import com.ralrevio.support.stdprocessors.StdHeartrateProcessor;
import com.ralrevio.support.stdprocessors.StdHemoglobinConcentrationProcessor;
import com.ralrevio.support.stdprocessors.StdHemoglobinSaturatedProcessor;
import com.ralrevio.support.stdprocessors.StdKickrAdvancedProcessor;
import com.ralrevio.support.stdprocessors.StdKickrCfgProcessor;
import com.ralrevio.support.stdprocessors.StdKickrProcessor;
import com.ralrevio.support.stdprocessors.StdKickrSerialCheckProcessor;
import com.ralrevio.support.stdprocessors.StdLocationProcessorGps;
import com.ralrevio.support.stdprocessors.StdManualZeroProcessor;
import com.ralrevio.support.stdprocessors.StdPioneerPmProcessor;
import com.ralrevio.support.stdprocessors.StdPowerProcessorBike;
import com.ralrevio.support.stdprocessors.StdPowerProcessorGeneric;
import com.ralrevio.support.stdprocessors.StdProcessor;
import com.ralrevio.support.stdprocessors.StdRateProcessor;
import com.ralrevio.support.stdprocessors.StdRawAntProcessor;
import com.ralrevio.support.stdprocessors.StdRemoteSensor;
import com.ralrevio.support.stdprocessors.StdRemoteSensorProcessor;
import com.ralrevio.support.stdprocessors.StdRflktProcessor;
import com.ralrevio.support.stdprocessors.StdRunCalibrationProcessor;
import com.ralrevio.support.stdprocessors.StdRunSmoothnessProcessor;
import com.ralrevio.support.stdprocessors.StdSessionStateControlProcessor;
import com.ralrevio.support.stdprocessors.StdShimanoButtonProcessor;
import com.ralrevio.support.stdprocessors.StdSpeedProcessorBike;
import com.ralrevio.support.stdprocessors.StdSpeedProcessorGeneric;
import com.ralrevio.support.stdprocessors.StdSpeedProcessorGps;
import com.ralrevio.support.stdprocessors.StdSpeedProcessorRun;
import com.ralrevio.support.stdprocessors.StdSpinDownAdvancedProcessor;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;
import com.ralrevio.support.stdprocessors.StdTemperatureProcessor;
import com.ralrevio.support.stdprocessors.StdTyrePressureProcessor;
import com.ralrevio.support.stdworkout.StdFitBatteryInfo;
import com.ralrevio.support.stdworkout.StdFitSensor;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A collection of connections and processors to a physical sensor.
 * 
 * ie a single StdSensor may have multiple SensorConnections to listen/control multiple Capabilities across a variety of ProductTypes and NetworkTypes.
 * 
 * The StdSensor represents the switch that turns the sensor ON/OFF. It does this by requesting or releasing a set of SensorConnections, but doesn't maintain actual physical connections.
 * 
 */
public class StdSensor implements Logger.Provider, StdFitSensor, StdValue.IStdValueProvider {

    /**
     * Identity passed to the parent, the processors and every broadcast; equals and hashCode
     * ignore it and compare only the connection params set.
     */
    private final int mSensorId;
    
    /**
     * Maps each processor's concrete class, and each of its superclasses below StdProcessor, to
     * that processor, so getProcessor can find it by a base class too. registerProcessor fills it,
     * and it is emptied together with mProcessors on release.
     */
    @NonNull
    private final ConcurrentHashMap<Class<? extends StdProcessor>, StdProcessor> mProcessorLookup = new ConcurrentHashMap<>();
    
    /**
     * Holds each registered processor once, in registration order. That order decides which
     * processor wins in getValue and the order in which poll, session and state events are
     * delivered. Copy-on-write lets those loops run while a capability callback adds processors.
     */
    @NonNull
    private final CopyOnWriteArrayList<StdProcessor> mProcessors = new CopyOnWriteArrayList<>();
    
    /**
     * The merged identity of the physical sensor across product and network types. merge can grow
     * it, and it supplies the name, product type, ant id, rssi and the preferred params used when
     * connecting.
     */
    @NonNull
    private final ConnectionParamsSet mConnectionParamsSet;
    
    /**
     * Non-empty exactly while the sensor is switched on: updateState treats a non-empty list as
     * active, requestAllSensorConnections fills it and releaseAllSensorConnections empties it.
     */
    @NonNull
    private final CopyOnWriteArrayList<SensorConnection> mSensorConnections = new CopyOnWriteArrayList<SensorConnection>();
    
    /**
     * The sensor counts as available while this set holds at least one id; only the transitions
     * between empty and non-empty are broadcast.
     */
    @NonNull
    private final CopyOnWriteArraySet<String> mAvailableCpIds = new CopyOnWriteArraySet<>(); // cpIds that are currently available
    
    /**
     * A set, so requesting twice with the same object counts once and a single release undoes it;
     * membership uses the clients' own equals.
     */
    @NonNull
    private final CopyOnWriteArraySet<Object> mRequestClients = new CopyOnWriteArraySet<Object>(); // Objects that have requested this sensor
    
    /**
     * Supplies the Context for broadcasts and resources and the tri-state workout flag that
     * processors read, and receives every change of the resolved connection state.
     */
    @NonNull
    private final Parent mParent;
    
    /**
     * One adapter shared by all processors this sensor creates; it gives them read access to the
     * sensor and routes device-info and remote-config events back to it.
     */
    @NonNull
    private final StdProcessorParent mProcessorParent;

    /**
     * Named after the params set's name at construction; merge later replaces its prefix with the
     * name as it stands after merging.
     */
    @NonNull
    private final Logger logger;

    /**
     * Fixed at construction from the params set name and used for the static Log calls; unlike the
     * logger prefix, merge does not update it.
     */
    @NonNull
    protected final String TAG;
    
    /**
     * Callbacks supplied by the owner of this sensor; the processor adapter reads getWorkoutState
     * on demand and does not cache it.
     */
    public interface Parent {
        
        /**
         * null means no live workout, TRUE an active one and FALSE a paused one, matching the
         * workoutActive parameter of onPoll.
         */
        @Nullable
        public Boolean getWorkoutState();
        
        @NonNull
        public Context getContext();
        
        /**
         * Called from onConnectionStateChanged after the processors and before the broadcast, and
         * only when the resolved state actually changes.
         */
        public void onConnectionStateChanged(@NonNull StdSensor stdSensor, @NonNull SensorConnectionState newState);

    }
    
    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************
    
    public StdSensor(int sensorId, @NonNull ConnectionParamsSet connectionParamsSet, @NonNull Parent parent) {
        mSensorId = sensorId;
        mConnectionParamsSet = connectionParamsSet;
        mParent = parent;
        // Created once here, so every processor built later shares the same adapter instance.
        mProcessorParent = new StdProcessorParent();
        
        final String name = mConnectionParamsSet.getName();
        
        // The logger name is taken from the params set name at this moment; later merges can
        // change what getName returns.
        logger = new Logger("StdSensor-" + name).setPrefix(this);
        logger.i("construct", mSensorId, connectionParamsSet);

        TAG = "StdSensor-" + name;
    }
    
    
    //*********************************************************************************************
    // Accessors
    //*********************************************************************************************
    
    @Override
    public int getSensorId() {
        return mSensorId;
    }

    /**
     * Delegates to the params set, so a ConnectionParams merged in later also matches.
     */
    public boolean contains(@NonNull ConnectionParams connectionParams) {
        return mConnectionParamsSet.contains(connectionParams);
    };

    /**
     * Looks up by cpId, the same kind of id that setAvailable and setUnavailable track.
     */
    public boolean contains(@NonNull String cpId) {
        return mConnectionParamsSet.contains(cpId);
    };
    
    /**
     * Both read the resolved state kept under the lock rather than the individual connections, so
     * they change only when a connection callback updates that state.
     */
    public boolean isConnected() {
        return getConnectionState().isConnected(); 
    }
    
    public boolean isConnecting() {
        return getConnectionState().isConnecting(); 
    }

    public boolean isInternalOnly() {
        return getConnectionParamsSet().isInternalOnly();
    }

    /**
     * Adds into the caller's set instead of returning a new one, so a caller can collect the union
     * across several sensors; null entries in the list are skipped.
     */
    public void getCurrentCapabilities(@NonNull Set<CapabilityType> caps) {
        for (SensorConnection sensorConnection : mSensorConnections) {
            if (sensorConnection != null)
                caps.addAll(sensorConnection.getCurrentCapabilities());
        }
    }
    
    /**
     * Uses the same union-into-caller pattern as getCurrentCapabilities, but over the capabilities
     * each connection expects rather than those it has reported.
     */
    public void getExpectedCapabilities(@NonNull Set<CapabilityType> caps) {
        for (SensorConnection sensorConnection : mSensorConnections) {
            if (sensorConnection != null)
                caps.addAll(sensorConnection.getExpectedCapabilities());
        }
    }

    @NonNull
    public ConnectionParamsSet getConnectionParamsSet() {
        return mConnectionParamsSet;
    }

    @NonNull
    public String getConnectionParamsId() {
        return mConnectionParamsSet.getId();
    }
    
    /**
     * The preferred params depend on whether the discovery manager reports ANT support, so the
     * same sensor can yield different params on devices with and without ANT.
     */
    @NonNull
    public Collection<ConnectionParams> getAllPreferredConnectionParams() {
        final boolean isAntSupported = StdDiscoveryManager.get().isAntSupported();
        return mConnectionParamsSet.getPreferredConnectionParams(isAntSupported);
    }
    
    /**
     * Takes the first preferred entry; next() on an empty collection throws
     * NoSuchElementException, so callers rely on the params set supplying at least one.
     */
    @NonNull
    public ConnectionParams getPreferredConnectionParams() {
        return getAllPreferredConnectionParams().iterator().next();
    }

    
    @NonNull
    public Parent getParent() {
        return mParent;
    }
    
    
    //*********************************************************************************************
    // Collections
    //*********************************************************************************************

	/**
     * A list of all SensorConnections currently maintained by this StdSensor.
     * 
     * May have size > 1 when more than one preferred ConnectionParams is requested.
     */
    @NonNull
	public Collection<SensorConnection> getSensorConnections() {
        // Returns the live copy-on-write list itself, so callers see later additions and removals,
        // and any iteration runs over a stable snapshot.
        return mSensorConnections;
    }

    /**
     * The first SensorConnection, or null if there is none.
     */
    @Nullable
    public SensorConnection getSensorConnection() {
        // Checked first because get(0) on an empty list throws.
        if (mSensorConnections.isEmpty()) {
            return null;
        }
        return mSensorConnections.get(0);
    }
    
	//*********************************************************************************************
	// RSSI
	//*********************************************************************************************

    // Exclusive upper bounds of each bar level; bars = index + 1
    @NonNull
    private final int[] RSSI_CEILINGS = { -90, -70, -50 , Integer.MAX_VALUE };
    
	/**
	 * The ConnectionParamsSet rssi while available, otherwise the MAX non-zero rssi of any connection (0 if none).
	 */
    public int getRssi() {
        // Availability decides the source: while any cpId is available the params set's own rssi
        // is reported, otherwise the value falls back to what the live connections report.
        if (!mAvailableCpIds.isEmpty()) {
            // If available then return CP RSSI
            return mConnectionParamsSet.getRssi();
        } else {
            // Otherwise return Max RSSI of the connections
            int maxRssi = Integer.MIN_VALUE;
            // Zero readings count as unknown and are skipped; for example, connections reporting
            // -80, 0 and -60 give -60.
            for (SensorConnection connection : mSensorConnections) {
                final int conn_rssi = connection.getRssi(); 
                if (conn_rssi != 0) {
                    maxRssi = Math.max(maxRssi, conn_rssi);
                }
            }
            // If every connection reported 0, or there are no connections, the sentinel survives
            // and 0 is returned.
            return (maxRssi == Integer.MIN_VALUE) ? 0 : maxRssi;
        }
    }
    
    /**
     * Substitutes the default only for the 0 that means unknown; a real negative reading is
     * returned unchanged.
     */
    public int getRssi(int defaultRssi) {
        final int rssi = getRssi();
        return (rssi != 0) ? rssi : defaultRssi; 
    }
    
    /**
     * 0 for rssi = 0
     * 1 for rssi < -90
     * 2 for rssi < -70
     * 3 for rssi < -50
     * 4 for rssi >= -50
     * 
     * If connected the result is capped at 3.
     */
    public int getRssiBars()  {
        final int rssi = getRssi();
        
        // Zero must be excluded before the table, because 0 is below only the last ceiling and
        // would otherwise give 4 bars.
        if (rssi == 0) {
            // never located
            return  0; 
        }
        
        // Walks the ceilings from weakest upward and stops at the first one the reading is below.
        // -75 is not below -90 or -70 but is below -50, so i is 2 and the result is 3 bars; -40
        // reaches the last ceiling and gives 4.
        for (int i = 0; i < RSSI_CEILINGS.length; ++i) {
            if (rssi < RSSI_CEILINGS[i]) {
                final int bars = i + 1;
                // A connected sensor never shows the top bar: -40 gives 4 while merely available
                // but 3 once connected.
                return isConnected() ? Math.min(bars, 3) : bars;
            }
        }
        
        // Reachable only when rssi equals Integer.MAX_VALUE, the one value not below the last
        // ceiling.
        Logger.assert_("strange rssi " + rssi); 
        return 0;
    }

    
    //*********************************************************************************************
    // Capabilities
    //*********************************************************************************************

    @Nullable
    private Capability getCapability(@NonNull CapabilityType type) {
        // Searches the connections in list order and returns the first match, so when two
        // connections report the same type, the one requested earlier is used.
        for (SensorConnection connection : mSensorConnections) {
            final Capability capability = connection.getCurrentCapability(type);
            if (capability != null)
                return capability;
        }
        return null;
    }


    //*********************************************************************************************
    // Processors
    //*********************************************************************************************
    
    @Nullable
    public <T extends StdProcessor> T getProcessor(@NonNull Class<T> clazz) {
        // Because registerProcessor also keys each superclass, asking for a base processor class
        // returns whichever registered subclass claimed that key first.
        StdProcessor processor = mProcessorLookup.get(clazz);
        if (processor != null) {
            // The cast cannot fail, since each key is the stored instance's own class or one of
            // its superclasses.
            return clazz.cast(processor);
        } else {
            return null;
        }

    }

    //*********************************************************************************************
    // Multi Processors
    //*********************************************************************************************
    
    public int getBatteryCount() {
        // Returns 0 both when there is no battery processor and when the processor reports zero
        // batteries.
        final StdBatteryProcessor processor = getProcessor(StdBatteryProcessor.class);
        if (processor != null)
            return processor.getBatteryCount();
        logger.v("getBatteryCount no Battery Capability");
        return 0;
    }

    
    //*********************************************************************************************
    // Core Processor Functionality
    //*********************************************************************************************

    public boolean isAvailable() {
        // Available means at least one of this sensor's cpIds is in the available set, whether or
        // not the sensor is requested or connected.
        return !mAvailableCpIds.isEmpty();
    }
    
    /**
     * Marks the given cpId as available.
     */
    public void setAvailable(@NonNull String cpId) {
        logger.v("setAvailable", cpId);
        
        // The previous state is read before adding, so only the first id triggers a broadcast;
        // adding a second id, or the same id again, sends nothing.
        final boolean wasAvailable = isAvailable();
        mAvailableCpIds.add(cpId);
        
        if (!wasAvailable) {
            // Newly available
            Listener.notifyAvailabilityChanged(mParent.getContext(), mSensorId, true);
        }
    }
    
    /**
     * A null cpId clears every id at once; a named id that is not present leaves the set unchanged
     * and sends nothing.
     */
    public void setUnavailable(@Nullable String cpId) {
        logger.i("setUnavailable", cpId);
        
        final boolean wasAvailable = isAvailable();
        if (cpId != null) {
            mAvailableCpIds.remove(cpId);
        } else {
            mAvailableCpIds.clear();
        }
        
        // Broadcasts false only when this call emptied the set: with ids A and B available,
        // removing A sends nothing, and removing B then sends the broadcast.
        if (wasAvailable && !isAvailable()) {
            // No longer available
            Listener.notifyAvailabilityChanged(mParent.getContext(), mSensorId, false);
        }
    }
    
    /**
     * The connection state resolved from all SensorConnections.
     */
    @NonNull
    public SensorConnectionState getConnectionState() {
        // The connection listener writes the state under the same lock, so reads here see the last
        // resolved value.
        synchronized (lock) {
            return lock.mSensorState;
        }
    }

    /** 
     * Returns true if any client has requested this sensor.
     */
    public boolean isRequested() {
        return mRequestClients.size() > 0;
    }
    
    /**
     * Returns true only for the first client. Requesting does not connect by itself: connections
     * are requested on the next onPoll, when updateState finds the sensor wanted but inactive.
     */
    public boolean request(@NonNull Object object) {
        logger.i("request", object);
        
        final boolean wasRequested = isRequested();
        
        // Because this is a set, a repeated request by the same client changes nothing apart from
        // the logging.
        mRequestClients.add(object);
        
        logger.i("request clients=", ToString.obj(mRequestClients));
        
        if (!wasRequested) {
            // Newly requested
            Listener.notifyRequestedStateChanged(getContext(), mSensorId, true);
            return true;
        } else {
            return false;
        }
    }
    
    /** 
     * Returns true if this release left the sensor no longer requested.
     */
    public boolean release(@NonNull Object object) {
        logger.i("release", object);
        
        final boolean wasRequested = isRequested();
        
        mRequestClients.remove(object);
        
        logger.i("release clients=", ToString.obj(mRequestClients));
        
        // Only the release that empties the set does any work: connections and processors are torn
        // down at once rather than on the next poll, and then the false requested state is
        // broadcast.
        if (wasRequested && !isRequested()) {
            // No longer requested
            releaseAllSensorConnections();
            Listener.notifyRequestedStateChanged(getContext(), mSensorId, false);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Drops every client and tears down connections and processors; unlike release, it sends no
     * requested-state broadcast.
     */
    public void releaseAll() {
        logger.i("releaseAll");
        
        mRequestClients.clear();
        releaseAllSensorConnections();
    }
    
    /**
     * Asks each connection that currently exposes a Connection capability to refresh its rssi;
     * connections without one are skipped.
     */
    public void sendGetRssi() {
        for (SensorConnection sensorConnection : mSensorConnections) {
            final Connection connection = (Connection) sensorConnection.getCurrentCapability(CapabilityType.Connection);
            if (connection != null)
                connection.sendGetRssi();
        }
    }

    //*********************************************************************************************
    // Event Processing
    //*********************************************************************************************

    @NonNull
    private final MustLock lock = new MustLock();

    /**
     * Registered on every connection this sensor requests; whenever any one connection changes, it
     * recomputes the resolved state from all of them.
     */
    @NonNull
    private final SensorConnection.Listener mSensorConnectionListener = new SensorConnection.Listener() {
        
        @Override
        public void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection, @NonNull SensorConnectionState newSensorConnectionState) {
            logger.d("<< SensorConnection onSensorConnectionStateChanged", sensorConnection, newSensorConnectionState);

            // Resolution runs over the whole list, not just the reporting connection, so one
            // connection dropping to DISCONNECTED leaves the sensor CONNECTED while another stays
            // connected.
            final SensorConnectionState targetSensorState = resolveSensorConnectionState(mSensorConnections);
            
            final SensorConnectionState oldSensorConnectionState;
            
            // Read and write happen in one synchronized block, so the old value compared below is
            // exactly the one that was replaced.
            synchronized (lock) {
                oldSensorConnectionState = lock.mSensorState;
                lock.mSensorState = targetSensorState;
            }

            // Processors, parent and broadcast are notified only on a real change; repeated
            // callbacks that resolve to the same state stop here.
            if (oldSensorConnectionState != targetSensorState) {
                StdSensor.this.onConnectionStateChanged(oldSensorConnectionState, targetSensorState);
            }
        }

        @Override
        public void onSensorConnectionError(@NonNull SensorConnection sensorConnection, @NonNull SensorConnectionError errorType) {
            // Errors are only logged; the resolved state changes only through the state callback.
            logger.e("<< SensorConnection onSensorConnectionError", sensorConnection, errorType);
        }

        @Override
        public void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull CapabilityType capabilityType) {
            // Forwards to the outer protected method, which holds the capability switch and which
            // subclasses may override.
            StdSensor.this.onNewCapabilityDetected(sensorConnection, capabilityType);
        }

    };
    
    
    //*********************************************************************************************
    // Sync
    //*********************************************************************************************

    /**
     * Merge a new ConnectionParams with this sensor.
     * 
     * @return the result of the merge.
     */
    @NonNull
    public ConnectionParamsSet.ConnectionParamsMergeResult merge(@NonNull ConnectionParams newConnectionParams) {
        // The params set decides whether the new params are new; a duplicate yields a result whose
        // newlyMerged() is false, and nothing else happens.
        final ConnectionParamsSet.ConnectionParamsMergeResult result = mConnectionParamsSet.merge(newConnectionParams);
        
        // On a new merge the enlarged set is saved through the profile manager, the log prefix is
        // refreshed because the merged name can differ, and MERGED is broadcast.
        if (result.newlyMerged()) {
            // New -> Save CP to Profile Manager
            StdSensorProfileManager.get().saveCpSet(getConnectionParamsSet());
            
            logger.setPrefix("StdSensor-" + getName());
            Listener.notifyMerged(getContext(), getSensorId());
        }
        return result;
    }

    //*********************************************************************************************
    // Connection Control
    //*********************************************************************************************

    /**
     * Called on each poll.
     * 
     * Updates the sensor connections and polls the processors.
     * 
     * @param tick the poll tick count.
     * @param workoutActive true if the live workout is active, false if paused, null if there is none.
     * @param connectingAllowed false if new connection attempts are not allowed.
     * @param leftAtHomeTimeoutSec the left-at-home duration after which connection attempts stop; 0 or less disables the check.
     */
    public void onPoll(long tick, @Nullable Boolean workoutActive, boolean connectingAllowed, int leftAtHomeTimeoutSec) {
        
        // The state is sampled once, before updateState, so the target decision and the
        // left-at-home counting below both use the state as it stood at the start of this poll.
        final SensorConnectionState connectionState = getConnectionState();
        final boolean wasConnected = connectionState.isConnected();
        final boolean wasConnecting = connectionState.isConnecting();
        
        // Switching on or off comes first, so the processors polled next already match the new
        // configuration; after a release the list is empty and no processor is polled.
        updateState(connectingAllowed, wasConnected, leftAtHomeTimeoutSec);
        
        // Iterates a snapshot, so processors added by capability callbacks during this loop are
        // first polled on the next tick.
        for (StdProcessor processor : mProcessors) {
            processor.onPoll(tick);
        }
        
        // The counter shares the lock with getTargetState, which reads it on the next poll to
        // decide whether a sensor that is not yet connected should stop trying.
        synchronized (lock) {
            
            // Only check left at home timeout if feature enabled
            if (leftAtHomeTimeoutSec > 0) {
                // The count rises by one per poll, not by measured time. It rises only while
                // connecting with workoutActive true; a null workoutActive leaves it unchanged. It is
                // reset once the sensor is connected or the feature is disabled.
                if (wasConnecting) {
                    // Currently trying to connect
                    if (workoutActive != null) {
                        if (workoutActive) {
                            lock.leftAtHomeDurationSec++;
                        }
                    }
                } else if (wasConnected) {
                    // Reaching a connection resets the count, so the timeout applies only to one
                    // uninterrupted stretch of connecting.
                    lock.leftAtHomeDurationSec = 0;
                }
                // Logs only on every 30th tick, to keep verbose output sparse.
                if (tick % 30 == 0) {
                    logger.v("onPoll leftAtHomeDurationSec=" + lock.leftAtHomeDurationSec);
                }
            } else {
                lock.leftAtHomeDurationSec = 0;
            }
            
        }

    }

    /**
     * Called when there is a change in Sensor Config.
     */
    void onSensorCfgChanged(@NonNull StdCfgManager.StdSensorCfgType type) {
        // Fans config changes out to each current processor; while the sensor is released there
        // are no processors to receive them.
        for (StdProcessor processor : mProcessors) {
            processor.onSensorCfgChanged(type);
        }
    }
    
    /**
     * Called when a remote sensor's config needs to be synced.
     */
    protected void onRemoteSensorCfgSyncRequired(int remoteSensorId) {}

    /**
     * Lets the owner restart the left-at-home count, which otherwise resets only when the sensor
     * is connected or the feature is disabled.
     */
    void resetLeftAtHomeDuration() {
        logger.i("resetLeftAtHomeDuration");
        synchronized (lock) {
            lock.leftAtHomeDurationSec = 0;
        }
    }
    
    /**
     * Session events go to each registered processor in registration order.
     */
    public void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event) {
        logger.v("onSessionEvent", workoutId, event);
        for (StdProcessor processor : mProcessors) {
            processor.onSessionEvent(workoutId, event);
        }
    }
    
    //*********************************************************************************************
    // Helpers
    //*********************************************************************************************

    private static class MustLock {
        /**
         * Both fields are read and written only inside synchronized(lock) blocks.
         */
        long leftAtHomeDurationSec = 0;
        /**
         * Starts as DISCONNECTED, the same value resolveSensorConnectionState gives for no
         * connections.
         */
        @NonNull SensorConnectionState mSensorState = SensorConnectionState.DISCONNECTED; 
    }
    
    /**
     * Evaluate a set of SensorConnections and return a single value, the most advanced state among them.
     */
    @NonNull
    private static SensorConnectionState resolveSensorConnectionState(@NonNull CopyOnWriteArrayList<SensorConnection> sensorConnections) {
        
        // No connections means DISCONNECTED, whatever the earlier state was.
        if (sensorConnections.isEmpty()) {
            return SensorConnectionState.DISCONNECTED;
        }
        
        // States are ranked CONNECTED 3, CONNECTING 2, DISCONNECTING 1 and DISCONNECTED 0, and the
        // highest rank wins: CONNECTING plus DISCONNECTED resolves to CONNECTING, and
        // DISCONNECTING plus CONNECTED resolves to CONNECTED.
        int mostAdvanced = 0;
        for (SensorConnection sensorConnection : sensorConnections) {
            SensorConnectionState connectionState = sensorConnection.getConnectionState();
            switch (connectionState) {
            case CONNECTED:
                mostAdvanced = Math.max(mostAdvanced, 3);
                break;
            case CONNECTING:
                mostAdvanced = Math.max(mostAdvanced, 2);
                break;
            case DISCONNECTING:
                mostAdvanced = Math.max(mostAdvanced, 1);
                break;
            case DISCONNECTED:
            default:
                mostAdvanced = Math.max(mostAdvanced, 0);
                break;
            }
        }
        
        // Maps the winning rank back to a state; the default branch cannot be reached while the
        // ranks stay within 0 to 3.
        switch (mostAdvanced) {
        case 3: 
            return SensorConnectionState.CONNECTED;
        case 2: 
            return SensorConnectionState.CONNECTING;
        case 1: 
            return SensorConnectionState.DISCONNECTING;
        case 0:
            return SensorConnectionState.DISCONNECTED;
        default: 
            Logger.assert_(mostAdvanced);
            return SensorConnectionState.DISCONNECTED;
        }
    } 

    /**
     * Decides whether connections should exist. An unrequested sensor is off. A sensor already
     * connected at the start of the poll stays on regardless of connectingAllowed or the timeout;
     * those two checks only stop connection attempts.
     */
    private boolean getTargetState(boolean connectingAllowed, boolean wasConnected, int leftAtHomeTimeoutSec) {
        if (!isRequested())
            return false; // Nobody wants this sensor ON 
        
        if (!wasConnected) {
            
            if (!connectingAllowed) {
                logger.v("getTargetState connecting not allowed");
                return false;
            }
            
            synchronized (lock) {
                // The timeout counts as exceeded only when the count is strictly greater: with a
                // limit of 60, the 61st counted poll turns the sensor off.
                if (leftAtHomeTimeoutSec > 0 && lock.leftAtHomeDurationSec > leftAtHomeTimeoutSec) {
                    logger.v("getTargetState left-at-home timeout reached");
                    return false;
                }
            }
        }
       
        return true;
    }
    
    /**
     * Disconnects each connection before clearing the list. Processors get onReleased before the
     * list and the lookup are emptied, so the next capability detections start from an empty
     * registry.
     */
    private void releaseAllSensorConnections() {

        for (SensorConnection sensorConnection : mSensorConnections) {
            logger.i("releaseAllSensorConnections disconnect", sensorConnection);
            sensorConnection.disconnect();
        }
        
        mSensorConnections.clear();

        for (StdProcessor processor : mProcessors) {
            processor.onReleased();
        }
        
        mProcessors.clear();
        mProcessorLookup.clear();
    }

    private void requestAllSensorConnections() {
        // Callers must release first; updateState and onDeviceInfo both keep that order.
        Logger.assertTrue(mSensorConnections.isEmpty(), "sensors must be empty");
        
        for (ConnectionParams preferredConnectionParams : getAllPreferredConnectionParams()) { // May be more than 1 item in collection
            Log.v(TAG, "requestAllSensorConnections", preferredConnectionParams);
            // One connection is requested from the hardware connector manager for each preferred
            // params.
            final SensorConnection sensorConnection = HardwareConnectorManager.get().requestSensorConnection(preferredConnectionParams);
            // The shared listener attached here is what later drives state resolution and
            // processor creation for this connection.
            sensorConnection.addListener(mSensorConnectionListener);
            mSensorConnections.add(sensorConnection);
        }

        Log.v(TAG, "requestAllSensorConnections", mSensorConnections.size());
    }

    private void updateState(boolean connectingAllowed, boolean wasConnected, int leftAtHomeTimeoutSec) {
        // Active means connections exist, not that they are connected; a sensor still CONNECTING
        // counts as active.
        final boolean wasActive = !mSensorConnections.isEmpty();
        final boolean shouldBeActive = getTargetState(connectingAllowed, wasConnected, leftAtHomeTimeoutSec);
        
        // Only transitions do any work, so repeated polls with the same decision cost just the
        // checks.
        if (wasActive == shouldBeActive) {
            return; // No change required
        }
        
        if (shouldBeActive) {
            final ConnectionParamsSet connectionParamsSet = getConnectionParamsSet();
            // If the set already holds a left or right pedal-monitor ANT type, the companion
            // params are merged in first, so the connections requested next are chosen from the
            // enlarged set.
            if (connectionParamsSet.contains(ANTSensorType.ANT_PIONEER_PM_L) || 
                    connectionParamsSet.contains(ANTSensorType.ANT_PIONEER_PM_R)) {
                checkMergePioneerConnectionParams(getAntId());
            }
            
            requestAllSensorConnections();
        } else {
            releaseAllSensorConnections();
        }
    }

    //*********************************************************************************************
    // ANT+ Pioneer 
    //*********************************************************************************************
    
    private boolean checkMergePioneerConnectionParams(int antId) {
        // Uses the non-short-circuit |= so every merge and every setCruxBased call runs even after
        // an earlier one reported a change.
        boolean changed = false;
        
        // Each builds ANT params for this sensor's ant id; a newly merged one also saves the set
        // and broadcasts MERGED inside merge().
        changed |= merge(new ANTConnectionParams(ANTSensorType.ANT_PIONEER_PM_L, antId, 0)).newlyMerged();
        changed |= merge(new ANTConnectionParams(ANTSensorType.ANT_PIONEER_PM_R, antId, 0)).newlyMerged();
        changed |= merge(new ANTConnectionParams(ANTSensorType.ANTPLUS_BIKE_POWER, antId, 0)).newlyMerged();
        
        // Every params in the set goes through setCruxBased, including params for other types, and
        // a change reported there also counts.
        for (ConnectionParams connectionParams : mConnectionParamsSet.getConnectionParams()) {
            changed |= connectionParams.setCruxBased();
        }
        
        // True when any merge was new or any params changed; onDeviceInfo uses this to decide
        // whether to rebuild connections.
        return changed;
    }
    
    //*********************************************************************************************
    // Parent StdProcessor
    //*********************************************************************************************
    
    private class StdProcessorParent implements StdProcessor.Parent, 
                                                StdSpeedProcessorBike.Parent,
                                                StdCadenceProcessorBike.Parent,
                                                StdPowerProcessorBike.Parent,
                                                StdElevationProcessorBarom.Parent,
                                                StdKickrProcessor.Parent,
                                                StdKickrAdvancedProcessor.Parent,
                                                StdFirmwareVersionProcessor.Parent,
                                                StdKickrSerialCheckProcessor.Parent,
                                                StdDeviceInfoProcessor.Parent,
                                                StdActivityDownloadProcessor.Parent,
                                                StdRemoteSensorProcessor.Parent,
                                                StdRflktProcessor.Parent,
                                                StdRateProcessor.Parent {
        
        /**
         * Lets processors trigger the sensor-level hook, which does nothing in this class unless a
         * subclass overrides it.
         */
        @Override
        public void onRemoteSensorCfgSyncRequired(int remoteSensorId) {
            StdSensor.this.onRemoteSensorCfgSyncRequired(remoteSensorId);
        }
        
        /**
         * Each processor sees the device info first. The manufacturer check runs only after this
         * loop has finished, because the rebuild below clears mProcessors.
         */
        @Override
        public void onDeviceInfo(@NonNull DeviceInfo.Type type, @NonNull String value) {
            for (StdProcessor processor : mProcessors) {
                processor.onDeviceInfo(type, value);
            }
            
            switch (type) {
            case MANUFACTURER_NAME:
                // A manufacturer name equal to that ANT+ manufacturer's key promotes the sensor to
                // the pedal-monitor set of params.
                if (value.equals(ANTPlusManufacturer.PIONEER.getKey())) {
                    // Connections are rebuilt only when the merge changed something, so repeated
                    // manufacturer reports do not churn connections.
                    if (checkMergePioneerConnectionParams(StdSensor.this.getAntId())) {
                        // Sensor has been upgraded to Pioneer rebuild sensor connections
                        Log.v(StdSensor.this.TAG, "onDeviceInfo PioneerPedalMonitor rebuilding connections");
                        // Release must come before request, since requestAllSensorConnections
                        // asserts an empty list. The rebuild drops the current processors, and new
                        // ones arrive as the fresh connections report capabilities.
                        releaseAllSensorConnections();
                        requestAllSensorConnections();
                    }
                }
                break;
            default:
                break;
            }
            
        }
        
        /**
         * Processors see capabilities from any of the sensor's connections, and the first match
         * wins.
         */
        @Override
        @Nullable
        public Capability getCapability(@NonNull CapabilityType capabilityType) {
            return StdSensor.this.getCapability(capabilityType);
        }
        
        /**
         * null until a device-info processor has been registered.
         */
        @Override
        public @Nullable String getSerialNumber() {
            StdDeviceInfoProcessor deviceInfoProcessor = StdSensor.this.getProcessor(StdDeviceInfoProcessor.class);
            return deviceInfoProcessor == null ? null : deviceInfoProcessor.getSerialNumber();
        }
        
        /**
         * False when no spin-down processor exists.
         */
        @Override
        public boolean isSpindownInProgress() {
            StdSpinDownProcessor spindownProcessor = StdSensor.this.getProcessor(StdSpinDownProcessor.class);
            return spindownProcessor != null && spindownProcessor.getState().inProgress();
        }

        @Override
        public @NonNull Context getContext() {
            return mParent.getContext();
        }

        @Override
        public int getSensorId() {
            return StdSensor.this.getSensorId();
        }

        @Override
        public @NonNull ProductType getProductType() {
            return mConnectionParamsSet.getProductType();
        }

        @Override
        public boolean isConnected() {
            return StdSensor.this.isConnected();
        }

        /**
         * Delegates the pairing decision for this sensor to the profile manager.
         */
        @Override
        public boolean isSensorPaired() {
            StdSensorProfileManager pm = StdSensorProfileManager.get();
            return pm.isPairedToAny(StdSensor.this);
        }
        
        /**
         * Only an explicit TRUE counts as active; a paused workout (FALSE) or no workout (null)
         * gives false.
         */
        @Override
        public boolean isWorkoutActive() {
            Boolean workoutState = mParent.getWorkoutState();
            return workoutState != null && workoutState;
        }
        
        /**
         * Live means a workout exists at all, whether paused or active.
         */
        @Override
        public boolean isWorkoutLive() {
            Boolean workoutState = mParent.getWorkoutState();
            return workoutState != null;
        }

        /**
         * Returns the outer getAppToken, which is null in this class unless overridden.
         */
        @Override
        public @Nullable String getAppToken() {
            return StdSensor.this.getAppToken();
        }

        @Override
        public @NonNull String getSensorName() {
            return StdSensor.this.getName();
        }
        
    }
    
    
    //*********************************************************************************************
    // Event Processing
    //*********************************************************************************************

    /**
     * Called when the state resolved from all SensorConnections has changed.
     */
    protected void onConnectionStateChanged(final @NonNull SensorConnectionState oldState,
            final @NonNull SensorConnectionState newState) {
        logger.i("onConnectionStateChanged", oldState, ">>", newState);

        // The order is processors, then parent, then broadcast, so the sensor's own processors
        // react before anything outside the sensor sees the new state.
        for (StdProcessor processor : mProcessors) {
            processor.onConnectionStateChanged(newState);
        }

        mParent.onConnectionStateChanged(this, newState);

        Listener.notifyConnectionStateChanged(getContext(), getSensorId(), newState);
    }

    /**
     * called when a new Capability has been added to a SensorConnection.
     */
    protected void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull CapabilityType cType) {
        logger.i("onNewCapabilityDetected", sensorConnection, cType);

        final StdProcessorParent parent = mProcessorParent;

        // Maps each capability type to the processor or processors that consume it; the capability
        // is fetched from the reporting connection and cast to the type that cType names.
        switch (cType) {

        case Battery:
            registerProcessor(new StdBatteryProcessor(parent, (Battery) sensorConnection.getCurrentCapability(cType)));
            break;

        case WheelRevs:
            registerProcessor(new StdSpeedProcessorBike(parent, (WheelRevs) sensorConnection.getCurrentCapability(cType)));
            break;
        case CrankRevs:
            registerProcessor(new StdCadenceProcessorBike(parent, (CrankRevs) sensorConnection.getCurrentCapability(cType)));
            break;
        case Heartrate:
            registerProcessor(new StdHeartrateProcessor(parent, (Heartrate) sensorConnection.getCurrentCapability(cType)));
            break;
        case BikePower:
            registerProcessor(new StdPowerProcessorBike(parent, (BikePower) sensorConnection.getCurrentCapability(cType)));
            break;
        case GenericPower:
            registerProcessor(new StdPowerProcessorGeneric(parent, (GenericPower) sensorConnection.getCurrentCapability(cType)));
            break;
        case PressureCapability:
            registerProcessor(new StdElevationProcessorBarom(parent, (PressureCapability) sensorConnection.getCurrentCapability(cType)));
            break;
        case TemperatureCapability:
            registerProcessor(new StdTemperatureProcessor(parent, (TemperatureCapability) sensorConnection.getCurrentCapability(cType)));
            break;
        // One Gps capability feeds three processors, for speed, location and elevation, each
        // registered separately.
        case Gps:
            final Gps gps = (Gps) sensorConnection.getCurrentCapability(cType);
            registerProcessor(new StdSpeedProcessorGps(parent, gps));
            registerProcessor(new StdLocationProcessorGps(parent, gps));
            registerProcessor(new StdElevationProcessorGps(parent, gps));
            break;
        case Accelerometer:
            registerProcessor(new StdAccelProcessor(parent, (Accelerometer) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case Kickr:
            registerProcessor(new StdKickrProcessor(parent, (Kickr) sensorConnection.getCurrentCapability(cType)));
            break;
        case KickrAdvanced:
            registerProcessor(new StdKickrAdvancedProcessor(parent, (KickrAdvanced) sensorConnection.getCurrentCapability(cType)));
            break;
        case ActivityControl:
            registerProcessor(new StdActivityControlProcessor(parent, (ActivityControl) sensorConnection.getCurrentCapability(cType)));
            break;
        case ActivityDownload:
            registerProcessor(new StdActivityDownloadProcessor(parent, (ActivityDownload) sensorConnection.getCurrentCapability(cType)));
            break;
        case SpinDown:
            registerProcessor(new StdSpinDownProcessor(parent, (SpinDown) sensorConnection.getCurrentCapability(cType)));
            break;
        case ManualZeroCalibration:
            registerProcessor(new StdManualZeroProcessor(parent, (ManualZeroCalibration) sensorConnection.getCurrentCapability(cType)));
            break;
        case ButtonInput:
            // Button input gets a processor only for this one product type; for any other product
            // the capability is still detected and broadcast, but nothing consumes it.
            if (getProductType() == ProductType.SHIMANO_DI2)
                registerProcessor(new StdShimanoButtonProcessor(parent, (ButtonInput) sensorConnection.getCurrentCapability(cType)));
            break;
        // The front and rear gear processors share the same capability instance.
        case GearSelection:
            final GearSelection gearSelection = (GearSelection) sensorConnection.getCurrentCapability(cType);
            registerProcessor(new StdGearSelectionProcessorFront(parent, gearSelection));
            registerProcessor(new StdGearSelectionProcessorRear(parent, gearSelection));
            break;

        case CrankLength:
            registerProcessor(new StdCrankLengthProcessor(parent, (CrankLength) sensorConnection.getCurrentCapability(cType)));
            break;
        case CalibrationStatus:
            registerProcessor(new StdCalibrationStatusProcessor(parent, (CalibrationStatus) sensorConnection.getCurrentCapability(cType)));
            break;
        case RunCalibration:
            registerProcessor(new StdRunCalibrationProcessor(parent, (RunCalibration) sensorConnection.getCurrentCapability(cType)));
            break;
        case SpinDownAdvanced:
            registerProcessor(new StdSpinDownAdvancedProcessor(parent, (SpinDownAdvanced) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case FirmwareUpgrade:
            registerProcessor(new StdFirmwareUpgradeProcessor(parent, (FirmwareUpgrade) sensorConnection.getCurrentCapability(cType)));
            break;
        case FirmwareVersion:
            registerProcessor(new StdFirmwareVersionProcessor(parent, (FirmwareVersion) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case FEMeasurement:
            registerProcessor(new StdFEMeasurementProcessor(parent, (FEMeasurement) sensorConnection.getCurrentCapability(cType)));
            break;
        case FESensorInput:
            registerProcessor(new StdFESensorInputProcessor(parent, (FESensorInput) sensorConnection.getCurrentCapability(cType)));
            break;
        case FEState:
            registerProcessor(new StdFEStateProcessor(parent, (FEState) sensorConnection.getCurrentCapability(cType)));
            break;
        case FEType:
            registerProcessor(new StdFETypeProcessor(parent, (FEType) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case SaturatedHemoglobin:
            registerProcessor(new StdHemoglobinSaturatedProcessor(parent, (SaturatedHemoglobin) sensorConnection.getCurrentCapability(cType)));
            break;
        case HemoglobinConcentration:
            registerProcessor(new StdHemoglobinConcentrationProcessor(parent, (HemoglobinConcentration) sensorConnection.getCurrentCapability(cType)));
            break;

        case GenericSpeed:
            registerProcessor(new StdSpeedProcessorGeneric(parent, (GenericSpeed) sensorConnection.getCurrentCapability(cType)));
            break;
        case GenericCadence:
            registerProcessor(new StdCadenceProcessorGeneric(parent, (GenericCadence) sensorConnection.getCurrentCapability(cType)));
            break;
        case GenericGrade:
            registerProcessor(new StdGradeProcessorGeneric(parent, (GenericGrade) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case RunSpeed:
            registerProcessor(new StdSpeedProcessorRun(parent, (RunSpeed) sensorConnection.getCurrentCapability(cType)));
            break;
        case RunStepRate:
            registerProcessor(new StdCadenceProcessorRun(parent, (RunStepRate) sensorConnection.getCurrentCapability(cType)));
            break;
        case RunSmoothness:
            registerProcessor(new StdRunSmoothnessProcessor(parent, (RunSmoothness) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case ConfirmConnection:
            registerProcessor(new StdConfirmConnectionProcessor(parent, (ConfirmConnection) sensorConnection.getCurrentCapability(cType)));
            break;
        case Connection:
            registerProcessor(new StdConnectionProcessor(parent, (Connection) sensorConnection.getCurrentCapability(cType)));
            break;

        case DeviceInfo:
            registerProcessor(new StdDeviceInfoProcessor(parent, (DeviceInfo) sensorConnection.getCurrentCapability(cType)));
            break;
        case DeviceTap:
            registerProcessor(new StdDeviceTapProcessor(parent, (DeviceTap) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case KickrCfg:
            registerProcessor(new StdKickrCfgProcessor(parent, (KickrCfg) sensorConnection.getCurrentCapability(cType)));
            break;
        case KickrSerialCheck:
            registerProcessor(new StdKickrSerialCheckProcessor(parent, (KickrSerialCheck) sensorConnection.getCurrentCapability(cType)));
            break;

        case Rflkt:
            registerProcessor(new StdRflktProcessor(parent, (Rflkt) sensorConnection.getCurrentCapability(cType)));
            break;
                
        case SessionStateControlPoint:
            registerProcessor(new StdSessionStateControlProcessor(parent, (SessionStateControl) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case BoltSensor:
            registerProcessor(new StdRemoteSensorProcessor((BoltSensor) sensorConnection.getCurrentCapability(cType), parent));
            break;
            
        case TyrePressure:
            registerProcessor(new StdTyrePressureProcessor(parent, (TyrePressure) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case Headwind:
            registerProcessor(new StdHeadwindProcessor(parent, (Headwind) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case CruxCapability:
            registerProcessor(new StdCruxCapabilityProcessor(parent, (CruxCapability) sensorConnection.getCurrentCapability(cType)));
            break;
            
        case RawAnt:
            registerProcessor(new StdRawAntProcessor(parent, (RawAnt) sensorConnection.getCurrentCapability(cType)));
            break;
            
        // Left and right pedal monitors arrive as separate capabilities. The first creates the
        // processor with this sensor's ant id, and later ones are attached to it through
        // registerCap, so a single processor sees both.
        case PioneerPedalMonitor:
            final int antId = getAntId();
            final PioneerPedalMonitor pm = (PioneerPedalMonitor) sensorConnection.getCurrentCapability(cType);
            final StdPioneerPmProcessor pmProcessor = getProcessor(StdPioneerPmProcessor.class);
            if (pmProcessor == null) {
                registerProcessor(new StdPioneerPmProcessor(parent, pm, antId));
            } else {
                pmProcessor.registerCap(pm);
            }
            break;

        // Types without a case are only logged; the broadcast below is still sent.
        default:
            logger.w("connectProcessor unhandled CapabilityType", cType);
            break;
        }

        // The logged count is the number of lookup entries, which includes superclass keys, so it
        // can exceed the number of processors.
        logger.i("connectProcessor", mProcessorLookup.size(), "processors");

        // Sent for every detected type, including types that got no processor.
        Listener.notifyCapabilityTypeDetected(getContext(), mSensorId, cType);
    }

    @NonNull
    protected Context getContext() {
        return getParent().getContext();
    }
    
    /**
     * null in this class; the processor adapter forwards whatever an override returns.
     */
    @Nullable
    public String getAppToken() {
        return null;
    }

    /**
     * Synchronized on this sensor, so two registrations cannot interleave their walks over the
     * class chain.
     */
    protected synchronized void registerProcessor(@NonNull StdProcessor processor) {
        Class clazz = processor.getClass();
        boolean added = false;

        // Walks from the concrete class up to, but not including, StdProcessor. For example,
        // registering C, whose superclass B extends StdProcessor, adds keys C and B, adds the
        // processor to the list once, and then stops.
        while (!clazz.equals(StdProcessor.class)) {
            // The processor is inserted into the ProcessorLookup at each class level,
            // but only inserted once into the ProcessorList
            if (!mProcessorLookup.containsKey(clazz)) {
                // A class level already present is skipped with a warning. If every level is
                // present, the processor is never added to the list or registered, so a repeated
                // capability detection does not create a second active processor of the same
                // class.
                if (!added) {
                    mProcessors.add(processor);
                    added = true;
                }
                mProcessorLookup.put(clazz, processor);
                processor.onRegistered();
            } else {
                logger.w("registerProcessor already registered", clazz);
            }
            
            clazz = clazz.getSuperclass();
        }
    }
    
    //*********************************************************************************************
    // Object Overrides 
    //*********************************************************************************************

    @Override
    public String toString() {
        return "StdSensor [" + mSensorId + " " + mConnectionParamsSet + "]";
    }

    /**
     * Hash and equality depend only on the params set, so two StdSensor objects with different ids
     * but equal params sets compare equal; with prime 31 the hash is 31 plus the set's hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mConnectionParamsSet == null) ? 0 : mConnectionParamsSet.hashCode());         
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a plain StdSensor,
        // even with equal params.
        if (getClass() != obj.getClass())
            return false;
        StdSensor other = (StdSensor) obj;
        if (mConnectionParamsSet == null) {
            if (other.mConnectionParamsSet != null)
                return false;
        } else if (!mConnectionParamsSet.equals(other.mConnectionParamsSet))
            return false;
        return true;
    }

    
    //*********************************************************************************************
    // FWU
    //*********************************************************************************************
    
    @NonNull
    public Map<SensorComponent, String> getFirmwareVersions() {
        // Returns a new empty map when there is no firmware-version processor, so callers can
        // iterate without a null check.
        final StdFirmwareVersionProcessor processor = getProcessor(StdFirmwareVersionProcessor.class);
        
        return (processor != null) ? processor.getFirmwareVersions() : new HashMap<SensorComponent,String>();
    }
    
    @NonNull
    public StdSensorFwuUtils.StdSensorFwuStatus getFwuStatus() {
        // Either processor may be null here; StdSensorFwuUtils receives them as they are.
        return StdSensorFwuUtils.getStatus(getProcessor(StdFirmwareVersionProcessor.class),
                getProcessor(StdFirmwareUpgradeProcessor.class));
    }
    
    /**
     * Upgrade the firmware.
     */
    public boolean upgradeFirmware(@NonNull Activity activity) {
        Log.v(TAG, "upgradeFirmware");
        
        // Returns false without side effects when no firmware-upgrade capability has been
        // detected.
        final StdFirmwareUpgradeProcessor processor = getProcessor(StdFirmwareUpgradeProcessor.class);
        if (processor == null) {
            Log.e(TAG, "upgradeFirmware no processor");
            return false;
        }
        
        // The outcome is read from the processor's result, logged, and reduced to its success
        // flag.
        final FirmwareUpgrade.FirmwareUpgradeResult fwuUpgradeResult = processor.upgradeFirmware();
        
        final boolean success = fwuUpgradeResult.success();
        Log.ve(TAG, success, "upgradeFirmware", fwuUpgradeResult);

        return success;
    }

	//*********************************************************************************************
	// Batteries
	//*********************************************************************************************

	public int getBatteryPercent() {
		// Reads the capability directly rather than through a processor. -1 means no capability or
		// no data yet, which lets callers tell an unknown level apart from 0 percent.
		final BatteryPercent batteryPercent = (BatteryPercent) getCapability(CapabilityType.BatteryPercent);
		if (batteryPercent != null) {
			final BatteryPercent.Data data = batteryPercent.getBatteryPercentData();
			if (data != null) {
				return data.getBatteryPercent();
			}
		}
		return -1;
	}
	
    @NonNull
	public ReadOnlyMap<SensorComponent, Battery.BatteryLevel> getBatteryLevels() {
		// Falls back to the shared StdBatteryProcessor.EMPTY constant when there is no battery
		// processor.
		final StdBatteryProcessor processor = getProcessor(StdBatteryProcessor.class);
		if (processor != null)
			return processor.getBatteryLevels();
		logger.v("getBatteryLevels no Battery Capability");
		return StdBatteryProcessor.EMPTY;
	}
    
	// StdFitSensor Methods
	
    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // Processors are asked in registration order. The first fresh value wins at once;
        // otherwise the first known value is kept, and null means no processor had a known value.
        // For example, A stale-but-known and B fresh gives B, while A and B both stale-but-known
        // gives A.
        StdValue best = null;
        for (StdProcessor processor : mProcessors) {
            StdValue contender = processor.getValue(cruxDefn);
            if (contender != null) {
                if (contender.isFresh())
                    return contender;
                if (contender.isKnown() && best == null)
                    best = contender;
            }
        }
        return best;
    }

    @Override
    @NonNull
    public HardwareConnectorTypes.SensorType getSensorType() {
        return mConnectionParamsSet.getSensorType();
    }

    @Override
    @NonNull
    public StdFitBatteryInfo getStdFitBatteryInfo() {
        // Returns NONE when there is no battery processor.
        final StdBatteryProcessor processor = getProcessor(StdBatteryProcessor.class);
        if (processor == null) {
            logger.v("getLowestBatteryLevel no processor");
            return StdFitBatteryInfo.NONE;
        }
        return processor.getStdFitBatteryInfo();
    }

    @Override
    @Nullable
    public ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        // null when no manual-zero processor exists.
        final StdManualZeroProcessor processor = getProcessor(StdManualZeroProcessor.class);
        if (processor == null) {
            logger.v("getManualZeroCalibrationResult no processor");
            return null;
        }
        return processor.getManualZeroCalibrationResult();
    }
    
    @Override
    @Nullable
    public String getDeviceInfo(@NonNull DeviceInfo.Type type) {
        // null when no device-info processor exists.
        final StdDeviceInfoProcessor processor = getProcessor(StdDeviceInfoProcessor.class);
        return (processor != null) ? processor.getDeviceInfo(type) : null;
    }

    @Override
    @NonNull
    public String getLogPrefix() {
        // The prefix is the enum name of the resolved connection state.
        return getConnectionState().name();
    }
    
    /**
     * The ant id comes from the params set; getDisplayName appends it only when it is zero or
     * greater.
     */
    @Override
    public int getAntId() {
        return mConnectionParamsSet.getAntId();
    }

    @NonNull
    public String getName() {
        return mConnectionParamsSet.getName();
    }
    
    @Override
    @NonNull
    public String getProductTypeName() {
        return ProductTypeResources.getName(getContext(), getProductType());
    }
    
    @NonNull
    public String getDisplayName() {
        return getDisplayName(false);
    }
    
    /**
     * The configured display name wins, and an empty one falls back to the product type's resource
     * name. The result is trimmed; with withAntId and a non-negative ant id, a space and the id
     * are appended, so a name with ant id 4321 gains the suffix " 4321".
     */
    @NonNull
    public String getDisplayName(boolean withAntId) {
        final StdCfgManager cfgManager = StdCfgManager.get();
        
        String name = cfgManager.getSensorDisplayName(null, getSensorId());
        
        // TextUtils.isEmpty treats a null name and an empty name alike.
        if (TextUtils.isEmpty(name)) {
            name = ProductTypeResources.getName(mParent.getContext(), getProductType());
        }
        
        name = name.trim();

        if (withAntId) {
            final int antId = getAntId();
            if (antId >= 0) {
                name = name + " " + antId;
            }
        }

        return name;
    }
    
    @NonNull
    public ProductType getProductType() {
        return mConnectionParamsSet.getProductType();
    }

    /**
     * Uses the same first-entry rule as getPreferredConnectionParams, so it also depends on ANT
     * support.
     */
    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getPreferredNetworkType() {
        ConnectionParams connectionParams = getAllPreferredConnectionParams().iterator().next();
        return connectionParams.getNetworkType();
    }

    @Nullable
    public StdRemoteSensor getStdRemoteSensor(int localSensorId) {
        // null when no remote-sensor processor exists.
        final StdRemoteSensorProcessor processor = getProcessor(StdRemoteSensorProcessor.class);
        return processor == null ? null : processor.getStdRemoteSensor(localSensorId);
    }

    @NonNull
    public Collection<StdRemoteSensor> getStdRemoteSensors(boolean onlyPaired) {
        final StdRemoteSensorProcessor processor = getProcessor(StdRemoteSensorProcessor.class);
        // Returns a new empty list when there is no remote-sensor processor.
        return processor == null ? new ArrayList<StdRemoteSensor>() : processor.getStdRemoteSensors(onlyPaired);
    }

    @Override
    @Nullable
    public StdBikeGearCfg getStdBikeGearCfg(@NonNull GearSelection.GearType gearType) {
        final Context ctx = mParent.getContext();
        // The gear config is offered only when the params set's declared capabilities include
        // GearSelection, which is checked from configuration rather than from the live
        // connections.
        Collection<CapabilityType> capabilities = getConnectionParamsSet().getCapabilities(ctx);
        final boolean hasGearCap = capabilities.contains(CapabilityType.GearSelection);
        if (!hasGearCap)
            return null;
        return StdCfgManager.get().getSensorStdBikeGearCfg(null, getSensorId(), gearType);
    }
    
    /**
     * Listener that receives broadcasts about StdSensors.
     */
    public static class Listener extends LocalIntentListener {
        /**
         * Every action name is this prefix plus a suffix, for example StdSensor.MERGED.
         */
        private static final String PREFIX = "StdSensor.";
        
        private static final String CONNECTION_STATE_CHANGED = PREFIX + "CONNECTION_STATE_CHANGED";
        private static final String AVAILABILITY_CHANGED = PREFIX + "AVAILABILITY_CHANGED";
        private static final String REQUESTED_CHANGED = PREFIX + "REQUESTED_CHANGED";
        private static final String MERGED = PREFIX + "MERGED";
        private static final String CAPABILITY_DETECTED = PREFIX + "CAPABILITY_DETECTED";
        private static final String FWU_STATUS_CHANGED = PREFIX + "FWU_STATUS_CHANGED";
        
        /**
         * Final, so every subclass listens for all six actions and picks which ones to handle by
         * overriding the empty callbacks.
         */
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CONNECTION_STATE_CHANGED);
            filter.addAction(AVAILABILITY_CHANGED);
            filter.addAction(REQUESTED_CHANGED);
            filter.addAction(MERGED);
            filter.addAction(CAPABILITY_DETECTED);
            filter.addAction(FWU_STATUS_CHANGED);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // An intent without a sensorId extra reads as -1 and is dropped before dispatch.
            final int sensorId = intent.getIntExtra("sensorId", -1);
            if (sensorId == -1) {
                return;
            }

            switch (action) {
            case CONNECTION_STATE_CHANGED:
                // A missing state extra skips the callback instead of passing null on.
                final SensorConnectionState connectionState = (SensorConnectionState) intent.getSerializableExtra("state");
                if (connectionState != null)
                    onConnectionStateChanged(sensorId, connectionState);
                break;
            case AVAILABILITY_CHANGED:
                // A missing boolean extra defaults to false.
                onAvailabilityChanged(sensorId, intent.getBooleanExtra("available", false));
                break;
            case REQUESTED_CHANGED:
                onRequestedStateChanged(sensorId, intent.getBooleanExtra("requested", false));
                break;
            case MERGED:
                onMerged(sensorId);
                break;
            case CAPABILITY_DETECTED:
                final CapabilityType capabilityType = (CapabilityType) intent.getSerializableExtra("capabilityType");
                if (capabilityType != null)
                    onCapabilityDetected(sensorId, capabilityType);
                break;
            case FWU_STATUS_CHANGED:
                onFwuStatusChanged(sensorId);
                break;

            }
        }

        /**
         * The notify helpers are private, so only StdSensor uses them; each builds its intent with
         * the sensorId extra and sends it as a local broadcast.
         */
        private static void notifyConnectionStateChanged(@NonNull Context context, int sensorId, @NonNull SensorConnectionState connectionState) {
            Intent intent = createIntent(CONNECTION_STATE_CHANGED, sensorId);
            intent.putExtra("state", connectionState);
            sendLocalBroadcast(context, intent);
        }
        
        private static void notifyAvailabilityChanged(@NonNull Context context, int sensorId, boolean available) {
            Intent intent = createIntent(AVAILABILITY_CHANGED, sensorId);
            intent.putExtra("available", available);
            sendLocalBroadcast(context, intent);
        }
        
        private static void notifyRequestedStateChanged(@NonNull Context context, int sensorId, boolean requested) {
            Intent intent = createIntent(REQUESTED_CHANGED, sensorId);
            intent.putExtra("requested", requested);
            sendLocalBroadcast(context, intent);
        }
        
        private static void notifyMerged(@NonNull Context context, int sensorId) {
            Intent intent = createIntent(MERGED, sensorId);
            sendLocalBroadcast(context, intent);
        }
        
        private static void notifyCapabilityTypeDetected(@NonNull Context context, int sensorId, @NonNull CapabilityType type) {
            Intent intent = createIntent(CAPABILITY_DETECTED, sensorId);
            intent.putExtra("capabilityType", type);
            sendLocalBroadcast(context, intent);
        }
        
        /**
         * Every intent carries sensorId, which onReceive requires before it will dispatch.
         */
        @NonNull
        private static Intent createIntent(@NonNull String action, int sensorId) {
            final Intent intent = new Intent(action);
            intent.putExtra("sensorId", sensorId);
            return intent;
        }

        /**
         * Sensor connection state has changed.
         */
        protected void onConnectionStateChanged(int sensorId, @NonNull SensorConnectionState connectionState) {}
        
        /**
         * Empty by default like the other callbacks, so a subclass overrides only the events it
         * needs.
         */
        protected void onMerged(int sensorId) {}
        
        
        /**
         * Sensor availability has changed.
         */
        protected void onAvailabilityChanged(int sensorId, boolean available) {}
        
        /**
         * Sensor requested state has changed.
         */
        protected void onRequestedStateChanged(int sensorId, boolean requested) {}
        
        /**
         * Sensor new Capability detected.
         */
        protected void onCapabilityDetected(int sensorId, @NonNull CapabilityType type) {}
        
        /**
         * Sensor firmware upgrade status changed.
         */
        protected void onFwuStatusChanged(int sensorId) {}
        
        /**
         * The only public notifier, so code outside StdSensor can announce a firmware-upgrade
         * status change; it adds no extra beyond sensorId.
         */
        public static void notifyFwuStatusChanged(@NonNull Context context, int sensorId) {
            sendLocalBroadcast(context, createIntent(FWU_STATUS_CHANGED, sensorId));
        }
        
    }



}
