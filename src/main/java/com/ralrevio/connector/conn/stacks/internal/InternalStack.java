/*
 * Builds the list of connection params for the phone's own sensors, which getParams hands to the
 * FixedParamsStack base. Each sensor's params come from a factory that takes the context and may
 * return null. A null result leaves that sensor out, so the list holds only the sensors the
 * factories could create. Every call builds a fresh list.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stack of the phone's own sensors. Discovery finds the temperature sensor (the ambient one
 * first), the accelerometer and the barometer the phone has.
 */
public class InternalStack extends FixedParamsStack {

    @NonNull
    private static final Logger L = new Logger("InternalStack");

    /**
     * Same sample index as the barometer the sensor configuration creates.
     */
    private static final int BAROM_IDX = 1000000;

    public InternalStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer, NetworkType.INTERNAL);
    }

    @NonNull
    @Override
    protected Collection<ConnectionParams> getParams() {
        // A new list each call, so callers never share or change a stored collection.
        final Collection<ConnectionParams> params = new ArrayList<>();
        TempConnectionParams temp = TempConnectionParams.createAmbient(mContext);
        // The general temperature sensor is tried only when no ambient one could be created, so
        // the list has at most one temperature entry.
        if (temp == null) temp = TempConnectionParams.create(mContext);
        if (temp != null) params.add(temp);
        final AccelConnectionParams accel = AccelConnectionParams.create(mContext);
        if (accel != null) params.add(accel);
        // Passing BAROM_IDX gives this barometer the same sample index as the configured one.
        final BaromConnectionParams barom = BaromConnectionParams.create(mContext, BAROM_IDX);
        if (barom != null) params.add(barom);
        return params;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
