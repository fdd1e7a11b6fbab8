package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Cadence capability. Readings reach registered listeners and can also be polled through
 * getCadenceData.
 */
public interface GenericCadence extends Capability {

    public interface Data extends Capability.Data {

        /** How fast we are moving making revolutions. */
        @NonNull
        Rate getCadence();

        /** How many revolutions in this period. */
        int getAccumulatedMovements();

        /** Over what period? */
        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    public interface Listener {

        void onCadenceData(@NonNull Data cadenceData);
    }

    Data getCadenceData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
