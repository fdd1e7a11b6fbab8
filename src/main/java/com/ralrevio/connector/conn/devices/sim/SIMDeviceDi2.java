/*
 * Simulates a two-by-ten electronic gear shifter. Once per second the slow poll samples two sine
 * generators at the current uptime and truncates them to front and rear gear indices. It packs
 * both gear statuses, with their gear counts, into one gear selection packet for the helper
 * registered in init. Battery data for this product type comes from the base class as percentage
 * packets.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

public class SIMDeviceDi2 extends SIMDevice {
    /**
     * These counts are used both as the top of each generator's range and as the gear count in
     * every GearStatus.
     */
    private static final int FRONT_GEAR_COUNT = 2;
    private static final int REAR_GEAR_COUNT = 10;

    @NonNull
    private static final String TAG = "SIMDeviceDi2";

    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.GEAR_SELECTION,
            ProductType.SHIMANO_DI2, "DI2-1");

    /**
     * The upper value sits 0.01 below the gear count, so the int cast can produce rear indices 0
     * to 9 but never 10. The front generator gives 0 or 1.
     */
    @NonNull
    private final IValueGenerator mGeneratorRearGear = new SineWaveGenerator(0, REAR_GEAR_COUNT - 0.01, 30000.0);

    @NonNull
    private final IValueGenerator mGeneratorFrontGear = new SineWaveGenerator(0, FRONT_GEAR_COUNT - 0.01, 20000.0);

    /**
     * This holds the gear selection helper and stays null until init creates it.
     */
    private GearSelectionHelper mGearSelectionBattery = null;

    public SIMDeviceDi2(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mGearSelectionBattery = new GearSelectionHelper(mHelperObserver);
        registerHelper(mGearSelectionBattery);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // N/A
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        // Gear packets are produced only on slow polls, once per second, using absolute uptime
        // rather than time since construction.
        simHelperGearSelection(upTimeMs);
    }

    private void simHelperGearSelection(long timeMs) {
        // The cast truncates the value, so 1.7 gives front gear 1.
        final int frontGearNb = (int) mGeneratorFrontGear.get(timeMs);
        final GearSelection.GearStatus frontGearStatus = new GearSelection.GearStatus(GearSelection.GearType.FRONT, frontGearNb, FRONT_GEAR_COUNT);

        final int rearGearNb = (int) mGeneratorRearGear.get(timeMs);
        final GearSelection.GearStatus rearGearStatus = new GearSelection.GearStatus(GearSelection.GearType.REAR, rearGearNb, REAR_GEAR_COUNT);

        final GearSelectionPacket packet = new GearSelectionPacket(frontGearStatus, rearGearStatus);

        mGearSelectionBattery.processPacket(packet);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

}
