package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.support.annotation.NonNull;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;

/**
 * Implemented by the host activity; BBaseFragment reaches it by casting its activity.
 */
public interface BBaseFragmentParent {

    void pushFragment(@NonNull Fragment fragment);

    void pushFragment(@NonNull Fragment fragment, boolean isModal);

    void popFragment();

    void popAllFragments();

    /**
     * Called only by top-level fragments, from onResume and onPause.
     */
    void onFragmentResume(@NonNull BBaseFragment fragment);

    void onFragmentPause(@NonNull BBaseFragment fragment);

    //********************************************************************************************
    // QUICK PAGE SHOWERS
    //********************************************************************************************

    void showNextWorkoutPage();

    void showDiscoveryPage();

    void showWorkoutDetailsFragment(int position);

    void showWorkoutPage();

    void showSensorInfoPage(int position);

    void showManualZeroPage(int position);

    void showSpinDownPage(int position, boolean showCancel);

    void showPlanListPage();

    void showPlanLivePage();

    boolean isNotifVisible();

    void showPlanDetailsFragment(@NonNull CruxPlan plan, boolean push);

    void showPlanGoToFragment(@NonNull CruxPlanId planId, int goalSecs);

    void showPlanScaleFragment(@NonNull CruxPlanId planId);
}
