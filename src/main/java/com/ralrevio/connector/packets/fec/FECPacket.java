/*
 * Turns a decoded FEC data page into a packet object. It reads the page number byte, then passes
 * the same decoder, now positioned at the next byte, to the matching constructor or factory. Pages
 * it does not model, unknown pages and any exception during decoding all yield null, so callers
 * must treat null as nothing to report.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class FECPacket extends Packet {

    @NonNull
    private static final Logger LOG = new Logger("FECPacket");

    protected FECPacket(@NonNull Packet.Type type) {
        super(type);
    }

    @Nullable
    public static Packet create(@NonNull Decoder decoder) {

        try {
            int eventType = decoder.uint8();

            // Page 0x1a returns a CPMM_Packet from a static factory instead of an FECPacket
            // subclass.
            switch (eventType) {

            case 0x01:
                return new FECCalibrationRequestResponsePacket(decoder);

            case 0x02:
                return new FECCalibrationInProgressPacket(decoder);

            case 0x10:
                return new FECGeneralDataPacket(decoder);

            // Pages 0x11 to 0x18 are not decoded
            case 0x11:
                return null;

            case 0x12:
                return null;

            case 0x13:
                return null;

            case 0x14:
                return null;

            case 0x15:
                return null;

            case 0x16:
                return null;

            case 0x17:
                return null;

            case 0x18:
                return null;

            case 0x19:
                return new FECSpecificTrainerDataPacket(decoder);

            case 0x1a:
                return FECTrainerTorqueDataPacket2.create(decoder);

            case 0x36:
                return new FECCapabilitiesPacket(decoder);

            case 0x37:
                return new FECUserConfigurationPacket(decoder);

            default:
                LOG.w("onANTDataPageDeviceSpecific unknown page", eventType);
                return null;
            }
            
        } catch (Exception e) {
            // Catching every exception here also covers PacketDecodingError, such as an unknown
            // equipment type in page 0x10.
            LOG.e("create Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
