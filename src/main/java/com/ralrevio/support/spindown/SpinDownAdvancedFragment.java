/*
 * Runs a two-stage spin-down calibration on a connected sensor and shows its progress and results.
 * A Poller started in onResume and the SpinDownAdvanced listener both lead into refreshView.
 * refreshView moves to the main thread and redraws the screen from the capability's current state,
 * plus the results and failure code that the listener stored. The first refresh that finds the
 * capability READY with nothing stored calls startSpindown, and onPause aborts the run and
 * unregisters the listener. When the brake factor arrives, the completion time is written to
 * shared preferences, and the static helpers read it to decide whether a new spin-down is due.
 */
package com.ralrevio.support.spindown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.parse.ParseSpindownResult;
import com.ralrevio.support.view.AnimationHelper;
import com.ralrevio.support.view.ViewHelper;
import com.ralrevio.support.view.Widget;

import java.text.DecimalFormat;

/**
 * The host activity must implement ISpinDownAdvancedActivity. The outcome fields below are cleared
 * by startSpindown before each start, so refreshView can tell an idle READY state from a finished
 * or failed one.
 */
public class SpinDownAdvancedFragment extends StdFragment {

    @NonNull
    private static final Logger L = new Logger("SpinDownAdvancedFragment");

    /**
     * The target is cached in mph. The progress bars use its int truncation as their maximum and
     * always work in mph, even when the speed readout is metric.
     */
    private static final double SPINUP_TARGET_SPEED_MPH = SpinDownAdvanced.SPINUP_TARGET_SPEED.asMph();

    /**
     * One-decimal format for stage times and temperatures. Use it only through formatDF1.
     */
    private static final DecimalFormat DF1 = new DecimalFormat("0.0");

    /**
     * Two-decimal format for the brake factor. Use it only through formatDF2.
     */
    private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    /**
     * Set by onSpindownFailed and cleared by startSpindown. While it is non-null in READY,
     * refreshView shows the failure screen and never auto-starts a new run.
     */
    private SpinDownAdvanced.ErrorCode mFailedError = null;

    /**
     * Last value from onBrakeFactorCalculated. It is shown in the success summary and attached to
     * both uploaded records.
     */
    private double mBrakeFactor;

    /**
     * Set by onBrakeOffSpindownComplete. The success screen needs both this and mBrakeOnResult to
     * be non-null.
     */
    private SpinDownAdvanced.SpinDownResult mBrakeOffResult;

    /**
     * Counterpart of mBrakeOffResult for the braked stage, set by onBrakeOnSpindownComplete.
     */
    private SpinDownAdvanced.SpinDownResult mBrakeOnResult;

    /**
     * Calls refreshView on each tick so the speed and countdown update between listener events. It
     * runs from onResume to onPause, is stopped on the failure screen and is restarted by Try
     * Again.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "SpinDownAdvancedFragment") {
        @Override
        protected void onPoll() {
            refreshView();
        }
    };

    /**
     * Created in onCreateView. refreshView can dereference it because it returns earlier whenever
     * getView is null.
     */
    @Nullable
    private ViewHelper mViewHelper;

    // In case we want to try again on error
    private boolean mWarmingup = true;

