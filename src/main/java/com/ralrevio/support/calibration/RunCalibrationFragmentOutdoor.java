/*
 * Outdoor calibration step. It keeps a GpsConnector running from onCreate until onDestroy. Its
 * next button asks the host activity to start calibration without a custom speed provider.
 * refreshView only checks that the view exists.
 */
package com.ralrevio.support.calibration;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.support.R;

public class RunCalibrationFragmentOutdoor extends Fragment {

    private static final Logger L = new Logger("RunCalibrationFragmentOutdoor");

    private GpsConnector mGpsConnector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started here and stopped in onDestroy, so GPS runs for the fragment's whole lifetime.
        mGpsConnector = new GpsConnector();
        mGpsConnector.start(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.run_calib_fragment_outdoor, container, false);

        // Passes null as the speed provider, unlike the indoor step, which passes a treadmill
        // provider.
        view.findViewById(R.id.rcfo_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((IRunCalibrationActivity)getActivity()).startCalibration(null);
            }

        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGpsConnector != null) {
            mGpsConnector.stop();
        }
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
    }

}
