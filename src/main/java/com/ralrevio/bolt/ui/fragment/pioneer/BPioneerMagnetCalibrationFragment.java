/*
 * Drives the on-screen magnet calibration of a Pioneer power meter by polling the shared
 * StdPioneerPmManager. Each refreshView reads the manager's calibration mode into mMode and
 * updates the left and right turn counters, shown out of five. It then refreshes the footer, whose
 * content getFooterInfo derives from that same mMode. Footer actions tell the manager to leave
 * calibration, either saving it or discarding it. When the mode becomes 0, 4 or 5 the fragment
 * pops itself, but only after a grace period measured from the last onResume.
 */
package com.ralrevio.bolt.ui.fragment.pioneer;

import android.annotation.SuppressLint;
import android.app.Fragment;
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
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;

/**
 * The PIONEER_PM_MAGNET_CALIBRATION Fragment.
 */
public class BPioneerMagnetCalibrationFragment extends BBaseFragment {

    @NonNull
    private static final String TAG = "BPioneerMagnetCalibrationFragment";

    @NonNull
    private static final Logger LOGGER = new Logger(TAG);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_BACK = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_SAVE = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.PIONEER_PM_MAGNET_CALIBRATION_SAVE, BFooterView.FooterAction.NONE);

    private BTextView2 mLeftTurns, mRightTurns;

    /**
     * Last mode read in refreshView; it starts at 2, so the footer shows only Back until the first
     * refresh replaces it.
     */
    private int mMode = 2;

    /**
     * Reference time for the pop grace period; it is set at construction and reset on every
     * onResume, so each return to this page restarts the wait.
     */
    private long mUpTimeMs = TimePeriod.upTimeMs();

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        // Every mode except 3 maps to the same Back-only footer; an unrecognised value is also
        // reported through Logger.assert_ before falling back to Back.
        switch (mMode) {
            case 255:
                return FOOTER_BACK;
            case 0:
            case 4:
            case 5:
                return FOOTER_BACK;
            case 1:
            case 2:
                return FOOTER_BACK;
            case 3:
                // Calibration can be saved
                return FOOTER_SAVE;
            default:
                Logger.assert_(mMode);
                return FOOTER_BACK;
        }
    }

    @NonNull
    public static Fragment create() {
        BPioneerMagnetCalibrationFragment instance = new BPioneerMagnetCalibrationFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PIONEER_PM_MAGNET_CALIBRATION, 0);
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
            // Saving exits calibration with true and reports the action as handled.
            case PIONEER_PM_MAGNET_CALIBRATION_SAVE:
                Log.v(TAG, "onFooterAction", action, "save & exit magnet calib");
                StdPioneerPmManager.get().sendExitMagnetCalibMode(true);
                return true;
            // Back exits calibration with false, discarding it, yet returns false, so the action
            // is reported to the caller as unhandled.
            case BACK:
                Log.v(TAG, "onFooterAction", action, "exit magnet calib");
                StdPioneerPmManager.get().sendExitMagnetCalibMode(false);
                return false;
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

        // Resetting here means a mode of 0, 4 or 5 read just after resuming does not pop the page
        // until three seconds have passed.
        mUpTimeMs = TimePeriod.upTimeMs();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        final StdPioneerPmManager manager = StdPioneerPmManager.get();
        mMode = manager.getMagnetCalibMode();

        switch (mMode) {
            case 255:
            case 1:
                mLeftTurns.setText("0/5");
                mRightTurns.setText("0/5");
                Log.v(TAG, "refreshView", PioneerPedalMonitor.MagnetCalibMode.toString(mMode), "not turn data yet");
                break;
            case 0:
            case 4:
            case 5:
                // Only pop once at least 3 seconds have passed since resume
                if (TimePeriod.upTimeHasElapsed(mUpTimeMs, 3000L)) {
                    Log.v(TAG, "refreshView", PioneerPedalMonitor.MagnetCalibMode.toString(mMode), "popping");
                    getParent().popFragment();
                } else {
                    Log.v(TAG, "refreshView", PioneerPedalMonitor.MagnetCalibMode.toString(mMode), "too soon to pop");
                }
                break;
            case 2:
            case 3:
                // In modes 2 and 3 the counts come straight from the manager and are shown
                // unclamped, so left 3 and right 5 display as 3/5 and 5/5.
                final int left = manager.getMagnetCalibLeftTurns();
                final int right = manager.getMagnetCalibRightTurns();

                Log.v(TAG, "refreshView", PioneerPedalMonitor.MagnetCalibMode.toString(mMode), "left=" + left, "right=" + right);

                mLeftTurns.setText(left + "/5");
                mRightTurns.setText(right + "/5");
                break;
            // Any other mode leaves the turn text as it was.
            default:
                break;
        }

        // Runs after mMode is updated, so getFooterInfo picks up the new mode, for example
        // switching to the Save footer once the mode becomes 3.
        refreshFooter("mode-changed");
    }

    @Override
    public String toString() {
        return "BPioneerMagnetCalibrationFragment [" + mMode + "]";
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOGGER;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // The layout supplies the two turn-count views; refreshView writes to them without null
        // checks and so relies on this having run first.
        final View contentView = View.inflate(getActivity(), R.layout.b_pioneer_magnet_calibration_fragment, null);
        mLeftTurns = (BTextView2) contentView.findViewById(R.id.b_pmcf_left_turns);
        mRightTurns = (BTextView2) contentView.findViewById(R.id.b_pmcf_right_turns);
        return contentView;
    }

}
