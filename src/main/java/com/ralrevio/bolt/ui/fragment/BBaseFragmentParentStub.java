package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.support.annotation.NonNull;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;

/**
 * No-op host returned by getParent when no live parent activity exists; navigation requests made
 * through it are dropped.
 */
public class BBaseFragmentParentStub implements BBaseFragmentParent {
    @Override
    public void pushFragment(@NonNull Fragment fragment) {
    }

    @Override
    public void pushFragment(@NonNull Fragment fragment, boolean isModal) {
    }

    @Override
    public void popFragment() {
    }

    @Override
    public void popAllFragments() {
    }

    @Override
    public void onFragmentResume(@NonNull BBaseFragment fragment) {
    }

    @Override
    public void onFragmentPause(@NonNull BBaseFragment fragment) {
    }

    @Override
    public void showNextWorkoutPage() {
    }

    @Override
    public void showDiscoveryPage() {
    }

    @Override
    public void showWorkoutDetailsFragment(int position) {
    }

    @Override
    public void showWorkoutPage() {

    }

    @Override
    public void showSensorInfoPage(int position) {
    }

    @Override
    public void showManualZeroPage(int position) {
    }

    @Override
    public void showSpinDownPage(int position, boolean showCancel) {
    }

    @Override
    public void showPlanListPage() {
    }

    @Override
    public void showPlanLivePage() {
    }

    @Override
    public boolean isNotifVisible() {
        // Reports no notification as visible.
        return false;
    }

    @Override
    public void showPlanDetailsFragment(@NonNull CruxPlan plan, boolean push) {

    }

    @Override
    public void showPlanGoToFragment(@NonNull CruxPlanId planId, int goalSecs) {

    }

    @Override
    public void showPlanScaleFragment(@NonNull CruxPlanId planId) {

    }
}
