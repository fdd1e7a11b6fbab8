/*
 * Maps plan progress events (workout, stream, interval and sub-interval start, completion and
 * restart, plus auto lap) to fixed integer codes 0 to 10, and maps codes back to values.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxPlanEventType {

    WORKOUT_STARTED(0),
    WORKOUT_COMPLETE(1),

    STREAM_STARTED(2),
    STREAM_COMPLETE(3),

    INTERVAL_STARTED(4),
    INTERVAL_COMPLETE(5),
    INTERVAL_RESTARTED(6),

    SUB_INTERVAL_STARTED(7),
    SUB_INTERVAL_COMPLETE(8),
    SUB_INTERVAL_RESTARTED(9),

    CRUX_PLAN_EVENT_TYPE_AUTO_LAP(10);

    ;

    @NonNull
    public static final CruxPlanEventType[] VALUES = values();

    public int getCode() {
        return code;
    }

    private final int code;

    CruxPlanEventType(int code) {
        this.code = code;
    }

    @NonNull
    public static CruxPlanEventType fromCode(int code, @NonNull CruxPlanEventType def) {
        CruxPlanEventType type = fromCode(code);
        return type == null ? def : type;
    }

    @Nullable
    public static CruxPlanEventType fromCode(int code) {
        // Codes are unique, so the first match is the only one: 6 gives INTERVAL_RESTARTED, and 11
        // gives null.
        for (CruxPlanEventType type : VALUES) {
            if (type.code == code) return type;
        }
        return null;
    }

}
