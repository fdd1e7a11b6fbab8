/*
 * A locally built snapshot of battery state exposed through Battery.Data. It holds a battery count
 * plus per-component level and voltage maps supplied by the caller. The constructor stores the map
 * references it is given. Single lookups read the maps directly, while the "lowest" queries scan
 * every key. On empty maps they fall back to UNKNOWN for level and null for voltage.
 */
package com.ralrevio.connector.packets.batt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.packets.Packet;

/**
 * A Battery State packet is fired locally to represent the current battery state
 */
public class BatteryStatePacket extends Packet implements Battery.Data {

    /**
     * The number of batteries
     */
    private final int mBatteryCount;

    /**
     * The battery level of each component
     */
    @NonNull
    private final ReadOnlyMap<SensorComponent, BatteryLevel> mBatteryLevels;

    /**
     * The battery voltage of each component
     */
    @NonNull
    private final ReadOnlyMap<SensorComponent, Float> mBatteryVoltages;

    /**
     * The count is stored as given and is not checked against the number of entries in either map.
     */
    public BatteryStatePacket(int batteryCount,
                              @NonNull ReadOnlyMap<SensorComponent, BatteryLevel> batteryLevels,
                              @NonNull ReadOnlyMap<SensorComponent, Float> batteryVoltages) {
        super(Type.BatteryStatePacket);
        mBatteryCount = batteryCount;
        mBatteryLevels = batteryLevels;
        mBatteryVoltages = batteryVoltages;
    }

    @Override
    public int getBatteryCount() {
        return mBatteryCount;
    }

    @Override
    @NonNull
    public BatteryLevel getBatteryLevel() {
        // Only the SINGLE_COMPONENT_SYSTEM key is consulted, so a multi-component snapshot without
        // that key reports UNKNOWN here; getLowestBatteryLevel covers all components.
        BatteryLevel batteryLevel = mBatteryLevels.get(SensorComponent.SINGLE_COMPONENT_SYSTEM);
        return batteryLevel != null ? batteryLevel : BatteryLevel.UNKNOWN;
    }

    @Nullable
    @Override
    public BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent) {
        // Unlike the no-argument overload, this returns null for a component with no entry.
        return mBatteryLevels.get(sensorComponent);
    }

    @NonNull
    @Override
    public ReadOnlyMap<SensorComponent, BatteryLevel> getBatteryLevels() {
        return mBatteryLevels;
    }

    @Override
    @NonNull
    public BatteryLevel getLowestBatteryLevel() {
        // The first key seeds the pick. Each later component's level replaces it whenever the
        // current pick's isLowerLevel returns true for that level, so the result depends on
        // isLowerLevel's ordering.
        final ReadOnlyArray<SensorComponent> keys = mBatteryLevels.keys();
        final int len = keys.size();
        BatteryLevel lowestBatteryLevel = null;
        for (int c = 0; c < len; c++) {
            SensorComponent sensorComponent = keys.getNonNull(c);
            BatteryLevel compBatteryLevel = mBatteryLevels.get(sensorComponent);
            if ((lowestBatteryLevel == null) || lowestBatteryLevel.isLowerLevel(compBatteryLevel)) {
                lowestBatteryLevel = compBatteryLevel;
            }
        }
        // An empty level map yields UNKNOWN, which keeps the method's non-null contract.
        if (lowestBatteryLevel == null)
            lowestBatteryLevel = BatteryLevel.UNKNOWN;

        return lowestBatteryLevel;
    }

    @Override
    @Nullable
    public Float getLowestBatteryVoltage() {
        final ReadOnlyArray<SensorComponent> keys = mBatteryVoltages.keys();
        final int len = keys.size();
        Float lowestVoltage = null;
        for (int c = 0; c < len; c++) {
            SensorComponent sensorComponent = keys.getNonNull(c);
            Float compVoltage = mBatteryVoltages.get(sensorComponent);
            // Strict comparison keeps the earlier entry on ties. Voltages 3.7, 3.5 and 3.6 give
            // 3.5, and an empty map gives null.
            if ((lowestVoltage == null) || (lowestVoltage > compVoltage)) {
                lowestVoltage = compVoltage;
            }
        }
        return lowestVoltage;
    }

    @NonNull
    @Override
    public ReadOnlyArray<SensorComponent> getSensorComponents() {
        // Components are listed from the level map's keys only, so a component present only in the
        // voltage map is not included.
        return mBatteryLevels.keys();
    }

    @Override
    public String toString() {
        // Both lowest-value scans run again on every call, since nothing is cached.
        return "BatteryStatePacket [" + getLowestBatteryLevel() + " " + getLowestBatteryVoltage() + "V]";
    }

}
