/*
 * Hosts StdLiveTrackCfgLinksTestFragment in a StdFragmentActivity. launch adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, which Android requires when starting
 * an activity from an application or service context.
 */
package com.ralrevio.support.livetrack;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdLiveTrackCfgLinksTestActivity extends StdFragmentActivity {

    @Override
    @Nullable
    protected Fragment createFragment() {
        return new StdLiveTrackCfgLinksTestFragment();
    }
    
    public static void launch(@NonNull Context context) {
        Intent intent = new Intent(context, StdLiveTrackCfgLinksTestActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
