/*
 * Simulates a combined power, speed and cadence sensor using two helpers registered in init(): a
 * CPMM_Helper fed on slow polls and a CSCM_Helper fed on fast polls. Power and balance come from
 * sine generators, while crank and wheel revolutions come from SIMRevsGenerator1024 instances
 * advanced by the poll count. Each fast poll sends one CSCM packet carrying whichever of crank or
 * wheel data the generators produced, or sends nothing when neither did. Polls before init() only
 * log an error.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

/**
 * Simulates a PwrSpdCad (combo power, cadence, speed) that publishes CPMM and CSCM data.
 */
public class SIMDevicePwrSpdCad extends SIMDevice {

    private static final String TAG = "SIMDevicePwrSpdCad";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.ASSIOMA_PM, "PWR-SPD-CAD-1");

    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100, 230, 60000);

    /**
     * Advanced with the poll count on each fast poll; a null result means there is no new crank
     * data this poll.
     */
    @NonNull
    private final SIMRevsGenerator1024 mGeneratorCrankRevs = new SIMRevsGenerator1024(40.0, 60.0, 20 * 1000);

    /**
     * Advanced alongside the crank generator on the same fast polls, but it returns null
     * independently of it.
     */
    @NonNull
    private final SIMRevsGenerator1024 mGeneratorWheelRevs = new SIMRevsGenerator1024(240.0, 360.0, 50 * 1000);

    @NonNull
    private final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0, 100, 300000);

    // ///////////////////////////////////////////////////////////////////////

    private CPMM_Helper mHelperCpmm = null;

    private CSCM_Helper mHelperCscm = null;

    public SIMDevicePwrSpdCad(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mHelperCpmm = new CPMM_Helper(mHelperObserver);
        registerHelper(mHelperCpmm);

        mHelperCscm = new CSCM_Helper(mHelperObserver);
        registerHelper(mHelperCscm);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        simHelperCscm(pollCountMs, nowMs, upTimeMs);
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        // upTimeMs is passed for sampleTimeMs too, so here the power and balance
        // generators are sampled at uptime.
        simHelperCpmm(nowMs, upTimeMs, upTimeMs);
    }

    // ///////////////////////////////////////////////////////////////////////

    private void simHelperCpmm(long nowMs, long upTimeMs, long sampleTimeMs) {

        if (mHelperCpmm == null) {
            Log.e(TAG, "simHelperCpmm no helper");
            return;
        }

        final int powerW = (int) mGeneratorPowerWatts.get(sampleTimeMs);

        CPMM_Packet packet = new CPMM_Packet(nowMs, upTimeMs).setPower(powerW);

        packet.setPedalPowerBalance(true, (float) mGeneratorPercent.get(sampleTimeMs));

        Log.v(TAG, "SIMULATING", packet);

        mHelperCpmm.processPacket(packet);
    }

    private void simHelperCscm(long pollCountMs, long nowMs, long upTimeMs) {
        if (mHelperCscm == null) {
            Log.e(TAG, "simHelperCscm no helper");
            return;
        }

        PairNonNull<Long, Long> nextCrankRevsPair = mGeneratorCrankRevs.next(pollCountMs);
        PairNonNull<Long, Long> nextWheelRevsPair = mGeneratorWheelRevs.next(pollCountMs);

        // A packet is sent whenever at least one side has data; the absent side goes into the
        // packet as nulls.
        if ((nextCrankRevsPair == null) && (nextWheelRevsPair == null)) {
            return;
        }

        Integer nextCrankRevs = null;
        Integer nextCrankTimeMS = null;
        if (nextCrankRevsPair != null) {
            // intValue() keeps the low 32 bits of the long, so crank revolutions and time go into
            // the packet as Integer.
            nextCrankRevs = nextCrankRevsPair.first.intValue();
            nextCrankTimeMS = nextCrankRevsPair.second.intValue();
        }

        Long nextWheelRevs = null;
        Integer nextWheelTimeMS = null;
        if (nextWheelRevsPair != null) {
            // Wheel revolutions stay Long while their time is narrowed to int, which matches the
            // packet constructor's argument types.
            nextWheelRevs = nextWheelRevsPair.first;
            nextWheelTimeMS = nextWheelRevsPair.second.intValue();
        }

        CSCM_Packet packet = new CSCM_Packet(nowMs, upTimeMs, nextCrankRevs, nextCrankTimeMS, nextWheelRevs, nextWheelTimeMS);

        Log.v(TAG, "SIMULATING", packet);

        mHelperCscm.processPacket(packet);

    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

}
