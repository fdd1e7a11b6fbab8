/*
 * Simulates a bike power sensor by building one CPMM packet per slow poll and handing it to a
 * CPMM_Helper registered in init(). Power and pedal power balance come from two sine generators
 * sampled at the poll's uptime, and the packet is stamped with the poll's wall-clock time and
 * uptime. The fast poll does nothing, and slow polls before init() only log an error.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;

/**
 * Simulates anything that publishes a CPMM packet.
 */
public class SIMDevicePwr extends SIMDevice {

    private static final String TAG = "SIMDevicePwr";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.GENERIC_BIKE_POWER, "PWR-1");

    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100, 230, 60000);

    /**
     * Feeds the pedal power balance value. It is sampled at the same uptime as power but uses its
     * own, longer period argument.
     */
    @NonNull
    private final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0, 100, 300000);

    // ///////////////////////////////////////////////////////////////////////

    private CPMM_Helper mHelperCpmm = null;

    public SIMDevicePwr(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mHelperCpmm = new CPMM_Helper(mHelperObserver);
        registerHelper(mHelperCpmm);
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        simHelperCpmm(nowMs, upTimeMs);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // NA
    }

    // ///////////////////////////////////////////////////////////////////////

    private void simHelperCpmm(long nowMs, long upTimeMs) {

        // The helper is null until init() runs, so early polls are dropped with an error log.
        if (mHelperCpmm == null) {
            Log.e(TAG, "simHelperCpmm no helper");
            return;
        }

        // The int cast truncates, so a generated 229.7 is sent as 229.
        final int powerW = (int) mGeneratorPowerWatts.get(upTimeMs);

        // Each packet carries this poll's wall-clock time and uptime.
        CPMM_Packet packet = new CPMM_Packet(nowMs, upTimeMs).setPower(powerW);

        // The generator's double is narrowed to float for the balance setter.
        packet.setPedalPowerBalance(true, (float) mGeneratorPercent.get(upTimeMs));

        Log.v(TAG, "SIMULATING", packet);

        // The helper receives the packet synchronously, on the polling call.
        mHelperCpmm.processPacket(packet);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
