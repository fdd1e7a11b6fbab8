/*
 * Exposes the latest fitness-equipment measurement data of its capability on demand.
 * getFEMeasurementValue reads the capability's current data on each call and returns the entry for
 * the requested type, or null when no data is available. getValue yields null for every
 * definition, so this processor supplies no standard values.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdFEMeasurementProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdFEMeasurementProcessor");

    @NonNull
    private final FEMeasurement mCap;

    public StdFEMeasurementProcessor(@NonNull Parent parent, @NonNull FEMeasurement cap) {
        super(parent);
        mCap = cap;
    }

    @Nullable
    public Object getFEMeasurementValue(@NonNull FEMeasurement.FEMeasurementDataType valueType) {
        FEMeasurement.Data data = mCap.getFEMeasurementData();
        return data != null ? data.getValue(valueType) : null;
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
        return "StdFEMeasurementProcessor []";
    }
}
