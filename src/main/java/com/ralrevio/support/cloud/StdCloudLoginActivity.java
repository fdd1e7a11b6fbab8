/*
 * Hosts the cloud login fragment in its own activity. The fragment registers its id through
 * setStdCloudLoginFragmentId and asks the activity to finish when it is done. The activity sends
 * results for one request code back to that fragment.
 */
package com.ralrevio.support.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdCloudLoginActivity extends StdFragmentActivity implements StdCloudLoginFragment.Parent {

    /**
     * Set by the fragment; onActivityResult uses it to find the fragment when forwarding results.
     */
    private int mStdCloudLoginFragmentId;

    @Override // StdCloudLoginFragment.Parent
    public void closeStdCloudLoginFragment() {
        finish();
    }

    @Override // StdCloudLoginFragment.Parent
    public void setStdCloudLoginFragmentId(int stdCloudLoginFragmentId) {
        mStdCloudLoginFragmentId = stdCloudLoginFragmentId;
    }

    /**
     * Any other request code goes to the default handling. If the fragment manager or the fragment
     * is missing, a result with the matching code is silently dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request code are handled by the login fragment
        if (requestCode == 64206) {
            FragmentManager fm = getFragmentManager();

            if (fm != null) {
                Fragment stdCloudLoginFragment = fm.findFragmentById(mStdCloudLoginFragmentId);

                if (stdCloudLoginFragment != null) {
                    stdCloudLoginFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @Nullable
    protected Fragment createFragment() {
        return StdCloudLoginFragment.create(false);
    }

    /**
     * Starts this activity from the given one without any extras.
     */
    public static void launch(@NonNull Activity launcher) {
        Intent intent = new Intent(launcher, StdCloudLoginActivity.class);
        launcher.startActivity(intent);
    }
}
