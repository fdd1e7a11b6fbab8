/*
 * Declares a speed capability in which each Data pairs a current Speed with the Distance covered
 * over an accumulation TimePeriod. Callers poll getSpeedData or register a Listener for
 * onSpeedData.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface GenericSpeed extends Capability {

    public interface Data extends Capability.Data {

        /** How fast we are moving. */
        @NonNull
        Speed getSpeed();

        /** How much distance during this period of time. */
        @NonNull
        Distance getAccumulatedDistance();

        /** Over what period? */
        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    public interface Listener {

        void onSpeedData(@NonNull Data speedData);
    }

    /**
     * Unlike the non-null Data fields, this result is nullable, so callers must check it before
     * reading speed or distance.
     */
    @Nullable
    Data getSpeedData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
