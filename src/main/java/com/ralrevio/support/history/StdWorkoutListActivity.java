/*
 * Hosts the workout list: the base StdFragmentActivity takes its fragment from createFragment,
 * here StdWorkoutListFragment2, and enables firmware-update popups.
 */
package com.ralrevio.support.history;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdWorkoutListActivity extends StdFragmentActivity {

    @Override
    @Nullable
    protected Fragment createFragment() {
        return new StdWorkoutListFragment2();
    }

    /**
     * Any Activity can open this screen with an explicit intent.
     */
    public static void launch(@NonNull Activity activity) {
        activity.startActivity(new Intent(activity, StdWorkoutListActivity.class));
    }

    @Override
    protected boolean isFwuPopupsEnabled() {
        return true;
    }
}
