/*
 * Lists the ways a value can be reduced over a period, each with a fixed int code, and maps codes
 * back to constants through a lookup built once when the class loads.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public enum CruxAvgType {
    AVG(0),
    MAX(1),
    MIN(2),
    RANGE(3),
    ACCUM(4),
    ACCUM_OVER_TIME(5), 
    LAST(6),
    FIRST(7);

    @NonNull
    public final static CruxAvgType[] VALUES = values();

    @NonNull
    private final static SparseArray<CruxAvgType> CODE_LOOKUP = new SparseArray<>();

    static {
        // Class loading fails if two constants share a code, so fromCode never has to choose
        // between two constants.
        for (CruxAvgType avgType : VALUES) {
            if (CODE_LOOKUP.get(avgType.code) != null)
                throw new AssertionError("Non unique code");

            CODE_LOOKUP.put(avgType.code, avgType);
        }
    }

    private final int code;

    private CruxAvgType(int code) {
        this.code = code;
    }

    @Nullable
    public static CruxAvgType fromCode(int code) {
        // Gives null for a code that no constant has, such as 8.
        return CODE_LOOKUP.get(code);
    }

    public int getCode() {
        return code;
    }

    public boolean isFirst() {
        return this == FIRST;
    }

    public boolean isLast() {
        return this == LAST;
    }

    public boolean isAccum() {
        return this == ACCUM;
    }
}
