/*
 * Decodes the response to the get-target-power-settings request into a minimum, maximum and
 * smallest step, and exposes them as FEControl value settings of type TARGET_POWER.
 * GCCCPR_Packet.create builds it for op code 0x68 after the op code and response code have been
 * read.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class GCCCPR_GetTargetPowerSettingsPacket extends GCCCPR_Packet implements
        FEControl.FEControlValueSettings {

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetTargetPowerSettingsPacket(int rspCode,
            @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetTargetPowerSettingsPacket, rspCode);

        // Each value is an unsigned 16-bit integer used without scaling, giving whole numbers from
        // 0 to 65535. For example, a raw 400 stays 400.0. The read order must match the byte
        // layout.
        mMinimum = decoder.uint16();
        mMaximum = decoder.uint16();
        mMinimumIncrement = decoder.uint16();
    }

    /**
     * Returns the request op code; it matches the 0x68 case in GCCCPR_Packet.create.
     */
    public static byte encode() {
        return 0x68;
    }

    @Override
    @NonNull
    public FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.TARGET_POWER;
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
        return String.format(Locale.ENGLISH,
                "GCCCPR_GetTargetPowerSettingsPacket [min=%s max=%s increm=%s]", mMinimum,
                mMaximum, mMinimumIncrement);
    }
}
