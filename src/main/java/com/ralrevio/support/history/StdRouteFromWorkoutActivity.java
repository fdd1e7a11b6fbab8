/*
 * Hosts StdRouteFromWorkoutFragment and closes itself once the fragment reports that the route
 * import ended, whether it succeeded or failed. launch starts it from any activity with no extras.
 */
package com.ralrevio.support.history;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdFragmentActivity;
import com.ralrevio.support.routes.StdRouteId;

/**
 * Allows user to choose a workout to be processed into a Route.
 */
public class StdRouteFromWorkoutActivity extends StdFragmentActivity implements StdRouteFromWorkoutFragment.Parent {

    @NonNull
    private static final Logger L = new Logger("StdRouteFromWorkoutActivity");

    public static void launch(@NonNull Activity activity) {
        L.i("launch");
        final Intent intent = new Intent(activity, StdRouteFromWorkoutActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected @Nullable Fragment createFragment() {
        // A new fragment with no arguments is built each time it is asked for; the workout choice
        // happens inside it.
        return new StdRouteFromWorkoutFragment();
    }

    @Override
    public void onRouteImportComplete(@NonNull StdRouteId stdRouteId) {
        L.i("onRouteImportComplete", stdRouteId);
        // Both outcomes end the activity; the fragment has already shown the user a toast for the
        // result.
        finish();
    }

    @Override
    public void onRouteImportFailed() {
        L.i("onRouteImportFailed");
        finish();
    }
}
