/*
 * Maps each route sort mode to an int code, display and empty-view strings and the next mode in a
 * four-step cycle. It also orders or filters a route list for that mode. PROXIMITY, DATE and AZ
 * sort the caller's list in place and return that same list. STARRED returns a new filtered list,
 * and PROXIMITY with no location returns a new empty list.
 */
package com.ralrevio.boltcommon.routes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.boltcommon.R;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.model.ParseRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Codes 0 to 3 are distinct, so fromCode matches at most one constant.
 */
public enum BRouteSortMode {
    AZ(0),
    PROXIMITY(1),
    DATE(2),
    STARRED(3);

    @NonNull
    public static final BRouteSortMode[] VALUES = values();

    private final int code;

    BRouteSortMode(int code) {
        this.code = code;
    }

    // ====================================================================================================
    // Lookup
    // ====================================================================================================

    /**
     * @return valueIfMissing if code is unknown
     */
    @NonNull
    public static BRouteSortMode fromCode(int code, @NonNull BRouteSortMode valueIfMissing) {
        BRouteSortMode valueOf = fromCode(code);
        return valueOf == null ? valueIfMissing : valueOf;
    }

    /**
     * @return BRouteSortMode if code exists, else null.
     */
    @Nullable
    public static BRouteSortMode fromCode(int code) {
        // Linear scan; an unknown code such as 9 returns null, and the two-argument overload
        // replaces that null with its default.
        for (BRouteSortMode mode : VALUES) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }

    // ====================================================================================================
    // Getters
    // ====================================================================================================

    public int getCode() {
        return code;
    }

    /**
     * @return display string resource id
     */
    @StringRes
    public int getNameId() {
        // The switch covers every constant; the trailing assert and return run only for a constant
        // with no case.
        switch (this) {
            case PROXIMITY:
                return R.string.PROXIMITY;
            case DATE:
                return R.string.DATE;
            case STARRED:
                return R.string.STARRED;
            case AZ:
                return R.string.AZ;
        }
        Logger.assert_(this);
        return R.string.PROXIMITY;
    }

    /**
     * @return the displayed empty view string
     */
    @StringRes
    public int getSortModeEmptyString() {
        // DATE and AZ share the same empty-view string; PROXIMITY's text refers to a missing
        // location, matching the empty list getSortedRoutes returns without one.
        switch (this) {
            case PROXIMITY:
                return R.string.UNABLE_TO_SORT_BY_PROXIMITY_LOCATION_UNAVAILABLE;
            case DATE:
                return R.string.NO_ROUTES_AVAILABLE;
            case STARRED:
                return R.string.STAR_ROUTES_ON_STRAVA;
            case AZ:
                return R.string.NO_ROUTES_AVAILABLE;
        }
        Logger.assert_(this);
        return R.string.PROXIMITY;
    }

    /**
     * @return next sort mode, cycles through PROXIMITY/DATE/STARRED/AZ.
     */
    @NonNull
    public BRouteSortMode getNext() {
        // Full cycle of four: PROXIMITY, DATE, STARRED, AZ, then back to PROXIMITY.
        switch (this) {
            case PROXIMITY:
                return DATE;
            case DATE:
                return STARRED;
            case STARRED:
                return AZ;
            case AZ:
                return PROXIMITY;
        }
        Logger.assert_(this);
        return PROXIMITY;
    }

    // ====================================================================================================
    // Sort lists
    // ====================================================================================================

    /**
     * @return sorted ParseRoutes, or only the starred ones for STARRED
     */
    @NonNull
    public List<ParseRoute> getSortedRoutes(@Nullable final Location location,
                                            @NonNull List<ParseRoute> routesList) {

        // The caller's list is mutated for the sorting modes, so callers that need the original
        // order must pass a copy.
        switch (this) {
            case PROXIMITY:
                if (location != null) {
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    final GeoLocation geoLocationHere = new GeoLocation(latitude, longitude);

                    // Stores the distance on each route so the comparator can read it. Routes
                    // without a start location are not updated here.
                    for (ParseRoute r : routesList) {
                        final GeoLocation geoLocation = r.getStartLocation();
                        if (geoLocation != null) {
                            double dis = GeoLocation.distanceBetweenM(geoLocation, geoLocationHere);
                            r.setDistanceFromHereM(dis);
                        }
                    }
                    Collections.sort(routesList, new Comparator<ParseRoute>() {
                        @Override
                        public int compare(@NonNull ParseRoute o1, @NonNull ParseRoute o2) {
                            // A null distance becomes Double.MAX_VALUE, placing such routes after
                            // every measured one. For example, distances 300, null and 50 give the
                            // order 50, 300, null.
                            Double d1 = o1.getDistanceFromHereM();
                            if (d1 == null) {
                                d1 = Double.MAX_VALUE;
                            }
                            Double d2 = o2.getDistanceFromHereM();
                            if (d2 == null) {
                                d2 = Double.MAX_VALUE;
                            }
                            return Double.compare(d1, d2);
                        }
                    });
                } else {
                    return new ArrayList<>();
                }
                break;

            case DATE:
                // Sorts ascending by getProviderUpdatedAt, then reverses for descending order.
                // Reversing also flips the relative order of routes with equal values.
                Collections.sort(routesList, new Comparator<ParseRoute>() {
                    @Override
                    public int compare(@NonNull ParseRoute o1, @NonNull ParseRoute o2) {
                        return o1.getProviderUpdatedAt().compareTo(o2.getProviderUpdatedAt());
                    }
                });
                Collections.reverse(routesList);
                break;

            case STARRED:
                // Builds a separate list, so the input list is left unchanged for this mode.
                List<ParseRoute> starredRoutes = new ArrayList<>();
                starredRoutes.clear();
                for (ParseRoute route : routesList) {
                    if (route.isStarred()) {
                        starredRoutes.add(route);
                    }
                }
                return starredRoutes;

            case AZ:
                Collections.sort(routesList, new Comparator<ParseRoute>() {
                    @Override
                    public int compare(@NonNull ParseRoute o1, @NonNull ParseRoute o2) {
                        // Case-insensitive name ordering via lower-casing both names before
                        // compareTo.
                        return o1.getName().toLowerCase().compareTo((o2.getName().toLowerCase()));
                    }
                });
                break;

            default:
                Logger.assert_(this);
                break;
        }
        return routesList;
    }
}
