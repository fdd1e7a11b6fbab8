/*
 * Decodes the response to the get-target-heart-rate-settings request into a minimum, maximum and
 * smallest step, and exposes them as FEControl value settings of type TARGET_HR.
 * GCCCPR_Packet.create builds it for op code 0x69 after the op code and response code have been
 * read.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class GCCCPR_GetTargetHeartRateSettingsPacket extends GCCCPR_Packet implements
        FEControl.FEControlValueSettings {

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetTargetHeartRateSettingsPacket(int rspCode,
            @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetTargetHeartRateSettingsPacket, rspCode);

        // Each value is one unsigned byte used without scaling, so every value is a whole number
        // from 0 to 255, widened to double. Only three bytes are read, in the order minimum,
        // maximum, increment.
        mMinimum = decoder.uint8();
        mMaximum = decoder.uint8();
        mMinimumIncrement = decoder.uint8();
    }

    /**
     * Returns the request op code; it matches the 0x69 case in GCCCPR_Packet.create.
     */
    public static byte encode() {
        return 0x69;
    }

    @Override
    @NonNull
    public FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.TARGET_HR;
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
                "GCCCPR_GetTargetHeartRateSettingsPacket [min=%s max=%s increm=%s]", mMinimum,
                mMaximum, mMinimumIncrement);
    }
}
