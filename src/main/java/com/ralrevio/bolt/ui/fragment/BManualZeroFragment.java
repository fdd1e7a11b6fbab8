/*
 * Runs a manual zero calibration on one sensor and shows its progress, result or failure. The
 * sensor id travels in the fragment arguments, and each use looks up that sensor's
 * StdManualZeroProcessor again. onResume starts the calibration, and the listener calls
 * refreshView when it starts, completes or fails. refreshView maps the processor state to a
 * message and one of three fixed footers. Footer actions retry, or stop and close the page, and
 * onDestroy stops any calibration still running.
 */
package com.ralrevio.bolt.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.support.stdprocessors.StdManualZeroProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;

public class BManualZeroFragment extends BBaseFragment {
    @NonNull
    private static final Logger L = new Logger("BManualZeroFragment");

    @NonNull
    public static final FooterInfo FOOTER_INFO_IN_PROGRESS = new FooterInfo(FooterAction.MANUAL_ZERO_CANCEL, FooterAction.NONE, FooterAction.NONE);

    @NonNull
    public static final FooterInfo FOOTER_INFO_FAILED = new FooterInfo(FooterAction.MANUAL_ZERO_CLOSE_NO_RETRY, FooterAction.NONE, FooterAction.MANUAL_ZERO_RETRY);

    @NonNull
    public static final FooterInfo FOOTER_INFO_SUCCESS = new FooterInfo(FooterAction.NONE, FooterAction.MANUAL_ZERO_CANCEL, FooterAction.NONE);

    @NonNull
    private static final String ARG_SENSOR_ID = "sensorId";

    @NonNull
    public static BManualZeroFragment create(int sensorId) {
        BManualZeroFragment fragment = new BManualZeroFragment();
        Bundle arguments = new Bundle();
        // Keeping the id in the arguments bundle lets it survive when Android recreates the
        // fragment.
        arguments.putInt(ARG_SENSOR_ID, sensorId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private TextView mTextView;

    /**
     * Starts null, so the first refreshView always writes the message and footer.
     */
    private StdManualZeroProcessor.StdManualZeroProcessorState mLastStdManualZeroProcessorState;

    // Listeners

    private final StdManualZeroProcessor.Listener mBManualZeroManagerListener = new StdManualZeroProcessor.Listener() {

        // Each callback only logs its values and refreshes; refreshView reads the state straight
        // from the processor rather than from these arguments.
        @Override
        protected void onManualZeroComplete(int status, int ticks, int degC, int torqueOffset) {
            L.i("onManualZeroComplete", status, "ticks=" + ticks, "degC=" + degC, "torqueOffset=" + torqueOffset);
            refreshView("man-zero-complete");
        }

        @Override
        protected void onManualZeroFailed(int code) {
            L.e("onManualZeroFailed", code);
            refreshView("man-zero-failed");
        }

        @Override
        protected void onManualZeroStarted(int status) {
            L.i("onManualZeroStarted", status);
            refreshView("man-zero-start");
        }
    };

    @NonNull
    private FooterInfo mFooterInfo = new FooterInfo(FooterAction.NONE, FooterAction.NONE, FooterAction.NONE);

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.MANUAL_ZERO, 0);
    }

    @NonNull
    @Override
    public FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    public boolean onFooterAction(@NonNull FooterAction footerAction) {
        StdManualZeroProcessor manualZeroProcessor = getProcessor();

        // With no processor, close is the only action that works; it still pops the page.
        if (manualZeroProcessor == null) {
            L.e("onFooterAction processor null");
            if (footerAction == FooterAction.MANUAL_ZERO_CLOSE_NO_RETRY) {
                getParent().popFragment();
                return true;
            }
            return false;
        }

        switch (footerAction) {
            case MANUAL_ZERO_RETRY:
                // Restarts calibration; the screen updates once the listener reports the start.
                manualZeroProcessor.startManualZero();
                return true;

            case MANUAL_ZERO_CANCEL:
                manualZeroProcessor.stopManualZero();
                getParent().popFragment();
                return true;

            case MANUAL_ZERO_CLOSE_NO_RETRY:
                manualZeroProcessor.stopManualZero();
                getParent().popFragment();
                return true;
        }
        return false;
    }

