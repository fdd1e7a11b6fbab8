package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

/**
 * StdWorkoutTypeFit represents an FIT workout type.
 */
public class StdWorkoutTypeFit {

    /**
     * The main activity type (ie. Run, Bike, etc).
     */
    @NonNull
    private final Sport sport; 
    
    /**
     * The sub activity type (ie. Treadmill etc).
     */
    @NonNull
    private final SubSport subSport;

    /**
     * Both must be non-null, because hashCode dereferences them.
     */
    public StdWorkoutTypeFit(@NonNull Sport sport, @NonNull SubSport subSport) {
        this.sport = sport;
        this.subSport = subSport;
    }

    /**
     * @return The main activity type (ie. Run, Bike, etc)
     */
    @NonNull
    public Sport getSport() {
        return sport;
    }

    /**
     * @return The sub activity type (ie. Treadmill etc)
     */
    @NonNull
    public SubSport getSubSport() {
        return subSport;
    }

    @Override
    public String toString() {
        return "StdWorkoutTypeFit [" + sport + " " + subSport + "]";
    }

    /**
     * Two instances are equal when sport and subSport match. The exact class must also match, so a
     * subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        StdWorkoutTypeFit that = (StdWorkoutTypeFit) o;

        if (sport != that.sport)
            return false;
        return subSport == that.subSport;

    }

    /**
     * Uses the same two fields as equals, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = sport.hashCode();
        result = 31 * result + subSport.hashCode();
        return result;
    }

}
