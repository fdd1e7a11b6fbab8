/*
 * Starts a map screen. launch writes the display flags and the optional workout and route ids into
 * an explicit Intent through StdMapView.populateIntent. createFragment later passes that same
 * Intent to StdMapFragment.create, which turns it into the fragment's arguments.
 */
package com.ralrevio.support.map;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.stdworkout.StdWorkoutId;

/**
 * Base type for an Activity that displays a map.
 */
public class StdMapActivity extends StdFragmentActivity {

    @Override
    @Nullable
    protected Fragment createFragment() {
        // Uses the Intent that started the Activity, so the options set by launch reach the map
        // fragment.
        return StdMapFragment.create(getIntentNonNull());
    }

    public static void launch(@NonNull Context context,
                              boolean hideLocationButton,
                              boolean hideZoomButton,
                              boolean trackCurrentLocation,
                              boolean flipPinches,
                              boolean showCurrentLocationIfPoss,
                              @Nullable StdWorkoutId workoutId,
                              @Nullable StdRouteId routeId) {
        // The Intent names this class directly, so populateIntent only has to add the extras;
        // either id may be null.
        Intent intent = new Intent(context, StdMapActivity.class);

        StdMapView.populateIntent(intent,
                hideLocationButton,
                hideZoomButton,
                trackCurrentLocation,
                flipPinches,
                showCurrentLocationIfPoss,
                workoutId,
                routeId);

        context.startActivity(intent);
    }
}
