/*
 * Feeds the app's current speed into a run smoothness capability and republishes the capability's
 * smoothness and running-motion results as instant values. The capability pulls speed through a
 * SpeedProvider that reads the app's instant speed value on demand. On each poll the latest sample
 * is fetched, and only if its timestamp is newer than the stored one are all six values notified
 * before the sample is stored. getValue serves the stored sample until it is replaced. Smoothness
 * is enabled at construction and on connect, and disabled in the other connection states.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

public class StdRunSmoothnessProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdRunSmoothnessProcessor");

    @NonNull
    private static final CruxDefn SPEED_DEFN = CruxDefn.instant(CruxDataType.SPEED);

    @NonNull
    final SpeedProvider mSpeedProvider = new SpeedProvider() {
        @Nullable
        @Override
        public SpeedProvider.Data getSpeedData() {
            // When asKnown returns null no data is returned; otherwise the value is treated as
            // metres per second and keeps its own timestamp.
            StdValue.Known stdValue = StdApp.getValue(SPEED_DEFN).asKnown(true);
            if (stdValue != null) {
                return new SpeedProvider.Data(stdValue.getTimeMs(), Speed.fromMps(stdValue.getValue()));
            }
            return null;
        }

        @Override
        public void addListener(@NonNull SpeedProvider.Listener listener) {
        }

        @Override
        public void removeListener(@NonNull SpeedProvider.Listener listener) {
        }
    };

    @NonNull
    private final RunSmoothness mCap;

    /**
     * Last accepted sample; it stays null until the first sample arrives, and until then getValue
     * reports Waiting for every supported type.
     */
    private RunSmoothness.Data mData;

    public StdRunSmoothnessProcessor(@NonNull Parent parent, @NonNull RunSmoothness cap) {
        super(parent);

        mCap = cap;
        mCap.enableSmoothness(mSpeedProvider);
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        CruxDataType cruxDataType = defn.getCruxDataType();

        // All supported types read the same stored sample, so they share its timestamp; any other
        // type returns null.
        switch (cruxDataType) {
            default:
                return null;

            case MA_SMOOTHNESS:
                if (mData != null) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getSmoothness());
                } else {
                    return StdValue.Waiting(defn);
                }

            case MA_SMOOTHNESS_X:
                if (mData != null) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getRunMotionData().getMotionPowerX());
                } else {
                    return StdValue.Waiting(defn);
                }

            case MA_SMOOTHNESS_Y:
                if (mData != null) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getRunMotionData().getMotionPowerY());
                } else {
                    return StdValue.Waiting(defn);
                }

            case MA_SMOOTHNESS_Z:
                if (mData != null) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getRunMotionData().getMotionPowerZ());
                } else {
                    return StdValue.Waiting(defn);
                }

            // Ground contact time is converted to milliseconds and vertical oscillation to
            // centimetres, matching the type names.
            case MA_GCT_MS:
                if (mData != null) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getRunMotionData().getAvgGroundContactTime().asMs());
                } else {
                    return StdValue.Waiting(defn);
                }

            case MA_VERT_OCS_CM:
                if (mData != null) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getRunMotionData().getAvgVerticalOscillation().asCm());
                } else {
                    return StdValue.Waiting(defn);
                }
        }
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        checkNewData();
    }

    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
        super.onConnectionStateChanged(sensorConnectionState);

        switch (sensorConnectionState) {
            default:
                break;

            case CONNECTED:
                // Smoothness is enabled again on each connect, in addition to the call in the
                // constructor.
                mCap.enableSmoothness(mSpeedProvider);
                break;

            case DISCONNECTED:
            case CONNECTING:
            case DISCONNECTING:
                mCap.disableSmoothness();
                break;
        }
    }

    @Override
    protected @NonNull
    Logger L() {
        return L;
    }

    private void checkNewData() {
        RunSmoothness.Data data = mCap.getRunSmoothnessData();
        if (data == null) return;

        // Samples that are not strictly newer are skipped, so an equal timestamp is not notified
        // twice; with 5000 ms stored, a new 5000 ms sample is dropped and a 5001 ms one is
        // accepted.
        if ((mData != null) && (data.getTimeMs() <= mData.getTimeMs())) {
            return;
        }

        final long timeMs = data.getTimeMs();
        final double smoothness = data.getSmoothness();
        final RunMotion.Data runMotionData = data.getRunMotionData();
        final TimePeriod tpGCT = runMotionData.getAvgGroundContactTime();
        final Distance distVO = runMotionData.getAvgVerticalOscillation();

        // All six values are notified with the sample's own timestamp before mData is replaced.
        checkNotifyInstantData(CruxDataType.MA_SMOOTHNESS, timeMs, smoothness);
        checkNotifyInstantData(CruxDataType.MA_SMOOTHNESS_X, timeMs, runMotionData.getMotionPowerX());
        checkNotifyInstantData(CruxDataType.MA_SMOOTHNESS_Y, timeMs, runMotionData.getMotionPowerY());
        checkNotifyInstantData(CruxDataType.MA_SMOOTHNESS_Z, timeMs, runMotionData.getMotionPowerZ());
        checkNotifyInstantData(CruxDataType.MA_GCT_MS, timeMs, tpGCT.asMs());
        checkNotifyInstantData(CruxDataType.MA_VERT_OCS_CM, timeMs, distVO.asCm());

        // Stored last, so until this line getValue still serves the previous sample.
        mData = data;
    }

    @Override
    public String toString() {
        return "StdRunSmoothnessProcessor []";
    }

}
