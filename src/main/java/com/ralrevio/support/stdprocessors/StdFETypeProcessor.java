/*
 * Exposes the model code reported by a fitness-equipment type capability. getFEModelCode reads the
 * capability's current data on each call and returns its model code, or null when no data is
 * available. getValue yields null for every definition, so the processor contributes no standard
 * values.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdFETypeProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdFETypeProcessor");

    @NonNull
    private final FEType mCap;

    public StdFETypeProcessor(@NonNull Parent parent, @NonNull FEType cap) {
        super(parent);
        mCap = cap;
    }

    @Nullable
    public FEType.FETypeModelCode getFEModelCode() {
        FEType.Data data = mCap.getFETypeData();
        return data != null ? data.getFEModelCode() : null;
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
        return "StdFETypeProcessor []";
    }
}
