/*
 * Turns ANT+ device-information events into connector packets and hands each one to the subclass
 * through processPacket. It holds two pairs of receiver objects: one pair for the newer common
 * plugin interface and one for the legacy interface. registerForDeviceInfoUpdates first checks the
 * sensor type's expected capabilities, then subscribes whichever pair matches the runtime class of
 * the given plugin connection. The receivers keep no state of their own, so each event is
 * converted on its own, and the subclass sees packets in the order each callback emits them.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;

import java.util.EnumSet;

public abstract class ANTReceiverDeviceInfo {

    /**
     * Called once for each packet the receivers build; a single event can produce two or three
     * calls in a row.
     */
    protected abstract void processPacket(@NonNull Packet packet);

    @NonNull
    protected abstract String TAG();

    @NonNull
    private final ANTSensorType antSensorType;

    @NonNull
    private final AntPlusCommonPcc.IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver = new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {

        @Override
        public void onNewManufacturerIdentification(
                long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber) {
            // The raw manufacturer ID becomes an ANTPlusManufacturer before it is logged and
            // packed.
            final ANTPlusManufacturer man = ANTPlusManufacturer.fromCode(manufacturerID);
            Log.v(TAG(), "<< PCC onNewManufacturerIdentification hw=" + hardwareRevision, "man=" + man, "model=" + modelNumber);
            processPacket(new ANTManufacturerIdentificationPacket(hardwareRevision, man, modelNumber));
            // As the legacy receiver does: the firmware check waits on a hardware revision packet.
            processPacket(new HardwareRevisionPacket(hardwareRevision));

        }
    };

    @NonNull
    private final AntPlusCommonPcc.IProductInformationReceiver mProductInformationReceiver = new AntPlusCommonPcc.IProductInformationReceiver() {

        @Override
        public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                            int softwareRevision, int supplementaryRevision, long serialNumber) {

            StringBuilder firmwareRevision = new StringBuilder(Integer.toString(softwareRevision));
            // Firmware string is "main.supplementary" only when the second value is 0..254. For example,
            // 3 and 12 give "3.12", while 3 and 255 or 3 and -1 give just "3".
            if (supplementaryRevision >= 0 && supplementaryRevision < 255) {
                firmwareRevision.append('.');
                firmwareRevision.append(Integer.toString(supplementaryRevision));
            }
            Log.v(TAG(), "<< PCC onNewProductInformation sw=" + firmwareRevision, "serial=" + serialNumber);
            // For each product-information event, the firmware packet goes out before the serial
            // packet.
            processPacket(new FirmwareRevisionPacket(firmwareRevision.toString()));
            processPacket(new SerialNumberPacket(serialNumber));
        }
    };

    /**
     * Legacy counterpart of the identification receiver: the manufacturer reaches the subclass as
     * a ManufacturerNamePacket built from the manufacturer's key, followed by the serial number.
     */
    private final AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver = new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {

        @Override
        public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber) {

            ANTPlusManufacturer man = ANTPlusManufacturer.fromCode(manufacturerID);

            Log.v(TAG(), "<< PCC onNewManufacturerAndSerial man=" + man, "serial=" + serialNumber);
            processPacket(new ManufacturerNamePacket(man.getKey()));
            processPacket(new SerialNumberPacket(serialNumber));

        }
    };

    @NonNull
    private final AntPlusLegacyCommonPcc.IVersionAndModelReceiver mVersionAndModelReceiver = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {

        @Override
        public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {

            // Unlike the common receiver, the legacy firmware string is the software version
            // alone, so 3 gives "3" with no supplementary part.
            String firmwareRevision = Integer.toString(softwareVersion);
            Log.v(TAG(), "<< PCC onNewVersionAndModel hw=" + hardwareVersion, "sw=" + firmwareRevision, "model=" + modelNumber);

            // Three packets leave in a fixed order: hardware, then firmware, then model.
            processPacket(new HardwareRevisionPacket(hardwareVersion));
            processPacket(new FirmwareRevisionPacket(firmwareRevision));
            processPacket(new ModelNumberPacket(modelNumber));
        }
    };


    protected ANTReceiverDeviceInfo(@NonNull ANTSensorType antSensorType) {
        this.antSensorType = antSensorType;
    }

    /**
     * Package-private entry point. Nothing is subscribed unless the sensor type expects the
     * DeviceInfo capability, and then only the receiver pair that matches the connection's class
     * is subscribed. Calling it again subscribes the same receiver objects again.
     */
    void registerForDeviceInfoUpdates(@NonNull AntPluginPcc antPlusDevicePcc) {

        if (!antSensorType.isExpectedCapability(Capability.CapabilityType.DeviceInfo)) {
            Log.d(TAG(), "registerForDeviceInfoUpdates battery not supported for", antSensorType);
            return;
        }

        // The common interface is tested before the legacy one; a connection of neither kind is
        // only logged as an error and gets no subscriptions.
        if (antPlusDevicePcc instanceof AntPlusCommonPcc) {
            Log.d(TAG(), ">> PCC AntPlusCommonPcc registerForDeviceInfoUpdates");
            AntPlusCommonPcc commonPcc = (AntPlusCommonPcc) antPlusDevicePcc;
            commonPcc.subscribeManufacturerIdentificationEvent(mManufacturerIdentificationReceiver);
            commonPcc.subscribeProductInformationEvent(mProductInformationReceiver);
        } else if (antPlusDevicePcc instanceof  AntPlusLegacyCommonPcc) {
            Log.d(TAG(), ">> PCC AntPlusLegacyCommonPcc registerForDeviceInfoUpdates");
            AntPlusLegacyCommonPcc legacyCommonPcc = (AntPlusLegacyCommonPcc) antPlusDevicePcc;
            legacyCommonPcc.subscribeManufacturerAndSerialEvent(mManufacturerAndSerialReceiver);
            legacyCommonPcc.subscribeVersionAndModelEvent(mVersionAndModelReceiver);
        } else {
            Log.e(TAG(), "registerForDeviceInfoUpdates unexpected class", antPlusDevicePcc.getClass().getSimpleName());
        }

    }

}
