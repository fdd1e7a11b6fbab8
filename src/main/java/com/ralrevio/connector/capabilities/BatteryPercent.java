/*
 * Exposes battery charge as an int percentage. getBatteryPercentData returns a Data or null, and
 * listeners receive Data through onBatteryPercentData.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface BatteryPercent extends Capability {

    @Nullable
    Data getBatteryPercentData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBatteryPercentData(@NonNull Data data);
    }

    interface Data extends Capability.Data {
        int getBatteryPercent();
    }
}
