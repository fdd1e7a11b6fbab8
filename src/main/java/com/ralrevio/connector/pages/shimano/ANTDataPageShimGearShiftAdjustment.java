/*
 * Decodes the Shimano gear shifting adjustment page. Byte 1 is the remote switch input, and bytes
 * 2 to 7 hold the current, maximum and minimum adjustment for the front and rear. Each side
 * becomes a ShimanoAdjustment, or null when its current byte is 0xFF. The has- methods and
 * toString test for null before using a side.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;

public class ANTDataPageShimGearShiftAdjustment extends ANTDataPageShim {
    /**
     * Each field is one byte at a fixed offset: the switch state at 1, the current adjustments at
     * 2 and 3, the maximums at 4 and 5, the minimums at 6 and 7.
     */
    protected static final int OFFSET_SWITCH_STATE = 1;
    protected static final int SIZE_SWITCH_STATE = 1;
    protected static final int OFFSET_FRONT_ADJUSTMENT = 2;
    protected static final int SIZE_FRONT_ADJUSTMENT = 1;
    protected static final int OFFSET_REAR_ADJUSTMENT = 3;
    protected static final int SIZE_REAR_ADJUSTMENT = 1;
    protected static final int OFFSET_FRONT_MAX_ADJUSTMENT = 4;
    protected static final int SIZE_FRONT_MAX_ADJUSTMENT = 1;
    protected static final int OFFSET_REAR_MAX_ADJUSTMENT = 5;
    protected static final int SIZE_REAR_MAX_ADJUSTMENT = 1;
    protected static final int OFFSET_FRONT_MIN_ADJUSTMENT = 6;
    protected static final int SIZE_FRONT_MIN_ADJUSTMENT = 1;
    protected static final int OFFSET_REAR_MIN_ADJUSTMENT = 7;
    protected static final int SIZE_REAR_MIN_ADJUSTMENT = 1;

    /**
     * Passed unchanged to every ShimanoAdjustment built here, together with the raw current,
     * minimum and maximum bytes.
     */
    private static final int ADJUSTMENT_VALUE_OFFSET = -127;

    @NonNull
    private final RemoteSwitchInput mRemoteSwitchInput;
    @Nullable
    private final ShimanoAdjustment mFrontAdjustment;
    @Nullable
    private final ShimanoAdjustment mRearAdjustment;

    public ANTDataPageShimGearShiftAdjustment(@NonNull byte[] payload) {
        mRemoteSwitchInput = new RemoteSwitchInput((int) MessageUtils.numberFromBytes(payload, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));

        // All six bytes are read before either side is checked, so a payload shorter than eight
        // bytes fails here even when an adjustment is absent.
        int frontAdjustment = (int) MessageUtils.numberFromBytes(payload, OFFSET_FRONT_ADJUSTMENT, SIZE_FRONT_ADJUSTMENT);
        int rearAdjustment = (int) MessageUtils.numberFromBytes(payload, OFFSET_REAR_ADJUSTMENT, SIZE_REAR_ADJUSTMENT);
        int frontMaxAdjustment = (int) MessageUtils.numberFromBytes(payload, OFFSET_FRONT_MAX_ADJUSTMENT, SIZE_FRONT_MAX_ADJUSTMENT);
        int rearMaxAdjustment = (int) MessageUtils.numberFromBytes(payload, OFFSET_REAR_MAX_ADJUSTMENT, SIZE_REAR_MAX_ADJUSTMENT);
        int frontMinAdjustment = (int) MessageUtils.numberFromBytes(payload, OFFSET_FRONT_MIN_ADJUSTMENT, SIZE_FRONT_MIN_ADJUSTMENT);
        int rearMinAdjustment = (int) MessageUtils.numberFromBytes(payload, OFFSET_REAR_MIN_ADJUSTMENT, SIZE_REAR_MIN_ADJUSTMENT);

        // 0xFF marks an adjustment as not available
        if (0xFF == frontAdjustment) {
            mFrontAdjustment = null;
        } else {
            // Only the current byte decides whether an adjustment exists; the minimum and maximum
            // bytes are passed as read, even if they are 0xFF.
            mFrontAdjustment = new ShimanoAdjustment(frontAdjustment, frontMinAdjustment, frontMaxAdjustment, ADJUSTMENT_VALUE_OFFSET);
        }

        if (0xFF == rearAdjustment) {
            mRearAdjustment = null;
        } else {
            mRearAdjustment = new ShimanoAdjustment(rearAdjustment, rearMinAdjustment, rearMaxAdjustment, ADJUSTMENT_VALUE_OFFSET);
        }
    }

    @Nullable
    public ShimanoAdjustment getFrontAdjustment() {
        return mFrontAdjustment;
    }

    @Nullable
    public ShimanoAdjustment getRearAdjustment() {
        return mRearAdjustment;
    }

    public boolean hasFrontAdjustment() {
        return mFrontAdjustment != null;
    }

    public boolean hasRearAdjustment() {
        return mRearAdjustment != null;
    }

    @Override
    public String toString() {

        // Sides without an adjustment are left out of the text rather than printed as null.
        StringBuilder sb = new StringBuilder();

        sb.append("Gear Shifting Adjustment Page:");
        sb.append(" Remote Switch Input=");
        sb.append(mRemoteSwitchInput);
        if (hasFrontAdjustment()) {
            sb.append(" Front Adjustment=");
            sb.append(mFrontAdjustment);
        }
        if (hasRearAdjustment()) {
            sb.append(" Rear Adjustment=");
            sb.append(mRearAdjustment);
        }

        return sb.toString();
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.GEAR_SHIFTING_ADJUSTMENT;
    }
}
