/*
 * Simulates a running footpod. On each slow poll, once per second, it samples cadence and stride
 * from sine generators at the current uptime. It advances a rate accumulator that supplies both
 * the speed and the accumulated distance. These values go into an RSCM packet, always marked as
 * running, for the helper created in init.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

public class SIMDeviceFoot extends SIMDevice {

    @NonNull
    private static final String TAG = "SIMDeviceFoot";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FOOTPOD,
            ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");

    @NonNull
    private final IValueGenerator mGeneratorRunCadSpm = new SineWaveGenerator(40, 100, 120000.0);

    /**
     * The sine generator provides the rate in metres per second. The accumulator adds that rate up
     * over time, so its total serves as the distance in metres.
     */
    @NonNull
    private final RateAccumGenerator mGeneratorRunSpeedMps = new RateAccumGenerator(new SineWaveGenerator(0, 12.5, 60000.0));

    @NonNull
    private final IValueGenerator mGeneratorStrideMeters = new SineWaveGenerator(0, 2.3, 60000.0);

    private RSCM_Helper mHelperRscm = null;

    public SIMDeviceFoot(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mHelperRscm = new RSCM_Helper(mHelperObserver);
        registerHelper(mHelperRscm);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // N/A
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        simHelperRscm(upTimeMs);
    }

    private void simHelperRscm(long timeMs) {
        // Polls that arrive before init, while the helper is still null, are logged and skipped.
        if (mHelperRscm == null) {
            Log.e(TAG, "simHelperRscm no helper");
            return;
        }

        final int cadenceSpm = (int) mGeneratorRunCadSpm.get(timeMs); // steps per min

        // next must run before the two getters, so that speed and distance reflect this tick
        // rather than the previous one.
        mGeneratorRunSpeedMps.next(timeMs);
        final float speedMps = (float) mGeneratorRunSpeedMps.getRateEps();
        // The distance is truncated to whole metres, so 152.8 becomes 152.
        final int distanceMeters = (int) mGeneratorRunSpeedMps.getTotalEvents();

        final float strideMeters = (float) mGeneratorStrideMeters.get(timeMs);

        // The device always reports running, never walking.
        boolean isRunning = true;

        final RSCM_Packet packet = new RSCM_Packet(cadenceSpm, distanceMeters, speedMps, strideMeters, isRunning);
        Log.v(TAG, "SIMULATING", packet);
        mHelperRscm.processPacket(packet);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

}
