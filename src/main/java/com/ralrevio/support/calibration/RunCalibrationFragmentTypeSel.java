/*
 * Lets the user pick an indoor or outdoor run calibration, then hands that choice to the host
 * activity, which must implement IRunCalibrationActivity. Touching either option stores the choice
 * in mCalibrationType and calls refreshView, which shows the pressed highlight and enables the
 * next button. The next button passes the stored type to setupCalibration. The options menu also
 * offers a reset: after confirmation, it looks up the RunCalibration capability on the activity's
 * sensor connection, sends the reset and closes the activity if the reset succeeds.
 */
package com.ralrevio.support.calibration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.ViewHelper;

public class RunCalibrationFragmentTypeSel extends StdFragment {

    /**
     * Null until the user first touches an option; refreshView uses it to choose which option
     * looks pressed and whether the next button is enabled.
     */
    private IRunCalibrationActivity.CalibrationType mCalibrationType;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_calib, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the reset item is handled here, and it opens a confirmation dialog rather than
        // resetting at once.
        if (item.getItemId() == R.id.calib_menu_reset) {
            confirmCalibrationReset();
            return true;
        }
        // Returning false leaves every other menu item for other handlers to process.
        return false;
    }

    private void confirmCalibrationReset() {
        // Declared final so the anonymous confirmation listener can capture it and finish this
        // same activity after a successful reset.
        final Activity activity = getActivityNonNull();

        UserRequest.confirm(activity,
                0,
                R.string.calib_reset_dlg_title,
                R.string.calib_reset_dlg_desc,
                R.string.calib_reset_dlg_pos,
                R.string.calib_reset_dlg_neg,
                new UserRequest.ConfirmationListener() {
                    @Override
                    public void onConfirmation() {
                        RunCalibration runCalibration = getRunAutoCalibrationCapability();

                        // When there is no sensor connection or no RunCalibration capability,
                        // confirming the dialog does nothing and shows no message.
                        if (runCalibration != null) {
                            RunCalibration.Result result = runCalibration.sendResetCalibration();

                            // A null result counts as a failure, the same as an unsuccessful one,
                            // so both show the "Failed" toast; only a successful reset closes the
                            // activity.
                            if (result != null && result.success()) {
                                activity.finish();
                            } else {
                                toastLong("Failed");
                            }
                        }
                    }
                });
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // StdFragment
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework would not call onCreateOptionsMenu, so the reset item
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.run_calib_fragment_typesel, container, false);

        ViewHelper vh = new ViewHelper(view);

        // A touch listener is used instead of a click listener so the choice is made on
        // ACTION_DOWN. Returning true there keeps the rest of the gesture on this view.
        vh.findNonNull(R.id.rcfts_indoor).setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCalibrationType = IRunCalibrationActivity.CalibrationType.INDOOR;
                    refreshView();
                    return true;
                }
                // Other actions, such as moves or ACTION_UP, are not consumed and do not change
                // the selection.
                return false;
            }
        });

        vh.findNonNull(R.id.rcfts_outdoor).setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCalibrationType = IRunCalibrationActivity.CalibrationType.OUTDOOR;
                    refreshView();
                    return true;
                }
                return false;
            }
        });

        // Sends the current mCalibrationType to the host activity, which must implement
        // IRunCalibrationActivity or the cast throws ClassCastException. refreshView keeps this
        // button disabled while no type is chosen.
        vh.findNonNull(R.id.rcfts_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@NonNull View v) {
                ((IRunCalibrationActivity) getActivityNonNull()).setupCalibration(mCalibrationType);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the pressed highlight and the enabled state of the next button from
        // mCalibrationType each time the fragment becomes visible again.
        refreshView();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Impl
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private RunCalibration getRunAutoCalibrationCapability() {
        // Returns null, not an exception, when the pieces are missing, so the reset dialog can
        // quietly do nothing.
        IRunCalibrationActivity calibrationActivity = (IRunCalibrationActivity) getActivityNonNull();
        SensorConnection sensorConnection = calibrationActivity.getSensorConnection();

        if (sensorConnection == null)
            return null;

        // Casts the capability stored for the RunCalibration type to RunCalibration.
        RunCalibration runCalibration = (RunCalibration) sensorConnection.getCurrentCapability(Capability.CapabilityType.RunCalibration);
        if (runCalibration == null)
            return null;

        return runCalibration;
    }

    private void refreshView() {
        View view = getView();
        // getView is null before onCreateView and after the view is destroyed; the touch handlers
        // and onResume can both get here, so the method simply returns.
        if (view == null)
            return;

        ViewHelper vh = new ViewHelper(view);
        View outdoor = vh.findNonNull(R.id.rcfts_outdoor);
        View indoor = vh.findNonNull(R.id.rcfts_indoor);
        View next = vh.findNonNull(R.id.rcfts_next);

        // Both options are cleared first so at most one ever shows as pressed, because setPressed
        // serves as the selection highlight.
        outdoor.setPressed(false);
        indoor.setPressed(false);

        // With no type chosen yet, neither option stays pressed and the next button is disabled,
        // so setupCalibration is never reached through a visible enabled button with a null type.
        if (mCalibrationType != null) {
            next.setEnabled(true);
            switch (mCalibrationType) {
                case INDOOR:
                    indoor.setPressed(true);
                    break;
                case OUTDOOR:
                    outdoor.setPressed(true);
                    break;
                default:
                    break;
            }

        } else {
            next.setEnabled(false);
        }

    }
}
