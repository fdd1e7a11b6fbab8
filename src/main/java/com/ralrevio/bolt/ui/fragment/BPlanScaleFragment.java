/*
 * Lets the user adjust a plan's scale percent with the up and down buttons. create writes the plan
 * id into the arguments under "planId", and onCreate reads it back. Each press reads the current
 * percent from BPlanManager, applies a step based on the value setter's multi-position, stores the
 * result and refreshes the view, which shows the stored value. mUpDn is only set in
 * onCreateContentView, so that must run before the button, footer or refresh handlers.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.view.BValueSetterUpDn;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlanId;

public class BPlanScaleFragment extends BBaseFragment {

    @NonNull
    private static final Logger L = new Logger("BPlanScaleFragment");

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.DIGIT_SELECT, BFooterView.FooterAction.NONE);

    private CruxPlanId mPlanId;

    /**
     * Set in onCreateContentView with multi-position 2; the button, footer and refresh handlers
     * use it without a null check.
     */
    BValueSetterUpDn mUpDn;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return FOOTER_INFO;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PLAN_SCALE, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button and refresh handlers still check for a null id, logging and returning without
        // changing anything.
        mPlanId = CruxPlanId.fromBundle(getArgumentsNonNull(), "planId");
        Logger.assertTrue(mPlanId != null);
    }

    @Override
    public void onDownButtonPressed() {
        if (mPlanId == null) {
            L.e("onDownButtonPressed no plan id");
            return;
        }

        BPlanManager planManager = BPlanManager.get();

        // The percent is read fresh from BPlanManager on each press, so the stored value, not the
        // view, is the source for each step.
        int scalePercent = planManager.getScalePercent(mPlanId);
        int multiposval = mUpDn.getBValueSetterUpDnMultiPos();
        int newScalePercent = BValueSetterUpDn.BValueSetterUpDnMultiPos.applyDown(scalePercent, multiposval);

        planManager.setScalePercent(mPlanId, newScalePercent);

        refreshView("onDownButtonPressed-" + newScalePercent);
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case DIGIT_SELECT:
                // Moves the setter to its next multi-position; the next button press reads it back
                // through getBValueSetterUpDnMultiPos.
                mUpDn.setNextUpDnMultiPos(false);
                return true;

            default:
                // Other footer actions return false without reaching the superclass.
                return false;
        }
    }

    @Override
    public void onUpButtonPressed() {
        if (mPlanId == null) {
            L.e("onUpButtonPressed no plan id");
            return;
        }

        BPlanManager planManager = BPlanManager.get();

        int scalePercent = planManager.getScalePercent(mPlanId);
        int multiposval = mUpDn.getBValueSetterUpDnMultiPos();
        int newScalePercent = BValueSetterUpDn.BValueSetterUpDnMultiPos.applyUp(scalePercent, multiposval);

        planManager.setScalePercent(mPlanId, newScalePercent);

        refreshView("onUpButtonPressed-" + newScalePercent);
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        if (mPlanId == null) {
            L.e("refreshView no plan id");
            return;
        }

        BPlanManager planManager = BPlanManager.get();
        int scalePercent = planManager.getScalePercent(mPlanId);

        // Shows the percent that BPlanManager currently stores, so the view matches the value
        // after each up or down press.
        mUpDn.setValues(1, scalePercent);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        View view = View.inflate(getActivity(), R.layout.plan_scale_fragment, null);
        mUpDn = (BValueSetterUpDn) view.findViewById(R.id.psf_value);
        // Starts the setter at multi-position 2 before any button press.
        mUpDn.setBValueSetterUpDnMultiPos(2);
        return view;
    }

    @NonNull
    public static Fragment create(@NonNull CruxPlanId planId) {
        BPlanScaleFragment fragment = new BPlanScaleFragment();

        Bundle args = new Bundle();
        planId.populateBundle(args, "planId");

        fragment.setArguments(args);

        return fragment;
    }
}
