/*
 * Collects battery status events from an ANT+ common PCC and turns each into a BatteryStatePacket.
 * The packet holds the latest level and voltage of every sensor component this receiver has seen.
 * registerForBatteryUpdates subscribes the receiver when the PCC supports battery events. Each
 * event is mapped to a battery level and a sensor component, then stored in maps under a lock. The
 * maps are wrapped as read-only, and the packet is handed to the subclass's processPacket outside
 * the lock.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives ANT+ battery status events and forwards them as BatteryStatePackets.
 */
abstract class ANTReceiverBatteryStatus {

    @NonNull
    private final MustLock mustLock = new MustLock();

    private static class MustLock {

        @NonNull
        final Map<SensorComponent, Battery.BatteryLevel> componentBatteryLevels = new HashMap<SensorComponent, Battery.BatteryLevel>();

        /**
         * A voltage is stored only when the event carries one. A component can therefore have a
         * level without a voltage, or keep a voltage from an earlier event.
         */
        final Map<SensorComponent, Float> componentBatteryVoltages = new HashMap<SensorComponent, Float>();

    }

    @NonNull
    private final ANTSensorType mANTSensorType;

    ANTReceiverBatteryStatus(@NonNull ANTSensorType antSensorType) {
        mANTSensorType = antSensorType;
    }

    @NonNull
    protected abstract String TAG();

    protected abstract void processPacket(@NonNull BatteryStatePacket packet);

    @NonNull
    private final AntPlusCommonPcc.IBatteryStatusReceiver mBatteryStatusReceiver = new AntPlusCommonPcc.IBatteryStatusReceiver() {

        @Override
        public final void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime, BigDecimal batteryVoltage,
                                             BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries,
                                             int batteryIdentifier) {
            // Events without a status are logged and dropped; no packet is sent.
            if (batteryStatus == null) {
                Log.e(TAG(), "<< PCC onNewBatteryStatus batteryStatus null");
                return;
            }

            final Battery.BatteryLevel batteryLevel = ANTDeviceUtils.toBatteryLevel(batteryStatus);
            // Statuses that toBatteryLevel cannot map, such as INVALID, are dropped the same way.
            if (batteryLevel == null) {
                Log.e(TAG(), "<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
                return;
            }

            final ANTSensorType antSensorType = mANTSensorType;
            final SensorComponent.ComponentType componentType = ANTDeviceUtils.toComponentType(antSensorType, batteryIdentifier);
            // The component is built from the mapped type and the raw battery identifier. The
            // identifier selects the component only on the ANT+ bike power and shifting types.
            final SensorComponent sensorComponent = new SensorComponent(componentType, batteryIdentifier);

            final BatteryStatePacket batteryStatePacket;

            synchronized (mustLock) {

                // Entries are never removed, so each packet carries every component reported so
                // far on this receiver.
                mustLock.componentBatteryLevels.put(sensorComponent, batteryLevel);
                if (batteryVoltage != null) {
                    mustLock.componentBatteryVoltages.put(sensorComponent, batteryVoltage.floatValue());
                }

                // The read-only maps are built while the lock is still held, so no other event can
                // change the underlying maps during construction.
                final ReadOnlyHashMap<SensorComponent, Battery.BatteryLevel> componentBatteryLevels = new ReadOnlyHashMap<SensorComponent, Battery.BatteryLevel>(
                        mustLock.componentBatteryLevels);
                final ReadOnlyHashMap<SensorComponent, Float> componentBatteryVoltages = new ReadOnlyHashMap<SensorComponent, Float>(
                        mustLock.componentBatteryVoltages);

                batteryStatePacket = new BatteryStatePacket(numberOfBatteries, componentBatteryLevels, componentBatteryVoltages);

            }

            Log.v(TAG(), "<< PCC onNewBatteryStatus", batteryStatus, batteryLevel, componentType);

            // processPacket runs after the lock is released, so the subclass's handling never
            // holds mustLock.
            processPacket(batteryStatePacket);
        }
    };

    void registerForBatteryUpdates(@NonNull AntPluginPcc pcc) {
        // Only AntPlusCommonPcc offers battery status events. Any other PCC is logged and never
        // subscribed.
        if (pcc instanceof AntPlusCommonPcc) {
            Log.v(TAG(), ">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((AntPlusCommonPcc) pcc).subscribeBatteryStatusEvent(mBatteryStatusReceiver);
        } else {
            Log.v(TAG(), "registerForBatteryUpdates unexpected class", pcc);
        }
    }

}
