/*
 * Names the two time-in-zone bar graphs, heart rate and power, and maps each to its details card
 * type and to the tracked data type it summarizes. Each default branch logs the constant's name
 * and falls back to the heart-rate value.
 */
package com.ralrevio.support.history;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;

public enum StdWorkoutDetailsCardBarGraphType {

    TIZ_HR, TIZ_PWR;

    @NonNull
    public StdWorkoutDetailsCardType getCardType() {
        switch (this) {
            case TIZ_HR:
                return StdWorkoutDetailsCardType.BAR_GRAPH_TIZ_HR;
            case TIZ_PWR:
                return StdWorkoutDetailsCardType.BAR_GRAPH_TIZ_PWR;
            default:
                Logger.assert_(this.name());
                return StdWorkoutDetailsCardType.BAR_GRAPH_TIZ_HR;
        }
    }

    @NonNull
    public CruxDataType getStdDataType() {
        switch (this) {
            case TIZ_HR:
                return CruxDataType.HEARTRATE;
            case TIZ_PWR:
                return CruxDataType.POWER;
            default:
                Logger.assert_(this.name());
                return CruxDataType.HEARTRATE;
        }
    }

}
