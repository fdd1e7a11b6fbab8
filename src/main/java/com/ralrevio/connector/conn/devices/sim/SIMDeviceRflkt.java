/*
 * Simulates a display that publishes barometric data. On each slow poll it samples pressure and
 * temperature sine generators at the current uptime, wraps them in a DWE packet stamped with
 * wall-clock time and uptime, and passes it to a BaromHelper registered in init(). The fast poll
 * does nothing, and polls before init() only log an error.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

/**
 * Simulates a Rflkt Plus that publishes Barom data.
 */
public class SIMDeviceRflkt extends SIMDevice {

    private static final String TAG = "SIMDeviceRflkt";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.DISPLAY,
            ProductType.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");

    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private final IValueGenerator mGeneratorTempDegC = new SineWaveGenerator(20, 35, 600000);  // 20-35 degrees / 10min

    @NonNull
    private final IValueGenerator mGeneratorPressureNpM2 = new SineWaveGenerator(101025.0,
            101625.0, 30000);  // 101025-101625 Pa / 30s

    // ///////////////////////////////////////////////////////////////////////

    private BaromHelper mHelperBarom = null;

    public SIMDeviceRflkt(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        // Created after super.init() with the shared mHelperObserver, so barometric results reach
        // observers through the base device.
        mHelperBarom = new BaromHelper(mHelperObserver);
        registerHelper(mHelperBarom);
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        simHelperDwe(nowMs, upTimeMs);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // NA
    }

    // ///////////////////////////////////////////////////////////////////////

    private void simHelperDwe(long nowMs, long upTimeMs) {

        // The helper is null until init() runs, so any earlier slow poll is dropped with an error
        // log.
        if (mHelperBarom == null) {
            Log.e(TAG, "simHelperDwe no helper");
            return;
        }

        // Both values are sampled at the same uptime, so one packet's pressure and
        // temperature belong to the same instant.
        final double AtmosphericPressureNpM2 = mGeneratorPressureNpM2.get(upTimeMs);
        final double TempDegC = mGeneratorTempDegC.get(upTimeMs);

        // Argument order is timestamps, then pressure in N/m² (Pa), then temperature in degrees C.
        DWE_Packet packet = new DWE_Packet(nowMs, upTimeMs, AtmosphericPressureNpM2, TempDegC);

        Log.v(TAG, "SIMULATING", packet);

        mHelperBarom.processPacket(packet);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
