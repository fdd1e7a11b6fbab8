/*
 * Decodes the response to the get-inclination-settings request into a minimum, maximum and
 * smallest step, and exposes them as FEControl value settings of type INCLINATION.
 * GCCCPR_Packet.create builds it for op code 0x66 once the op code and response code have been
 * consumed.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class GCCCPR_GetInclineSettingsPacket extends GCCCPR_Packet implements FEControl.FEControlValueSettings {

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetInclineSettingsPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetInclineSettingsPacket, rspCode);

        // Minimum and maximum are signed 16-bit values in hundredths, so negative inclines are
        // possible. For example, a raw -150 becomes -1.5 and a raw 1000 becomes 10.0. The three
        // reads must stay in this order to match the byte layout.
        mMinimum = decoder.sint16() / 100.0;
        mMaximum = decoder.sint16() / 100.0;
        // The increment is unsigned, so it is never negative. A raw 50 gives 0.5.
        mMinimumIncrement = decoder.uint16() / 100.0;
    }

    /**
     * Returns the request op code; it matches the 0x66 case in GCCCPR_Packet.create.
     */
    public static byte encode() {
        return 0x66;
    }

    @Override
    @NonNull
    public FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.INCLINATION;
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
        return String.format(Locale.ENGLISH, "GCCCPR_GetInclineSettingsPacket [min=%s max=%s increm=%s]",
                mMinimum, mMaximum, mMinimumIncrement);
    }
}
