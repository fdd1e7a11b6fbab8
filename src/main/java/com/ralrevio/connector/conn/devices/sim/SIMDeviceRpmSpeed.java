/*
 * Simulates a speed-only speed/cadence sensor. On each fast poll it advances a revolutions
 * generator with the poll count and, when that yields a value, sends a CSCM packet with wheel
 * revolutions and wheel time set and the crank fields left null. The packet goes to a CSCM_Helper
 * registered in init(). The slow poll does nothing, and polls before init() only log an error.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

/**
 * Simulates a Rpm that publishes CSCM data - setting the wheelRevs only.
 */
public class SIMDeviceRpmSpeed extends SIMDevice {

    private static final String TAG = "SIMDeviceRpmSpeed";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE,
            ProductType.WAHOO_RPM_SPEED, "SPD-1");

    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private final SIMRevsGenerator1024 mGeneratorRpmWheelRevs = new SIMRevsGenerator1024(60.0, 70.0, 10 * 1000);

    // ///////////////////////////////////////////////////////////////////////

    private CSCM_Helper mHelperCscm = null;

    public SIMDeviceRpmSpeed(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mHelperCscm = new CSCM_Helper(mHelperObserver);
        registerHelper(mHelperCscm);
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        // NA
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        simHelperCscm(pollCountMs, nowMs, upTimeMs);
    }

    // ///////////////////////////////////////////////////////////////////////

    private void simHelperCscm(long pollCountMs, long nowMs, long upTimeMs) {
        if (mHelperCscm == null) {
            Log.e(TAG, "simHelperCscm no helper");
            return;
        }

        // The generator is driven by the poll count, not by the clock.
        PairNonNull<Long, Long> nextWheelRevsPair = mGeneratorRpmWheelRevs.next(pollCountMs);

        // A null pair means no new wheel event on this poll, so no packet is built or logged.
        if (nextWheelRevsPair == null) {
            return;
        }

        // Wheel revolutions stay Long while the time is narrowed to int with intValue(), matching
        // the packet's wheel argument types.
        Long nextWheelRevs = nextWheelRevsPair.first;
        Integer nextWheelTimeMS = nextWheelRevsPair.second.intValue();

        // Both crank arguments are null, so this packet carries wheel data only.
        CSCM_Packet packet = new CSCM_Packet(nowMs, upTimeMs, null, null, nextWheelRevs, nextWheelTimeMS);

        Log.v(TAG, "SIMULATING", packet);

        mHelperCscm.processPacket(packet);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
