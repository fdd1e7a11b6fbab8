/*
 * Runs a calibration and shows its progress and result. onCreate gets the RunCalibration
 * capability from the host activity, registers a listener, stops any calibration already in
 * progress, then starts a new one. It uses the activity's speed provider if there is one, and the
 * default start otherwise. Each progress callback appends the reference, current and calibrated
 * speeds to three lists and redraws. refreshView shows progress and two error bars, colored green
 * to red, for the uncalibrated and the calibrated speed compared with the reference. After
 * calibration stops, the result panel appears. onDestroy unregisters the listener.
 */
package com.ralrevio.support.calibration;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.util.ValueList;
import com.ralrevio.support.R;

public class RunCalibrationFragmentExec extends Fragment {

    private static final Logger L = new Logger("RunCalibrationFragmentExec");

    private static final float DEFAULT_MAX_ERROR_MPS = 1.4f; // ~ 3 mph

    /**
     * Full-width scale for both error bars. It only grows, and only from the uncalibrated error,
     * so the first bar never goes past full width.
     */
    private float mMaxErrorMps = DEFAULT_MAX_ERROR_MPS;

    /**
     * Each list gets a value only when its speed is non-null, so the three lists can differ in
     * length.
     */
    private final ValueList mAllCalibratedSpeedsMps = new ValueList();
    private final ValueList mAllCurrentSpeedsMps = new ValueList();
    private final ValueList mAllReferenceSpeedsMps = new ValueList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.run_calib_fragment_exec, container, false);

        view.findViewById(R.id.rcfe_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }

        });

        // Bars stay hidden but keep their space until speed data arrives; the result panel takes
        // no space until calibration ends.
        view.findViewById(R.id.rcfe_accuracy1).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.rcfe_accuracy2).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.rcfe_result_layout).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Turns speed errors into bar widths and colors. Example with the default 1.4 scale: reference
     * 3.0 and current 3.7 give an error of 0.7 and a fraction of 0.5, which is half width and a
     * red/green mix of 127/128. A calibrated speed of 3.1 gives about 0.07, which is almost fully
     * green.
     */
    private void refreshAccuracyView(View view, Double referenceMps, Double currentMps, Double calibratedMps) {
        L.i("refreshAccuracyView", referenceMps, currentMps, calibratedMps);

        final View accuracy1View = view.findViewById(R.id.rcfe_accuracy1);
        final View accuracy2View = view.findViewById(R.id.rcfe_accuracy2);

        // Without both the reference and the current mean, both bars are hidden, even if a
        // calibrated mean exists.
        if (referenceMps == null || currentMps == null) {
            accuracy1View.setVisibility(View.GONE);
            accuracy2View.setVisibility(View.GONE);

        } else {
            double eCurrentMps = Math.abs(currentMps - referenceMps);

            // Example: an error of 2.0 against the 1.4 scale raises the scale to 2.0, so this bar
            // is drawn full and red.
            if (eCurrentMps > mMaxErrorMps)
                mMaxErrorMps = (float) eCurrentMps;

            float fCurrentMps = (float) eCurrentMps / mMaxErrorMps;

            int argb1 = getAccuracyColor(fCurrentMps);

            accuracy1View.setBackgroundColor(argb1);
            scaleX(accuracy1View, fCurrentMps);
            fadeIn(1.0f, true, accuracy1View);

            if (calibratedMps != null) {
                double eCalibMps = Math.abs(calibratedMps - referenceMps);

                // Clamped because the scale follows only the uncalibrated error, so the calibrated
                // error can be larger than it.
                float fCalibMps = Math.min(1.0f, (float) eCalibMps / mMaxErrorMps);

                int argb2 = getAccuracyColor(fCalibMps);

                accuracy2View.setBackgroundColor(argb2);
                scaleX(accuracy2View, fCalibMps);
                fadeIn(1.0f, true, accuracy2View);
            }
        }
    }

    private void refreshView() {
        View view = getView();
        if (view == null) {
            L.e("refreshView getView() returned null");
            return;
        }

        // The host activity must implement IRunCalibrationActivity, or this cast throws.
        final RunCalibration runCalibration = ((IRunCalibrationActivity)getActivity()).getRunCalibrationCapability();
        if (runCalibration == null) {
            L.e("refreshView getRunAutoCalibrationCapability() returned null");
            return;
        }

        final boolean running = runCalibration.isCalibrating();

        view.findViewById(R.id.rcfe_working).setVisibility(running ? View.VISIBLE : View.INVISIBLE);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.rcfe_progress);
        final TextView progressText = (TextView) view.findViewById(R.id.rcfe_progress_text);

        if (running) {
            final int progress = runCalibration.getProgress();

            // Zero progress shows an indeterminate bar and the waiting text instead of a
            // percentage.
            if (progress > 0) {
                progressBar.setProgress(progress);
                progressBar.setIndeterminate(false);
                progressText.setText(progress + "%");

            } else {
                progressBar.setIndeterminate(true);
                progressText.setText(R.string.calib_exec_status_waiting);

            }
        } else {
            progressBar.setProgress(100);
            progressBar.setIndeterminate(false);
            progressText.setText(R.string.calib_exec_status_done);
        }

        // While running, means of the tail of each list drive the bars; after stopping, getMean
        // with different arguments gives the final bars.
        if (running) {
            refreshAccuracyView(
                    view,
                    mAllReferenceSpeedsMps.getMeanTail(5, 1, 1),
                    mAllCurrentSpeedsMps.getMeanTail(5, 1, 1),
                    mAllCalibratedSpeedsMps.getMeanTail(5, 1, 1));

        } else {
            refreshAccuracyView(
                    view,
                    mAllReferenceSpeedsMps.getMean(40, 10, 10),
                    mAllCurrentSpeedsMps.getMean(40, 10, 10),
                    mAllCalibratedSpeedsMps.getMean(40, 10, 10));
        }

        final View resultView = view.findViewById(R.id.rcfe_result_layout);
        if (running) {
            resultView.setVisibility(View.GONE);

        } else {
            fadeIn(1.0f, true, resultView);

            // The result panel is shown even when no result is available; in that case its text is
            // left unchanged.
            final RunCalibration.Result result = runCalibration.getLastCalibrationResult();

            if (result != null) {
                final TextView statusView = (TextView)view.findViewById(R.id.rcfe_result_title);
                final TextView descView   = (TextView)view.findViewById(R.id.rcfe_result_desc);

                descView.setText(RunCalibrationResourceMapper.getStringId(getActivity(), result));

                if (result.success())
                    statusView.setText(R.string.calib_exec_result_title_ok);
                else
                    statusView.setText(R.string.calib_exec_result_title_failed);
            } else {
                L.e("refreshView getLastAutoCalibrationResult() returned null");
            }
        }
    }

    /**
     * Progress, start and stop callbacks all redraw. onCalibrationSent only logs, and the get and
     * reset callbacks do nothing.
     */
    private final RunCalibration.Listener mRunCalibrationListener = new RunCalibration.Listener() {

        @Override
        public void onCalibrationStarted() {
            L.i("mRunCalibrationListener onCalibrationStarted");
            refreshView();
        }

        @Override
        public void onCalibrationStopped(RunCalibration.Result result) {
            L.i("mRunCalibrationListener onCalibrationStopped", result);
            refreshView();
        }

        @Override
        public void onCalibrationProgress(int percentDone, Speed reference, Speed current, Speed calibrated) {
            L.i("mRunCalibrationListener onCalibrationProgress", percentDone, "ref=", reference, "act=", current, "cal=", calibrated);
            if (reference != null) mAllReferenceSpeedsMps.add(reference.asMetersPerSecond());
            if (current   != null) mAllCurrentSpeedsMps  .add(current  .asMetersPerSecond());
            if (calibrated!= null) mAllCalibratedSpeedsMps.add(calibrated.asMetersPerSecond());

            refreshView();
        }

        @Override
        public void onCalibrationSent(ActivityControl.CalibrationData calibrationData) {
            L.i("mRunCalibrationListener onCalibrationSent", calibrationData);
        }

        @Override
        public void onGetCalibration(boolean success, ActivityControl.CalibrationData calibrationData) {
        }

        @Override
        public void onResetCalibration(boolean success) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.i("onCreate");
        super.onCreate(savedInstanceState);

        // With no capability there is nothing to run, so the activity is closed.
        final RunCalibration runCalibration = ((IRunCalibrationActivity)getActivity()).getRunCalibrationCapability();
        if (runCalibration == null) {
            getActivity().finish();
            return;
        }

        // Registered before starting, so the start callback reaches this fragment.
        runCalibration.addListener(mRunCalibrationListener);

        // A calibration already in progress is stopped so that the new run begins fresh.
        if (runCalibration.isCalibrating()) {
            L.e("onCreate already started, stopping");
            runCalibration.stopAutoCalibration();
        }

        final SpeedProvider speedProvider = ((IRunCalibrationActivity)getActivity()).getSpeedProvider();

        if (speedProvider != null) {
            L.i("onCreate startAutoCalibration custom speed provider");
            runCalibration.startAutoCalibration(speedProvider);

        } else {
            L.i("onCreate startAutoCalibration GPS provider");
            runCalibration.startAutoCalibration();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the capability from calling back into a destroyed fragment.
        final RunCalibration runCalibration = ((IRunCalibrationActivity)getActivity()).getRunCalibrationCapability();
        if (runCalibration != null) {
            runCalibration.removeListener(mRunCalibrationListener);
        }
        super.onDestroy();
    }

    /**
     * Maps an error fraction to a color: 0 is pure green, 1 or more is pure red, and values in
     * between mix red and green linearly.
     */
    static private int getAccuracyColor(float p) {
        int r = (int)(255 * Math.min(1.0f, p));
        int g = 255 - r;
        int b = 0;
        return Color.rgb(r, g, b);

    }

    /**
     * Makes each view visible at once, then animates all of their alphas together to the target;
     * with animate false the change is immediate.
     */
    static private void fadeIn(float alpha, boolean animate, View ... views) {
        final ObjectAnimator[] animators = new ObjectAnimator[views.length];

        for (int i = 0; i < views.length; ++i) {
            final View view = views[i];
            view.setVisibility(View.VISIBLE);
            animators[i] = ObjectAnimator.ofFloat(view, "alpha", alpha);
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);

        if (!animate) {
            animatorSet.setDuration(0); // Must be called before start
        }

        animatorSet.start();
    }

    /**
     * Animates the view's horizontal scale to p, so the bar's width shows the error fraction.
     */
    private void scaleX(View view, float p) {
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "scaleX", p);
        objectAnimator.start();
    }

}
