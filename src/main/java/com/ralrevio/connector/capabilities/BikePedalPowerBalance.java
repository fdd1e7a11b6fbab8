/*
 * Reports a pedal power balance percentage. Its Data extends BikePower.Data, so a balance reading
 * also carries the BikePower data members.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface BikePedalPowerBalance extends Capability {

    @Nullable
    Data getBikePedalPowerBalanceData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBikePedalPowerBalanceData(@NonNull Data data);
    }

    interface Data extends BikePower.Data {
        float getPedalPowerBalancePercent();
    }

}