    @Override
    public void onUpButtonPressed() {
    }

    @Override
    public void onDownButtonPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a calibration still running if the page goes away without a footer action.
        StdManualZeroProcessor manualZeroProcessor = getProcessor();
        if (manualZeroProcessor != null) {
            manualZeroProcessor.stopManualZero();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mBManualZeroManagerListener.stop();
    }

    @Override
    public void onResume() {
        // Calibration starts on every resume, before the listener is registered, so a start
        // callback fired during that call may not be delivered to this page.
        StdManualZeroProcessor manualZeroProcessor = getProcessor();

        if (manualZeroProcessor != null) {
            boolean startManualZero = manualZeroProcessor.startManualZero();
            L.iw(startManualZero, "onResume startManualZero", ToString.ok(startManualZero));
        } else {
            L.e("onResume StdManualZeroProcessor not found");
        }

        super.onResume();
        mBManualZeroManagerListener.start(getActivityNonNull());
    }

    // View

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        View view = View.inflate(getActivity(), R.layout.b_manual_zero_fragment, null);

        mTextView = (TextView) view.findViewById(R.id.b_mzf_txt);

        return view;
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        StdManualZeroProcessor manualZeroProcessor = getProcessor();

        // With no processor the page shows the failed message and offers only a middle close
        // action.
        if (manualZeroProcessor == null) {
            L.e("refreshView BManualZeroProcessor not found");
            mTextView.setText(R.string.ba_manzero_calibration_failed);
            mFooterInfo = new FooterInfo(FooterAction.NONE, FooterAction.MANUAL_ZERO_CLOSE_NO_RETRY, FooterAction.NONE);
            return;
        }

        StdManualZeroProcessor.StdManualZeroProcessorState stdManualZeroProcessorState = manualZeroProcessor.getStdManualZeroProcessorState();

        // The text and footer are rewritten, and the footer redrawn, only when the state differs
        // from the last refresh, so repeated callbacks in the same state do no UI work.
        if (mLastStdManualZeroProcessorState == null || mLastStdManualZeroProcessorState != stdManualZeroProcessorState) {
            switch (stdManualZeroProcessorState) {
                // A processor that is READY when the page refreshes is treated as failed, so the
                // user gets the retry footer.
                case READY:
                    mTextView.setText(R.string.ba_manzero_calibration_failed);
                    mFooterInfo = FOOTER_INFO_FAILED;
                    break;

                case IN_PROGRESS:
                    mTextView.setText(R.string.ba_manzero_calibrating);
                    mFooterInfo = FOOTER_INFO_IN_PROGRESS;
                    break;

                case COMPLETE: {
                    ManualZeroCalibration.ManualZeroCalibrationResult calibrationResult = manualZeroProcessor.getManualZeroCalibrationResult();

                    String txt = getActivityNonNull().getString(R.string.ba_manzero_complete);
                    // The regex escapes the dollar sign, which would otherwise mean end of input;
                    // for example an offset of 12 turns "$OFFSET" into "12".
                    txt = txt.replaceAll("\\$OFFSET", "" + calibrationResult.getTorqueOffset());

                    mTextView.setText(txt);
                    mFooterInfo = FOOTER_INFO_SUCCESS;
                    break;
                }

                case FAILED:
                    mTextView.setText(R.string.ba_manzero_calibration_failed);
                    mFooterInfo = FOOTER_INFO_FAILED;
                    break;
            }
            refreshFooter("man-zero");
        }

        mLastStdManualZeroProcessorState = stdManualZeroProcessorState;
    }

    @Nullable
    private StdManualZeroProcessor getProcessor() {
        // The sensor is looked up each time instead of being cached; null means no sensor with
        // that id is known.
        StdSensor stdSensor = StdSensorManager.get().getSensor(sensorId());
        if (stdSensor != null) {
            StdManualZeroProcessor stdManualZeroProcessor = stdSensor.getProcessor(StdManualZeroProcessor.class);
            return stdManualZeroProcessor;
        }
        return null;
    }

    private int sensorId() {
        return getArgumentsNonNull().getInt(ARG_SENSOR_ID);
    }
}
