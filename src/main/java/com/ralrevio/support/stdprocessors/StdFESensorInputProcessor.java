/*
 * Sends the app's current heart rate and cadence to a fitness-equipment sensor-input capability.
 * On every poll it reads both values from StdApp after the base poll runs. On ticks divisible by 5
 * it sends them together, or sends whichever one alone is known, and sends nothing when neither is
 * known. getValue yields null for every definition.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FESensorInput;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

public class StdFESensorInputProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdFESensorInputProcessor");

    @NonNull
    private static final CruxDefn HEARTRATE = CruxDefn.instant(CruxDataType.HEARTRATE);

    @NonNull
    private static final CruxDefn CADENCE = CruxDefn.instant(CruxDataType.CADENCE);

    @NonNull
    private final FESensorInput mCap;

    public StdFESensorInputProcessor(@NonNull Parent parent, @NonNull FESensorInput cap) {
        super(parent);
        mCap = cap;
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        StdValue.Known hrKnown = StdApp.getValue(HEARTRATE).asKnown(false);
        // A null result marks the value as unavailable, which selects the branch below.
        StdValue.Known cadKnown = StdApp.getValue(CADENCE).asKnown(false);

        // Sends only on polls whose tick is an exact multiple of 5.
        if ((tick % 5) == 0) {
            if (hrKnown != null && cadKnown != null) {
                // Scaled by 60 and truncated by the int cast: a stored 2.51 becomes 150.6 and is
                // sent as 150.
                int bpm = (int) (hrKnown.getValue() * 60.0);
                int rpm = (int) (cadKnown.getValue() * 60.0);
                mCap.sendHeartrateCadence(bpm, rpm);
            } else if (hrKnown != null) {
                int bpm = (int) (hrKnown.getValue() * 60.0);
                mCap.sendHeartrate(bpm);
            } else if (cadKnown != null) {
                int rpm = (int) (cadKnown.getValue() * 60.0);
                mCap.sendCadence(rpm);
            }
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    public String toString() {
        return "StdFESensorInputProcessor []";
    }
}
