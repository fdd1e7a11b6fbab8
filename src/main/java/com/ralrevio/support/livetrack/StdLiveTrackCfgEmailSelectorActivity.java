/*
 * Hosts the contact email selector fragment as its own screen and finishes when the fragment asks
 * to close, as it does after contacts permission is denied; launch starts it from any Context.
 */
package com.ralrevio.support.livetrack;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdLiveTrackCfgEmailSelectorActivity extends StdFragmentActivity
        implements StdLiveTrackCfgEmailSelectorFragment.Parent {

    @Override
    public void closeStdLiveTrackCfgEmailSelectorFragment() {
        // Finishing the activity is the whole close action; no result is set first.
        finish();
    }

    @Nullable
    @Override
    protected Fragment createFragment() {
        return StdLiveTrackCfgEmailSelectorFragment.create();
    }

    public static void launch(@NonNull Context context) {
        context.startActivity(new Intent(context, StdLiveTrackCfgEmailSelectorActivity.class));
    }
}
