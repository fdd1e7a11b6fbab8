/*
 * Reports accumulated energy together with the period it was accumulated over. Both values are
 * non-null in every Data, which comes from getBikeEnergyData or from listener callbacks.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimePeriod;

public interface BikeEnergy extends Capability {

    @Nullable
    Data getBikeEnergyData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBikeEnergyData(@NonNull Data data);
    }

    interface Data extends Capability.Data {
        @NonNull
        Energy getAccumulatedEnergy();

        @NonNull
        TimePeriod getAccumulatedEnergyPeriod();

    }
}
