/*
 * Lists the segment provider types, each with a numeric code and a string key, and resolves a type
 * from a code, a key or a share site type. A static block fills both lookup tables and throws
 * AssertionError at class load if any code or key repeats.
 */
package com.ralrevio.support.segments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.support.share.ShareSiteType;

import java.util.HashMap;
import java.util.Map;

/**
 * StdSegmentProviderType represents a type of segment provider.
 */
public enum StdSegmentProviderType {

    STRAVA(0, "STRAVA");

    //  MEMBERS ------------------------------------------------------------------------------------------------------

    @NonNull
    public static final StdSegmentProviderType[] VALUES = values();

    /**
     * Static fields are initialized in textual order, so both tables already exist when the static
     * block below fills them.
     */
    @NonNull
    private static SparseArray<StdSegmentProviderType> CODE_LOOKUP = new SparseArray<>();

    @NonNull
    private static Map<String, StdSegmentProviderType> KEY_LOOKUP = new HashMap<>();

    private final int code;

    @NonNull
    private final String key;

    static {
        for (StdSegmentProviderType type : StdSegmentProviderType.VALUES) {
            // HashMap.put returns the previous mapping, so a non-null result means a repeated key.
            if (KEY_LOOKUP.put(type.key, type) != null) {
                throw new AssertionError("Non unique key");
            }
            if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
                throw new AssertionError("Non unique code " + type.code);
            } else {
                CODE_LOOKUP.put(type.code, type);
            }
        }
    }

    StdSegmentProviderType(int code, @NonNull String key) {
        this.code = code;
        this.key = key;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    //  ACCESS ------------------------------------------------------------------------------------------------------

    @Nullable
    public static StdSegmentProviderType fromCode(int code) {
        // Returns null for a code that no type uses.
        return CODE_LOOKUP.get(code);
    }

    @Nullable
    public static StdSegmentProviderType fromKey(@NonNull String key) {
        // Besides the exact key "STRAVA", the mixed-case "Strava" also maps to STRAVA; other
        // unknown keys give null.
        if (key.equals("Strava")) {
            // Handle legacy key
            return STRAVA;
        } else {
            return KEY_LOOKUP.get(key);
        }
    }

    @Nullable
    public static StdSegmentProviderType fromShareSiteType(@NonNull ShareSiteType shareSiteType) {
        // Only the STRAVA share site has a segment provider; every other site gives null.
        switch (shareSiteType) {
            case STRAVA:
                return STRAVA;
            default:
                return null;
        }
    }
}
