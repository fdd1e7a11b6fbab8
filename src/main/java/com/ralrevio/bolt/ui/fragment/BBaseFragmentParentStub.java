/*
 * No-op BBaseFragmentParent that BBaseFragment.getParent returns when the fragment has no usable
 * activity, so callers can use the result without null checks. Every void method ignores its
 * arguments and does nothing, and isNotifVisible reports false. Fragment pushes, page requests and
 * lifecycle reports made while detached or finishing are therefore dropped.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.support.annotation.NonNull;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;

public class BBaseFragmentParentStub implements BBaseFragmentParent {
    @Override
    public void pushFragment(@NonNull Fragment fragment) {
    }

    @Override
    public void pushFragment(@NonNull Fragment fragment, boolean checkDup) {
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
    public void showWorkoutDetailsFragment(int workoutNum) {
    }

    @Override
    public void showWorkoutPage() {

    }

    @Override
    public void showSensorInfoPage(int sensorId) {
    }

    @Override
    public void showManualZeroPage(int sensorId) {
    }

    @Override
    public void showSpinDownPage(int sensorId, boolean autoStartWorkout) {
    }

    @Override
    public void showPlanListPage() {
    }

    @Override
    public void showPlanLivePage() {
    }

    @Override
    public boolean isNotifVisible() {
        // The only non-void answer here, so callers of the stub treat no notification as shown.
        return false;
    }

    @Override
    public void showPlanDetailsFragment(@NonNull CruxPlan plan, boolean isSuggested) {

    }

    @Override
    public void showPlanGoToFragment(@NonNull CruxPlanId planId, int graphHeightPx) {

    }

    @Override
    public void showPlanScaleFragment(@NonNull CruxPlanId planId) {

    }
}
