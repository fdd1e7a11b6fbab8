/*
 * Simulated sensor devices share this base, which drives them with a 100 ms main-thread poller
 * that starts in the constructor. Every tick calls onPollFast, and once per whole second of poll
 * time it also calls onPollSlow and feeds a generated battery reading to the battery helper. init
 * registers that helper and moves the state from CONNECTING to CONNECTED, while disconnect stops
 * the poller and moves it through DISCONNECTING to DISCONNECTED. Each state change is stored at
 * once and then reported through the main handler. Helpers call back into the device through the
 * inner observer.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.LinearValueGenerator;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;

/**
 * Subclasses call super.init() and then create and register their own helper. Because polling
 * begins in the constructor, their poll callbacks must cope with a helper that is still null.
 */
public abstract class SIMDevice extends BaseDevice {
	
    @NonNull
    private static final String TAG = "SIMDevice";
    
    @NonNull
    protected final MyHelperObserver mHelperObserver = new MyHelperObserver();

    @NonNull
    private final Handler mHandler = Handler.main(TAG);
    
    /**
     * The battery generator is sampled with the time elapsed since this instance was built, so
     * each new device starts the battery curve from its own zero.
     */
    @NonNull
    private final IValueGenerator mGeneratorBatteryPercent = new LinearValueGenerator(0.0, 100.0, 60000.0, 2.0);
    
    /**
     * This is captured while fields are initialized, before the constructor body starts the
     * poller, so the first poll measures elapsed time from construction.
     */
    private final long mConnectionTimeMs = TimePeriod.upTimeMs();
    
    @NonNull
    private final RunPoller mDataPoller = RunPoller.main(100, "SIMDevice.Data", new Runnable() {
        
        @Override
        public void run() {
            final long nowMs = TimeInstant.nowMs();
            final long upTimeMs = TimePeriod.upTimeMs();
            final long pollCountMs = mDataPoller.getPollCountMs();
            final long upTimeElapsedMs = TimePeriod.upTimeElapsedMs(mConnectionTimeMs);
            
            // The slow branch runs only when the accumulated poll time is a multiple of 1000, for
            // example at 1000 and 2000 but not at 1100.
            if (pollCountMs % 1000 == 0) {
                // "Slow" data every second
                onPollSlow(nowMs, upTimeMs, pollCountMs);
                simHelperSensorBattery(upTimeElapsedMs);
            }
            
            // "fast" data every 100 ms
            onPollFast(nowMs, upTimeMs, pollCountMs);
        }

    });

    /**
     * Every change goes through setSensorConnectionState, so a change of this field and its
     * notification stay paired.
     */
    @NonNull
    private HardwareConnectorEnums.SensorConnectionState mState = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;

    /**
     * The helper is created at construction and registered only in init, but the poller can
     * already pass it packets before then.
     */
    @NonNull
    private final Batt_Helper mHelperBattery = new Batt_Helper(mHelperObserver);
    
    public SIMDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams,
            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        
        // Polling starts here rather than in init, so poll callbacks can run before subclass
        // helpers exist.
        mDataPoller.start();
    }

    @Override
    public void disconnect() {
        // The poller is stopped before the state changes so that no further simulated packets
        // follow the disconnect notifications.
        mDataPoller.stop();
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
        // DISCONNECTING differs from every other state, so a device that is already DISCONNECTED
        // still reports both steps again.
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return mState;
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    @Override
    @CallSuper
    public void init() {
        registerHelper(mHelperBattery);
        
        // No link is opened; the state jumps to CONNECTED straight after CONNECTING, and both
        // notifications are posted in that order.
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
    }

    protected boolean isConnected() {
        return mState.isConnected();
    }

    private void setSensorConnectionState(@NonNull final HardwareConnectorEnums.SensorConnectionState state) {
        // Setting the current state again is ignored, so listeners never get a repeated
        // notification for it.
        if (state == mState) {
            return;
        }
        mState = state;
        // The field changes synchronously, so getConnectionState and isConnected reflect the new
        // state before the posted listener call runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onSensorConnectionStateChanged(state);
            }
        });
    }
    
    private void simHelperSensorBattery(long timeMs) {
        double val = mGeneratorBatteryPercent.get(timeMs);
        
        ProductType productType = getProductType();
        
        // Gear-selection products get a BatteryPercentPacket and all other product types get a
        // BatteryLevelPacket. In both cases the generated value is truncated by the int cast, so
        // 57.9 becomes 57.
        if (productType == ProductType.GENERIC_GEAR_SELECTION || productType == ProductType.SHIMANO_DI2) {
            BatteryPercentPacket packet = new BatteryPercentPacket((int)val);
            Log.v(TAG, "SIMULATING", packet);
            mHelperBattery.processPacket(packet);
        } else {
            BatteryLevelPacket packet = new BatteryLevelPacket((int)val);
            Log.v(TAG, "SIMULATING", packet);
            mHelperBattery.processPacket(packet);
        }
    }

    @Override
    public int getRssi() {
        // The signal strength is fixed, because no radio is involved.
        return -55;
    }

    /**
     * Called every 100ms
     */
    protected abstract void onPollFast(long nowMs, long upTimeMs, long pollCountMs);
    
    /**
     * Called every 1000ms, for slower changing values.
     */
    protected abstract void onPollSlow(long nowMs, long upTimeMs, long pollCountMs);
    
    /**
     * The base returns false. Helpers reach this method through MyHelperObserver, so a subclass
     * can override it to accept commands.
     */
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        return false;
    }
    
    /**
     * This observer is shared by every helper of the device. Except for the fixed device number,
     * it forwards each query or event to the enclosing device.
     */
    protected class MyHelperObserver implements ANTHelper.Observer {

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return SIMDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        @NonNull
        public ProductType getProductType() {
            return SIMDevice.this.getProductType();
        }

        @Override
        public int getAntDeviceNumber() {
            // Simulated devices have no ANT device number, so 0 is reported.
            return 0;
        }

        @Override
        public boolean isConnected() {
            return SIMDevice.this.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            SIMDevice.this.getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
        }

        @Override
        public boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
            return SIMDevice.this.sendAcknowledgedData(cmdId, data);
        }
        
    }

}
