/*
 * Collects the Pioneer pedal-monitor capabilities of every registered StdPioneerPmProcessor and
 * merges their callbacks into one combined power, cadence and torque source. Each reading goes
 * from onPowerValues to PowerProcessor.add, then CadenceProcessor.add, then TorqueProcessor.add,
 * and torque is built from the combined power that PowerProcessor returns. These three
 * StdProcessors are published through StdPreferredProcessors and share one StdPowerMovAvgSet,
 * which is reset when a session starts. onPoll drives zero-filling after readings stop, the loop
 * that moves the actual ANT connection mode toward a requested target, and periodic magnet-status
 * queries. Connection-mode changes are sent to local Listener subscribers, and magnet and
 * manual-zero state is combined across the left crank, the right crank and the ANT+ power monitor.
 */
package com.ralrevio.support.stdsensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.ConnectionMode;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.MagnetCalibMode;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.MagnetStatus;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.ManualZeroCalibrationResult;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.SensorMode;
import com.ralrevio.connector.conn.characteristics.Integrator;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdprocessors.StdPioneerPmProcessor;
import com.ralrevio.support.stdprocessors.StdPowerMovAvgSet;
import com.ralrevio.support.stdprocessors.StdPreferredProcessors;
import com.ralrevio.support.stdprocessors.StdProcessor;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link StdManager} which maintains a list of {@link StdPioneerPmProcessor}
 */
public class StdPioneerPmManager extends StdManager {

    @NonNull
    private static final String TAG = "StdPioneerPmManager";

    /**
     * Logger returned by the L() override of each inner StdProcessor, so all three log under this
     * class's tag.
     */
    @NonNull
    private static final Logger L = new Logger(TAG);

    //
    // Static Methods
    //

    @SuppressLint("StaticFieldLeak")
    private static StdPioneerPmManager sInstance;

