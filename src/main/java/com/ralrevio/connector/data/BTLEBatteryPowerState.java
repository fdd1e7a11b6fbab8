/*
 * Decodes one battery power state byte into four State fields when the object is built; the fields
 * cannot change afterwards. State.fromBits selects each 2-bit field by its shift and maps the
 * value 0 to 3 onto the enum in declaration order. The no-argument constructor decodes 0.
 */
package com.ralrevio.connector.data;

import android.support.annotation.NonNull;

/**
 * The Bluetooth battery power state byte: four 2-bit fields, from bit 0 up, for battery present,
 * discharging, charging and level. Each field is 0 unknown, 1 not supported, 2 no, 3 yes (for
 * the level field: 2 good, 3 critically low).
 */
public class BTLEBatteryPowerState {

    public enum State {
        UNKNOWN, NOT_SUPPORTED, NO, YES;

        @NonNull
        static State fromBits(int raw, int shift) {
            // Shifts the field down and keeps two bits, so the value is always a valid index. Bits
            // above bit 7 are ignored. The enum order must stay UNKNOWN, NOT_SUPPORTED, NO, YES.
            // Example: raw 0xB6 gives present NO, discharging NOT_SUPPORTED, charging YES and
            // level NO.
            return values()[(raw >> shift) & 0x03];
        }
    }

    @NonNull
    private final State mPresent;

    @NonNull
    private final State mDischarging;

    @NonNull
    private final State mCharging;

    /**
     * Holds the level field: YES means critically low and NO means good.
     */
    @NonNull
    private final State mCritical;

    /**
     * Nothing known.
     */
    public BTLEBatteryPowerState() {
        // Raw 0 makes all four fields UNKNOWN.
        this(0);
    }

    public BTLEBatteryPowerState(int rawState) {
        mPresent = State.fromBits(rawState, 0);
        mDischarging = State.fromBits(rawState, 2);
        mCharging = State.fromBits(rawState, 4);
        mCritical = State.fromBits(rawState, 6);
    }

    @NonNull
    public State getPresent() {
        return mPresent;
    }

    @NonNull
    public State getDischarging() {
        return mDischarging;
    }

    @NonNull
    public State getCharging() {
        return mCharging;
    }

    @NonNull
    public State getCritical() {
        return mCritical;
    }

    @Override
    public String toString() {
        return "BTLEBatteryPowerState [present=" + mPresent + " discharging=" + mDischarging
                + " charging=" + mCharging + " critical=" + mCritical + "]";
    }
}
