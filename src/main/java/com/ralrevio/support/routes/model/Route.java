package com.ralrevio.support.routes.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.StdRouteType;

import java.util.Date;

/**
 * Common view of a route from any provider. ParseRoute copies from it in update and compares
 * against it in equals.
 */
public interface Route {

    int getCruxWorkoutType();

    @NonNull
    String getDescription();

    @NonNull
    Distance getDistance();

    /**
     * May be null for some implementations. ParseRoute always returns a value, using 0 m when the
     * field is unset.
     */
    @Nullable
    Distance getElevationGain();

    @NonNull
    String getName();

    @NonNull
    String getProviderId();

    /**
     * Returns when the route was last modified on the provider.
     */
    @NonNull
    Date getProviderUpdatedAt();

    /**
     * Returns the start latitude & longitude of the route.
     */
    @Nullable
    GeoLocation getStartLocation();

    @NonNull
    StdRouteFileType getStdRouteFileType();

    @NonNull
    StdRouteId getStdRouteId();

    @NonNull
    StdRouteProviderType getStdRouteProviderType();

    @NonNull
    StdRouteType getStdRouteType();

    /**
     * Returns an encoded summary polyline of the route.
     */
    @Nullable
    String getSummaryPolyline();

    /**
     * Returns whether the route has elevation data.
     */
    boolean hasElevations();

    boolean isStarred();

}
