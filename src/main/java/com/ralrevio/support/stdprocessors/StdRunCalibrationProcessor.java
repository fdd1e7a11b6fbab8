/*
 * Attaches a run calibration capability to the processor framework without producing data;
 * getValue answers every definition with a not-sourced value rather than null.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdRunCalibrationProcessor extends StdProcessor {

    private static final Logger L = new Logger("StdRunCalibrationProcessor");

    @NonNull
    private final RunCalibration mCap;

    public StdRunCalibrationProcessor(@NonNull Parent parent, @NonNull RunCalibration cap) {
        super(parent);

        mCap = cap;
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Unlike processors that return null, this returns NotSourced for any definition,
        // including ones unrelated to calibration.
        return StdValue.NotSourced(defn);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public String toString() {
        return "StdRunCalibrationProcessor";
    }
}
