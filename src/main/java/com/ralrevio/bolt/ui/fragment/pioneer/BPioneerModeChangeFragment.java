/*
 * Follows a Pioneer power meter connection mode switch, reading the target and actual modes from
 * StdPioneerPmManager on each refresh. While the target is 1, 2 or 3, the switching view is shown
 * with a Back footer. Once the target is 0 or 4, the done view shows success and names the actual
 * mode, with a Done footer. getFooterInfo recomputes from the manager each time instead of storing
 * state. Pausing the page cancels any switch still in progress.
 */
package com.ralrevio.bolt.ui.fragment.pioneer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextView2;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;

/**
 * Shows the result of a Pioneer PM connection mode switch, or a switching indicator while
 * the switch is still in progress.
 */
public class BPioneerModeChangeFragment extends BBaseFragment {

    @NonNull
    private static final String TAG = "BPioneerModeChangeFragment";

    @NonNull
    private static final Logger LOGGER = new Logger(TAG);

    /**
     * Shows the DONE label while carrying the ordinary BACK action, so pressing Done leaves the
     * page exactly as Back would.
     */
    @NonNull
    private static final BFooterView.IFooterAction FOOTER_ACTION_BACK_DONE =
            new BFooterView.IFooterAction() {
                @NonNull
                @Override
                public Object getFooterText() {
                    return R.string.DONE;
                }

                @NonNull
                @Override
                public BFooterView.FooterAction getFooterAction() {
                    return BFooterView.FooterAction.BACK;
                }
            };


    @NonNull
    private static final BFooterView.FooterInfo FOOTER_BACK = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);

    /**
     * The Done button sits in the middle footer slot, unlike FOOTER_BACK, which uses the left
     * slot.
     */
    @NonNull
    private static final BFooterView.FooterInfo FOOTER_DONE = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
            FOOTER_ACTION_BACK_DONE, BFooterView.FooterAction.NONE);

    private View mSwitchingView, mDoneView;
    private BTextView2 mModeTextView, mResultTextView;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        final StdPioneerPmManager manager = StdPioneerPmManager.get();

        // Reads the target mode live, so the footer matches the latest refreshView without any
        // cached state.
        final int target = manager.getTargetConnectionMode();

        switch (target) {
            case 0:
            case 4:
                return FOOTER_DONE;
            case 1:
            case 3:
            case 2:
                return FOOTER_BACK;
            default:
                // Unexpected targets are reported and fall back to Back.
                Logger.assert_(target);
                return FOOTER_BACK;
        }
    }

    @NonNull
    public static BPioneerModeChangeFragment create() {
        BPioneerModeChangeFragment instance = new BPioneerModeChangeFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PIONEER_PM_MODE_SWITCH, 0);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();

        // Cancelling here means a pending switch is not left running once the page stops being in
        // the foreground, whatever way the user left.
        StdPioneerPmManager.get().cancelConnectionModeSwitch();
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // No footer action is consumed here; Back and Done, which both carry BACK, are left to the
        // caller.
        return false;
    }

    @Override
    public void onUpButtonPressed() {
    }

    @Override
    public void onDownButtonPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshView("onResume");
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        final StdPioneerPmManager manager = StdPioneerPmManager.get();

        final int actual = manager.getActualConnectionMode();
        final int target = manager.getTargetConnectionMode();

        Log.v(TAG, "refreshView actual=" + PioneerPedalMonitor.ConnectionMode.toString(actual),
                "target=" + PioneerPedalMonitor.ConnectionMode.toString(target));

        switch (target) {
            case 0:
            case 4:
                // No switch pending: show the mode we ended up in
                mSwitchingView.setVisibility(View.GONE);
                mDoneView.setVisibility(View.VISIBLE);

                mResultTextView.setText(R.string.SUCCESS_exclam);

                // The actual mode maps to its label: 1 is pedaling monitor, 2 single, 3 dual, and
                // 0 or 4 invalid; any other value keeps the previous label.
                switch (actual) {
                    case 0:
                    case 4:
                        mModeTextView.setText(R.string.INVALID);
                        break;
                    case 1:
                        mModeTextView.setText(R.string.PEDALING_MONITOR);
                        break;
                    case 3:
                        mModeTextView.setText(R.string.DUAL_ANTp_POWER);
                        break;
                    case 2:
                        mModeTextView.setText(R.string.SINGLE_ANTp_POWER);
                        break;
                }
                break;
            // A target of 1, 2 or 3 means the switch is still pending, so only the switching view
            // is visible.
            case 1:
            case 3:
            case 2:
                mSwitchingView.setVisibility(View.VISIBLE);
                mDoneView.setVisibility(View.GONE);
                break;
            // Unknown targets leave both views at their previous visibility.
            default:
                break;
        }

        // Refreshed last, so getFooterInfo, which re-reads the target, swaps Back for Done once
        // the switch completes.
        refreshFooter("refreshView");
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOGGER;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        final View contentView = View.inflate(getActivity(), R.layout.b_pioneer_mode_change_fragment, null);
        mSwitchingView = contentView.findViewById(R.id.b_pmcf_switching);
        mDoneView = contentView.findViewById(R.id.b_pmcf_done);
        mModeTextView = (BTextView2) contentView.findViewById(R.id.b_pmcf_mode);
        mResultTextView = (BTextView2) contentView.findViewById(R.id.b_pmcf_result);
        return contentView;
    }

}
