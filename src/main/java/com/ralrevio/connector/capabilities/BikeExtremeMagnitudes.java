/*
 * Reports minimum and maximum angle, force and torque magnitudes through a nullable getter and
 * listener callbacks.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Torque;

public interface BikeExtremeMagnitudes extends Capability {

    @Nullable
    Data getBikeExtremeMagnitudesData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBikeExtremeMagnitudesData(@NonNull Data data);
    }

    /**
     * Each of the six values is nullable on its own, so a Data may carry an angle minimum with no
     * force or torque values, and callers must check each one.
     */
    interface Data extends Capability.Data {
        @Nullable
        Angle getExtremeAngleMagnitudeMin();

        @Nullable
        Angle getExtremeAngleMagnitudeMax();

        @Nullable
        Force getExtremeForceMagnitudeMax();

        @Nullable
        Force getExtremeForceMagnitudeMin();

        @Nullable
        Torque getExtremeTorqueMagnitudeMin();

        @Nullable
        Torque getExtremeTorqueMagnitudeMax();

    }
}
