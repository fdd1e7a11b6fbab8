/*
 * Lets the user set the treadmill speed before an indoor calibration. The speed is kept in m/s and
 * changed in steps of 0.1 in the chosen unit. Each step is clamped to between 7 and 20 km/h. The
 * unit starts from the country's metric default and the radio group can change it. The next button
 * hands a TreadmillSpeedProvider with that speed to the activity's startCalibration.
 */
package com.ralrevio.support.calibration;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class RunCalibrationFragmentIndoor extends Fragment {

    private static final Logger L = new Logger("RunCalibrationFragmentIndoor");

    /**
     * One step is 0.1 of the displayed unit: about 0.0447 m/s for mph and about 0.0278 m/s for
     * km/h.
     */
    private static double TREADMILL_SPEED_DELTA_IMPERIAL_MPS = Speed.convertMilesPerHourToMetersPerSecond(0.1);
    private static double TREADMILL_SPEED_DELTA_METRIC_MPS = Speed.kph_to_mps(0.1);

    /**
     * Allowed range of 7 to 20 km/h, about 1.94 to 5.56 m/s.
     */
    private static double TREADMILL_SPEED_MAX_MPS = Speed.kph_to_mps(20.0);
    private static double TREADMILL_SPEED_MIN_MPS = Speed.kph_to_mps(7.0);

    private RadioGroup mViewRadio;
    private RadioButton mViewKphRadio;
    private RadioButton mViewMphRadio;
    private ImageButton mViewSpeedUpButton;
    private ImageButton mViewSpeedDownButton;
    private TextView mViewSpeedTextView;

    /**
     * Starts at the minimum of the allowed range.
     */
    private double mTreadmillSpeedMps = Speed.kph_to_mps(7.0);
    private boolean mTreadmillUnitsMetric = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.run_calib_fragment_indoor, container, false);

        mTreadmillUnitsMetric = AppEnv.isCountryMetric(getActivity());

        mViewSpeedUpButton   = (ImageButton)view.findViewById(R.id.rcfi_up);
        mViewSpeedDownButton = (ImageButton)view.findViewById(R.id.rcfi_down);
        mViewSpeedTextView   = (TextView)   view.findViewById(R.id.rcfi_speed);
        mViewRadio           = (RadioGroup) view.findViewById(R.id.rcfi_units);

        mViewMphRadio        = (RadioButton) view.findViewById(R.id.rcfi_units_mph);
        mViewKphRadio        = (RadioButton) view.findViewById(R.id.rcfi_units_kph);

        mViewSpeedUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTreadmillUnitsMetric)
                    mTreadmillSpeedMps += TREADMILL_SPEED_DELTA_METRIC_MPS;
                else
                    mTreadmillSpeedMps += TREADMILL_SPEED_DELTA_IMPERIAL_MPS;

                // Clamping after each step keeps the speed at a limit when a step would pass it,
                // so pressing up at 20 km/h leaves 20 km/h.
                mTreadmillSpeedMps = Math.max(mTreadmillSpeedMps, TREADMILL_SPEED_MIN_MPS);
                mTreadmillSpeedMps = Math.min(mTreadmillSpeedMps, TREADMILL_SPEED_MAX_MPS);

                L.i("mTreadmillSpeedMps", mTreadmillSpeedMps);

                refreshView();
            }

        });

        mViewSpeedDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTreadmillUnitsMetric)
                    mTreadmillSpeedMps -= TREADMILL_SPEED_DELTA_METRIC_MPS;
                else
                    mTreadmillSpeedMps -= TREADMILL_SPEED_DELTA_IMPERIAL_MPS;

                mTreadmillSpeedMps = Math.max(mTreadmillSpeedMps, TREADMILL_SPEED_MIN_MPS);
                mTreadmillSpeedMps = Math.min(mTreadmillSpeedMps, TREADMILL_SPEED_MAX_MPS);

                L.i("mTreadmillSpeedMps", mTreadmillSpeedMps);

                refreshView();
            }

        });

        mViewRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the displayed unit and the step size change; the stored m/s speed stays the
                // same.
                mTreadmillUnitsMetric = (checkedId == R.id.rcfi_units_kph);

                refreshView();
            }

        });

        view.findViewById(R.id.rcfi_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((IRunCalibrationActivity)getActivity()).startCalibration(new TreadmillSpeedProvider(Speed.fromMetersPerSecond(mTreadmillSpeedMps)));
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    private void refreshView() {
        View view = getView();
        if (view == null) {
            L.e("refreshView getView() returned null");
            return;
        }

        // Keeps the checked radio button in line with mTreadmillUnitsMetric, which starts from the
        // country default.
        if (mTreadmillUnitsMetric) {
            mViewKphRadio.setChecked(true);
        } else {
            mViewMphRadio.setChecked(true);
        }

        double treadmillSpeedMpkh = mTreadmillUnitsMetric
                ? Speed.convertMetersPerSecondToKilometersPerHour(mTreadmillSpeedMps)
                : Speed.convertMetersPerSecondToMilesPerHour     (mTreadmillSpeedMps);

        // Rounds to one decimal for display. Example: the 7 km/h minimum shows as 7.0 in km/h, and
        // 4.3496 mph shows as 4.3.
        double speedMpkhDbl = Math.round(treadmillSpeedMpkh * 10)/10d;

        mViewSpeedTextView.setText("" + speedMpkhDbl);
    }

}
