/*
 * Runs a spin-down on a connected sensor and shows its progress. A Poller calls refreshView about
 * once per tick. The first tick sends the start command through the SpinDown capability and
 * registers mSpinDownListener. Each later tick reads the wheel speed and redraws for the current
 * state. The poll moves SPINUP to SPINDN once the speed reaches 23 mph, while listener callbacks
 * set COMPLETE or FAILED. On completion the time is stored in shared preferences per connection
 * and the result is uploaded. Static helpers show confirmation dialogs and use the stored time to
 * decide whether a new spin-down is due.
 */
package com.ralrevio.support.spindown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.parse.ParseSpindownResult;
import com.ralrevio.support.view.AnimationHelper;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.ViewHelper;
import com.ralrevio.support.view.Widget;

import java.text.DecimalFormat;

public class SpinDownFragment extends StdFragment {

    /**
     * Serves both as the spin-up target and as the maximum of both progress bars, which are always
     * scaled in mph whatever unit is displayed.
     */
    private static final int MAX_SPEED_MPH = 23;

    /**
     * One decimal digit, so 12.34 formats as "12.3". The instance is static and DecimalFormat is
     * not synchronized, so refreshView locks on it while formatting.
     */
    @NonNull private static final DecimalFormat DF1 = new DecimalFormat("0.0");

    @NonNull private static final Logger L = new Logger("SpinDownFragment");

    /**
     * Circumference used to turn the reported wheel angular speed into a linear speed in
     * refreshView.
     */
    @NonNull
    private static final Circle WHEEL = Circle.fromCircumference(Distance.fromMeters(2.096));

    /**
     * Created in onCreateView. refreshView and mGotItListener dereference it without a check, so
     * they rely on the view having been created first.
     */
    @Nullable private ViewHelper mViewHelper;

    /**
     * Null until the first poll has tried to start a spin-down. It is written by the poll (SPINUP,
     * SPINDN, FAILED) and by the listener (SPINUP, FAILED, COMPLETE).
     */
    @Nullable private State mState = null;

    /**
     * Started in onResume and stopped in onPause, so refreshView is only polled while the fragment
     * is resumed.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "SpinDownFragment") {
        @Override
        protected void onPoll() {
            refreshView();
        }
    };

    /**
     * String resource id shown as the failure reason. 0 means no reason, and the text view is then
     * left as it was. Only onSpindownFailed sets it.
     */
    int mFailReasonId = 0;

