/*
 * Decodes the general data page into immutable fields, reading the bytes after the page number in
 * this order: equipment type, elapsed time, distance, a 16-bit speed and heart rate. Wildcard
 * values become null for speed and heart rate, and an unknown equipment type fails the whole
 * decode.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECGeneralDataPacket extends FECPacket {

    @NonNull
    private final FECEquipmentType mFECEquipmentType;

    /**
     * Kept raw in quarter seconds; toString divides by 4, so raw 10 prints as 2.5sec.
     */
    private final int mElapsedTime1_4Sec;
    private final int mDistanceM;
    @Nullable
    private final Double mSpeedMps;
    @Nullable
    private final Integer mHeartrateBpm;

    protected FECGeneralDataPacket(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        super(Packet.Type.FECGeneralDataPacket);

        int fecEquipmentTypeCode = decoder.uint8();

        FECEquipmentType fecEquipmentType = FECEquipmentType.fromCode(fecEquipmentTypeCode);

        // Throws rather than storing null, so mFECEquipmentType stays non-null; FECPacket.create
        // catches this and returns null.
        if (fecEquipmentType == null) {
            throw new Packet.PacketDecodingError("FECGeneralDataPacket Invalid fecEquipmentTypeCode " + fecEquipmentTypeCode);
        }

        mFECEquipmentType = fecEquipmentType;
        mElapsedTime1_4Sec = decoder.uint8();
        mDistanceM = decoder.uint8();

        int speed = decoder.uint16();

        if (speed != 0xffff /* WildCard */) {
            // Speed is in thousandths of a metre per second: raw 8333 gives 8.333 m/s.
            mSpeedMps = (speed / 1000.0);
        } else {
            mSpeedMps = null;
        }

        int heartrate = decoder.uint8();

        if (heartrate != 0x00ff /* WildCard */) {
            mHeartrateBpm = heartrate;
        } else {
            mHeartrateBpm = null;
        }
    }

    public int getDistanceM() {
        return mDistanceM;
    }

    public int getElapsedTime1_4Sec() {
        return mElapsedTime1_4Sec;
    }

    @NonNull
    public FECEquipmentType getFECEquipmentType() {
        return mFECEquipmentType;
    }

    @Nullable
    public Integer getHeartrateBpm() {
        return mHeartrateBpm;
    }

    @Nullable
    public Double getSpeedMps() {
        return mSpeedMps;
    }

    @Override
    public String toString() {
        return "FECGeneralDataPacket [" + mFECEquipmentType + " " + mElapsedTime1_4Sec / 4.0 + "sec " + mDistanceM + "m " + mSpeedMps + "mps " + mHeartrateBpm + "bpm]";
    }
}
