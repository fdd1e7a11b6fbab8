/*
 * Exposes accelerometer readings from an Accelerometer capability as X, Y and Z values. getValue
 * reads the capability's current data on demand and returns a known value stamped with the data's
 * time, or a waiting value when there is no data. On each poll, checkNewData pushes all three axes
 * as instant data with one shared timestamp when the capability holds a newer sample and ACCEL_X
 * is preferred. mData keeps the last sample seen so the same reading is not pushed twice.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Uses an Accelerometer capability to extract/supply the desired (acceleration) data.
 */
public class StdAccelProcessor extends StdProcessor
{
    @NonNull
    private static final Logger L = new Logger("StdAccelProcessor");

    @NonNull
    private final Accelerometer mCap;

    /**
     * Last sample seen by checkNewData, compared only by timestamp; null until the first one, so
     * the first non-null reading always counts as new.
     */
    private Accelerometer.Data mData;

    public StdAccelProcessor(@NonNull Parent parent, @NonNull Accelerometer cap)
    {
        super(parent);

        mCap = cap;
    }

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn defn)
    {
        // Any data type other than the three acceleration axes falls through to the null return.
        switch (defn.getCruxDataType())
        {
            case ACCEL_X:
                return accelX(defn);

            case ACCEL_Y:
                return accelY(defn);

            case ACCEL_Z:
                return accelZ(defn);
        }

        return null;
    }

    //
    // StdProcessor
    //

    @Override
    public void onPoll(long tick)
    {
        super.onPoll(tick);
        checkNewData();
    }

    @Override
    @NonNull
    protected Logger L()
    {
        return L;
    }

    //
    // PRIVATE
    //

    private StdValue accelX(@NonNull CruxDefn defn)
    {
        // Reads the capability directly rather than using mData, so the value reflects the latest
        // reading even between polls.
        final Accelerometer.Data data = mCap.getAccelerometerData();

        if (data != null)
        {
            return StdValue.Known(defn, data.getTimeMs(), data.getAccelerationX(true));
        }
        else
        {
            return StdValue.Waiting(defn);
        }
    }

    private StdValue accelY(@NonNull CruxDefn defn)
    {
        final Accelerometer.Data data = mCap.getAccelerometerData();

        if (data != null)
        {
            return StdValue.Known(defn, data.getTimeMs(), data.getAccelerationY(true));
        }
        else
        {
            return StdValue.Waiting(defn);
        }

    }

    private StdValue accelZ(@NonNull CruxDefn defn)
    {
        final Accelerometer.Data data = mCap.getAccelerometerData();

        if (data != null)
        {
            return StdValue.Known(defn, data.getTimeMs(), data.getAccelerationZ(true));
        }
        else
        {
            return StdValue.Waiting(defn);
        }
    }

    private void checkNewData()
    {
        final Accelerometer.Data data = mCap.getAccelerometerData();

        if (data == null)
        {
            return;
        }

        // Equal or older timestamps are skipped; for example, with the last sample at 1000 ms, a
        // reading at 1000 ms sends nothing.
        if (mData != null && data.getTimeMs() <= mData.getTimeMs())
        {
            return; // No more recent
        }

        final float accelX = data.getAccelerationX(true);
        final float accelY = data.getAccelerationY(true);
        final float accelZ = data.getAccelerationZ(true);

        final long tsMs = data.getTimeMs();

        // Only the ACCEL_X preference is checked, and it gates all three axes together.
        if (isPreferred(CruxDataType.ACCEL_X))
        {
            notifyInstantData(CruxDataType.ACCEL_X, tsMs, accelX);
            notifyInstantData(CruxDataType.ACCEL_Y, tsMs, accelY);
            notifyInstantData(CruxDataType.ACCEL_Z, tsMs, accelZ);
        }

        // Recorded even when nothing was sent, so a sample skipped while not preferred is never
        // sent later.
        mData = data;
    }

    @Override
    public String toString()
    {
        return "StdAccelProcessor []";
    }

}
