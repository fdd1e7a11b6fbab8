/*
 * Immutable holder for a battery level, voltage and percent, any of which may be null; NONE has
 * all three null.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Battery;

/**
 * Battery level, voltage and percent, each optional.
 */
public class StdFitBatteryInfo {

    public static final StdFitBatteryInfo NONE = new StdFitBatteryInfo(null, null, null);

    @Nullable
    private final Battery.BatteryLevel batteryLevel;

    @Nullable
    private final Float voltage;

    @Nullable
    private final Integer percent;

    /**
     * Stores the values as given, with no range check on voltage or percent.
     */
    public StdFitBatteryInfo(@Nullable Battery.BatteryLevel batteryLevel, @Nullable Float voltage, @Nullable Integer percent) {
        this.batteryLevel = batteryLevel;
        this.voltage = voltage;
        this.percent = percent;
    }

    @Nullable
    public Battery.BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    @Nullable
    public Float getVoltage() {
        return voltage;
    }

    @Nullable
    public Integer getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        // Null fields print as "null", for example "StdFitBatteryInfo [null 3.7 volts null %]".
        return "StdFitBatteryInfo [" + batteryLevel + " " + voltage + " volts " + percent + " %]";
    }
}
