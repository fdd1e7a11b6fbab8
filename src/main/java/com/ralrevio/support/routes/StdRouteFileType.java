/*
 * Names the route file formats and maps them to and from storage keys, filenames and provider
 * types. Each constant's key serves both as the filename suffix that fromFilename matches and as
 * the string that fromKey looks up. Failed lookups return UNKNOWN instead of null.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;

import com.ralrevio.support.app.Hockey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum StdRouteFileType {
    UNKNOWN(""),
    GPX("gpx"),
    TCX("tcx"),
    FIT("fit"),
    STRAVA_JSON("strava.v3.json"),
    RWGPS_JSON("rwgps.v3.json"),
    BBS_RACE_JSON("bbs.race.v1.json"),
    KAMOOT_JSON("komoot.v7.json"),
    NO_FILE("nofile"),
    ;

    public final @NonNull static StdRouteFileType[] VALUES = StdRouteFileType.values();

    private static @NonNull Map<String, StdRouteFileType> KEY_LOOKUP = new HashMap<>();

    static {
        // Fails class initialization with an AssertionError if two constants share a key, which
        // keeps fromKey unambiguous.
        for (StdRouteFileType stdRouteFileType : VALUES) {
            if (KEY_LOOKUP.put(stdRouteFileType.key, stdRouteFileType) != null) {
                throw new AssertionError("Non unique key");
            }
        }
    }

    public static @NonNull StdRouteFileType fromStdRouteProviderType(@NonNull StdRouteProviderType providerType) {
        // Only the providers with their own JSON format map to a specific type, and both BBS
        // provider types share BBS_RACE_JSON; the others give UNKNOWN.
        switch (providerType) {
            case EXT_FOLDER:
                return UNKNOWN;

            case WAHOO:
                return UNKNOWN;

            case ASSET:
                return UNKNOWN;

            case STRAVA:
                return STRAVA_JSON;

            case RIDEWITHGPS:
                return RWGPS_JSON;

            case KOMOOT:
                return KAMOOT_JSON;

            case BBSRACE:
            case BBSCOURSE:
                return BBS_RACE_JSON;

            default:
                // An unlisted provider type is reported through Hockey.assert_ and then falls back
                // to UNKNOWN.
                Hockey.assert_(providerType);
                return UNKNOWN;
        }
    }

    private final @NonNull String key;

    StdRouteFileType(@NonNull String key) {
        this.key = key;
    }

    public @NonNull String getKey() {
        return key;
    }

    public static @NonNull StdRouteFileType fromFilename(@NonNull String filename) {
        // Suffixes are checked in declaration order and the first match wins; UNKNOWN and NO_FILE
        // are skipped, so neither is ever derived from a name. For example, "Morning.GPX" is
        // lowercased to "morning.gpx" and matches GPX.
        for (StdRouteFileType routeFileType : VALUES) {
            if (routeFileType != UNKNOWN
                    && routeFileType != NO_FILE) {
                String routeFileTypeKey = routeFileType.key;
                if (filename.toLowerCase(Locale.US).endsWith(routeFileTypeKey)) {
                    return routeFileType;
                }
            }
        }
        return UNKNOWN;
    }

    public static @NonNull StdRouteFileType fromKey(@NonNull String key) {
        // An exact, case-sensitive match against the keys, unlike the lowercased suffix test in
        // fromFilename.
        StdRouteFileType stdRouteFileType = KEY_LOOKUP.get(key);
        return stdRouteFileType != null ? stdRouteFileType : UNKNOWN;
    }
}
