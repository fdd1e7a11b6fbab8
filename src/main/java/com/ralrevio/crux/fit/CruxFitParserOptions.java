/*
 * Parse options with the integer codes handed to the parser; CruxFitParser checks only for
 * SKIP_HEADER's code, so any other code reads like DEFAULT.
 */
package com.ralrevio.crux.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxFitParserOptions {
    DEFAULT(0), SKIP_HEADER(2);

    @NonNull
    public static final CruxFitParserOptions[] VALUES = values();

    private final int code;

    CruxFitParserOptions(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown codes fall back to the given default; for example, code 1 yields it.
     */
    @NonNull
    public static CruxFitParserOptions fromCode(int code,
            @NonNull CruxFitParserOptions defaultCruxDataType) {
        final CruxFitParserOptions ret = fromCode(code);
        return (ret != null) ? ret : defaultCruxDataType;
    }

    @Nullable
    public static CruxFitParserOptions fromCode(int code) {
        for (CruxFitParserOptions val : VALUES) {
            if (val.code == code)
                return val;
        }
        return null;
    }
}