    /**
     * This static method returns the pointer to the instance of this manager.
     * 
     * @return the pointer to the instance of this manager.
     */
    @NonNull
    public static StdPioneerPmManager get() {
        // The first call fetches the instance registered with StdApp and caches it in sInstance.
        // Later calls skip the lookup.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdPioneerPmManager.class);
        }
        return sInstance;
    }

    //
    // Listener
    //

    /**
     * StdPioneerPmManager Listener to handle StdPioneerPmManager events
     */
    public static class Listener extends LocalIntentListener {

        /**
         * Action strings are PREFIX followed by the event name, with no separator, giving
         * "StdPioneerPmManagerCONNECTION_MODE_CHANGED".
         */
        private static final String PREFIX = "StdPioneerPmManager";

        private static final String CONNECTION_MODE_CHANGED = PREFIX + "CONNECTION_MODE_CHANGED";

        /**
         * Hook for subclasses. It receives a ConnectionMode value, or -1 when the intent has no
         * "connectionMode" extra.
         */
        protected void onConnectionModeChanged(int connectionMode) {}

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // The filter registers only CONNECTION_MODE_CHANGED, so every other action falls into
            // the empty default branch.
            switch (action) {
                case CONNECTION_MODE_CHANGED:
                    onConnectionModeChanged(intent.getIntExtra("connectionMode", -1));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CONNECTION_MODE_CHANGED);
        }

        /**
         * Called only by ConnectionModeProcessor.setActualConnectionMode, and only when the actual
         * mode really changes. The "connectionMode" extra key must match the key read in
         * onReceive.
         */
        private static void notifyConnectionModeChanged(@NonNull Context context, int connectionMode) {
            Intent intent = new Intent(CONNECTION_MODE_CHANGED);
            intent.putExtra("connectionMode", connectionMode);
            sendLocalBroadcast(context, intent);
        }
    }

    //
    // Fields
    //

    @NonNull
    private final StdProcessor.Parent mStdProcessorParent = new StdProcessor.Parent() {

        // A single Parent is shared by the torque, power and cadence processors, so all three
        // report the manager's context and the same sensor id.
        @Override
        @NonNull
        public Context getContext() {
            return StdPioneerPmManager.this.getContext();
        }

        @Override
        public int getSensorId() {
            // Returns a fixed constant rather than the device number of any one crank. The
            // combined processors therefore keep one identity however many cranks are registered.
            return 99999999;
        }
    };

    @NonNull
    private final TorqueProcessor mTorqueProcessor = new TorqueProcessor(mStdProcessorParent);

    /**
     * Fed by PowerProcessor.add and TorqueProcessor.add, and queried by the default branch of all
     * three getValue methods. It is reset on each session START event.
     */
    @NonNull
    private final StdPowerMovAvgSet mStdPowerMovAvgSet = new StdPowerMovAvgSet();

    @NonNull
    private final PowerProcessor mPowerProcessor = new PowerProcessor(mStdProcessorParent);

    @NonNull
    private final CadenceProcessor mCadenceProcessor = new CadenceProcessor(mStdProcessorParent);

    /**
     * Stores the latest manual-zero result per sensor side. startManualZero and stopManualZero
     * clear it, and onManualZeroCalibrationResult fills it.
     */
    @NonNull
    private final ManualZeroModeProcessor mManualZeroModeProcessor = new ManualZeroModeProcessor();

    @NonNull
    private final MagnetProcessor mMagnetProcessor = new MagnetProcessor();

    /**
     * Owns the actual and target ANT connection modes. Several methods here, onPoll, and the
     * monitor listener callbacks all call into it.
     */
    @NonNull
    private final ConnectionModeProcessor mConnectionModeProcessor = new ConnectionModeProcessor();

    /**
     * {@link StdPioneerPmProcessor}s registered with this {@link StdPioneerPmManager}
     */
    @NonNull
    private final CopyOnWriteArraySet<StdPioneerPmProcessor> mProcessors = new CopyOnWriteArraySet<>();

    /**
     * The context is passed to StdManager and later reached through getContext() by the Parent,
     * the broadcasts and the listeners started in onStart.
     */
    public StdPioneerPmManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Setting the target to INVALID puts it back at its starting value, the same value poll writes
     * once the target is reached. Any switch still in progress is no longer driven by poll.
     */
    public void cancelConnectionModeSwitch() {
        Log.v(TAG, "cancelConnectionModeSwitch");
        mConnectionModeProcessor.setTargetConnectionMode(ConnectionMode.INVALID);
    }

    /**
     * @return the {@link PioneerPedalMonitor.ConnectionMode ConnectionMode}
     */
    public int getActualConnectionMode() {
        // This mode is recomputed by updateActualConnectionMode from which sensor types are
        // connected. gotoConnectionMode forces it to UNKNOWN until the sensors report again.
        return mConnectionModeProcessor.getActualConnectionMode();
    }

    /**
     * @return the Left Crank percentage contribution to the total power
     */
    public double getBalancePercentLeft() {
        // The stored value is an int percentage widened to double. It is 0 while the right crank's
        // data is 5 s or more older than the left's.
        return mPowerProcessor.getBalancePercentL();
    }

    /**
     * @return the Right Crank percentage contribution to the total power
     */
    public double getBalancePercentRight() {
        return mPowerProcessor.getBalancePercentR();
    }

    /**
     * @return the number of connected sensors {@code 0 - n}
     */
    public int getConnectedCount() {
        // Counts connected monitors, not processors, because one processor can hold several
        // PioneerPedalMonitor caps. With nothing registered the result is 0.
        int count = 0;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Last efficiency value received from the left crank by PowerProcessor.add, stored as an int
     * percentage. The right-hand getter below works the same way.
     */
    public double getEfficiencyPercentLeft() {
        return mPowerProcessor.getEfficiencyPercentL();
    }

    public double getEfficiencyPercentRight() {
        return mPowerProcessor.getEfficiencyPercentR();
    }

    /**
     * @return the most recent {@link PioneerPedalMonitor.Data Data} for Left Crank
     */
    @Nullable
    public PioneerPedalMonitor.Data getLeftData() {
        // Lock on ML because onPioneerPedalMonitorData writes leftData from the monitor callback.
        // The value is null until a left reading arrives, or after a callback that delivered null.
        synchronized (ML) {
            return ML.leftData;
        }
    }

    /**
     * @return the magnet calibration turns of the left crank
     */
    public int getMagnetCalibLeftTurns() {
        // Comes from the first connected left crank found. Returns 0 when none is connected.
        return mMagnetProcessor.getMagnetCalibLeftTurns();
    }

    /**
     * @return the magnet calibration mode
     */
    public int getMagnetCalibMode() {
        // Calculated fresh on each call by combining the left and right crank modes. ANT+ bike
        // power monitors do not take part.
        return mMagnetProcessor.getMagnetCalibMode();
    }

    /**
     * @return the magnet calibration turns of the right crank
     */
    public int getMagnetCalibRightTurns() {
        return mMagnetProcessor.getMagnetCalibRightTurns();
    }

    /**
     * @return the most recent Magnet Status
     */
    public int getMagnetStatus() {
        // Calculated by scanning the connected monitors on each call. The result is UNKNOWN,
        // PRESENT or NOT_PRESENT.
        return mMagnetProcessor.getMagnetStatus();
    }

    /**
     * @return the most recent {@link ManualZeroCalibrationResult Manual Zero Calibration Result} data
     *         from any of the connected sensors.
     */
    @Nullable
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        // When several sides have reported, the left result wins, then the right, then ANT+. The
        // result is null after startManualZero or stopManualZero until a new result arrives.
        return mManualZeroModeProcessor.get();
    }

    /**
     * @return the most recent power value for the Left Crank
     */
    public double getPowerWattsLeft() {
        // Raw left-crank watts from the last PowerProcessor.add. In PEDAL_MONITOR mode,
        // PowerProcessor.poll writes 0 once no reading has arrived for 5 s.
        return mPowerProcessor.getPowerWattsL();
    }

    /**
     * @return the most recent power value for the Right Crank
     */
    public double getPowerWattsRight() {
        return mPowerProcessor.getPowerWattsR();
    }

    /**
     * @return the most recent {@link PioneerPedalMonitor.Data Data} for Right Crank
     */
    @Nullable
    public PioneerPedalMonitor.Data getRightData() {
        synchronized (ML) {
            return ML.rightData;
        }
    }

    /**
     * @return the target {@link PioneerPedalMonitor.ConnectionMode ConnectionMode}, as set by
     *         {@link #gotoConnectionMode(int)}, the actual connection mode may differ
     */
    public int getTargetConnectionMode() {
        // INVALID means no switch is pending: the field starts with that value, and cancel and a
        // completed switch set it back.
        return mConnectionModeProcessor.getTargetConnectionMode();
    }

    /**
     * Attempt to force the ANT connections of all pioneer cranks to be in the specified mode
     * 
     * @param connectionMode one of {@link PioneerPedalMonitor.ConnectionMode ConnectionMode}
     */
    public void gotoConnectionMode(int connectionMode) {
        Log.v(TAG, "gotoConnectionMode", ConnectionMode.toString(connectionMode));
        // Sends the request to every connected monitor right away. After that,
        // ConnectionModeProcessor.poll checks the result every 10 s and resends until the actual
        // mode matches.
        mConnectionModeProcessor.gotoConnectionMode(connectionMode);
    }

    @Override
    public void onPoll(long pollCount) {
        // The base class poll runs first, even when no processor is registered.
        super.onPoll(pollCount);

        // With no processors, nothing below runs, so zero-filling, connection-mode convergence and
        // magnet queries pause until registerProcessor adds one.
        if (mProcessors.isEmpty()) {
            return;
        }

        // Power is polled before cadence and torque. Each processor decides on its own whether its
        // data is stale.
        mPowerProcessor.poll();
        mCadenceProcessor.poll();
        mTorqueProcessor.poll();
        mConnectionModeProcessor.poll();
        // Only the magnet processor gets the counter, because it acts on every 10th poll only.
        mMagnetProcessor.poll(pollCount);
        
        // Logs the processor count once every 20 polls to keep the log volume down.
        if ((pollCount % 20) == 0) {
            Log.v(TAG, "onPoll capCount", mProcessors.size());
        }
    }

    /**
     * @param processor to register the capability with the manager.
     */
    public void registerProcessor(@NonNull StdPioneerPmProcessor processor) {
        // CopyOnWriteArraySet ignores a second add of the same processor, so the size logged below
        // does not grow for a duplicate.
        mProcessors.add(processor);
        Log.v(TAG, "registerProcessor", mProcessors.size());

        for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
            // One shared listener serves every monitor. Callbacks tell the sides apart by their
            // ANTSensorType argument, not by which monitor sent them.
            pedalMonitor.addListener(mPioneerPedalMonitorListener);
        }

        // Recomputed at once because the new processor's monitors may already be connected, and no
        // connection-state callback would then follow.
        mConnectionModeProcessor.updateActualConnectionMode("registerCap");

        Log.v(TAG, "registerProcessor register to StdPreferredProcessors");
        StdPreferredProcessors stdPreferredProcessors = StdPreferredProcessors.get();
        
        // Registered on every registerProcessor call, but unregistered only when the last
        // processor is removed in unregisterProcessor.
        stdPreferredProcessors.register(mCadenceProcessor);
        stdPreferredProcessors.register(mPowerProcessor);
        stdPreferredProcessors.register(mTorqueProcessor);
    }

    /**
     * Enter magnet Calibration Mode
     * 
     * @return true if all connected pioneer caps accepted the request
     */
    public boolean sendEnterMagnetCalibMode() {
    	Log.v(TAG, "sendEnterMagnetCalibMode");
    	
        // Starts true and is combined with &=, so it is true when no Pioneer crank is connected. A
        // single refusal makes the whole result false.
        boolean success = true;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                    // Only left and right Pioneer crank types get the request. ANT+ bike power and
                    // other types match no case and are skipped.
                    switch (pedalMonitor.getANTSensorType()) {
                        case ANT_PIONEER_PM_L:
                        case ANT_PIONEER_PM_R: {
                        	boolean thisSuccess = pedalMonitor.sendEnterMagnetCalibMode();
                            Log.ve(TAG, thisSuccess, 
                            		"sendEnterMagnetCalibMode", pedalMonitor, ToString.ok(thisSuccess));
                            // A failure does not stop the loop, so every remaining crank is still
                            // asked.
                            success &= thisSuccess;
                        }
                            break;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Exit magnet calibration mode
     * 
     * @param store if true will store the settings
     * @return true if all connected pioneer caps accepted the request
     */
    public boolean sendExitMagnetCalibMode(boolean store) {
    	Log.v(TAG, "sendExitMagnetCalibMode save=" + store);
    	
        // Same fan-out as sendEnterMagnetCalibMode: only connected left and right cranks receive
        // it, and the result is true only when none refused. store is passed to each crank
        // unchanged.
        boolean success = true;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                    switch (pedalMonitor.getANTSensorType()) {
                        case ANT_PIONEER_PM_L:
                        case ANT_PIONEER_PM_R: {
                        	boolean thisSuccess = pedalMonitor.sendExitMagnetCalibMode(store);
                            Log.ve(TAG, thisSuccess, 
                            		"sendExitMagnetCalibMode", pedalMonitor, ToString.ok(thisSuccess));
                            success &= thisSuccess;
                        }
                            break;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Request the magnet status from all connected caps
     * 
     * @return true if all connected caps accepted the request
     */
    public boolean sendGetMagnetStatus() {
    	Log.v(TAG, "sendGetMagnetStatus");
    	
        // Unlike the calibration requests, this goes to every connected monitor whatever its
        // sensor type. MagnetProcessor.poll also calls it every 10th poll while the combined
        // status is UNKNOWN.
        boolean success = true;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                	boolean thisSuccess = pedalMonitor.sendGetMagnetStatus();
                    Log.ve(TAG, thisSuccess, 
                    		"sendGetMagnetStatus sendGetMagnetStatus", pedalMonitor, ToString.ok(thisSuccess));
                    success &= thisSuccess;
                }
            }
        }

        return success;
    }

    /**
     * Resets the {@link ManualZeroCalibrationResult Manual Zero Calibration Result} state and sends
     * a start manual zero calibration request to all connected caps. The results are reported via
     * {@link PioneerPedalMonitor.Listener#onManualZeroCalibrationResult}.
     * 
     * @return true if all connected caps accepted the request
     */
    public boolean startManualZero() {
    	Log.v(TAG, "startManualZero");
    	
        // Clears results before sending, so getManualZeroCalibrationResult cannot return a result
        // from an earlier run. reset also records the time in upTimeMs.
        mManualZeroModeProcessor.reset();

        boolean success = true;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                	boolean thisSuccess = pedalMonitor.sendStartManualZeroCalibration();
                    Log.ve(TAG, thisSuccess, 
                    		"startManualZero sendStartManualZeroCalibration", pedalMonitor, ToString.ok(thisSuccess));
                    success &= thisSuccess;
                }
            }
        }

        return success;
    }

    /**
     * Reset the Manual Zero Calibration Result state
     */
    public void stopManualZero() {
    	Log.v(TAG, "stopManualZero");
        // Only clears the stored results. No request is sent to the sensors.
        mManualZeroModeProcessor.reset();
    }

    /**
     * @param processor to remove the requested capability
     */
    public void unregisterProcessor(@NonNull StdPioneerPmProcessor processor) {
        Log.v(TAG, "unregisterProcessor", processor);
        // Removing a processor that is not in the set changes nothing, apart from the empty check
        // below.
        mProcessors.remove(processor);

        // The three combined processors leave StdPreferredProcessors only when no processor
        // remains. Their last values stay in the inner fields.
        if (mProcessors.isEmpty()) {
            Log.v(TAG, "unregisterProcessor unregister from StdPreferredProcessors");
            StdPreferredProcessors stdPreferredProcessors = StdPreferredProcessors.get();
            
            stdPreferredProcessors.unregister(mCadenceProcessor);
            stdPreferredProcessors.unregister(mPowerProcessor);
            stdPreferredProcessors.unregister(mTorqueProcessor);
        }
    }

    //
    // StdManager Interface
    //

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        Context context = getContext();
        // Both listeners need the context to register, and onStop undoes the registration in the
        // same pairing.
        mStdSessionManagerListener.start(context);
        mTestReceiver.start(context);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        mStdSessionManagerListener.stop();
        mTestReceiver.stop();
    }

    /**
     * Send a ForcePreview to all connected caps - TEST ONLY
     * 
     * @return true if all connected caps accepted the request
     */
    private boolean sendForcePreview() {
    	// Test-only, reached through the FORCE_PREVIEW action of TestReceiver. Like the other
    	// fan-outs, it returns true unless a connected monitor refused.
    	Log.v(TAG, "sendForcePreview");
    	
        boolean success = true;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                	boolean thisSuccess = pedalMonitor.sendForcePreview(101325.0);
                    Log.ve(TAG, thisSuccess, 
                    		"sendForcePreview", pedalMonitor, ToString.ok(thisSuccess));
                    success &= thisSuccess;
                }
            }
        }

        return success;
    }

    /**
     * Get the crank length
     * 
     * @return true if all connected caps accepted the request
     */
    private boolean sendGetCrankLength() {
    	// Test-only, reached through GET_CRANK_LENGTH. The replies arrive in onCrankLength, which
    	// only logs them.
    	Log.v(TAG, "sendGetCrankLength");
    	
        boolean success = true;

        for (StdPioneerPmProcessor processor : mProcessors) {
            for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                if (pedalMonitor.isConnected()) {
                	boolean thisSuccess = pedalMonitor.sendGetCrankLength();
                    Log.ve(TAG, thisSuccess, 
                    		"sendGetCrankLength", pedalMonitor, ToString.ok(thisSuccess));
                    success &= thisSuccess;
                }
            }
        }

        return success;
    }

    /**
     * Every method is synchronized on this inner instance, so listener callbacks, onPoll and
     * public calls never interleave mode updates. gotoConnectionMode sends the request, then sets
     * actual to UNKNOWN, records the target and starts a 10 s window. Monitor callbacks update the
     * actual mode through updateActualConnectionMode, and poll compares actual with target once
     * per window.
     */
    private class ConnectionModeProcessor {

        @NonNull
        static final String TAG = "StdPioneerPmManager-ConnectionModeProcessor";

        @Override
        public synchronized String toString() {
            return "ConnectionModeProcessor [" + ConnectionMode.toString(actualConnectionMode) + "]";
        }

        /**
         * Maps the sensor mode of a connected ANT+ bike power monitor to a connection mode. For
         * example, ANT_PLUS_LEFT with a DUAL target gives UNKNOWN so the switch keeps being
         * driven, while the same mode with any other target gives ANTPLUS_SINGLE.
         */
        synchronized void checkSetActualConnectionModeAnt(@NonNull String info, int sensorMode) {
            String sensorModeS = SensorMode.toString(sensorMode);

            switch (sensorMode) {
                case SensorMode.UNKNOWN:
                    Log.v(TAG, info, "> UNKNOWN mode=" + sensorModeS, "unexpected");
                    setActualConnectionMode(ConnectionMode.UNKNOWN);
                    break;
                case SensorMode.ANT_PLUS_RIGHT:
                case SensorMode.ANT_PLUS_LEFT:
                    if (targetConnectionMode == ConnectionMode.ANTPLUS_DUAL) {
                        Log.v(TAG, info, "> UNKNOWN mode=" + sensorModeS, "want dual, wait more");
                        setActualConnectionMode(ConnectionMode.UNKNOWN);
                        // Setting the timestamp to 0 makes the next poll pass its 10 s check at
                        // once, once uptime exceeds 10 s, so the dual request is resent without
                        // waiting for a full window.
                        targetStateMonitorTimeMs = 0;
                    } else {
                        Log.v(TAG, info, "> SINGLE mode=" + sensorModeS);
                        setActualConnectionMode(ConnectionMode.ANTPLUS_SINGLE);
                    }
                    break;
                case SensorMode.ANT_PLUS_DUAL_MAIN:
                case SensorMode.ANT_PLUS_DUAL_SUB:
                case SensorMode.ANT_PLUS_DUAL_MAIN_NO_SUB:
                    Log.v(TAG, info, "> DUAL mode=" + sensorModeS);
                    setActualConnectionMode(ConnectionMode.ANTPLUS_DUAL);
                    break;
                case SensorMode.PEDALLING_SENSOR_RIGHT:
                case SensorMode.PEDALLING_SENSOR_LEFT:
                case SensorMode.PEDALLING_SENSOR_RIGHT_HIGH:
                case SensorMode.PEDALLING_SENSOR_LEFT_HIGH:
                    // Pedalling-sensor modes are counted as dual but logged as errors, because
                    // only the ANT+ modes are expected from this path.
                    Log.e(TAG, info, "> DUAL mode=" + sensorModeS, "unexpected");
                    setActualConnectionMode(ConnectionMode.ANTPLUS_DUAL);
                    break;
                // Sensor modes not listed here leave the actual mode unchanged.
                default:
                    break;
            }
        }

        synchronized int getActualConnectionMode() {
            return actualConnectionMode;
        }

        synchronized void setActualConnectionMode(int connectionMode) {
            // The early return means subscribers are notified only on a real change, not on every
            // recomputation.
            if (actualConnectionMode == connectionMode) return;

            Log.v(TAG, "setActualConnectionMode", ConnectionMode.toString(connectionMode));
            this.actualConnectionMode = connectionMode;

            // Broadcast locally with the new mode. Listener subclasses receive it in
            // onConnectionModeChanged.
            Listener.notifyConnectionModeChanged(getContext(), connectionMode);
        }

        /**
         * Returns the device number of the first registered processor whose number differs from
         * this one, in set order. For example, with processors 1234 and 5678, it returns 5678 for
         * 1234 and 1234 for 5678. With one processor, or when all numbers are equal, it returns
         * the processor's own number.
         */
        synchronized int getOtherAntDeviceNumber(@NonNull StdPioneerPmProcessor processor) {
            int thisAntDeviceNumber = processor.getAntDeviceNumber();

            for (StdPioneerPmProcessor other : mProcessors) {
                int testAntDer = other.getAntDeviceNumber();

                if (thisAntDeviceNumber != testAntDer) return testAntDer;
            }

            return thisAntDeviceNumber;
        }

        synchronized int getTargetConnectionMode() {
            return targetConnectionMode;
        }

        synchronized void setTargetConnectionMode(int connectionMode) {
            Log.v(TAG, "setTargetConnectionMode", ConnectionMode.toString(connectionMode));
            this.targetConnectionMode = connectionMode;
        }

        synchronized void gotoConnectionMode(int toMode) {
            Log.v(TAG, "gotoConnectionMode", ConnectionMode.toString(toMode));

            // More than two processors only triggers a warning. The request is still sent to all
            // of them.
            if (mProcessors.size() > 2) {
                Log.w(TAG, "gotoConnectionMode more than 2 cranks connected");
            }

            for (StdPioneerPmProcessor processor : mProcessors) {
                // Each crank is sent its partner's device number along with the requested mode.
                int antDeviceNumber = getOtherAntDeviceNumber(processor);

                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    if (pedalMonitor.isConnected()) {
                        // The send result is only logged. A refused request changes no state, and
                        // the poll retry covers it.
                        boolean ok = pedalMonitor.sendEnterConnectionMode(toMode, antDeviceNumber);
                        Log.v(TAG, "gotoConnectionMode gotoConnectionMode", pedalMonitor, antDeviceNumber, 
                        		ToString.ok(ok));
                    }
                }
            }

            // Actual becomes UNKNOWN, broadcast if it changed, so the new mode is learned only
            // from later sensor-mode or connection callbacks.
            setActualConnectionMode(ConnectionMode.UNKNOWN);
            setTargetConnectionMode(toMode);
            // Starts the 10 s window that poll waits out before checking whether the switch
            // worked.
            targetStateMonitorTimeMs = TimePeriod.upTimeMs();
        }

        /**
         * Runs at most once per 10 s window. A known target that has been reached is cleared, and
         * a known target that has not is resent. With no known target, a known actual needs
         * nothing, and an unknown actual triggers a sensor-mode query. For example, with target
         * ANTPLUS_DUAL and actual ANTPLUS_SINGLE after 10 s, the request is sent again.
         */
        synchronized void poll() {
            String actualS = ConnectionMode.toString(actualConnectionMode);
            String targetS = ConnectionMode.toString(targetConnectionMode);

            long nowTimeMs = TimePeriod.upTimeMs();

            // The window is measured against the last check or the last gotoConnectionMode call,
            // whichever came later.
            if (nowTimeMs - targetStateMonitorTimeMs < 10000) return;

            // The window restarts before acting. gotoConnectionMode below sets the timestamp again
            // itself.
            targetStateMonitorTimeMs = nowTimeMs;

            if (ConnectionMode.isKnown(targetConnectionMode)) {
                if (targetConnectionMode == actualConnectionMode) {
                    Log.v(TAG, "poll actual=" + actualS, "target=" + targetS, "complete");
                    setTargetConnectionMode(ConnectionMode.INVALID);
                } else {
                    Log.v(TAG, "poll actual=" + actualS, "target=" + targetS, "set state");
                    gotoConnectionMode(targetConnectionMode);
                }
            } else if (ConnectionMode.isKnown(actualConnectionMode)) {
                Log.v(TAG, "poll actual=" + actualS, "target=" + targetS, "nothing to do");
            } else {
                Log.v(TAG, "poll actual=" + actualS, "target=" + targetS, "get state");
                // The replies come through onSensorMode, which calls updateActualConnectionMode,
                // and that recomputes the actual mode.
                sendGetSensorMode();
            }
        }

        synchronized boolean sendGetSensorMode() {
        	Log.v(TAG, "sendGetSensorMode");
        	
            // Starts false and uses |=, so the result is true when at least one connected monitor
            // accepted. It is false when none is connected.
            boolean success = false;

            for (StdPioneerPmProcessor processor : mProcessors) {
                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    if (pedalMonitor.isConnected()) {
                    	boolean thisSuccess = pedalMonitor.sendGetSensorMode();
                        success |= thisSuccess;
                    }
                }
            }

            return success;
        }

        /**
         * Works out the mode from which sensor types are connected. For example, left and right
         * cranks without ANT+ give PEDAL_MONITOR, and a crank together with ANT+ gives INVALID.
         * ANT+ alone defers to that monitor's reported sensor mode.
         */
        synchronized void updateActualConnectionMode(@NonNull final String info) {
            String suffix = "updateActualConnectionMode " + info;

            boolean connectedL = false;
            boolean connectedR = false;
            boolean connectedA = false;

            int antPlusSensorMode = SensorMode.UNKNOWN;

            for (StdPioneerPmProcessor processor : mProcessors) {
                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    boolean isConnected = pedalMonitor.isConnected();

                    switch (pedalMonitor.getANTSensorType()) {
                        case ANT_PIONEER_PM_L:
                            connectedL |= isConnected;
                            break;
                        case ANT_PIONEER_PM_R:
                            connectedR |= isConnected;
                            break;
                        case ANTPLUS_BIKE_POWER:
                            connectedA |= isConnected;
                            // If several ANT+ monitors are connected, the sensor mode of the last
                            // one in iteration order is used.
                            if (isConnected) antPlusSensorMode = pedalMonitor.getSensorMode();
                            break;
                        default:
                            // Any other sensor type trips the logger assert and does not affect
                            // the flags.
                            Logger.assert_(pedalMonitor);
                            break;
                    }
                }
            }

            suffix += " L=" + (connectedL ? "1" : "0");
            suffix += " R=" + (connectedR ? "1" : "0");
            suffix += " A=" + (connectedA ? "1" : "0");

            // Only the exact combination is checked, so PEDAL_MONITOR is also reported when only
            // one crank is connected. That case is logged as a warning.
            if (connectedL && connectedR && connectedA) {
                Log.e(TAG, suffix, "> INVALID");
                setActualConnectionMode(ConnectionMode.INVALID);
            } else if (connectedL && connectedR) {
                Log.v(TAG, suffix, "> PEDAL_MONITOR");
                setActualConnectionMode(ConnectionMode.PEDAL_MONITOR);
            } else if (connectedL && connectedA) {
                Log.w(TAG, suffix, "> INVALID invalid combo");
                setActualConnectionMode(ConnectionMode.INVALID);
            } else if (connectedL) {
                Log.w(TAG, suffix, "> PEDAL_MONITOR left only");
                setActualConnectionMode(ConnectionMode.PEDAL_MONITOR);
            } else if (connectedR && connectedA) {
                Log.w(TAG, suffix, "> INVALID invalid combo");
                setActualConnectionMode(ConnectionMode.INVALID);
            } else if (connectedR) {
                Log.w(TAG, suffix, "> PEDAL_MONITOR right only");
                setActualConnectionMode(ConnectionMode.PEDAL_MONITOR);
            } else if (connectedA) {
                checkSetActualConnectionModeAnt(suffix, antPlusSensorMode);
            } else { // nothing is connected
                Log.w(TAG, suffix, "> UNKNOWN nothing connected");
                setActualConnectionMode(ConnectionMode.UNKNOWN);
            }
        }

        /**
         * Initial state: actual UNKNOWN, no target, and a timestamp of 0 so the first poll after
         * 10 s of uptime runs.
         */
        int actualConnectionMode = ConnectionMode.UNKNOWN;
        int targetConnectionMode = ConnectionMode.INVALID;
        long targetStateMonitorTimeMs = 0;
    }

    /**
     * Publishes the latest cadence from any crank as both CADENCE and CADENCE_BIKE, with
     * revolutions from an Integrator. Other data types are delegated to the shared moving-average
     * set.
     */
    private class CadenceProcessor extends StdProcessor {

        public CadenceProcessor(@NonNull Parent parent) {
            super(parent);
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Override
        public String toString() {
            return TAG + "-CadenceProcessor";
        }

        @Override
        @Nullable
        public StdValue getValue(@NonNull CruxDefn defn) {
            CruxDataType cruxType = defn.getCruxDataType();

            switch (cruxType) {
                case CADENCE:
                case CADENCE_BIKE:
                    // timeMs starts at -1, so the value stays Waiting until the first add.
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, cadenceRps);
                default:
                    return mStdPowerMovAvgSet.getValue(defn);
            }
        }

        /**
         * Called for every onPowerValues callback, whichever side sent it. A later reading from
         * either crank replaces the previous cadence.
         */
        void add(long whenMs, long nowUpTimeMs, double cadenceRps) {
            upTimeMs = nowUpTimeMs;
            timeMs = whenMs;
            this.cadenceRps = cadenceRps;

            // The integrator is created on the first sample. Its existence is also what turns on
            // zero-filling in poll.
            if (cadenceIntegrator == null) {
                cadenceIntegrator = new Integrator(Integrator.RateType.PER_SECOND, this.cadenceRps,
                        nowUpTimeMs);
            } else {
                cadenceIntegrator.registerRate(this.cadenceRps, nowUpTimeMs);
            }

            // The integrator is read right after the new rate is registered, so the deltas go with
            // this sample.
            double deltaRevs = cadenceIntegrator.getDeltaEvents();
            long deltaTimeMs = cadenceIntegrator.getDeltaMs();

            notifyRateData(CruxDataType.CADENCE, timeMs, deltaTimeMs, deltaTimeMs,
                    this.cadenceRps, deltaRevs);

            notifyRateData(CruxDataType.CADENCE_BIKE, timeMs, deltaTimeMs, deltaTimeMs,
                    this.cadenceRps, deltaRevs);
        }

        void poll() {
            if (cadenceIntegrator == null) return;

            long nowUpTimeMs = TimePeriod.upTimeMs();

            // After 5 s without an add, it adds 0 rps at the last sample time. Because add
            // refreshes upTimeMs, the zero repeats every 5 s until real data returns.
            if (nowUpTimeMs - upTimeMs >= 5000) {
                add(timeMs, nowUpTimeMs, 0);
            }
        }

        Integrator cadenceIntegrator;
        long upTimeMs;
        double cadenceRps;
        long timeMs = -1;
    }

    /**
     * Keeps no state of its own. Every getter scans the connected monitors of all registered
     * processors, so the results follow the live monitor values.
     */
    private class MagnetProcessor {

        @NonNull
        static final String TAG = "StdPioneerPmManager-MagnetProcessor";

        @Override
        public synchronized String toString() {
            return "MagnetProcessor []";
        }

        public void poll(long count) {
            // Every 10th manager poll, it asks all connected monitors for their status while the
            // combined status is still UNKNOWN. getMagnetStatus runs and logs each time.
            if ((count % 10) == 0) {
                if (getMagnetStatus() == MagnetStatus.UNKNOWN) {
                    sendGetMagnetStatus();
                }
            }
        }

        /**
         * Returns the first connected left crank's turns and stops scanning there. Returns 0 when
         * no left crank is connected.
         */
        int getMagnetCalibLeftTurns() {
            for (StdPioneerPmProcessor processor : mProcessors) {
                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    if (pedalMonitor.isConnected()) {
                        switch (pedalMonitor.getANTSensorType()) {
                            case ANT_PIONEER_PM_L:
                                return pedalMonitor.getMagnetCalibTurns();
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * If one side is UNKNOWN, the other side's mode is returned unchanged, and both UNKNOWN
         * give UNKNOWN. Otherwise CALIBRATED needs both sides, and CALIBRATING wins over ENTERING.
         * For example, left CALIBRATED and right CALIBRATING give CALIBRATING, while left
         * CALIBRATED and right READY give READY.
         */
        int getMagnetCalibMode() {
            int modeL = MagnetCalibMode.UNKNOWN;
            int modeR = MagnetCalibMode.UNKNOWN;

            for (StdPioneerPmProcessor processor : mProcessors) {
                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    if (pedalMonitor.isConnected()) {
                        final ANTSensorType antSensorType = pedalMonitor.getANTSensorType();
                        switch (antSensorType) {
                            case ANT_PIONEER_PM_L:
                                modeL = pedalMonitor.getMagnetCalibMode();
                                break;
                            case ANT_PIONEER_PM_R:
                                modeR = pedalMonitor.getMagnetCalibMode();
                                break;
                            case ANTPLUS_BIKE_POWER:
                                // ANT+ bike power monitors are skipped here, unlike in
                                // getMagnetStatus.
                                break;
                            default:
                                Log.e(TAG, "getMagnetCalibMode unexpected antSensorType", antSensorType);
                                break;
                        }
                    }
                }
            }

            if (modeL == MagnetCalibMode.UNKNOWN) return modeR;
            if (modeR == MagnetCalibMode.UNKNOWN) return modeL;

            if (modeL == MagnetCalibMode.CALIBRATED && modeR == MagnetCalibMode.CALIBRATED) {
                return MagnetCalibMode.CALIBRATED;
            }

            if (modeL == MagnetCalibMode.CALIBRATING || modeR == MagnetCalibMode.CALIBRATING) {
                return MagnetCalibMode.CALIBRATING;
            }

            if (modeL == MagnetCalibMode.ENTERING || modeR == MagnetCalibMode.ENTERING) {
                return MagnetCalibMode.ENTERING;
            }

            return MagnetCalibMode.READY;
        }

        /**
         * Mirrors getMagnetCalibLeftTurns for the right crank. Returns 0 when no right crank is
         * connected.
         */
        int getMagnetCalibRightTurns() {
            for (StdPioneerPmProcessor processor : mProcessors) {
                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    if (pedalMonitor.isConnected()) {
                        switch (pedalMonitor.getANTSensorType()) {
                            case ANT_PIONEER_PM_R:
                                return pedalMonitor.getMagnetCalibTurns();
                        }
                    }
                }
            }

            return 0;
        }

        /**
         * Builds left and right statuses from the crank monitors, and from the ANT+ monitor
         * according to its sensor mode, then merges them into one value.
         */
        int getMagnetStatus() {
            int statusL = MagnetStatus.UNKNOWN;
            int statusR = MagnetStatus.UNKNOWN;

            for (StdPioneerPmProcessor processor : mProcessors) {
                for (PioneerPedalMonitor pedalMonitor : processor.getCaps()) {
                    if (pedalMonitor.isConnected()) {
                        final int thisStatus = pedalMonitor.getMagnetStatus();

                        // UNKNOWN replies are skipped, so they never overwrite a known status from
                        // another monitor.
                        if (thisStatus == MagnetStatus.UNKNOWN) continue;

                        final ANTSensorType antSensorType = pedalMonitor.getANTSensorType();
                        final int sensorMode = pedalMonitor.getSensorMode();

                        Log.v(TAG, "getMagnetStatus", antSensorType, SensorMode.toString(sensorMode));

                        switch (antSensorType) {
                            case ANT_PIONEER_PM_L:
                                statusL = thisStatus;
                                break;

                            case ANT_PIONEER_PM_R:
                                statusR = thisStatus;
                                break;

                            case ANTPLUS_BIKE_POWER:
                                // The sensor mode decides which side(s) the ANT+ status applies to
                                switch (sensorMode) {
                                    case SensorMode.ANT_PLUS_RIGHT:
                                    case SensorMode.PEDALLING_SENSOR_RIGHT:
                                    case SensorMode.PEDALLING_SENSOR_RIGHT_HIGH:
                                        statusR = thisStatus;
                                        break;

                                    case SensorMode.ANT_PLUS_LEFT:
                                    case SensorMode.PEDALLING_SENSOR_LEFT:
                                    case SensorMode.PEDALLING_SENSOR_LEFT_HIGH:
                                        statusL = thisStatus;
                                        break;

                                    // Dual modes cover both cranks, so one status fills both
                                    // sides.
                                    case SensorMode.ANT_PLUS_DUAL_MAIN:
                                    case SensorMode.ANT_PLUS_DUAL_SUB:
                                    case SensorMode.ANT_PLUS_DUAL_MAIN_NO_SUB:
                                        statusL = statusR = thisStatus;
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            int sumStatus = MagnetStatus.UNKNOWN;

            // NOT_PRESENT on either side wins, otherwise PRESENT on either side wins. For example,
            // left PRESENT and right NOT_PRESENT give NOT_PRESENT, and left PRESENT with right
            // UNKNOWN gives PRESENT. Both UNKNOWN stay UNKNOWN.
            if (statusL == MagnetStatus.NOT_PRESENT || statusR == MagnetStatus.NOT_PRESENT) {
                sumStatus = MagnetStatus.NOT_PRESENT;
            } else if (statusL == MagnetStatus.PRESENT || statusR == MagnetStatus.PRESENT) {
                sumStatus = MagnetStatus.PRESENT;
            }

            Log.v(TAG, "getMagnetStatus L=" + MagnetStatus.toString(statusL),
                    "R=" + MagnetStatus.toString(statusR), "SUM=" + MagnetStatus.toString(sumStatus));

            return sumStatus;
        }
    }

    /**
     * Hold the current state of all the Manual Zero Calibration Result data.
     */
    private class ManualZeroModeProcessor {

        /**
         * Set to the uptime of the last reset.
         */
        long upTimeMs;

        @Nullable
        ManualZeroCalibrationResult left;
        @Nullable
        ManualZeroCalibrationResult right;
        @Nullable
        ManualZeroCalibrationResult antPlus;

        @Nullable
        public ManualZeroCalibrationResult get() {
            // Only one result is exposed, chosen with left first, then right, then ANT+.
            if (left != null) return left;
            if (right != null) return right;
            if (antPlus != null) return antPlus;
            return null;
        }

        public void reset() {
            // Clears all three sides together, so get returns null until the next result arrives.
            left = right = antPlus = null;
            upTimeMs = TimePeriod.upTimeMs();
        }

        /**
         * A later result for the same side replaces the earlier one. Unexpected sensor types are
         * logged and ignored.
         */
        public void set(@NonNull ANTSensorType antSensorType,
                @Nullable ManualZeroCalibrationResult result) {
            switch (antSensorType) {
                case ANT_PIONEER_PM_L:
                    left = result;
                    break;
                case ANT_PIONEER_PM_R:
                    right = result;
                    break;
                case ANTPLUS_BIKE_POWER:
                    antPlus = result;
                    break;
                default:
                    Log.e(TAG, "set unexpected antSensorType", antSensorType);
                    break;
            }
        }

        @Override
        public String toString() {
            return "ManualZeroModeProcessor [L=" + left + " R=" + right + " ANT" + antPlus + "]";
        }

        @NonNull
        static private final String TAG = "StdPioneerPmManager-ManualZeroModeProcessor";
    }

    /**
     * Holds the latest raw pedal data per crank. It is read and written only inside synchronized
     * (ML) blocks, in the getters and in onPioneerPedalMonitorData.
     */
    private static class MustLock {
        
        @Nullable
        PioneerPedalMonitor.Data leftData;

        @Nullable
        PioneerPedalMonitor.Data rightData;
    }

    /**
     * Combines left and right crank power into a total, balance and efficiency, keeps work through
     * an Integrator, and publishes both totals and per-side values. Only the side that reported in
     * a call gets its per-side notifications.
     */
    private class PowerProcessor extends StdProcessor {

        @NonNull
        static private final String TAG = "StdPioneerPmProcessor-PowerProcessor";

        public PowerProcessor(@NonNull Parent parent) {
            super(parent);
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Override
        public String toString() {
            return "StdPioneerPmManager-PowerProcessor";
        }

        @Override
        @Nullable
        public StdValue getValue(@NonNull CruxDefn defn) {
            CruxDataType cruxType = defn.getCruxDataType();

            switch (cruxType) {
                case POWER:
                case POWER_BIKE:
                    // timeMs starts at -1, so every case stays Waiting until the first add.
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, powerWattsTotal);

                case PIONEER_PM_EFFICIENCY:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, efficiencyPercentTotal);

                case POWER_BIKE_LR_BALANCE:
                case POWER_BIKE_LEFT_PERC:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, balancePercentL);

                case POWER_BIKE_LEFT:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, powerWattsL);

                case POWER_BIKE_RIGHT_PERC:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, balancePercentR);

                case POWER_BIKE_RIGHT:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, powerWattsR);

                case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, efficiencyPercentL);

                case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, efficiencyPercentR);

                case POWER_TO_WEIGHT:
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    // Weight is read from StdCfgManager at query time. Because this is double
                    // division, a weight of 0 gives infinity or NaN instead of throwing.
                    StdCfgManager scm = StdCfgManager.get();
                    double powerToWeight = powerWattsTotal
                            / scm.getUserWeight().asKg();
                    
                    return StdValue.Known(defn, timeMs, powerToWeight);

                default:
                    return mStdPowerMovAvgSet.getValue(defn);
            }
        }

        /**
         * If the other crank's last reading is 5 s or more older than this one, this side is
         * treated as the only one. Its power is doubled, its efficiency is used alone and both
         * balances are 0. For example, left 150 W with the right last heard 6 s earlier gives a
         * total of 300. Fresh left 120 W and right 80 W give a total of 200 with balance 60/40.
         */
        double add(@NonNull ANTSensorType antSensorType, long whenMs, long nowUpTimeMs,
                double powerWatts, int efficiencyPercent) {
            upTimeMs = nowUpTimeMs;
            timeMs = whenMs;

            boolean stale = false;

            switch (antSensorType) {
                case ANT_PIONEER_PM_L:
                    powerWattsL = powerWatts;
                    efficiencyPercentL = efficiencyPercent;
                    upTimeMsL = nowUpTimeMs;

                    // upTimeMsR starts at 0, so the first left sample after 5 s of uptime is
                    // treated as stale until a right sample arrives.
                    stale = (upTimeMsL - upTimeMsR) >= 5000;

                    if (stale) {
                        powerWattsTotal = powerWattsL * 2;
                        efficiencyPercentTotal = efficiencyPercentL;
                        balancePercentL = 0;
                        balancePercentR = 0;
                    } else {
                        powerWattsTotal = powerWattsL + powerWattsR;
                        // Integer averaging truncates: 81 and 78 give 79.
                        efficiencyPercentTotal = (efficiencyPercentL + efficiencyPercentR) / 2;
                        // When the total is 0, the division gives NaN, and casting NaN to int in
                        // Java gives 0. So the reporting side gets 0 % and the other side 100 %.
                        balancePercentL = (int) (100.0 * powerWattsL / powerWattsTotal);
                        balancePercentR = 100 - balancePercentL;
                    }
                    break;

                case ANT_PIONEER_PM_R:
                    powerWattsR = powerWatts;
                    efficiencyPercentR = efficiencyPercent;
                    upTimeMsR = nowUpTimeMs;

                    stale = (upTimeMsR - upTimeMsL) >= 5000;

                    if (stale) {
                        powerWattsTotal = powerWattsR * 2;
                        efficiencyPercentTotal = efficiencyPercentR;
                        balancePercentL = 0;
                        balancePercentR = 0;
                    } else {
                        powerWattsTotal = powerWattsL + powerWattsR;
                        efficiencyPercentTotal = (efficiencyPercentL + efficiencyPercentR) / 2;
                        balancePercentR = (int) (100.0 * powerWattsR / powerWattsTotal);
                        balancePercentL = 100 - balancePercentR;
                    }
                    break;

                // For other types, such as ANT+ bike power, the per-side values stay the same. The
                // previous total is still integrated and published with the new timeMs.
                default:
                    Log.e(TAG, "add unexpected", antSensorType);
                    break;
            }

            // The integrator is created on the first sample. Its existence enables zero-filling in
            // poll.
            if (powerIntegrator == null) {
                powerIntegrator = new Integrator(Integrator.RateType.PER_SECOND, powerWattsTotal, nowUpTimeMs);
            } else {
                powerIntegrator.registerRate(powerWattsTotal, nowUpTimeMs);
            }

            long deltaTimeMs = powerIntegrator.getDeltaMs();
            double deltaWorkJoules = powerIntegrator.getDeltaEvents();

            notifyRateData(CruxDataType.POWER, timeMs, deltaTimeMs, deltaTimeMs, powerWattsTotal,
                    deltaWorkJoules);

            notifyRateData(CruxDataType.POWER_BIKE, timeMs, deltaTimeMs, deltaTimeMs,
                    powerWattsTotal, deltaWorkJoules);

            // Balance is published as the left-side percentage only.
            notifyInstantData(CruxDataType.POWER_BIKE_LR_BALANCE, timeMs, balancePercentL);
            
            notifyInstantData(CruxDataType.PIONEER_PM_EFFICIENCY, timeMs, efficiencyPercentTotal);

            // Only the side that reported in this call publishes its per-side values. The other
            // side's last notification stands.
            switch (antSensorType) {
                case ANT_PIONEER_PM_L:
                    notifyInstantData(CruxDataType.POWER_BIKE_LEFT_PERC, timeMs, balancePercentL);
                    notifyInstantData(CruxDataType.POWER_BIKE_LEFT, timeMs, powerWattsL);
                    notifyInstantData(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, timeMs, efficiencyPercentL);
                    break;
                case ANT_PIONEER_PM_R:
                    notifyInstantData(CruxDataType.POWER_BIKE_RIGHT_PERC, timeMs, balancePercentR);
                    notifyInstantData(CruxDataType.POWER_BIKE_RIGHT, timeMs, powerWattsR);
                    notifyInstantData(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, timeMs, efficiencyPercentR);
                    break;
                default:
                    Log.e(TAG, "add unexpected", antSensorType);
                    break;
            }

            // STD MOV AVG
            mStdPowerMovAvgSet.onCruxInstantData(timeMs, CruxDataType.POWER, powerWattsTotal);
            mStdPowerMovAvgSet.onCruxInstantData(timeMs, CruxDataType.POWER_BIKE, powerWattsTotal);
            // Work deltas from the integrator go to the moving-average set alongside the
            // instantaneous power samples.
            mStdPowerMovAvgSet.onCruxDeltaData(timeMs, CruxDataType.WORK, deltaTimeMs, deltaWorkJoules);
            mStdPowerMovAvgSet.onCruxDeltaData(timeMs, CruxDataType.WORK_BIKE, deltaTimeMs, deltaWorkJoules);

            // The combined total is returned so onPowerValues can pass it to TorqueProcessor.
            return powerWattsTotal;
        }

        int getBalancePercentL() {
            return balancePercentL;
        }

        int getBalancePercentR() {
            return balancePercentR;
        }

        int getEfficiencyPercentL() {
            return efficiencyPercentL;
        }

        int getEfficiencyPercentR() {
            return efficiencyPercentR;
        }

        double getPowerWattsL() {
            return powerWattsL;
        }

        double getPowerWattsR() {
            return powerWattsR;
        }

        /**
         * Zero-fills only in PEDAL_MONITOR mode once no reading has arrived for 5 s, adding 0 W
         * for the left crank and then the right. The left add sees the right as stale, and the
         * right add then finds a total of 0, leaving balance left 100 and right 0. In other modes,
         * stale data is kept.
         */
        void poll() {
            if (powerIntegrator == null) return;

            long nowUpTimeMs = TimePeriod.upTimeMs();

            final boolean stale = (nowUpTimeMs - upTimeMs) >= 5000;

            if (stale) {
                int connectionModeActual = mConnectionModeProcessor.getActualConnectionMode();

                if (connectionModeActual == ConnectionMode.PEDAL_MONITOR) {
                    add(ANTSensorType.ANT_PIONEER_PM_L, timeMs, nowUpTimeMs, 0, 0);
                    add(ANTSensorType.ANT_PIONEER_PM_R, timeMs, nowUpTimeMs, 0, 0);
                    return;
                }
            }
        }

        /**
         * All fields are written by add and read by getValue and the getters, with no locking of
         * their own.
         */
        Integrator powerIntegrator;
        long upTimeMs;
        long upTimeMsL;
        long upTimeMsR;
        double powerWattsL;
        double powerWattsR;
        int efficiencyPercentTotal;
        int efficiencyPercentL;
        int efficiencyPercentR;
        double powerWattsTotal;
        int balancePercentL;
        int balancePercentR;
        long timeMs = -1;
    }

    /**
     * Wraps one raw pedal-monitor reading so the FIT message is encoded only when getMesg is
     * called.
     */
    private static class PioneerPedalMonitorFitMesg implements StdFitUtils.StdFitMesg {

        @NonNull
        PioneerPedalMonitor.Data data;

        PioneerPedalMonitorFitMesg(@NonNull PioneerPedalMonitor.Data data) {
            this.data = data;
        }

        @Override
        @Nullable
        public Mesg getMesg() {
            return StdFitUtils.encodePedalMonitorMesg(data);
        }

        @Override
        public String toString() {
            return "PioneerPedalMonitorFitMesg [" + data + "]";
        }
    }

    //
    // Fields
    //

    @NonNull
    private final TestReceiver mTestReceiver = new TestReceiver();

    /**
     * Listens for global broadcast actions that trigger test requests: sensor-mode, force-preview,
     * crank-length and magnet-status sends. It is registered in onStart and removed in onStop.
     */
    private class TestReceiver extends GlobalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.stdprocessors.StdPioneerPmManager.";

        private static final String FORCE_PREVIEW = PREFIX + "FORCE_PREVIEW";

        private static final String GET_CRANK_LENGTH = PREFIX + "GET_CRANK_LENGTH";

        private static final String GET_MAGNET_STATUS = PREFIX + "GET_MAGNET_STATUS";

        private static final String GET_MODE = PREFIX + "GET_MODE";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case GET_MODE:
                    // Any replies come back through the shared monitor listener, just as they do
                    // for requests made in production paths.
                    mConnectionModeProcessor.sendGetSensorMode();
                    break;
                case FORCE_PREVIEW:
                    sendForcePreview();
                    break;
                case GET_CRANK_LENGTH:
                    sendGetCrankLength();
                    break;
                case GET_MAGNET_STATUS:
                    sendGetMagnetStatus();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(GET_MODE);
            filter.addAction(GET_CRANK_LENGTH);
            filter.addAction(FORCE_PREVIEW);
            filter.addAction(GET_MAGNET_STATUS);
        }
    }

    /**
     * Clears the power moving averages when a session starts, so the averages from one workout do
     * not carry into the next. Other session events are ignored.
     */
    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            Log.v(TAG, "<< StdSessionManager onSessionEvent", event);
            switch (event) {
                case START:
                    mStdPowerMovAvgSet.reset();
                    break;
                default:
                    break;
            }
        }
    };

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Registered on every monitor of every registered processor. It sends power data into the
     * processors, stores raw data and manual-zero results, and triggers connection-mode
     * recomputation.
     */
    @NonNull
    private final PioneerPedalMonitor.Listener mPioneerPedalMonitorListener = new PioneerPedalMonitor.Listener() {

        @Override
        public void onAutoZeroMode(boolean isAutoZeroModeSupported, boolean isInAutoZeroMode) {
            Log.v(TAG, "<< PioneerPedalMonitor onAutoZeroMode", "isAutoZeroModeSupported=" + isAutoZeroModeSupported,
                    "isInAutoZeroMode=" + isInAutoZeroMode);
        }

        @Override
        public void onConnectionStateChanged(boolean isConnected) {
            Log.v(TAG, "<< PioneerPedalMonitor onConnectionStateChanged connected=" + isConnected);
            // Any connection change on any monitor recomputes the actual mode from all monitors,
            // not only the one that changed.
            mConnectionModeProcessor.updateActualConnectionMode("onConnectionStateChanged");
        }

        @Override
        public void onCrankLength(@NonNull ANTSensorType antSensorType, double crankLength) {
            Log.v(TAG, "<< PioneerPedalMonitor onCrankLength", antSensorType, crankLength);
        }

        @Override
        public void onMagnetCalibrationMode(@NonNull ANTSensorType antSensorType, int magnetCalibrationMode) {
            Log.v(TAG, "<< PioneerPedalMonitor onMagnetCalibrationMode", antSensorType, MagnetCalibMode.toString(magnetCalibrationMode));
        }

        @Override
        public void onMagnetStatus(@NonNull ANTSensorType antSensorType, int magnetStatus) {
            Log.v(TAG, "<< PioneerPedalMonitor onMagnetStatus", antSensorType, MagnetStatus.toString(magnetStatus));
        }

        @Override
        public void onManualZeroCalibrationResult(@NonNull ANTSensorType antSensorType, @NonNull ManualZeroCalibrationResult result) {
            Log.ve(TAG, result.isSuccess(), "<< PioneerPedalMonitor onManualZeroCalibrationResult", result);
            // Stored per side, so startManualZero's reset followed by replies from both cranks
            // keeps both results, and get returns the left one.
            mManualZeroModeProcessor.set(antSensorType, result);
            Log.v(TAG, "onManualZeroCalibrationResult", mManualZeroModeProcessor);
        }

        @Override
        public void onPioneerPedalMonitorData(
                @NonNull ANTSensorType antSensorType, 
                @Nullable PioneerPedalMonitor.Data pedalMonitorData) {
            
            // The side's stored data is replaced even when the new value is null, so a null
            // callback clears it.
            synchronized (ML) {
                switch (antSensorType) {
                    case ANT_PIONEER_PM_L:
                        ML.leftData = pedalMonitorData;
                        break;
                    case ANT_PIONEER_PM_R:
                        ML.rightData = pedalMonitorData;                    
                        break;
                    case ANTPLUS_BIKE_POWER:
                        break;
                    default:
                        Log.w(TAG, "onPioneerPedalMonitorData unexpected antSensorType", antSensorType);
                        break;
                }
            }

            // Only non-null data is forwarded as a FIT message, and ANT+ readings are forwarded
            // even though they are not stored.
            if (pedalMonitorData != null) { // Send as FitMesg if present
                StdSensorManager.get().notifyStdFitMesg(
                        new PioneerPedalMonitorFitMesg(pedalMonitorData));
            }
        }

        @Override
        public void onPowerValues(@NonNull
                                  ANTSensorType antSensorType,
                                  long whenMs, long nowUpTimeMs,
                                  double powerWatts,
                                  double torqueNm,
                                  double cadenceRps,
                                  int efficiencyPercent) {
            // Power must be added first because torque is calculated from the combined total it
            // returns, not from this side's watts.
            double totalPowerWatts = mPowerProcessor.add(antSensorType, whenMs, nowUpTimeMs, powerWatts, efficiencyPercent);
            mCadenceProcessor.add(whenMs, nowUpTimeMs, cadenceRps);
            mTorqueProcessor.add(whenMs, totalPowerWatts, cadenceRps);
        }

        @Override
        public void onSensorMode(@NonNull ANTSensorType antSensorType, int sensorMode) {
            Log.v(TAG, "<< PioneerPedalMonitor onSensorMode", antSensorType, SensorMode.toString(sensorMode));
            // The sensor mode itself is not stored here. The recomputation reads it back from the
            // connected ANT+ monitor.
            mConnectionModeProcessor.updateActualConnectionMode("onSensorMode");
        }
    };

    /**
     * Publishes torque from the combined power and the latest cadence, and feeds it into the
     * shared moving-average set.
     */
    private class TorqueProcessor extends StdProcessor {

        public TorqueProcessor(@NonNull Parent parent) {
            super(parent);
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Override
        public String toString() {
            return TAG + "-TorqueProcessor";
        }

        @Override
        @Nullable
        public StdValue getValue(@NonNull CruxDefn defn) {
            CruxDataType cruxType = defn.getCruxDataType();

            switch (cruxType) {
                case TORQUE_BIKE:
                    // timeMs starts at -1, so torque stays Waiting until the first power reading.
                    if (timeMs <= 0) return StdValue.Waiting(defn);

                    return StdValue.Known(defn, timeMs, torqueNm);

                default:
                    return mStdPowerMovAvgSet.getValue(defn);
            }
        }

        /**
         * Empty, so torque changes only when onPowerValues delivers a new reading, including the
         * zero readings that PowerProcessor.poll adds.
         */
        public void poll() {}

        void add(long whenMs, double powerWatts, double cadenceRps) {
            this.timeMs = whenMs;
            // Worked out from the combined power and the cadence of the reading that just arrived,
            // using the Torque helper.
            torqueNm = Torque.fromPowerWatts_rps(powerWatts, cadenceRps);

            notifyInstantData(CruxDataType.TORQUE_BIKE, whenMs, torqueNm);

            // STD MOV AVG
            mStdPowerMovAvgSet.onCruxInstantData(whenMs, CruxDataType.TORQUE_BIKE, torqueNm);
        }

        double torqueNm;
        long timeMs = -1;
    }
}
