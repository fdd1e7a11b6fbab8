/*
 * Decodes the response to the get-resistance-settings request into a minimum, maximum and smallest
 * step, and exposes them as FEControl value settings of type RESISTANCE. GCCCPR_Packet.create
 * builds it for op code 0x67 after the op code and response code have been read.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class GCCCPR_GetResistanceSettingsPacket extends GCCCPR_Packet implements
        FEControl.FEControlValueSettings {

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetResistanceSettingsPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetResistanceSettingsPacket, rspCode);

        // All three values are unsigned 16-bit in hundredths, so the range is 0.0 to 655.35 and
        // never negative. For example, a raw 120 gives 1.2. The read order must match the byte
        // layout.
        mMinimum = decoder.uint16() / 100.0;
        mMaximum = decoder.uint16() / 100.0;
        mMinimumIncrement = decoder.uint16() / 100.0;
    }

    /**
     * Returns the request op code; it matches the 0x67 case in GCCCPR_Packet.create.
     */
    public static byte encode() {
        return 0x67;
    }

    @Override
    @NonNull
    public FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.RESISTANCE;
    }

    @Override
    public double getMaximum() {
        return mMaximum;
    }

    /**
     * The primitive field is autoboxed, so this never returns null here.
     */
    @Override
    public Double getMinimumIncrement() {
        return mMinimumIncrement;
    }

    @Override
    public double getMinimum() {
        return mMinimum;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "GCCCPR_GetResistanceSettingsPacket [min=%s max=%s increm=%s]",
                mMinimum, mMaximum, mMinimumIncrement);
    }
}
