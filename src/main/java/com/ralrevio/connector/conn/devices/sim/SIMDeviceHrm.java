/*
 * Simulates a heart-rate monitor. Once per second the slow poll samples a sine generator at the
 * current uptime for the heart rate. It sends an HRM packet, carrying both wall-clock and uptime
 * stamps, to the helper that init creates after the base setup.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

public class SIMDeviceHrm extends SIMDevice {

    @NonNull
    private static final String TAG = "SIMDeviceHrm";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.HEARTRATE,
            ProductType.GENERIC_HEARTRATE, "HRM-1");

    @NonNull
    private final IValueGenerator mGeneratorHeartrateBpm = new SineWaveGenerator(100, 200, 60000.0);

    /**
     * This stays null until init, but the base poller may already be calling onPollSlow.
     */
    private HRM_Helper mHelperHrm = null;

    public SIMDeviceHrm(@NonNull Context context, @NonNull ConnectionParams connectionParams,
            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mHelperHrm = new HRM_Helper(mHelperObserver);
        registerHelper(mHelperHrm);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // N/A
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        // Passes wall-clock time as timeMs and uptime as upTimeMs.
        simHelperHrm(nowMs, upTimeMs);
    }

    private void simHelperHrm(long timeMs, long upTimeMs) {
        // Without this guard, a poll before init would dereference the missing helper.
        if (mHelperHrm == null) {
            Log.e(TAG, "simHelperHrm no helper");
            return;
        }

        // The heart rate follows uptime rather than wall-clock time, so changes to the device
        // clock do not affect it. The int cast truncates it, so 142.6 becomes 142 bpm.
        final double bpm = mGeneratorHeartrateBpm.get(upTimeMs);
        final HRM_Packet packet = new HRM_Packet(timeMs, upTimeMs, (int) bpm);
        Log.v(TAG, "SIMULATING", packet);
        mHelperHrm.processPacket(packet);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

}
