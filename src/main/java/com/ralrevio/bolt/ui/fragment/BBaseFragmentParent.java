/*
 * Contract that a hosting activity implements for BBaseFragment: getParent casts the activity to
 * it, and fragments push pages through it. Top-level fragments report resume and pause through it,
 * and the show methods open specific pages by sensor id, workout number or plan.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.support.annotation.NonNull;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;

public interface BBaseFragmentParent {

    void pushFragment(@NonNull Fragment fragment);

    void pushFragment(@NonNull Fragment fragment, boolean checkDup);

    void popFragment();

    void popAllFragments();

    /**
     * BBaseFragment calls this from onResume, and onFragmentPause from onPause, only for fragments
     * with no parent fragment.
     */
    void onFragmentResume(@NonNull BBaseFragment fragment);

    void onFragmentPause(@NonNull BBaseFragment fragment);

    //********************************************************************************************
    // QUICK PAGE SHOWERS
    //********************************************************************************************

    void showNextWorkoutPage();

    void showDiscoveryPage();

    void showWorkoutDetailsFragment(int workoutNum);

    void showWorkoutPage();

    void showSensorInfoPage(int sensorId);

    void showManualZeroPage(int sensorId);

    void showSpinDownPage(int sensorId, boolean autoStartWorkout);

    void showPlanListPage();

    void showPlanLivePage();

    boolean isNotifVisible();

    void showPlanDetailsFragment(@NonNull CruxPlan plan, boolean isSuggested);

    void showPlanGoToFragment(@NonNull CruxPlanId planId, int graphHeightPx);

    void showPlanScaleFragment(@NonNull CruxPlanId planId);
}