    @NonNull
    private View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes the whole hosting activity, not just this fragment.
            getActivityNonNull().finish();
        }
    };

    @NonNull
    private View.OnClickListener mGotItListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the explanation panel with a fade-out animation.
            AnimationHelper.fadeOutGone(mViewHelper.findNonNull(R.id.sf_whatsthis));
        }
    };

    /**
     * Three states: null while KickrCfg has not yet reported the strain-gauge feature, which makes
     * each poll send another query. A value is only read when a KickrCfg capability is present.
     */
    private Boolean mPowerFromStrainGauge = null;
    /**
     * Read by onSpindownComplete. Only a value above zero is passed to the uploaded result.
     */
    private double mBrakeStrength = -1.0;  // -1 = not yet known

    /**
     * The hosting activity must implement this, because getParent casts the activity to it. Any
     * other activity would throw ClassCastException.
     */
    public interface ISpinDownActivity {
        boolean isMetric();

        @Nullable SensorConnection getSensorConnection();

        void onAdvSpindownNeeded();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        final View view = inflater.inflate(R.layout.spindown_fragment, container, false);

        mViewHelper = new ViewHelper(view);

        final Widget widget = mViewHelper.findNonNull(R.id.sf_speed);
        // Set once here; refreshView sets the units again on every SPINUP tick in case the
        // preference changed.
        widget.setUnits(getParent().isMetric() ? "kph" : "mph");

        final ProgressBar spinup_bar = mViewHelper.findNonNull(R.id.sf_spinup_bar);
        spinup_bar.setMax(MAX_SPEED_MPH);

        final ProgressBar spindown_bar = mViewHelper.findNonNull(R.id.sf_spindown_bar);
        spindown_bar.setMax(MAX_SPEED_MPH);

        mViewHelper.setText(R.id.sf_spinup_text, "");
        mViewHelper.setText(R.id.sf_spindown_text, "");

        // Both are hidden at start. The stop-pedalling popup appears when the target speed is
        // reached, and the success layout appears on COMPLETE or FAILED.
        mViewHelper.setVisibility(View.GONE,
                R.id.sf_stop_pedalling,
                R.id.sf_success_layout);

        mViewHelper.setOnClickListener(R.id.sf_success_close, mCloseListener);
        mViewHelper.setOnClickListener(R.id.sf_gotit, mGotItListener);

        return view;
    }

    @Override
    public void onPause() {
        L.i("onPause");
        super.onPause();

        // Stopping the poller before removing the listener means no redraw runs while the fragment
        // is paused.
        mPoller.stop();

        final SpinDown spinDown = spinDown();
        if (spinDown != null) {
            spinDown.removeListener(mSpinDownListener);
        }
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();

        final SpinDown spinDown = spinDown();
        // The listener is only re-added once a spin-down was started, that is, once mState is
        // non-null. On the first resume, refreshView registers it after sending the start command.
        if (mState != null && spinDown != null) {
            spinDown.addListener(mSpinDownListener);
        }

        mPoller.start();
    }

    @NonNull
    private ISpinDownActivity getParent() {
        return (ISpinDownActivity) getActivityNonNull();
    }

    @Nullable
    private SensorConnection getSensorConnection() {
        return getParent().getSensorConnection();
    }

    private void onAdvSpindownNeeded() {
        getParent().onAdvSpindownNeeded();
    }

    /**
     * Called by the poller and by every listener callback. Each missing prerequisite returns
     * before anything is drawn. This includes the view, the connection, the SpinDown or WheelRevs
     * capability, and the wheel data.
     */
    private void refreshView() {
        if (getView() == null) {
            L.e("refreshView getView() returned null");
            return;
        }

        final SensorConnection sensorConnection = getSensorConnection();
        if (sensorConnection == null) {
            L.e("refreshView getSensorConnection() returned null");
            return;
        }

        // A lost connection forces FAILED but does not return. The failed panel is only drawn if
        // the capabilities and wheel data can still be read below.
        if (!sensorConnection.isConnected()) {
            L.e("refreshView connection lost");
            // If the connection is lost, go to the failed state
            mState = State.FAILED;
        }

        final SpinDown spinDown = spinDown();
        if (spinDown == null) {
            L.e("refreshView SpinDown capability not found");
            return;
        }

        // A null state means no spin-down has been started yet. The start command and first listener
        // registration happen here, on the first poll, and only once. Every later poll finds a
        // non-null state and skips this block.
        if (mState == null) {
            // If the start command is refused, the state goes straight to FAILED. No listener is
            // added, and mFailReasonId stays 0, so no reason text is shown.
            if (spinDown.sendStartSpinDown()) {
                spinDown.addListener(mSpinDownListener);
                mState = State.SPINUP;
            } else {
                mState = State.FAILED;
            }
        }

        final WheelRevs wheelRevs = wheelRevs();
        if (wheelRevs == null) {
            L.e("refreshView WheelRevs capability not found");
            return;
        }

        final WheelRevs.Data wheelRevsData = wheelRevs.getWheelRevsData();
        if (wheelRevsData == null) {
            L.e("refreshView WheelRevs.Data not found");
            return;
        }

        final KickrCfg kickrCfg = kickrCfg();

        // KickrCfg is optional. The brake strength is only read when the strain-gauge feature is
        // reported as off. A reading of -1 (unknown) or 0 triggers another request on each poll
        // until a real value arrives. When the feature is on, mBrakeStrength keeps its earlier
        // value, initially -1.
        if (kickrCfg != null) {
            mPowerFromStrainGauge =
                kickrCfg.isKickrFeatureEnabled(KickrCfg.KickrFeature.POWER_FROM_STRAIN_GAUGE);
            if (mPowerFromStrainGauge == null) {
                kickrCfg.sendGetKickrFeatureEnabled(KickrCfg.KickrFeature.POWER_FROM_STRAIN_GAUGE);
            } else if (!mPowerFromStrainGauge) {
                mBrakeStrength = kickrCfg.getBrakeStrengthFactor();
                if (mBrakeStrength == -1.0 || mBrakeStrength == 0) {
                    kickrCfg.sendGetBrakeStrengthFactor();
                }
            }
        }

        final Resources resources = getActivityNonNull().getResources();

        // Linear speed is the wheel's angular speed times the circumference of WHEEL. The bars
        // then use it rounded to whole mph, so 18.6 mph becomes 19.
        final Speed speed = Speed.fromAngularSpeed(wheelRevsData.getWheelSpeed(), WHEEL);
        final double speedMph = speed.asMph();

        final boolean isMetric = getParent().isMetric();

        final ProgressBar spinUpBar = mViewHelper.findNonNull(R.id.sf_spinup_bar);
        final ProgressBar spinDnBar = mViewHelper.findNonNull(R.id.sf_spindown_bar);
        final TextView spinUpText = mViewHelper.findNonNull(R.id.sf_spinup_text);
        final TextView spinDnText = mViewHelper.findNonNull(R.id.sf_spindown_text);
        final TextView stopPedalling = mViewHelper.findNonNull(R.id.sf_stop_pedalling);
        final View successLayout = mViewHelper.findNonNull(R.id.sf_success_layout);
        final View working = mViewHelper.findNonNull(R.id.sf_working);
        final TextView resultsSummary = mViewHelper.findNonNull(R.id.sf_spindown_results_summary);
        final TextView resultsDetails = mViewHelper.findNonNull(R.id.sf_spindown_results_details);
        final TextView failReason =
            mViewHelper.findNonNull(R.id.sf_spindown_results_summary_fail_reason);
        final Widget widget = mViewHelper.findNonNull(R.id.sf_speed);

        // mState cannot be null here, because the block above assigns it whenever it was null.
        switch (mState) {
            case SPINUP:
                working.setVisibility(View.VISIBLE);

                spinUpBar.setProgress((int) Math.round(speedMph));

                spinUpText.setText(resources.getString(R.string.str_spindown_waiting_for_speed));

                spinDnBar.setProgress(0);

                spinDnText.setText(resources.getString(R.string.str_spindown_waiting_for_speed));

                // The transition is checked only on a poll tick, so it can lag the actual speed by
                // up to one poll period. At 23 mph or above the speed widget hides, and the
                // stop-pedalling popup bounces in from scale 0. From the next tick the SPINDN
                // branch draws.
                if (speedMph < MAX_SPEED_MPH) {
                    widget.setVisibility(View.VISIBLE);
                    widget.setUnits(isMetric ? "kph" : "mph");
                    // The format pattern is chosen by the unit setting and interpreted by
                    // Speed.format.
                    widget.setValue(speed.format(isMetric ? "[KPH1]" : "[MPH0]"));
                } else {
                    widget.setVisibility(View.GONE);
                    stopPedalling.setScaleX(0);
                    stopPedalling.setScaleY(0);
                    AnimationHelper.scaleInBounce(true, stopPedalling);
                    mState = State.SPINDN;
                }
                break;
            case SPINDN:
                working.setVisibility(View.VISIBLE);

                widget.setVisibility(View.GONE);

                spinUpBar.setProgress(MAX_SPEED_MPH);

                spinUpText.setText(resources.getString(R.string.str_spindown_done));

                // The bar fills as the wheel slows, so 23 mph shows 0 and 8 mph shows 15. A speed
                // still above 23 gives a negative value, which ProgressBar clamps to 0.
                spinDnBar.setProgress((int) Math.round(MAX_SPEED_MPH - speedMph));

                spinDnText.setText(resources.getString(R.string.str_spindown_coasting_down));
                break;
            case COMPLETE:
                working.setVisibility(View.INVISIBLE);

                widget.setVisibility(View.GONE);

                spinUpBar.setProgress(MAX_SPEED_MPH);

                spinUpText.setText(resources.getString(R.string.str_spindown_done));

                spinDnBar.setProgress(MAX_SPEED_MPH);

                spinDnText.setText(resources.getString(R.string.str_spindown_done));

                successLayout.setVisibility(View.VISIBLE);
                stopPedalling.setText(R.string.str_spindown_popup_ok);

                // Read from the capability on every tick rather than from the result passed to
                // onSpindownComplete, so the details text is rebuilt on each poll.
                final SpinDown.SpinDownResult spinDownResult = spinDown.getLastSpinDownResult();
                String resultTime, resultTemp;
                // Locking on the shared static formatter keeps the two format calls from
                // interleaving with another user of DF1.
                synchronized (DF1) {
                    resultTime = DF1.format(spinDownResult.getResultTime());
                    resultTemp = DF1.format(spinDownResult.getResultTemp());
                }

                // Two lines, time then temperature, each with its label and unit from resources.
                final String details =
                    resources.getString(R.string.str_spindown_result_time) + ": " +
                    resultTime + " " +
                    resources.getString(R.string.str_spindown_result_time_units) + "\n" +
                    resources.getString(R.string.str_spindown_result_temp) + ": " +
                    resultTemp + " " +
                    resources.getString(R.string.str_spindown_result_temp_units);

                resultsSummary.setText(R.string.str_spindown_summary_desc_ok);
                resultsDetails.setText(details);
                resultsDetails.setVisibility(View.VISIBLE);
                break;
            case FAILED:
                working.setVisibility(View.INVISIBLE);

                widget.setVisibility(View.GONE);

                spinUpBar.setProgress(MAX_SPEED_MPH);

                spinUpText.setText(resources.getString(R.string.str_spindown_done));

                spinDnBar.setProgress(MAX_SPEED_MPH);

                spinDnText.setText(resources.getString(R.string.str_spindown_done));

                // Only failures mapped in onSpindownFailed set a reason. Other failures leave the
                // reason view in its previous visibility.
                if (mFailReasonId != 0) {
                    failReason.setVisibility(View.VISIBLE);
                    failReason.setText(mFailReasonId);
                }

                successLayout.setVisibility(View.VISIBLE);

                resultsSummary.setText(R.string.str_spindown_summary_desc_fail);

                resultsDetails.setVisibility(View.GONE);

                stopPedalling.setText(R.string.str_spindown_popup_fail);
                break;
        }
    }

    @Nullable
    private WheelRevs wheelRevs() {
        // Looked up again on every call, so a capability that appears or disappears later on the
        // connection is picked up. It returns null when there is no connection.
        final SensorConnection connection = getSensorConnection();
        if (connection != null) {
            return (WheelRevs) connection.getCurrentCapability(Capability.CapabilityType.WheelRevs);
        } else {
            return null;
        }
    }

    @Nullable
    private SpinDown spinDown() {
        final SensorConnection connection = getSensorConnection();
        if (connection != null) {
            return (SpinDown) connection.getCurrentCapability(Capability.CapabilityType.SpinDown);
        } else {
            return null;
        }
    }

    @Nullable
    private KickrCfg kickrCfg() {
        final SensorConnection connection = getSensorConnection();
        if (connection != null) {
            return (KickrCfg) connection.getCurrentCapability(Capability.CapabilityType.KickrCfg);
        } else {
            return null;
        }
    }

    /**
     * Yes dismisses the dialog and then runs the callback. Cancel or the back key only dismisses
     * it.
     */
    public static void confirmSpindownExit(@NonNull final Context context,
            @NonNull final Runnable runIfConfirmed) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final Resources resources = context.getResources();

        // With no resources, nothing is shown and the callback never runs.
        if (resources == null) {
            L.e("confirmSpindownExit resources are null");
            return;
        }

        builder.setTitle(resources.getString(R.string.dlg_spindown_confirm_exit_title));
        builder.setMessage(resources.getString(R.string.dlg_spindown_confirm_exit_desc));
        builder.setPositiveButton(resources.getString(R.string.str_spindown_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                        runIfConfirmed.run();
                    }
                });
        builder.setCancelable(true);
        builder.setNegativeButton(resources.getString(R.string.str_spindown_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        builder.create().show();
    }

    public static void confirmSpindownTimeout(@NonNull final Context context,
            @NonNull final Runnable runIfSpindown, @Nullable final Runnable runIfSpindownAdvanced) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final Resources resources = context.getResources();

        if (resources == null) {
            L.e("confirmSpindownTimeout resources are null");
            return;
        }

        builder.setTitle(resources.getString(R.string.dlg_spindown_title));
        builder.setMessage(resources.getString(R.string.dlg_spindown_desc_timeout));
        builder.setPositiveButton(resources.getString(R.string.str_spindown_yes),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    // When an advanced runnable is supplied, Yes opens the type-selection dialog,
                    // and the chosen type runs from there. Otherwise the standard runnable runs
                    // directly.
                    if (runIfSpindownAdvanced != null) {
                        requestSelectSpindownType(context, runIfSpindown, runIfSpindownAdvanced);
                    } else {
                        dialog.dismiss();
                        runIfSpindown.run();
                    }
                }
            });
        builder.setCancelable(true);
        builder.setNegativeButton(resources.getString(R.string.str_spindown_no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        builder.create().show();
    }

    /**
     * Three buttons: advanced runs runIfSpindownAdvanced, standard runs runIfSpindown, and cancel
     * runs neither.
     */
    public static void requestSelectSpindownType(@NonNull final Context context,
            @NonNull final Runnable runIfSpindown, @NonNull final Runnable runIfSpindownAdvanced) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final Resources resources = context.getResources();

        if (resources == null) {
            L.e("requestSelectSpinownType resources are null");
            return;
        }

        builder.setTitle(resources.getString(R.string.dlg_spindown_title_select));
        builder.setMessage(resources.getString(R.string.dlg_spindown_desc_select));
        builder.setPositiveButton(resources.getString(R.string.str_spindown_advanced_spindown),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                    runIfSpindownAdvanced.run();
                }
            });
        builder.setNeutralButton(resources.getString(R.string.str_spindown_standard_spindown),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                    runIfSpindown.run();
                }
            });
        builder.setNegativeButton(resources.getString(R.string.str_spindown_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        builder.setCancelable(true);

        builder.create().show();
    }

    /**
     * Asks the user whether to perform a spindown. At most one of the two runnables may be given.
     */
    public static void promptForSpindown(@NonNull final Context context,
            @Nullable final Runnable runIfSpindown, @Nullable final Runnable runIfSpindownAdvanced) {

        // Supplying both runnables logs an error and shows no prompt at all.
        if (runIfSpindown != null && runIfSpindownAdvanced != null) {
            L.e("promptForSpindown was passed in both types of spindown but can only handle one");
            return;
        }

        // The advanced runnable wins when present; otherwise the standard one is used.
        final Runnable spindownRunner = runIfSpindownAdvanced != null ? runIfSpindownAdvanced : runIfSpindown;

        UserRequest.confirm(context, 0,
                R.string.dlg_spindown_title,
                R.string.dlg_spindown_perform,
                R.string.str_spindown_yes,
                R.string.str_spindown_close,
                new UserRequest.ConfirmationListener() {
                    @Override
                    protected void onConfirmation() {
                        spindownRunner.run();
                    }
                });
    }

    @Nullable
    public static TimeInstant getLastSpinDownTime(@NonNull Context context,
            @NonNull ConnectionParams connectionParams) {
        // The value is written by onSpindownComplete, keyed by the connection id. The default of 0
        // stands for no recorded spin-down, which is returned as null.
        long ms =
            getSpinDownPrefs(context).getLong(connectionParams.getId(), 0);

        if (ms == 0) {
            return null;
        } else {
            return TimeInstant.fromMs(ms);
        }
    }

    /**
     * Returns false when the connection lacks the SpinDown capability. Returns true when no time
     * is stored. Otherwise it compares the age of the stored time with one week for
     * WAHOO_KICKR_SNAP and two weeks for any other product. For example, a spin-down 10 days ago
     * is due on that product but not on others.
     */
    public static boolean isSpinDownRequired(@NonNull Context context,
            @NonNull ConnectionParams connectionParams) {
        final boolean controllable =
            connectionParams.getCapabilities(context).contains(Capability.CapabilityType.SpinDown);

        if (controllable) {
            long lastSpinDownMs =
                getSpinDownPrefs(context).getLong(connectionParams.getId(), 0);

            if (lastSpinDownMs == 0) {
                return true;
            } else {
                long msSinceLastSpinDown = System.currentTimeMillis() - lastSpinDownMs;
                if (connectionParams.getProductType() == ProductType.WAHOO_KICKR_SNAP) {
                    // Equivalent to returning whether at least a full week has passed. A time
                    // exactly one week old counts as due.
                    return msSinceLastSpinDown < DateUtils.WEEK_IN_MILLIS ? false : true;
                } else {
                    return msSinceLastSpinDown < DateUtils.WEEK_IN_MILLIS * 2 ? false : true;
                }
            }
        } else {
            return false;
        }
    }

    private boolean didNotifyAdvSpindown(@NonNull Context context) {
        // This flag is not keyed by connection, so once set it suppresses the advanced-spindown
        // check for every device.
        return getSpinDownPrefs(context).getBoolean("notifAdvSpindown", false);
    }

    private void setNotifiedAdvSpindown(@NonNull Context context) {
        getSpinDownPrefs(context).edit().putBoolean("notifAdvSpindown", true).apply();
    }

    /**
     * One private file holds both the per-connection timestamps and the notification flag, so a
     * connection id equal to the flag key would collide.
     */
    @Nullable
    private static SharedPreferences getSpinDownPrefs(@NonNull Context context) {
        return context.getSharedPreferences("SpinDownFragment-SpinDownDataStore",
            Context.MODE_PRIVATE);
    }

    /**
     * SPINUP and SPINDN are in progress and redraw each tick. COMPLETE and FAILED show the result
     * layout.
     */
    private enum State {
        SPINUP,
        SPINDN,
        COMPLETE,
        FAILED
    }

    @NonNull
    private final SpinDown.Listener mSpinDownListener = new SpinDown.Listener() {

        @Override
        public void onSpindownStarted() {
            L.i("<< SpinDown onSpindownStarted");
            // Resets to SPINUP even if the poll had already moved on to SPINDN.
            mState = State.SPINUP;
            refreshView();
        }

        @Override
        public void onSpindownFailed(@NonNull SpinDown.ErrorCode errorCode) {
            L.e("<< SpinDown onSpindownStarted", errorCode);
            mState = State.FAILED;
            // Only these codes choose a reason. Any other code leaves mFailReasonId as it was,
            // possibly 0, and then no reason is shown.
            switch (errorCode) {
                case CONTINUED_SPEEDUP_DURING_SPINDOWN:
                    mFailReasonId = R.string.str_spindown_summary_desc_fail_spindown;
                    break;
                case CONNECTION_ERROR:
                case BLUETOOTH_CONNECTIVITY_ERROR:
                case WAIT_TARGET_SPEED_TIMEOUT:
                case SPIN_UP_TIMEOUT:
                case SPIN_DOWN_TIMEOUT:
                    mFailReasonId = R.string.str_spindown_summary_desc_fail_unexpected;
                    break;
                default:
                    break;
            }
            refreshView();
        }

        @Override
        public void onSpindownStateChanged() {
            L.i("<< SpinDown onSpindownStateChanged");
        }

        @Override
        public void onSpindownComplete(@NonNull SpinDown.SpinDownResult spinDownResult) {
            L.i("<< SpinDown onSpindownComplete", spinDownResult);
            mState = State.COMPLETE;

            // Stores the completion time first, so isSpinDownRequired and getLastSpinDownTime see
            // it even if a later step fails. The key is the connection id.
            final SensorConnection sensorConnection = getSensorConnection();
            getSpinDownPrefs(getActivity()).edit()
                .putLong(sensorConnection.getConnectionParams().getId(),
                    System.currentTimeMillis())
                .apply();
            refreshView();

            final Activity activity = getActivityNonNull();
            final String appName =
                activity.getString(activity.getApplicationInfo().labelRes) + " Android";
            // The brake-strength variant is used only when a positive factor was read, which
            // happens only when the strain-gauge feature was reported as off.
            if (mBrakeStrength > 0) {
                final ParseSpindownResult parseResult =
                    new ParseSpindownResult(appName, spinDownResult, mBrakeStrength, 0);
                parseResult.setSensorData(sensorConnection);
                parseResult.saveInBackground();
            } else {
                final ParseSpindownResult parseResult =
                    new ParseSpindownResult(appName, spinDownResult);
                parseResult.setSensorData(sensorConnection);
                parseResult.saveInBackground();
            }

            // The advanced check runs at most until the flag is set once, and that flag is shared
            // by all devices.
            if (!didNotifyAdvSpindown(activity)) {
                checkAdvancedSpindownNeeded(spinDownResult, activity);
            }
        }

        private void checkAdvancedSpindownNeeded(@NonNull SpinDown.SpinDownResult spinDownResult,
                @NonNull Context context) {
            // If bit 0x8000 of the result offset is set, the host activity is asked for an
            // advanced spin-down, and the flag is stored so it is not asked again. For example,
            // 0x8012 triggers the request and 0x0012 does not.
            if ((spinDownResult.getResultOffset() & 0x8000) == 0x8000) {
                onAdvSpindownNeeded();
                setNotifiedAdvSpindown(context);
            }
        }
    };

}
