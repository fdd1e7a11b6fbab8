package com.ralrevio.support.stdworkout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

/**
 * StdWorkoutValuesActivity is a StdFragmentActivity showing an StdWorkoutValuesFragment.
 */
public class StdWorkoutValuesActivity extends StdFragmentActivity {

    @Override
    @Nullable
    protected Fragment createFragment() {
        return new StdWorkoutValuesFragment();
    }

    /**
     * Helper method.  Can be used to start this activity.
     * <p>
     * In order for this activity to be registered correctly the following
     * code must exist within an applications manifest:
     *
     * <activity android:name="com.ralrevio.support.stdworkout.StdWorkoutValuesActivity"/>
     *
     * @param context used to start this activity
     */
    public static void launch(@NonNull Activity context) {
        Intent intent = new Intent(context, StdWorkoutValuesActivity.class);
        context.startActivity(intent);
    }

    /**
     * Leaving by Back stops the current session workout. Leaving any other way does not reach this
     * method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        StdSessionManager.get().stopWorkout();
    }

}
