/*
 * Hosts StdWorkoutDetailsFragment2 for one workout, whose StdWorkoutId travels in the launching
 * Intent under the key stdWorkoutId. It also serves the fragment's Parent requests, which open the
 * card-order screen or close the details.
 */
package com.ralrevio.support.history;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdFragmentActivity;
import com.ralrevio.support.stdworkout.StdWorkoutId;

/**
 * Wrapper for StdWorkoutDetailsFragment.
 */
public class StdWorkoutDetailsActivity extends StdFragmentActivity 
        implements StdWorkoutDetailsFragment2.Parent {
    
    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsActivity");
    
    /**
     * Set in createFragment; it is null before then, or when the Intent carried no readable id.
     */
    @Nullable
    private StdWorkoutId mStdWorkoutId;
    
    public static void launch(@NonNull Activity activity, @NonNull StdWorkoutId stdWorkoutId) {
        L.i("launch", stdWorkoutId);
        Intent intent = new Intent(activity, StdWorkoutDetailsActivity.class);
        // launch writes the id under the same key that createFragment reads back, so the two
        // strings must stay the same.
        stdWorkoutId.populateIntent(intent, "stdWorkoutId");
        activity.startActivity(intent);
    }
    
    @Override
    protected @Nullable Fragment createFragment() {
        mStdWorkoutId = StdWorkoutId.fromIntent(getIntentNonNull(), "stdWorkoutId");
        // An Intent without a readable id logs an error and yields a null fragment instead of a
        // details screen.
        if (mStdWorkoutId == null) {
            L.e("createFragment invalid args");
            return null;
        } else {
            return StdWorkoutDetailsFragment2.create(mStdWorkoutId);
        }
    }

    @Override
    protected boolean isFwuPopupsEnabled() {
        return true;
    }

    @Override
    public void showStdWorkoutDetailsCardOrderFragment() {
        L.i("showStdWorkoutDetailsCardOrderFragment");
        // The card-order fragment slides in from the right over the details, under the name
        // StdWorkoutDetailsCardOrderFragment.
        addFragmentInFromRight(new StdWorkoutDetailsCardOrderFragment(), "StdWorkoutDetailsCardOrderFragment", true);
    }
    
    @Override
    public void closeStdWorkoutDetailsFragment2() {
        L.i("closeStdWorkoutDetailsFragment2");
        // Closing the details fragment ends the whole activity, because hosting that fragment is
        // all it does.
        finish();
    }
}
