/*
 * Standalone host for editing live-track email addresses. It opens on the email list fragment and,
 * as Parent to both fragments, slides the selector in from the right and pops it by the same tag.
 */
package com.ralrevio.support.livetrack;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdLiveTrackCfgEmailListActivity extends StdFragmentActivity
        implements
            StdLiveTrackCfgEmailSelectorFragment.Parent,
            StdLiveTrackCfgEmailListFragment.Parent {

    @Override
    public void launchStdLiveTrackEmailSelectorFragment() {
        addFragmentInFromRight(StdLiveTrackCfgEmailSelectorFragment.create(), "StdLiveTrackCfgEmailSelectorFragment", true);
    }

    @Override
    public void closeStdLiveTrackCfgEmailSelectorFragment() {
        popFragment("StdLiveTrackCfgEmailSelectorFragment");
    }

    @Override
    protected @Nullable Fragment createFragment() {
        return StdLiveTrackCfgEmailListFragment.create();
    }

    public static void launch(@NonNull Context context) {
        // Opens the email list directly, without passing through the links and auto-share screens
        // of StdLiveTrackCfgActivity.
        context.startActivity(new Intent(context, StdLiveTrackCfgEmailListActivity.class));
    }
}
