/*
 * Decodes a capabilities message. Four single-byte header fields are read first, then a 16-bit
 * maximum resistance and a bit field with three flags for three trainer modes. A maximum
 * resistance of 0xFFFF is left null. The mode flags default to false and are always set from the
 * bit field.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECCapabilitiesPacket extends FECPacket {

    /**
     * Byte Offset 5
     */
    @Nullable
    private Integer mMaximumResistance;

    private boolean mSupportsBasicResistanceMode = false;

    private boolean mSupportsTargetPowerMode = false;

    private boolean mSupportsSimulationMode = false;

    protected FECCapabilitiesPacket(@NonNull Decoder d) {
        super(Packet.Type.FECCapabilitiesPacket);

        // Each read advances the decoder, so these four reads must stay in place for the maximum
        // resistance to be taken from offset 5.
        int eleType = d.uint8(); // Byte Offset 1
        int eleInstNum = d.uint8(); // Byte Offset 2
        int manufacturerId = d.uint8(); // Byte Offset 3
        int modelNumber = d.uint8(); // Byte Offset 4

        int maxResistance = d.uint16(); // Byte Offset 5
        // For example, 1000 is kept as is, while 0xFFFF means no value and leaves null.
        if (maxResistance != 0xFFFF) {
            mMaximumResistance = maxResistance;
        }

        int capabilities = d.uint8(); // Byte Offset 7

        // Bit 0 is basic resistance, bit 1 target power and bit 2 simulation. For example, 0x05
        // enables basic resistance and simulation but not target power.
        mSupportsBasicResistanceMode = (capabilities & 0x01) == 0x01;
        mSupportsTargetPowerMode = (capabilities & 0x02) == 0x02;
        mSupportsSimulationMode = (capabilities & 0x04) == 0x04;

    }

    @Nullable
    public Integer getMaximumResistance() {
        return mMaximumResistance;
    }

    public boolean supportsBasicResistanceMode() {
        return mSupportsBasicResistanceMode;
    }

    public boolean supportsTargetPowerMode() {
        return mSupportsTargetPowerMode;
    }

    public boolean supportsSimulationMode() {
        return mSupportsSimulationMode;
    }

    @Override
    public String toString() {
        return "FECCapabilitiesPacket []";
    }
}
