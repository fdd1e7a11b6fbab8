/*
 * Provider codes that createCruxPlans reads from a plan file's parent folder name; a plan under
 * folder "3" belongs to SD_FOLDER.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxPlanProviderType {

    BUILT_IN_TESTS(0),
    TRAINING_PEAKS(1),
    TODAYS_PLAN(2),
    SD_FOLDER(3),
    SKY(4),
    WAHOO(5);

    @NonNull
    public static final CruxPlanProviderType[] VALUES = values();

    private final int code;

    CruxPlanProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


    @NonNull
    public static CruxPlanProviderType fromCode(int code, @NonNull CruxPlanProviderType defVal) {
        CruxPlanProviderType v = fromCode(code);
        return v == null ? defVal : v;
    }

    @Nullable
    public static CruxPlanProviderType fromCode(int code) {
        // Linear scan over VALUES. An unmatched code such as 6 gives null, and createCruxPlans
        // then skips the file.
        for (CruxPlanProviderType v : VALUES) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }


}
