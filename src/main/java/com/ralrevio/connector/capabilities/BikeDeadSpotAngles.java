/*
 * Reports top and bottom dead-spot angles. Either angle in a Data may be null, and Data is read
 * through the getter or delivered to listeners.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;

public interface BikeDeadSpotAngles extends Capability {

    @Nullable
    Data getBikeDeadSpotAnglesData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBikeDeadSpotAnglesData(@NonNull Data data);
    }

    interface Data extends Capability.Data {
        @Nullable
        Angle getTopDeadSpotAngle();

        @Nullable
        Angle getBottomDeadSpotAngle();
    }
}
