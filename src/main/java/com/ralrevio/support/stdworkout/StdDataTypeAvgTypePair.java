/*
 * Pairs a data type with an average type as a value-equal key and lists every pair the data type
 * supports. VALUES is built once, when the class loads, by checking each data type against each
 * average type in the order of CruxDataType.VALUES and then CruxAvgType.VALUES, and it cannot be
 * modified. equals and hashCode both use the two fields, so pairs built separately find the same
 * map entry.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Used as a key in a Map to cache calculated values
 */
public class StdDataTypeAvgTypePair {

    @NonNull
    public static final Collection<StdDataTypeAvgTypePair> VALUES;

    static {
        List<StdDataTypeAvgTypePair> values = new ArrayList<>();
        for (CruxDataType dt : CruxDataType.VALUES) {
            for (CruxAvgType at : CruxAvgType.VALUES) {
                if (dt.supportsAvgType(at)) {
                    values.add(new StdDataTypeAvgTypePair(dt, at));
                }
            }
        }
        VALUES = Collections.unmodifiableList(values);
    }

    @NonNull
    public final CruxDataType dt;

    @NonNull
    public final CruxAvgType at;

    public StdDataTypeAvgTypePair(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        this.dt = dt;
        this.at = at;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals a plain pair.
        if (o == null || getClass() != o.getClass()) return false;

        StdDataTypeAvgTypePair that = (StdDataTypeAvgTypePair) o;

        if (dt != that.dt) return false;
        return at == that.at;

    }

    @Override
    public int hashCode() {
        int result = dt.hashCode();
        result = 31 * result + at.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "StdDataTypeAvgTypePair [" + dt + " " + at + "]";
    }
}
