/*
 * Contract that the host activity of the run calibration fragments must meet. Each fragment casts
 * getActivity() to it to reach the calibration capability and the optional speed provider, and to
 * start calibration. CalibrationType separates indoor setup from outdoor setup.
 */
package com.ralrevio.support.calibration;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.connections.SensorConnection;

public interface IRunCalibrationActivity {

    enum CalibrationType {
        INDOOR,
        OUTDOOR
    }

    void setupCalibration(@NonNull CalibrationType type);

    SensorConnection getSensorConnection();

    void startCalibration(SpeedProvider speedProvider);

    RunCalibration getRunCalibrationCapability();

    SpeedProvider getSpeedProvider();
}
