/*
 * Stores an adjustment value and its two limits after shifting all three by one offset, so the
 * value lies within its limits exactly when the raw value lay within the raw ones. Example: raw
 * 120 in [0..254] with offset -127 gives -7 in [-127..127].
 */
package com.ralrevio.connector.pages.shimano;

/**
 * A derailleur adjustment as the gear shifting adjustment page reports it: the raw value and its
 * raw limits, each read with the same offset added (e.g. raw 127 with offset -127 is 0).
 */
public class ShimanoAdjustment {

    private final int mValue;
    private final int mMinValue;
    private final int mMaxValue;

    public ShimanoAdjustment(int rawValue, int rawMinValue, int rawMaxValue, int valueOffset) {
        mValue = rawValue + valueOffset;
        mMinValue = rawMinValue + valueOffset;
        mMaxValue = rawMaxValue + valueOffset;
    }

    public int getValue() {
        return mValue;
    }

    public int getMinValue() {
        return mMinValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    @Override
    public String toString() {
        return mValue + " [" + mMinValue + ".." + mMaxValue + "]";
    }
}
