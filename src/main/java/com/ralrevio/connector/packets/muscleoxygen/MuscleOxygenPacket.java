/*
 * Turns an ANT+ muscle oxygen measurement page into a packet. The constructor copies both values
 * and maps each of the page's reading states to an OpticalMeasurementState, and the packet keeps
 * no reference to the page.
 */
package com.ralrevio.connector.packets.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTMoxyMeasurementPage;

/**
 * One muscle oxygen measurement: total hemoglobin concentration (g/dl) and current saturated
 * hemoglobin percent, each with its reading state.
 */
public class MuscleOxygenPacket extends Packet {

    /**
     * Each reading state tells whether the value stored beside it can be used.
     */
    @NonNull
    private final OpticalMeasurementState mTotalHemoglobinConcentrationReadingState;

    private final double mTotalHemoglobinConcentration;

    @NonNull
    private final OpticalMeasurementState mSaturatedHemoglobinPercentReadingState;

    private final double mSaturatedHemoglobinPercent;

    /**
     * The values are copied even when their state is not VALID, so callers must check the matching
     * reading state before using a value.
     */
    public MuscleOxygenPacket(@NonNull ANTMoxyMeasurementPage page) {
        super(Type.MuscleOxygenPacket);
        mTotalHemoglobinConcentrationReadingState = toState(page.getTotalHemoglobinConcentrationReadingState());
        mTotalHemoglobinConcentration = page.getTotalHemoglobinConcentration();
        mSaturatedHemoglobinPercentReadingState = toState(page.getCurrentSaturatedHemoglobinPercentReadingState());
        mSaturatedHemoglobinPercent = page.getCurrentSaturatedHemoglobinPercent();
    }

    @NonNull
    private static OpticalMeasurementState toState(@NonNull ANTMoxyMeasurementPage.ReadingState readingState) {
        // Only VALID and AMBIENT_LIGHT_TOO_HIGH have their own result. Every other page state
        // falls to INVALID, so too much ambient light can still be told apart while the other
        // failures cannot.
        switch (readingState) {
            case VALID:
                return OpticalMeasurementState.VALID;
            case AMBIENT_LIGHT_TOO_HIGH:
                return OpticalMeasurementState.AMBIENT_LIGHT_TOO_HIGH;
            default:
                return OpticalMeasurementState.INVALID;
        }
    }

    @NonNull
    public OpticalMeasurementState getTotalHemoglobinConcentrationReadingState() {
        return mTotalHemoglobinConcentrationReadingState;
    }

    public double getTotalHemoglobinConcentration() {
        return mTotalHemoglobinConcentration;
    }

    @NonNull
    public OpticalMeasurementState getSaturatedHemoglobinPercentReadingState() {
        return mSaturatedHemoglobinPercentReadingState;
    }

    public double getSaturatedHemoglobinPercent() {
        return mSaturatedHemoglobinPercent;
    }

    @Override
    public String toString() {
        return "MuscleOxygenPacket [thc=" + mTotalHemoglobinConcentration + " " + mTotalHemoglobinConcentrationReadingState
                + " smo2=" + mSaturatedHemoglobinPercent + " " + mSaturatedHemoglobinPercentReadingState + "]";
    }
}