    /**
     * Does only static setup. No spin-down starts here; that happens on the first poll after
     * onResume.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.spindown_advanced_fragment, container, false);

        mViewHelper = new ViewHelper(mainView);

        boolean isMetric = getParent().isMetric();

        Widget speedView = (Widget) mViewHelper.findNonNull(R.id.sf_speed);
        // Units are set here and again on every refresh, so a change in the host's metric setting
        // shows on the next poll.
        speedView.setUnits(isMetric ? "kph" : "mph");
        ((ProgressBar) mViewHelper.findNonNull(R.id.sf_spinup_bar)).setMax((int) SPINUP_TARGET_SPEED_MPH);
        ((ProgressBar) mViewHelper.findNonNull(R.id.sf_spindown_bar)).setMax((int) SPINUP_TARGET_SPEED_MPH);

        // Progress texts start blank until a spin stage writes them.
        mViewHelper.setText(R.id.sf_spinup_text, "");
        mViewHelper.setText(R.id.sf_spindown_text, "");

        ProgressBar warmupBar = (ProgressBar) mViewHelper.findNonNull(R.id.sf_warmup_bar);
        // The warm-up bar counts whole seconds, so its maximum is the warm-up duration truncated
        // to seconds.
        warmupBar.setMax((int) SpinDownAdvanced.WARM_UP_DURATION.asSeconds());

        // The stop-pedalling banner, result panel and spin panel start hidden. The spin-down
        // branches rely on the banner being hidden at first to trigger its scale-in animation.
        mViewHelper.setVisibility(View.GONE, R.id.sf_stop_pedalling, R.id.sf_success_layout);
        mViewHelper.setVisibility(View.GONE, R.id.sf_spindnup_layout);

        // The listeners are fields defined further down. Instance initialisers have already run by
        // the time onCreateView is called, so they are non-null here.
        mViewHelper.setOnClickListener(R.id.sf_failed_tryagain, mTryAgainListener);
        mViewHelper.setOnClickListener(R.id.sf_success_close, mCloseListener);
        mViewHelper.setOnClickListener(R.id.sf_gotit, mGotItListener);

        return mainView;
    }

    /**
     * Starts a run with or without warm-up. Stored results and any failure are cleared first so
     * refreshView stops showing the previous outcome. The listener is registered only after the
     * capability accepts the start. If the capability is missing or refuses, the host activity is
     * finished.
     */
    private void startSpindown(boolean warmingup) {
        SpinDownAdvanced spinDownAdvanced = spinDownAdvanced();
        if (spinDownAdvanced != null) {
            mFailedError = null;
            mBrakeOffResult = null;
            mBrakeOnResult = null;

            if (spinDownAdvanced.startSpindown(warmingup)) {
                L.i("startSpindown startSpindown OK");
                spinDownAdvanced.addListener(mSpinDownAdvancedListener);
            } else {
                L.e("startSpindown startSpindown FAILED");
                getActivityNonNull().finish();
            }
        } else {
            L.e("startSpindown spinDownAdvanced() returned null");
            getActivityNonNull().finish();
        }
    }

    /**
     * Leaving the screen cancels any run in progress: polling stops, the spin-down is aborted and
     * the listener is removed, so no more callbacks reach this fragment.
     */
    @Override
    public void onPause() {
        L.i("onPause");
        super.onPause();

        mPoller.stop();
        SpinDownAdvanced spinDownAdvanced = spinDownAdvanced();
        if (spinDownAdvanced != null) {
            spinDownAdvanced.abortSpindown();
            spinDownAdvanced.removeListener(mSpinDownAdvancedListener);
        }
    }

    /**
     * Restarting the poller is what starts a run. The first tick that finds the capability READY
     * with nothing stored calls startSpindown(true).
     */
    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();

