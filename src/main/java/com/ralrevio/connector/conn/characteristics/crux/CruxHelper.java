/*
 * Base for helpers that act on a CruxSensor: it keeps the sensor given at construction for
 * subclasses and hands the observer up to CharacteristicHelper.
 */
package com.ralrevio.connector.conn.characteristics.crux;

import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.crux.sensor.CruxSensor;

public abstract class CruxHelper extends CharacteristicHelper {

    @NonNull
    private final CruxSensor mCruxSensor;

    protected CruxHelper(@NonNull CruxSensor cruxSensor, @NonNull Observer observer) {
        super(observer);
        mCruxSensor = cruxSensor;
    }

    @NonNull
    public CruxSensor getCruxSensor() {
        return mCruxSensor;
    }
}
