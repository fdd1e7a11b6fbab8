/*
 * Opens the profile list screen for one app token: launch puts the token into the starting Intent
 * and createFragment reads it back and hands it to the fragment, so the token must be set before
 * the activity starts.
 */
package com.ralrevio.support.cfg.profiles;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdProfileListTestActivity extends StdFragmentActivity {

    @Override
    protected @Nullable Fragment createFragment() {
        Intent intent = getIntentNonNull();

        String appToken = intent.getStringExtra("appToken");

        return StdProfileListTestFragment.create(appToken);
    }

    public static void launch(@NonNull Activity parent, @Nullable String appToken) {
        Intent intent = new Intent(parent, StdProfileListTestActivity.class);
        intent.putExtra("appToken", appToken);
        parent.startActivity(intent);
    }
}
