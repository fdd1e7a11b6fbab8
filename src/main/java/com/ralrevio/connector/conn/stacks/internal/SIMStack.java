/*
 * Supplies a fixed set of simulated device params to the FixedParamsStack base under
 * NetworkType.SIM. A static block stamps each shared CP object with a distinct ANT id when the
 * class loads. After that, every getParams call returns the same list.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceBlueSc;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceDi2;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceFoot;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceHrm;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePioneer;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwr;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwrSpdCad;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRflkt;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRpmCrank;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRpmSpeed;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stack of the simulated sensors. Its hardware is always ready, and discovery finds one of each
 * simulated device.
 */
public class SIMStack extends FixedParamsStack {

    @NonNull
    private static final Logger L = new Logger("SIMStack");

    /**
     * The simulated devices, each with an ANT id of its own (65535 down): ConnectionParamsSet.merge
     * joins params that share one into a single sensor.
     */
    @NonNull
    private static final List<ConnectionParams> PARAMS = Arrays.asList(SIMDeviceHrm.CP, SIMDevicePwr.CP,
            SIMDevicePwrSpdCad.CP, SIMDevicePioneer.CP, SIMDeviceFoot.CP, SIMDeviceRpmCrank.CP, SIMDeviceRpmSpeed.CP,
            SIMDeviceBlueSc.CP, SIMDeviceDi2.CP, SIMDeviceRflkt.CP);

    static {
        // Gives ids by list position: SIMDeviceHrm at index 0 gets 65535 and SIMDeviceRflkt at
        // index 9 gets 65526. The cast needs every entry to be a SIMConnectionParams; any other
        // type throws ClassCastException during class loading. The ids are set on the device
        // classes' own CP objects, so anything else holding those objects sees them too.
        // Reordering the list changes every id.
        for (int i = 0; i < PARAMS.size(); i++) {
            ((SIMConnectionParams) PARAMS.get(i)).setAntId(65535 - i);
        }
    }

    public SIMStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer, NetworkType.SIM);
    }

    @NonNull
    @Override
    protected Collection<ConnectionParams> getParams() {
        // The same fixed-size list every time; Arrays.asList rejects add and remove, so callers
        // must not try to change it.
        return PARAMS;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
