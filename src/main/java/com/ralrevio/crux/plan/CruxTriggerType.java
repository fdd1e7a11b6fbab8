/*
 * Codes for the values passed to the plan run through setValue; set_value acts only on ACTIVE,
 * DELTA_DURATION_SEC and DELTA_DISTANCE_M.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxTriggerType {

    /**
     * The fallback set_value uses for an unknown code, which then changes nothing.
     */
    NONE(0),
    MESG_DURATION_SEC(2),
    MESG_DISTANCE_M(4),
    /**
     * 0 pauses the run; any other value resumes it.
     */
    ACTIVE(5),
    DELTA_DURATION_SEC(6),
    DELTA_DISTANCE_M(7);

    @NonNull
    public static final CruxTriggerType[] VALUES = values();

    private final int code;

    CruxTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


    @NonNull
    public static CruxTriggerType fromCode(int code, @NonNull CruxTriggerType defVal) {
        CruxTriggerType v = fromCode(code);
        return v == null ? defVal : v;
    }

    @Nullable
    public static CruxTriggerType fromCode(int code) {
        for (CruxTriggerType v : VALUES) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }


}
