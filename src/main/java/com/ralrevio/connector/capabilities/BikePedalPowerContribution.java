/*
 * Reports how much power the left and right pedals each contribute, both as a Power and as a
 * percentage.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Power;

public interface BikePedalPowerContribution extends Capability {

    @Nullable
    Data getBikePedalPowerContributionData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBikePedalPowerContributionData(@NonNull Data data);
    }

    /**
     * Extends the balance Data, so every contribution reading also provides
     * getPedalPowerBalancePercent and the BikePower.Data members.
     */
    interface Data extends BikePedalPowerBalance.Data {
        @NonNull
        Power getLeftPedalPowerContribution();

        float getLeftPedalPowerContributionPercent();

        @NonNull
        Power getRightPedalPowerContribution();

        float getRightPedalPowerContributionPercent();
    }
}
