/*
 * Decodes the Shimano bike status page: the maximum number of front and rear speeds from bytes 2
 * and 3. Each byte also yields a shifting feature status. Byte 1 is not read.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ANTDataPageShimBikeStatus extends ANTDataPageShim {
    @NonNull
    private final ShiftingFeatureStatus mFrontShiftingStatus;
    private final int mMaxFrontSpeeds;

    @NonNull
    private final ShiftingFeatureStatus mRearShiftingStatus;
    private final int mMaxRearSpeeds;

    public ANTDataPageShimBikeStatus(@NonNull byte[] payload) {

        // The same byte gives both the speed count and the raw value for its status; the count is
        // stored as read, whatever the status is.
        mMaxFrontSpeeds = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        mFrontShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxFrontSpeeds);

        mMaxRearSpeeds = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        mRearShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxRearSpeeds);
    }

    @NonNull
    public ShiftingFeatureStatus getFrontShiftingStatus() {
        return mFrontShiftingStatus;
    }

    public int getMaxFrontSpeeds() {
        return mMaxFrontSpeeds;
    }

    @NonNull
    public ShiftingFeatureStatus getRearShiftingStatus() {
        return mRearShiftingStatus;
    }

    public int getMaxRearSpeeds() {
        return mMaxRearSpeeds;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimBikeStatus [" +
                "frontShift=" + mFrontShiftingStatus +
                " rearShift=" + mRearShiftingStatus +
                " maxFrontSpd=" + mMaxFrontSpeeds +
                " maxRearSpd=" + mMaxRearSpeeds + "]";
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.BIKE_STATUS;
    }


}
