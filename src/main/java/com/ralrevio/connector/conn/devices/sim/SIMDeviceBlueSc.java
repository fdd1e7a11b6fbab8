/*
 * Simulates a bike speed and cadence sensor. On every fast poll it advances a crank and a wheel
 * revolution generator with the poll time. When either generator yields a new event, it builds one
 * CSCM packet holding that revolution count and event time, with nulls for the side that has none.
 * The packet goes to the CSCM helper that init creates and registers after the base setup.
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

public class SIMDeviceBlueSc extends SIMDevice {

    @NonNull
    private static final String TAG = "SIMDeviceBlueSc";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE,
            ProductType.WAHOO_BLUESC, "BLUE-SC-1");

    /**
     * Both generators are stepped with pollCountMs every 100 ms. Each next call returns a pair of
     * revolution count and event time, or null when there is nothing new.
     */
    @NonNull
    private final SIMRevsGenerator1024 mGeneratorBlueScCrankRevs = new SIMRevsGenerator1024(40.0, 60.0, 20000.0);

    @NonNull
    private final SIMRevsGenerator1024 mGeneratorBlueScWheelRevs = new SIMRevsGenerator1024(240.0, 360.0, 50000.0);

    /**
     * This stays null until init, but the base poller can call onPollFast before then.
     */
    private CSCM_Helper mHelperCscm = null;

    public SIMDeviceBlueSc(@NonNull Context context, @NonNull ConnectionParams connectionParams,
            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mHelperCscm = new CSCM_Helper(mHelperObserver);
        registerHelper(mHelperCscm);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // Passes wall-clock time as timeMs and uptime as upTimeMs.
        simHelperCscm(pollCountMs, nowMs, upTimeMs);
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        // N/A
    }

    private void simHelperCscm(long pollCountMs, long timeMs, long upTimeMs) {
        // Polls that arrive before init are logged and dropped rather than failing on the missing
        // helper.
        if (mHelperCscm == null) {
            Log.e(TAG, "simHelperCscm no helper");
            return;
        }

        // Update generators every 100 ms (pretty rough update interval but it meets our accuracy
        // needs)
        final PairNonNull<Long, Long> pnnCrank = mGeneratorBlueScCrankRevs.next(pollCountMs);
        final PairNonNull<Long, Long> pnnWheel = mGeneratorBlueScWheelRevs.next(pollCountMs);
        // A packet is sent only when at least one side has an event. If only the wheel moved, for
        // example, the crank fields stay null.
        if ((pnnCrank != null) || (pnnWheel != null)) {
            Integer crankRevolutions = null;
            Integer lastCrankEventTime = null;
            if (pnnCrank != null) {
                // The crank count is narrowed to int, while the wheel count further down is passed
                // on as a Long.
                crankRevolutions = pnnCrank.first.intValue();
                lastCrankEventTime = pnnCrank.second.intValue();
            }
            Long cumulativeWheelRevolutions = null;
            Integer lastWheelEventTime = null;
            if (pnnWheel != null) {
                cumulativeWheelRevolutions = pnnWheel.first;
                lastWheelEventTime = pnnWheel.second.intValue();
            }
            final CSCM_Packet packet = new CSCM_Packet(timeMs, upTimeMs, crankRevolutions, lastCrankEventTime,
                    cumulativeWheelRevolutions, lastWheelEventTime);
            Log.v(TAG, "SIMULATING", packet);
            mHelperCscm.processPacket(packet);
        }

    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

}
