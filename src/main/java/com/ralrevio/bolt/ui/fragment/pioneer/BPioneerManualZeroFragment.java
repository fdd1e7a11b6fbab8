/*
 * Runs a manual zero calibration on a Pioneer power meter through StdPioneerPmManager and shows
 * its progress and outcome. onResume starts the calibration, and refreshView then maps the
 * manager's current result to one of three screens: calibrating while the result is null, a
 * failure message, or the radial and tangential values on success. Each screen sets mFooterInfo to
 * a matching footer shared with BManualZeroFragment, and refreshFooter publishes it. Footer
 * actions either retry the calibration or stop it and pop the page.
 */
package com.ralrevio.bolt.ui.fragment.pioneer;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;
import com.ralrevio.bolt.ui.fragment.BManualZeroFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;

/**
 * Fragment for the Pioneer PM manual zero calibration.
 */
public class BPioneerManualZeroFragment extends BBaseFragment {

    @NonNull
    private static final String TAG = "BPioneerManualZeroFragment";

    @NonNull
    private static final Logger LOGGER = new Logger(TAG);

    /**
     * Starts as the in-progress footer and is replaced only by refreshView, so getFooterInfo
     * always returns whatever the latest refresh decided.
     */
    @NonNull
    private BFooterView.FooterInfo mFooterInfo = BManualZeroFragment.FOOTER_INFO_IN_PROGRESS;

    private TextView mCenterTextView;
    private TextView mRadialTextView, mTangentialTextView;
    private View mResultsView;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @NonNull
    public static Fragment create() {
        BPioneerManualZeroFragment instance = new BPioneerManualZeroFragment();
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
            // Restarts calibration and refreshes at once, so the screen and footer show whatever
            // result the manager reports right after the restart.
            case MANUAL_ZERO_RETRY:
                StdPioneerPmManager.get().startManualZero();
                refreshView("retry");
                return true;
            // Cancelling and closing without a retry behave the same way: calibration is stopped
            // before the page is removed.
            case MANUAL_ZERO_CANCEL:
                StdPioneerPmManager.get().stopManualZero();
                getParent().popFragment();
                return true;
            case MANUAL_ZERO_CLOSE_NO_RETRY:
                StdPioneerPmManager.get().stopManualZero();
                getParent().popFragment();
                return true;
            default:
                return false;
        }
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

        // If the manager refuses to start, the page is popped at once; refreshView below still
        // runs in either case.
        boolean ok = StdPioneerPmManager.get().startManualZero();
        Log.ve(TAG, ok, "onResume startManualZero", ToString.ok(ok));
        if (!ok) {
            getParent().popFragment();
        }

        refreshView("onResume");
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        final StdPioneerPmManager manager = StdPioneerPmManager.get();

        final PioneerPedalMonitor.ManualZeroCalibrationResult result = manager.getManualZeroCalibrationResult();
        Log.v(TAG, "refreshView", result);

        // A null result means no outcome yet; a non-null result is either a success, which shows
        // the values, or a failure, which shows the failure text.
        if (result != null) {
            if (result.isSuccess()) {
                mCenterTextView.setVisibility(View.GONE);
                mResultsView.setVisibility(View.VISIBLE);

                // The values are turned into text by string concatenation, so a radial value of 12
                // shows as "12".
                final String radial = "" + result.getRadialValue();
                final String tangential = "" + result.getTangentialValue();

                mRadialTextView.setText(radial);
                mTangentialTextView.setText(tangential);

                mFooterInfo = BManualZeroFragment.FOOTER_INFO_SUCCESS;
            } else {
                mCenterTextView.setVisibility(View.VISIBLE);
                mResultsView.setVisibility(View.GONE);

                mCenterTextView.setText(R.string.ba_manzero_calibration_failed);

                mFooterInfo = BManualZeroFragment.FOOTER_INFO_FAILED;
            }
        } else {
            mCenterTextView.setVisibility(View.VISIBLE);
            mResultsView.setVisibility(View.GONE);

            mCenterTextView.setText(R.string.CALIBRATING_ddd);

            mFooterInfo = BManualZeroFragment.FOOTER_INFO_IN_PROGRESS;
        }


        // Must follow the mFooterInfo update above, so the footer view picks up the new state.
        refreshFooter("mode-changed");
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOGGER;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // The text views are looked up once here; refreshView assumes they exist.
        final View contentView = View.inflate(getActivity(), R.layout.b_pioneer_manual_zero_fragment, null);

        mCenterTextView = (TextView) contentView.findViewById(R.id.b_pmzf_center_text);
        mResultsView = contentView.findViewById(R.id.b_pmzf_done);
        mRadialTextView = (TextView) contentView.findViewById(R.id.b_pmzf_radial);
        mTangentialTextView = (TextView) contentView.findViewById(R.id.b_pmzf_tangential);

        return contentView;
    }

}
