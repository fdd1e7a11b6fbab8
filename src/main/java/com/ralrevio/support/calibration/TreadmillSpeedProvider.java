/*
 * A SpeedProvider that always reports the one fixed speed given to its constructor, stamped with
 * the current time on each call.
 */
package com.ralrevio.support.calibration;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.SpeedProvider;

public class TreadmillSpeedProvider implements SpeedProvider {

    @NonNull
    private final Speed speed;

    public TreadmillSpeedProvider(@NonNull Speed speed) {
        this.speed = speed;
    }

    @Override
    public Data getSpeedData() {
        // Each call creates new Data with a fresh timestamp but the same speed object.
        return new Data(TimeInstant.nowMs(), speed);
    }

    @Override
    public void addListener(@NonNull Listener toAdd) {
    }

    @Override
    public void removeListener(@NonNull Listener toRemove) {

    }
}
