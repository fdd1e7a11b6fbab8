/*
 * Lists activity types with fixed int codes from 0 to 7 and maps a code back to its constant
 * through a SparseArray that is filled when the enum loads.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public enum ActivityType {
    NONE(0),
    RUNNING(1),
    INDOOR_CYCLING(2),
    CYCLING(3),
    SWIMMING(4),
    X_COUNTING(5),
    RUNNING_FILTERED(6),
    ELLIPTICAL(7);

    @NonNull
    private static final SparseArray<ActivityType> CODE_LOOKUP = new SparseArray<>();

    @NonNull
    public static final ActivityType[] VALUES = ActivityType.values();

    static {
        for (ActivityType type : VALUES) {
            CODE_LOOKUP.put(type.getCode(), type);
        }
    }

    private final int code;

    ActivityType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isRunning() {
        // Treats both RUNNING and RUNNING_FILTERED as running.
        return this == ActivityType.RUNNING_FILTERED || this == ActivityType.RUNNING;
    }

    @Nullable
    public static ActivityType fromCode(int code) {
        // Returns null for any code outside 0..7.
        return CODE_LOOKUP.get(code);
    }
}
