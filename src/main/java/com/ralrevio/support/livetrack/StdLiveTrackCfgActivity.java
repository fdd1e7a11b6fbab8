/*
 * Hosts the live-track configuration screens, starting on the links fragment. As Parent of each
 * child fragment, it slides the auto-share, email-list and email-selector fragments in from the
 * right, tagged with their class names. The static launch method starts it from any Context.
 */
package com.ralrevio.support.livetrack;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdLiveTrackCfgActivity extends StdFragmentActivity
        implements
            StdLiveTrackCfgAutoShareFragment.Parent,
            StdLiveTrackCfgEmailListFragment.Parent,
            StdLiveTrackCfgEmailSelectorFragment.Parent,
            StdLiveTrackCfgLinksFragment.Parent {

    @Override
    public void launchStdLiveTrackCfgAutoShareFragment() {
        // Created with isFirstLaunch false, so the fragment hides its Next button when reached
        // from here.
        addFragmentInFromRight(StdLiveTrackCfgAutoShareFragment.create(false), "StdLiveTrackCfgAutoShareFragment", true);
    }

    @Override
    public void closeStdLiveTrackCfgAutoShareFragment() {
        // Closing the auto-share fragment ends the whole activity instead of popping back to the
        // links fragment.
        finish();
    }

    @Override
    public void launchStdLiveTrackEmailListFragment() {
        addFragmentInFromRight(StdLiveTrackCfgEmailListFragment.create(), "StdLiveTrackCfgEmailListFragment", true);
    }

    @Override
    public void launchStdLiveTrackEmailSelectorFragment() {
        addFragmentInFromRight(StdLiveTrackCfgEmailSelectorFragment.create(), "StdLiveTrackCfgEmailSelectorFragment", true);
    }

    @Override
    public void closeStdLiveTrackCfgEmailSelectorFragment() {
        // Pops by the same tag used when the selector was added.
        popFragment("StdLiveTrackCfgEmailSelectorFragment");
    }

    @Override
    protected @Nullable Fragment createFragment() {
        return StdLiveTrackCfgLinksFragment.create();
    }

    public static void launch(@NonNull Context context) {
        context.startActivity(new Intent(context, StdLiveTrackCfgActivity.class));
    }
}
