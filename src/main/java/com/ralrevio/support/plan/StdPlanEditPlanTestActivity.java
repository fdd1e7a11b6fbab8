/*
 * Hosts the plan, stream and interval editing fragments and owns the single CruxPlanEditor they
 * all edit through getCruxPlanEditor. createFragment loads the plan named by the "path" extra, or
 * picks a timestamped file for a new plan, then shows the plan fragment. The fragments move
 * between screens by calling the Parent methods, which push or pop tagged fragments. On every
 * back-stack change the fragment now on top reloads, and each back press saves the plan
 * asynchronously to mPath.
 */
package com.ralrevio.support.plan;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdFragmentActivity;

import java.io.File;

public class StdPlanEditPlanTestActivity extends StdFragmentActivity
        implements StdPlanEditIntervalTestFragment.Parent,
        StdPlanEditPlanTestFragment.Parent,
        StdPlanEditStreamTestFragment.Parent {

    @NonNull
    private static final Logger L = new Logger("StdPlanEditPlanTestActivity");

    @NonNull
    private final CruxPlanEditor mCruxPlanEditor = new CruxPlanEditor();

    /**
     * File used for saving and deleting; it stays empty if loading fails, which stops
     * onBackPressed from saving.
     */
    @NonNull
    private String mPath = "";

    //
    // StdFragmentActivity Abstracts
    //

    @Nullable
    @Override
    protected Fragment createFragment() {
        // Reloading the top fragment on each stack change lets a parent screen show additions or
        // deletions made by the child just popped.
        getFragmentManagerNonNull()
                .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Fragment fragment = getFragmentManagerNonNull().findFragmentById(getFragmentContainerId());

                        L.v("onBackStackChanged", fragment);

                        if (fragment instanceof StdPlanEditPlanTestFragment) {
                            ((StdPlanEditPlanTestFragment) fragment).refreshView(true);
                        } else if (fragment instanceof StdPlanEditStreamTestFragment) {
                            ((StdPlanEditStreamTestFragment) fragment).refreshView(true);
                        } else if (fragment instanceof StdPlanEditIntervalTestFragment) {
                            ((StdPlanEditIntervalTestFragment) fragment).refreshView(true);
                        } else {
                            L.e("onBackStackChanged unexpected fragment", fragment);
                        }
                    }
                });

        String path = getIntentNonNull().getStringExtra("path");
        if (path != null) {
            // Load an existing plan
            if (!mCruxPlanEditor.load(path)) {
                L.e("createFragment load FAILED", path);
                // Returns null with mPath still empty, so later back presses do not save.
                return null;
            }
            mPath = path;
            L.i("onCreate load OK", mPath);
        } else {
            // Creating a new plan
            String name = TimeInstant.now().format("yyyyMMdd.HHmmss") + ".plan";

            File planFile = StdFileManager.get().getPlanFile(CruxPlanProviderType.WAHOO, name);
            // A null file means the plan file location could not be provided.
            if (planFile == null) {
                L.e("createFragment FS error");
                return null;
            }

            mPath = planFile.getAbsolutePath();
            L.i("createFragment creating new", mPath);
        }

        return StdPlanEditPlanTestFragment.create();
    }

    //
    // StdPlanEditStreamTestFragment.Parent Abstracts
    //

    @Override
    public void launchStdPlanEditStreamTestFragment(int streamIndex) {
        addFragmentInFromRight(StdPlanEditStreamTestFragment.create(streamIndex), "StdPlanEditStreamTestFragment", true);
    }

    @Override
    public void closeStdPlanEditStreamTestFragment() {
        popFragment("StdPlanEditStreamTestFragment");
    }

    //
    // StdPlanEditIntervalTestFragment.Parent Abstracts
    //

    @Override
    public void launchStdPlanEditIntervalTestFragment(int streamIndex, int intervalIndex, int subIntervalIndex) {
        addFragmentInFromRight(StdPlanEditIntervalTestFragment.create(streamIndex, intervalIndex, subIntervalIndex), "StdPlanEditIntervalTestFragment", true);
    }

    @Override
    public void closeStdPlanEditIntervalTestFragment() {
        popFragment("StdPlanEditIntervalTestFragment");
    }

    //
    // StdPlanEditPlanTestFragment.Parent Abstracts
    //

    @Override
    public void launchStdPlanEditIntervalTestFragment(int streamIndex, int intervalIndex) {
        // Two-index form used by the plan screen; -1 tells the interval fragment to edit the
        // interval itself.
        addFragmentInFromRight(StdPlanEditIntervalTestFragment.create(streamIndex, intervalIndex, -1), "StdPlanEditIntervalTestFragment", true);
    }

    @NonNull
    @Override
    public CruxPlanEditor getCruxPlanEditor() {
        return mCruxPlanEditor;
    }

    @Override
    public void deletePlanAndFinish() {
        File file = new File(mPath);

        // Only an existing file is deleted, e.g. a new plan never saved has none; the activity
        // finishes even when deletion fails.
        if (file.isFile()) {
            if (!file.delete()) {
                toastShort("delete FAILED");
                L.e("deletePlanAndFinish delete FAILED", mPath);
            }
        }

        finish();
    }

    //
    // Custom
    //

    @Override
    public void onBackPressed() {
        // super runs first, and the save follows on every back press, whether it pops a fragment
        // or leaves the activity.
        super.onBackPressed();

        if (!mPath.isEmpty()) {
            StdPlanManager.get().savePlanAsync(mCruxPlanEditor, mPath);
        }
    }

    public static void launch(@NonNull Activity activity, @Nullable String path) {
        Intent intent = new Intent(activity, StdPlanEditPlanTestActivity.class);
        // Without this extra, createFragment starts a new plan.
        if (path != null) {
            intent.putExtra("path", path);
        }
        activity.startActivity(intent);
    }

}
