package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.ZoneTracker;

/**
 * Read-only view of a user profile, with units given per method.
 */
public interface IUserInfo {

    /**
     * Interface fields are implicitly public static final, and all three are in bpm.
     */
    int BURST_DELTA_DOWN_BPM = 5;

    int BURN_DELTA_DOWN_BPM = 10;
    int BURN_DELTA_UP_BPM = 5;

    /**
     * Age in years.
     */
    int getUserAgeYears();

    ZoneTracker.ZoneDef[] getUserBbZoneDefs();

    /**
     * @return user date of birth.
     */
    @NonNull
    TimeInstant getUserDob();

    /**
     * FTP in watts
     */
    int getUserFtp();


    /**
     * @return the user height.
     */
    @NonNull
    Distance getUserHeight();

    int getUserHrBurn(); // bpm

    int getUserHrBurst(); // bpm

    /**
     * HR max in bpm.
     */
    int getUserHrMax();

    /**
     * HR resting in bpm.
     */
    int getUserHrResting();

    /**
     * @return an array of hr zone defs.
     */
    @NonNull
    ZoneTracker.ZoneDef[] getUserHrZoneDefs();

    /**
     * @return the user life style.
     */
    @Lifestyle.LifestyleEnum
    int getUserLifestyle();

    /**
     * @return the user weight.
     */
    @NonNull
    Weight getUserWeight();

    /**
     * @return TRUE if user is male, FALSE otherwise.
     */
    boolean isUserMale();

    /**
     * @return TRUE if user prefers metric for speed and distance.
     */
    boolean isUserMetric_SpeedDistance();

    /**
     * @return TRUE if user prefers metric for temperature.
     */
    boolean isUserMetric_Temperature();
}
