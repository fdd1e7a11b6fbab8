/*
 * Decodes the Shimano page holding the battery level, the current front and rear gears, the remote
 * switch input and the system status. The constructor reads bytes 1 to 5 at fixed offsets, one
 * byte each. getGearIndex turns a gear code into a zero-based index only when its status is VALID.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;

public class ANTDataPageShimBattSpeeds extends ANTDataPageShim {

    /**
     * Maps the system status byte; any value that matches no constant becomes INVALID, the same
     * constant as 0xFF.
     */
    public static enum SystemStatus {
        NORMAL(0x00),
        ADJUSTING(0x01),
        RESETTING(0x02),
        INVALID(0xFF),;

        @NonNull
        private static final SystemStatus[] VALUES = values();

        private final int mRawValue;

        private SystemStatus(int rawValue) {
            this.mRawValue = rawValue;
        }

        private boolean equals(int rawValue) {
            return rawValue == mRawValue;
        }

        /**
         * A linear search with INVALID as the default. For example, raw 0x01 gives ADJUSTING and
         * raw 0x07 gives INVALID.
         */
        public static SystemStatus fromRawValue(int rawValue) {
            SystemStatus systemStatus = INVALID;

            for (SystemStatus tmpStatus : VALUES) {
                if (tmpStatus.equals(rawValue)) {
                    systemStatus = tmpStatus;
                    break;
                }
            }

            return systemStatus;
        }

        public int getRawValue() {
            return mRawValue;
        }

    }

    private final RemoteSwitchInput mRemoteSwitchInput;

    private final ShiftingFeatureStatus mFrontGearStatus;

    private final int mFrontGearCode;

    private final ShiftingFeatureStatus mRearGearStatus;

    private final int mRearGearCode;

    private final int mBatteryLevelPercent;

    @NonNull
    private final SystemStatus mSystemStatus;

    public ANTDataPageShimBattSpeeds(@NonNull byte[] payload) {

        // Byte 1 is the remote switch input.
        mRemoteSwitchInput = new RemoteSwitchInput((int) MessageUtils.numberFromBytes(payload, 1, 1));

        // Byte 2 is both the front gear code and the raw value from which its status is derived;
        // byte 3 is used the same way for the rear.
        mFrontGearCode = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        mFrontGearStatus = ShiftingFeatureStatus.fromRawValue(mFrontGearCode);

        mRearGearCode = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        mRearGearStatus = ShiftingFeatureStatus.fromRawValue(mRearGearCode);

        mBatteryLevelPercent = readBatteryLevel(payload);

        // Byte 5 is the system status.
        mSystemStatus = SystemStatus.fromRawValue((int) MessageUtils.numberFromBytes(payload, 5, 1));
    }

    public int getGearIndex(@NonNull GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                // Gear codes are one-based, so code 3 gives index 2. When the status is not VALID
                // the result is -1.
                return mFrontGearStatus == ShiftingFeatureStatus.VALID ? mFrontGearCode - 1 : -1;
            case REAR:
                return mRearGearStatus == ShiftingFeatureStatus.VALID ? mRearGearCode - 1 : -1;
        }
        // Reached only for a gear type with no case in the switch, which then returns -1.
        Logger.assert_(gearType);
        return -1;
    }

    /**
     * Byte 4 holds the battery level. Values outside 0 to 100 become 0, so 0xFF reads as 0 percent
     * rather than 255.
     */
    private static int readBatteryLevel(byte[] payload) {
        final int batteryLevel = (int) MessageUtils.numberFromBytes(payload, 4, 1);
        return (batteryLevel < 0 || batteryLevel > 100 ? 0 : batteryLevel);
    }

    public int getBatteryLevelPercent() {
        return mBatteryLevelPercent;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimBattSpeeds [sys=" + mSystemStatus +
                " frontShift=" + mFrontGearStatus +
                " rearShift=" + mRearGearStatus +
                " frontSpd=" + mFrontGearCode +
                " rearSpd=" + mRearGearCode +
                " switchIn=" + mRemoteSwitchInput +
                " batt=" + mBatteryLevelPercent + "]";
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
    }

}