        mPoller.start();
    }

    //
    // Internal
    //

    @NonNull
    private ISpinDownAdvancedActivity getParent() {
        // Throws ClassCastException if the hosting activity does not implement
        // ISpinDownAdvancedActivity.
        return (ISpinDownAdvancedActivity) getActivityNonNull();
    }

    @Nullable
    private SensorConnection getSensorConnection() {
        // Null when the host has no connection. Callers then draw nothing or finish.
        return getParent().getSensorConnection();
    }

    /**
     * Callable from any thread; the poller, every listener callback and its own reposted call all
     * use it. It passes a chain of guards that each log and return, fetches every view once, then
     * switches on the state to set visibility and text for that state alone.
     */
    public void refreshView() {
        Activity activity = getActivity();
        if (activity == null) {
            L.e("refreshView getActivity() returned null");
            return;
        }

        // A thread with no Looper gets null here. Such calls return without redrawing rather than
        // posting to the main thread.
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            L.e("refreshView Looper.myLooper() returned null");
            return;
        }

        // View work must run on the main thread, so an off-main call posts itself there and
        // returns. The reposted call repeats every guard, because the fragment may have detached
        // in the meantime.
        if (!myLooper.equals(Looper.getMainLooper())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();

                }
            });
            return;
        }

        final View view = getView();
        if (view == null) {
            L.e("refreshView getView() returned null");
            return;
        }

        final SensorConnection sensorConnection = getSensorConnection();
        if (sensorConnection == null) {
            L.e("refreshView getSensorConnection() returned null");
            return;
        }

        // A lost connection is only logged. Drawing continues with whatever the capability
        // reports.
        if (!sensorConnection.isConnected())
            L.e("refreshView connection lost");

        final SpinDownAdvanced spinDownAdvanced = spinDownAdvanced();
        if (spinDownAdvanced == null) {
            L.e("refreshView SpinDown capability not found");
            return;
        }

        SpinDownAdvanced.State spindownState = spinDownAdvanced.getSpindownState();

        // READY with no results and no failure means no run has happened yet, so one is started
        // and the method returns; the next tick or callback draws the new state. The literal true
        // means the first run always warms up, while mWarmingup applies only to Try Again.
        if ((spindownState == SpinDownAdvanced.State.READY) && (mBrakeOffResult == null) && (mBrakeOnResult == null) && (mFailedError == null)) {
            L.i("refreshView starting spindown");
            startSpindown(true);
            return;
        }

        final Resources resources = activity.getResources();

        // A missing speed is shown as zero rather than skipping the redraw.
        Speed currentBikeSpeed = spinDownAdvanced.getCurrentBikeSpeed();
        if (currentBikeSpeed == null) {
            L.w("refreshView getCurrentBikeSpeed() returned null");
            currentBikeSpeed = Speed.ZERO;
        }

        final boolean isMetric = getParent().isMetric();

        Widget speedView = (Widget) mViewHelper.findNonNull(R.id.sf_speed);
        speedView.setUnits(isMetric ? "kph" : "mph");
        speedView.setValue(currentBikeSpeed.format(isMetric ? "[KPH1]" : "[MPH1]"));

        // The bar values below use mph whatever isMetric says, to match the bars' mph-based
        // maximum.
        final double mph = currentBikeSpeed.asMph();

        TextView phaseTV = (TextView) mViewHelper.findNonNull(R.id.sf_phase);
        TextView descTV = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_description);

        LinearLayout warmupLayout = (LinearLayout) mViewHelper.findNonNull(R.id.sf_warmup_layout);
        ProgressBar warmupBar = (ProgressBar) mViewHelper.findNonNull(R.id.sf_warmup_bar);
        TextView warmupText = (TextView) mViewHelper.findNonNull(R.id.sf_warmup_text);

        LinearLayout spinupLayout = (LinearLayout) mViewHelper.findNonNull(R.id.sf_spindnup_layout);

        Button tryAgainButton = (Button) mViewHelper.findNonNull(R.id.sf_failed_tryagain);

        ProgressBar spinupBar = (ProgressBar) mViewHelper.findNonNull(R.id.sf_spinup_bar);
        ProgressBar spindownBar = (ProgressBar) mViewHelper.findNonNull(R.id.sf_spindown_bar);
        TextView spinupText = (TextView) mViewHelper.findNonNull(R.id.sf_spinup_text);
        TextView spindownText = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_text);

        TextView stopPedalling = (TextView) mViewHelper.findNonNull(R.id.sf_stop_pedalling);

        View successLayout = mViewHelper.findNonNull(R.id.sf_success_layout);
        View working = mViewHelper.findNonNull(R.id.sf_working);
        TextView successText = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_results_summary);
        TextView errorDescTV = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_results_error);
        TextView resultsSD1 = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_results_details_sd1);
        TextView resultsSD2 = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_results_details_sd2);
        TextView resultsBF = (TextView) mViewHelper.findNonNull(R.id.sf_spindown_results_details_bf);

        // A null state leaves the screen as last drawn. The views above were still looked up,
        // which has no visible effect.
        if (spindownState == null)
            return;

        switch (spindownState) {
            // Only the warm-up panel is visible. The bar fills as time passes: with a 300 s
            // warm-up and 120 s remaining, progress is 300 - 120 = 180 of 300. A null remaining
            // time counts as zero, so the bar shows full.
            case WARMING_UP: {
                speedView.setVisibility(View.VISIBLE);
                working.setVisibility(View.VISIBLE);
                warmupLayout.setVisibility(View.VISIBLE);
                spinupLayout.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                phaseTV.setVisibility(View.VISIBLE);
                descTV.setVisibility(View.VISIBLE);
                phaseTV.setText(getString(R.string.str_spindown_advanced_phase_warmup));
                descTV.setText(getString(R.string.str_spindown_advanced_fragment_desc_warmup));
                stopPedalling.setText(R.string.str_spindown_popup_stop_pedalling);
                stopPedalling.setBackgroundColor(resources.getColor(R.color.color_red1));

                TimePeriod timeRemaining = spinDownAdvanced.getWarmupTimeRemaining();
                if (timeRemaining == null) {
                    timeRemaining = TimePeriod.ZERO;
                }

                warmupBar.setProgress((int) (SpinDownAdvanced.WARM_UP_DURATION.asSeconds() - timeRemaining.asSeconds()));
                warmupText.setText(timeRemaining.format("[m]:[ss]"));
                break;
            }

            // Stage one spin-up. The speed readout and spin-up bar follow the current speed, and
            // the spin-down bar is reset to zero with a waiting text. The banner is hidden here,
            // so the following spin-down state sees it as not visible and animates it in.
            case BRAKE_OFF_SPINUP:
                speedView.setVisibility(View.VISIBLE);
                working.setVisibility(View.VISIBLE);
                warmupLayout.setVisibility(View.GONE);
                spinupLayout.setVisibility(View.VISIBLE);
                tryAgainButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                phaseTV.setVisibility(View.VISIBLE);
                descTV.setVisibility(View.VISIBLE);
                phaseTV.setText(getString(R.string.str_spindown_advanced_phase_spindown_one));
                descTV.setText(getString(R.string.str_spindown_advanced_fragment_desc_spinup));
                stopPedalling.setVisibility(View.GONE);
                spinupBar.setProgress((int) Math.round(mph));
                spinupText.setText(getString(R.string.str_spindown_waiting_for_speed));
                spindownBar.setProgress(0);
                spindownText.setText(getString(R.string.str_spindown_waiting_for_speed));
                stopPedalling.setText(R.string.str_spindown_popup_stop_pedalling);
                stopPedalling.setBackgroundColor(resources.getColor(R.color.color_red1));
                break;

            // Same layout as the stage-one spin-up; only the phase text differs, naming stage two.
            case BRAKE_ON_SPINUP:
                speedView.setVisibility(View.VISIBLE);
                working.setVisibility(View.VISIBLE);
                warmupLayout.setVisibility(View.GONE);
                spinupLayout.setVisibility(View.VISIBLE);
                tryAgainButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                phaseTV.setVisibility(View.VISIBLE);
                descTV.setVisibility(View.VISIBLE);
                phaseTV.setText(getString(R.string.str_spindown_advanced_phase_spindown_two));
                descTV.setText(getString(R.string.str_spindown_advanced_fragment_desc_spinup));
                stopPedalling.setVisibility(View.GONE);
                spinupBar.setProgress((int) Math.round(mph));
                spinupText.setText(getString(R.string.str_spindown_waiting_for_speed));
                spindownBar.setProgress(0);
                spindownText.setText(getString(R.string.str_spindown_waiting_for_speed));
                stopPedalling.setText(R.string.str_spindown_popup_stop_pedalling);
                stopPedalling.setBackgroundColor(resources.getColor(R.color.color_red1));
                break;

            case BRAKE_OFF_SPINDOWN:
                // The banner is animated only on the first refresh of this state, while it is
                // still hidden. Later polls find it visible and leave it alone, so the bounce does
                // not restart on every tick. It is scaled to zero first so the animation grows it
                // from nothing.
                if (stopPedalling.getVisibility() != View.VISIBLE) {
                    stopPedalling.setScaleX(0.0f);
                    stopPedalling.setScaleY(0.0f);
                    AnimationHelper.scaleInBounce(true, stopPedalling);
                }

                speedView.setVisibility(View.GONE);
                working.setVisibility(View.VISIBLE);
                warmupLayout.setVisibility(View.GONE);
                spinupLayout.setVisibility(View.VISIBLE);
                tryAgainButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                phaseTV.setVisibility(View.VISIBLE);
                descTV.setVisibility(View.VISIBLE);
                phaseTV.setText(getString(R.string.str_spindown_advanced_phase_spindown_one));
                descTV.setText(getString(R.string.str_spindown_advanced_fragment_desc_spindown));
                stopPedalling.setVisibility(View.VISIBLE);
                spinupBar.setProgress((int) SPINUP_TARGET_SPEED_MPH);
                spinupText.setText(getString(R.string.str_spindown_done));
                // The spin-down bar fills as the speed falls. With a 20 mph target and 5 mph now,
                // progress is round(20 - 5) = 15 of 20. The spin-up bar is pinned at its maximum
                // to show that stage as done, and the speed readout is hidden.
                spindownBar.setProgress((int) Math.round(SPINUP_TARGET_SPEED_MPH - mph));
                spindownText.setText(getString(R.string.str_spindown_coasting_down));
                stopPedalling.setText(R.string.str_spindown_popup_stop_pedalling);
                stopPedalling.setBackgroundColor(resources.getColor(R.color.color_red1));
                break;

            // Drawn the same as BRAKE_OFF_SPINDOWN, but with the stage-two phase text.
            case BRAKE_ON_SPINDOWN:
                if (stopPedalling.getVisibility() != View.VISIBLE) {
                    stopPedalling.setScaleX(0.0f);
                    stopPedalling.setScaleY(0.0f);
                    AnimationHelper.scaleInBounce(true, stopPedalling);
                }

                speedView.setVisibility(View.GONE);
                working.setVisibility(View.VISIBLE);
                warmupLayout.setVisibility(View.GONE);
                spinupLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
                phaseTV.setVisibility(View.VISIBLE);
                descTV.setVisibility(View.VISIBLE);
                phaseTV.setText(getString(R.string.str_spindown_advanced_phase_spindown_two));
                descTV.setText(getString(R.string.str_spindown_advanced_fragment_desc_spindown));
                stopPedalling.setVisibility(View.VISIBLE);
                spinupBar.setProgress((int) SPINUP_TARGET_SPEED_MPH);
                spinupText.setText(getString(R.string.str_spindown_done));
                spindownBar.setProgress((int) Math.round(SPINUP_TARGET_SPEED_MPH - mph));
                spindownText.setText(getString(R.string.str_spindown_coasting_down));
                tryAgainButton.setVisibility(View.GONE);
                stopPedalling.setText(R.string.str_spindown_popup_stop_pedalling);
                stopPedalling.setBackgroundColor(resources.getColor(R.color.color_red1));
                break;

            // Only the phase, the description and the working indicator stay visible. The speed,
            // banner, spin panel, results and Try Again are hidden.
            case FINALIZING: {
                speedView.setVisibility(View.GONE);
                working.setVisibility(View.VISIBLE);
                warmupLayout.setVisibility(View.GONE);
                spinupLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                phaseTV.setVisibility(View.VISIBLE);
                descTV.setVisibility(View.VISIBLE);
                stopPedalling.setText(R.string.str_spindown_popup_stop_pedalling);
                phaseTV.setText(getString(R.string.str_spindown_advanced_phase_finalizing));
                descTV.setText(getString(R.string.str_spindown_advanced_fragment_desc_finalizing));
                speedView.setVisibility(View.GONE);
                stopPedalling.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                break;
            }

            // READY is both the idle state and the end state, and the stored fields decide which
            // screen it shows. A stored failure wins over stored results. The case with nothing
            // stored was already handled by the auto-start check above.
            case READY: {
                if (mFailedError != null) {
                    // INVISIBLE rather than GONE keeps the space of the working indicator in the
                    // layout.
                    working.setVisibility(View.INVISIBLE);
                    speedView.setVisibility(View.GONE);
                    phaseTV.setVisibility(View.GONE);
                    descTV.setVisibility(View.GONE);
                    spinupLayout.setVisibility(View.GONE);
                    spinupBar.setProgress((int) SPINUP_TARGET_SPEED_MPH);
                    spinupText.setText(getString(R.string.str_spindown_done));
                    spindownBar.setProgress((int) SPINUP_TARGET_SPEED_MPH);
                    spindownText.setText(getString(R.string.str_spindown_done));
                    successLayout.setVisibility(View.VISIBLE);
                    successText.setText(R.string.str_spindown_summary_desc_fail);
                    resultsSD1.setVisibility(View.GONE);
                    resultsSD2.setVisibility(View.GONE);
                    resultsBF.setVisibility(View.GONE);
                    stopPedalling.setText(R.string.str_spindown_popup_fail);
                    stopPedalling.setBackgroundColor(resources.getColor(R.color.color_red1));
                    // Polling stops so the failure screen stays as drawn until Try Again restarts
                    // the poller. A tick would not auto-start anyway, because mFailedError is
                    // non-null.
                    mPoller.stop();

                    // The error code picks the description text and whether Try Again repeats the
                    // warm-up. Failures to start the warm-up, or getting no data, keep the
                    // warm-up; later-stage failures skip it. The brake request and response
                    // failures set no text, so the description keeps whatever it showed before.
                    // Codes not listed leave mWarmingup unchanged.
                    switch (mFailedError) {
                        case KICKR_NOT_PROVIDING_DATA:
                        case START_WARMUP_REQUEST_FAILED:
                        case START_WARMUP_RSP_TIMEOUT:
                        case START_WARMUP_RSP_FAILED:
                            // Resume warmup
                            mWarmingup = true;
                            errorDescTV.setText(R.string.str_spindown_summary_desc_fail_unexpected);
                            break;

                        case START_BRAKE_OFF_REQUEST_FAILED:
                        case START_BRAKE_ON_REQUEST_FAILED:
                        case SET_BRAKE_STRENGTH_REQUEST_FAILED:
                        case START_BRAKE_OFF_RSP_FAILED:
                        case START_BRAKE_ON_RSP_FAILED:
                        case SET_BRAKE_STRENGTH_RSP_FAILED:
                        case READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED:
                        case READ_BRAKE_MODEL_STRENGTH_RSP_FAILED:
                            // Skip warmup on retry
                            mWarmingup = false;
                            break;

                        case START_BRAKE_OFF_RSP_TIMEOUT:
                        case START_BRAKE_ON_RSP_TIMEOUT:
                        case SET_BRAKE_STRENGTH_RSP_TIMEOUT:
                        case BRAKE_OFF_SPINUP_TIMEOUT:
                        case BRAKE_ON_SPINUP_TIMEOUT:
                        case BRAKE_OFF_SPINDOWN_TIMEOUT:
                        case BRAKE_ON_SPINDOWN_TIMEOUT:
                            mWarmingup = false;
                            errorDescTV.setText(R.string.str_spindown_summary_desc_fail_timeout);
                            break;

                        case CONTINUED_SPEEDUP_DURING_SPINDOWN:
                            mWarmingup = false;
                            errorDescTV.setText(R.string.str_spindown_summary_desc_fail_spindown);
                            break;

                        case ABORTED:
                            mWarmingup = false;
                            errorDescTV.setText(R.string.str_spindown_summary_desc_fail_aborted);
                            break;

                        default:
                            break;
                    }
                    // Try Again is shown for every failure code, including those the inner switch
                    // does not list.
                    tryAgainButton.setVisibility(View.VISIBLE);

                } else if ((mBrakeOffResult != null) && (mBrakeOnResult != null)) {
                    warmupLayout.setVisibility(View.GONE);
                    spinupLayout.setVisibility(View.GONE);
                    phaseTV.setVisibility(View.GONE);
                    descTV.setVisibility(View.GONE);
                    working.setVisibility(View.INVISIBLE);
                    speedView.setVisibility(View.GONE);
                    spinupBar.setProgress((int) SPINUP_TARGET_SPEED_MPH);
                    spinupText.setText(getString(R.string.str_spindown_done));
                    spindownBar.setProgress((int) SPINUP_TARGET_SPEED_MPH);
                    spindownText.setText(getString(R.string.str_spindown_done));
                    successLayout.setVisibility(View.VISIBLE);
                    stopPedalling.setText(R.string.str_spindown_popup_ok);
                    stopPedalling.setBackgroundColor(resources.getColor(R.color.wahoo_blue));

                    // Each stage line shows its time and temperature to one decimal; for example,
                    // a result time of 12.345 becomes "12.3". Labels and units come from string
                    // resources.
                    String details1 =
                            resources.getString(R.string.str_spindown_advanced_phase_spindown_one) + "\n" +
                                    resources.getString(R.string.str_spindown_result_time) + ": " +
                                    formatDF1(mBrakeOffResult.getResultTime()) + " " +
                                    resources.getString(R.string.str_spindown_result_time_units) + "\n" +
                                    resources.getString(R.string.str_spindown_result_temp) + ": " +
                                    formatDF1(mBrakeOffResult.getResultTemp()) + " " +
                                    resources.getString(R.string.str_spindown_result_temp_units);

                    String details2 =
                            resources.getString(R.string.str_spindown_advanced_phase_spindown_two) + "\n" +
                                    resources.getString(R.string.str_spindown_result_time) + ": " +
                                    formatDF1(mBrakeOnResult.getResultTime()) + " " +
                                    resources.getString(R.string.str_spindown_result_time_units) + "\n" +
                                    resources.getString(R.string.str_spindown_result_temp) + ": " +
                                    formatDF1(mBrakeOnResult.getResultTemp()) + " " +
                                    resources.getString(R.string.str_spindown_result_temp_units);

                    // The brake factor is shown to two decimals, so 1.5 becomes "1.50".
                    String details3 =
                            getString(R.string.str_spindown_advanced_bf) + ": " + formatDF2(mBrakeFactor);

                    successText.setText(R.string.str_spindown_summary_desc_ok);
                    resultsSD1.setText(details1);
                    resultsSD2.setText(details2);
                    resultsBF.setText(details3);
                    resultsSD1.setVisibility(View.VISIBLE);
                    resultsSD2.setVisibility(View.VISIBLE);
                    resultsBF.setVisibility(View.VISIBLE);
                    tryAgainButton.setVisibility(View.GONE);

                } else {
                    // Reached with exactly one stage result and no failure. The screen is left
                    // unchanged apart from this log.
                    L.e("refreshView unexpected missing results in READY");
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Looks the capability up on every call instead of caching it, so it always reflects the
     * host's current connection. It returns null when there is no connection.
     */
    @Nullable
    private SpinDownAdvanced spinDownAdvanced() {
        SensorConnection sensorConnection = getSensorConnection();
        if (sensorConnection != null) {
            return (SpinDownAdvanced) sensorConnection.getCurrentCapability(Capability.CapabilityType.SpinDownAdvanced);
        }
        return null;
    }

    /**
     * Shows a Yes/Cancel dialog. Yes dismisses it and then runs runIfConfirmed; Cancel, or backing
     * out since the dialog is cancelable, only dismisses. If the context has no resources, no
     * dialog is shown and the runnable never runs.
     */
    public static void confirmSpindownExit(@NonNull final Context context, @NonNull final Runnable runIfConfirmed) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        Resources resources = context.getResources();

        if (resources == null) {
            L.e("confirmSpindownExit Resources are null");
            return;
        }

        dlgAlert.setTitle(resources.getString(R.string.dlg_spindown_confirm_exit_title));
        dlgAlert.setMessage(resources.getString(R.string.dlg_spindown_confirm_exit_desc));

        dlgAlert.setPositiveButton(resources.getString(R.string.str_spindown_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                runIfConfirmed.run();
            }
        });
        dlgAlert.setCancelable(true);
        dlgAlert.setNegativeButton(resources.getString(R.string.str_spindown_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.create().show();
    }

    /**
     * Reads the completion time that onBrakeFactorCalculated writes, keyed by the connection id.
     * The value 0, the default for a missing key, means no completed spin-down and yields null.
     */
    @Nullable
    public static TimeInstant getLastSpinDownTime(@NonNull Context context, @NonNull ConnectionParams connectionParams) {
        SharedPreferences sharedPrefs = getSpinDownAdvancedPrefs(context);
        if (sharedPrefs == null) {
            L.e("isSpinDownRequired sharedPrefs are null");
            return null;
        }
        long lastSpinDownTimeMs = sharedPrefs.getLong(connectionParams.getId(), 0L);
        if (lastSpinDownTimeMs == 0) {
            return null;
        }
        return TimeInstant.fromMs(lastSpinDownTimeMs);
    }

    /**
     * Only sensors whose parameters list the advanced capability can need a spin-down. Missing
     * preferences or no stored time count as required. Otherwise the time since the last
     * completion is compared with the product's interval: a run stored 10 days ago is due for the
     * one-week product type but not for the others. A clock set back before the stored time gives
     * a negative elapsed time and returns false.
     */
    public static boolean isSpinDownRequired(@NonNull Context context, @NonNull ConnectionParams connectionParams) {
        if (connectionParams.getCapabilities(context).contains(Capability.CapabilityType.SpinDownAdvanced)) {
            SharedPreferences sharedPrefs = getSpinDownAdvancedPrefs(context);
            if (sharedPrefs == null) {
                L.e("isSpinDownRequired sharedPrefs are null");
                return true;
            }
            long lastSpinDownTimeMs = sharedPrefs.getLong(connectionParams.getId(), 0L);
            if (lastSpinDownTimeMs == 0)
                return true;

            long currTimeMs = System.currentTimeMillis();
            long elapsedTimeMs = currTimeMs - lastSpinDownTimeMs;

            ProductType productType = connectionParams.getProductType();
            long requiredIntervalMs = (productType == ProductType.WAHOO_KICKR_SNAP) ?
                    604800000L :    // 1 week in Ms
                    1209600000L;    // 2 weeks in Ms

            return (elapsedTimeMs >= requiredIntervalMs);
        }
        return false;
    }

    /**
     * Written on each completed run and read by getLastSpinDownTime and isSpinDownRequired.
     */
    @Nullable
    private static SharedPreferences getSpinDownAdvancedPrefs(@NonNull Context context) {
        return context.getSharedPreferences("SpinDownAdvancedFragment-SpinDownAdvancedDataStore", Context.MODE_PRIVATE);
    }

    /**
     * Second store that this class only writes, in onBrakeFactorCalculated, on each completed run.
     */
    @Nullable
    private static SharedPreferences getSpinDownPrefs(@NonNull Context context) {
        return context.getSharedPreferences("SpinDownFragment-SpinDownDataStore", Context.MODE_PRIVATE);
    }

    /**
     * DecimalFormat is not thread-safe, so each use locks the shared instance.
     */
    @NonNull
    private static String formatDF1(double d) {
        synchronized (DF1) {
            return DF1.format(d);
        }
    }

    /**
     * Same locking as formatDF1, for the two-decimal format.
     */
    @NonNull
    private static String formatDF2(double d) {
        synchronized (DF2) {
            return DF2.format(d);
        }
    }

    //
    // Listeners
    //

    @NonNull
    private View.OnClickListener mTryAgainListener = new View.OnClickListener() {
        // Restarts the polling that the failure screen stopped. It then starts a run that warms up
        // only if the failure code set mWarmingup to true.
        @Override
        public void onClick(View v) {
            mPoller.start();
            startSpindown(mWarmingup);
        }
    };

    /**
     * Finishing the host activity also triggers onPause, which aborts and unregisters.
     */
    @NonNull
    private View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivityNonNull().finish();
        }
    };

    /**
     * Fades out the explanatory panel; nothing in this class shows it again.
     */
    @NonNull
    private View.OnClickListener mGotItListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnimationHelper.fadeOutGone(mViewHelper.findNonNull(R.id.sf_whatsthis));
        }
    };

    /**
     * Each callback stores its payload in the fields that refreshView reads, then redraws.
     * refreshView handles the switch to the main thread, so it does not matter which thread
     * delivers them.
     */
    private final SpinDownAdvanced.Listener mSpinDownAdvancedListener = new SpinDownAdvanced.Listener() {

        // Final step of a run. mBrakeFactor is stored even if the guards below return. The
        // timestamp is saved only when both stage results are present, so a partial run leaves
        // isSpinDownRequired unchanged. After that, one record per stage, each carrying the brake
        // factor, is saved in the background.
        @Override
        public void onBrakeFactorCalculated(double brakeFactor) {
            L.i("onBrakeFactorCalculated", brakeFactor);

            mBrakeFactor = brakeFactor;

            SensorConnection sensorConnection = getSensorConnection();
            if (sensorConnection == null) {
                L.e("onBrakeFactorCalculated SensorConnection is null");
                return;
            }

            if (mBrakeOnResult == null || mBrakeOffResult == null) {
                L.e("onBrakeFactorCalculated spindown result(s) are null", mBrakeOffResult, mBrakeOnResult);
                return;
            }

            // Time of spindown
            SharedPreferences sharedPrefs = getSpinDownAdvancedPrefs(getActivityNonNull());
            ConnectionParams connectionParams = sensorConnection.getConnectionParams();
            // The same time is written under the connection id in both stores, so
            // getLastSpinDownTime and isSpinDownRequired see the new run.
            sharedPrefs.edit().putLong(connectionParams.getId(), System.currentTimeMillis()).apply();
            sharedPrefs = getSpinDownPrefs(getActivityNonNull());
            sharedPrefs.edit().putLong(connectionParams.getId(), System.currentTimeMillis()).apply();

            Activity activity = getActivityNonNull();
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            // The app label followed by " Android" names the source in the uploaded records. A
            // fallback string resource is used when the application info is null.
            String appName = activity.getString(applicationInfo != null ? applicationInfo.labelRes : R.string.share_site_wahoo) + " Android";

            // Upload to Parse
            final ParseSpindownResult brakeOffResult = new ParseSpindownResult(appName, mBrakeOffResult, mBrakeFactor, 0);
            brakeOffResult.setSensorData(sensorConnection);
            brakeOffResult.saveInBackground();

            final ParseSpindownResult brakeOnResult = new ParseSpindownResult(appName, mBrakeOnResult, mBrakeFactor, 30);
            brakeOnResult.setSensorData(sensorConnection);
            brakeOnResult.saveInBackground();

            refreshView();
        }

        @Override
        public void onBrakeOffSpindownComplete(@NonNull SpinDownAdvanced.SpinDownResult spindownResult) {
            L.i("onBrakeOffSpindownComplete", spindownResult);
            // Storing the result lets the READY branch show the summary once mBrakeOnResult is
            // also set.
            mBrakeOffResult = spindownResult;
            refreshView();
        }

        @Override
        public void onBrakeOnSpindownComplete(@NonNull SpinDownAdvanced.SpinDownResult spindownResult) {
            L.i("onBrakeOnSpindownComplete", spindownResult);
            mBrakeOnResult = spindownResult;
            refreshView();
        }

        @Override
        public void onSpinDownStateChanged(@NonNull SpinDownAdvanced.State newSpinDownState) {
            L.i("onSpinDownStateChanged");
            // The new state itself is not stored; refreshView asks the capability for its current
            // state.
            refreshView();
        }

        @Override
        public void onSpindownFailed(@NonNull SpinDownAdvanced.ErrorCode errorCode) {
            L.e("onSpindownFailed", errorCode);
            // Storing the code makes the READY branch show the failure screen instead of the
            // results or the auto-start.
            mFailedError = errorCode;
            refreshView();
        }
    };

    //
    // ISpinDownAdvancedActivity
    //

    public interface ISpinDownAdvancedActivity {

        /**
         * Whether speeds are shown in kph rather than mph. It is read on every refresh.
         */
        boolean isMetric();

        /**
         * The connection whose capability drives this screen. When it is null, refreshView draws
         * nothing and startSpindown finishes the activity.
         */
        @Nullable
        SensorConnection getSensorConnection();
    }
}
