/*
 * Codes for how a plan's progress is measured; fromCode maps a code back, giving null or the
 * supplied default when no code matches.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxPlanProgressType {

    DURATION(1),
    DISTANCE(2),
    /**
     * Code 0; getCruxPlanProgressType also falls back to NONE for an unknown code.
     */
    NONE(0),
    MIXED(3);

    @NonNull
    public static final CruxPlanProgressType[] VALUES = values();

    private final int code;

    CruxPlanProgressType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


    /**
     * True only for DISTANCE, so MIXED answers false.
     */
    public boolean isDistance() {
        return this.equals(DISTANCE);
    }


    @NonNull
    public static CruxPlanProgressType fromCode(int code, @NonNull CruxPlanProgressType defVal) {
        CruxPlanProgressType v = fromCode(code);
        return v == null ? defVal : v;
    }

    @Nullable
    public static CruxPlanProgressType fromCode(int code) {
        for (CruxPlanProgressType v : VALUES) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }


}
