/*
 * Holds the fixed parameters of one stretch of a course: its length and grade, target power, speed
 * and time, rider weight, rolling and wind resistance coefficients and an optional wind speed. All
 * fields are final and set once by the constructor, so an instance does not change after creation.
 * The class only stores and returns these values.
 */
package com.ralrevio.support.routes.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Weight;

public class CourseSector {

    @NonNull
    private final Angle mGrade;

    @NonNull
    private final Power mTargetPower;

    @NonNull
    private final Speed mTargetSpeed;

    @NonNull
    private final TimePeriod mTargetTime;

    @NonNull
    private final Distance mDistance;

    /**
     * The one field that may be null; toString prints "--" in its place.
     */
    @Nullable
    private final Speed mWindSpeed;

    @NonNull
    private final Double mWindResistanceCoef;

    @NonNull
    private final Weight mWeight;

    @NonNull
    private final Double mRollingResistanceCoef;

    /**
     * Stores each argument as given, with no checks or unit conversion.
     */
    public CourseSector(@NonNull Distance distance,
                        @NonNull Angle grade,
                        @NonNull Power targetPower, @NonNull Speed targetSpeed, @NonNull TimePeriod targetTime,
                        @Nullable Speed windSpeed,
                        @Nullable Double windResistanceCoef,
                        @NonNull Double rollingResistanceCoef,
                        @NonNull Weight weight) {

        mGrade = grade;
        mTargetPower = targetPower;
        mTargetSpeed = targetSpeed;
        mTargetTime = targetTime;
        mDistance = distance;
        mWindSpeed = windSpeed;
        mWindResistanceCoef = windResistanceCoef;
        mWeight = weight;
        mRollingResistanceCoef = rollingResistanceCoef;
    }

    @Override
    public String toString() {
        // Debug text that shows power in watts, speed and wind in metres per second, grade as a
        // percent and weight in kilograms.
        return "CourseSector [ dist=" + mDistance + " pwr=" + mTargetPower.asWatts() + " spd=" + mTargetSpeed.asMps() + " time=" + mTargetTime + " grade=" + mGrade.asPercent() + "% wnd=" + (mWindSpeed == null ? "--" : mWindSpeed.asMps()) + " kg=" + mWeight.asKg() + " C=" + mWindResistanceCoef + " Rcc-" + mRollingResistanceCoef + "]";
    }

    @NonNull
    public Distance getDistance() {
        return mDistance;
    }

    @NonNull
    public Angle getGrade() {
        return mGrade;
    }

    @NonNull
    public Power getTargetPower() {
        return mTargetPower;
    }

    @NonNull
    public Speed getTargetSpeed() {
        return mTargetSpeed;
    }

    @NonNull
    public TimePeriod getTargetTime() {
        return mTargetTime;
    }

    @NonNull
    public Weight getWeight() {
        return mWeight;
    }

    @NonNull
    public Double getWindResistanceCoef() {
        return mWindResistanceCoef;
    }

    @Nullable
    public Speed getWindSpeed() {
        return mWindSpeed;
    }

    @NonNull
    public Double getRollingResistanceCoef() {
        return mRollingResistanceCoef;
    }
}
