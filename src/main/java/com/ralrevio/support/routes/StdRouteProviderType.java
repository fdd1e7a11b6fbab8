/*
 * Lists the route sources, each with a numeric code and a string key, supports lookup by either,
 * and maps each source to a localized name resource and whether it needs the network.
 */
package com.ralrevio.support.routes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;

/**
 * Identifies the source that provided a route.
 */
public enum StdRouteProviderType {

    STRAVA(8, "STRAVA"),

    RIDEWITHGPS(11, "RIDEWITHGPS"),

    KOMOOT(18, "KOMOOT"),

    ASSET(1001, "ASSET"),

    EXT_FOLDER(1004, "EXT_FOLDER"),

    WAHOO(10, "WAHOO"),

    BBSRACE(1002, "BBS-RACE"),

    BBSCOURSE(1003, "BBS-COURSE");

    /**
     * Cached once, so the lookups do not copy values() on every call.
     */
    @NonNull
    public final static StdRouteProviderType[] VALUES = values();

    /**
     * Linear scan over VALUES; for example, 8 gives STRAVA, while an unknown code such as 9 gives
     * null.
     */
    @Nullable
    public static StdRouteProviderType fromCode(int code) {
        for (StdRouteProviderType type : VALUES) {
            if (code == type.code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches case-insensitively on the key, not the constant name: "bbs-race" gives BBSRACE, but
     * "BBSRACE" gives null.
     */
    @Nullable
    public static StdRouteProviderType fromKey(@NonNull String key) {
        for (StdRouteProviderType type : VALUES) {
            if (key.equalsIgnoreCase(type.getKey())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Numeric code of the provider, looked up by fromCode.
     */
    private final int code;

    /**
     * Key of the provider, matched case-insensitively by fromKey.
     */
    private final String key;

    StdRouteProviderType(int code, @NonNull String key) {
        this.code = code;
        this.key = key;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    /**
     * @param context used to look up the localized name
     * @return User visible name.
     */
    @NonNull
    public String getName(@NonNull Context context) {
        return context.getString(getNameId());
    }

    /**
     * Any constant without a case here throws AssertionError.
     */
    public int getNameId() {
        switch (this) {
            case KOMOOT:
                return R.string.route_provider_komoot;
            case STRAVA:
                return R.string.route_provider_strava;
            case RIDEWITHGPS:
                return R.string.route_provider_ridewithgps;
            case ASSET:
                return R.string.route_provider_asset;
            case EXT_FOLDER:
                return R.string.route_provider_folder;
            case WAHOO:
                return R.string.route_provider_wahoo;
            case BBSRACE:
                return R.string.route_provider_bestbikesplit_race;
            case BBSCOURSE:
                return R.string.route_provider_bestbikesplit_course;
            default:
                throw new AssertionError(name());
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * @return true if it is a Wahoo route.
     */
    public boolean isWahoo() {
        return this == WAHOO;
    }

    /**
     * @return true if this provider needs a network connection to function correctly
     */
    public boolean requiresNetwork() {
        switch (this) {
            case BBSCOURSE:
            case BBSRACE:
            case KOMOOT:
            case RIDEWITHGPS:
            case WAHOO:
            case STRAVA:
                return true;
            case ASSET:
            case EXT_FOLDER:
                return false;
        }

        Hockey.assert_(this);
        return false;
    }
}
