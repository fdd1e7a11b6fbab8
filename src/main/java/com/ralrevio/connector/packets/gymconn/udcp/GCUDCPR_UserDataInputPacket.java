/*
 * Decodes the one-byte finish code of a user-data response and splits an outgoing user-data update
 * into packets of at most 20 bytes. encodeRequest writes the optional fields into one payload in a
 * fixed order (weight, age, gender, name) and records each one present as a flag bit. It takes a
 * CRC-16 over that whole payload, then cuts the payload into chunks of up to 18 bytes, each
 * prefixed with the op code and a flags byte. The first packet carries BEGIN and the field bits.
 * The packet that carries FINISH also carries the CRC, which is why a CRC-bearing chunk is kept to
 * 16 bytes.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class GCUDCPR_UserDataInputPacket extends GCUDCPR_Packet {

    @NonNull
    private static final Logger L = new Logger("GCUDCPR_UserDataInputPacket");

    /**
     * Finish codes are compared against the value read in the constructor; only SUCCESS counts as
     * success.
     */
    public static class UDCP_FinishCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NONE, SUCCESS, BAD_CHECKSUM, REJECTED})
        public @interface UDCP_FinishCodeEnum {
        }

        public static final int NONE = 0;
        public static final int SUCCESS = 1;
        public static final int BAD_CHECKSUM = 2;
        public static final int REJECTED = 3;

        public static boolean success(int finishCode) {
            return finishCode == SUCCESS;
        }
    }

    /**
     * Bits 0 to 2 mark where a packet sits in the sequence and whether it holds the CRC.
     */
    private static final int GCUDCPR_BEGIN_FLAG_BIT = 1 << 0;
    private static final int GCUDCPR_FINISH_FLAG_BIT = 1 << 1;
    private static final int GCUDCPR_CRC_FLAG_BIT = 1 << 2;

    /**
     * Bits 4 to 7 mark which optional fields are in the payload; the receiver must read them in
     * the same order they are written below.
     */
    private static final int GCUDCPR_WEIGHT_FLAG_BIT = 1 << 4;
    private static final int GCUDCPR_AGE_FLAG_BIT = 1 << 5;
    private static final int GCUDCPR_GENDER_FLAG_BIT = 1 << 6;
    private static final int GCUDCPR_NAME_FLAG_BIT = 1 << 7;

    private static final int GCUDPR_MAX_PACKET_LENGTH = 20;
    /**
     * Eighteen bytes of each 20-byte packet are left once the op code byte and the flags byte are
     * written.
     */
    private static final int GCUDPR_MAX_PAYLOAD_LENGTH = GCUDPR_MAX_PACKET_LENGTH - 2;

    private final int finishCode;

    /**
     * The response code has already been consumed by the caller; the next byte is the finish code.
     */
    public GCUDCPR_UserDataInputPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCUDCPR_UserDataInputPacket, rspCode);
        this.finishCode = decoder.uint8();
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getRspCode() + "]";
    }

    public int getFinishCode() {
        return finishCode;
    }

    /**
     * Returns the packets in the order they must be sent. If every argument is null, the payload
     * is empty, the loop never runs and the returned array is empty.
     */
    @NonNull
    public static Array<byte[]> encodeRequest(@Nullable Weight weight, @Nullable Integer age,
                                              @Nullable GymConnUserData.FEGender gender, @Nullable String name) {
        Array<byte[]> data = new Array<>();

        byte[] bytes;
        Encoder encoder = new Encoder();
        int optFlags = GCUDCPR_BEGIN_FLAG_BIT;

        if (weight != null) {
            double kg = weight.asKilograms();

            // Weight is sent in tenths of a kilogram, truncated; for example, 72.36 kg becomes
            // 723.
            encoder.uint16((int) (kg * 10));
            optFlags |= GCUDCPR_WEIGHT_FLAG_BIT;
        }
        if (age != null) {
            // Only the low 8 bits of the age are kept by byteValue.
            encoder.uint8(age.byteValue());
            optFlags |= GCUDCPR_AGE_FLAG_BIT;
        }
        if (gender != null) {
            encoder.uint8((byte) gender.getCode());
            optFlags |= GCUDCPR_GENDER_FLAG_BIT;
        }
        if (name != null) {
            try {
                bytes = name.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                L.e("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
                bytes = null;
            }
            if (bytes != null) {
                encoder.bytes(bytes);
                optFlags |= GCUDCPR_NAME_FLAG_BIT;

            }
        }

        bytes = encoder.toByteArray();
        // The CRC covers the whole payload before splitting, so every packet must arrive for the
        // receiver's check to match.
        int crc = BTLEDataStream.computeCRC16(bytes);

        int flags = optFlags;
        // The loop runs while payload bytes remain, or, after the first packet, until a packet
        // with FINISH has been built. For example, an 18-byte payload fills the first packet with
        // no room for the CRC, so a second iteration emits a 4-byte packet: the op code,
        // FINISH|CRC|0x80 (0x86) and the CRC.
        for (int i = 0; i < bytes.length || (i > 0 && (flags & GCUDCPR_FINISH_FLAG_BIT) == 0); ) {

            Encoder pktEncoder = new Encoder();
            // In a 20-byte payload, the first chunk is 18 bytes with pad 0, and the second is 2
            // bytes with pad 16, which turns on FINISH and CRC.
            int payloadLen = Math.min(bytes.length - i, GCUDPR_MAX_PAYLOAD_LENGTH);
            int pad = GCUDPR_MAX_PAYLOAD_LENGTH - payloadLen;

            // FINISH and CRC are set only when at least 2 bytes of the payload budget are left,
            // which is room for the 16-bit CRC. For example, a 7-byte final chunk leaves 11.
            // If the final chunk leaves less, an empty packet carrying FINISH and CRC follows it.
            if (pad >= 2) {
                flags = flags | GCUDCPR_FINISH_FLAG_BIT | GCUDCPR_CRC_FLAG_BIT;
            }

            pktEncoder.uint8(GCUDCP_Packet.GCUDCP_OpCode.UPDATE_USER_INFO);
            // In the first packet this holds BEGIN plus the field bits; with all four fields
            // present it is 0xF1.
            pktEncoder.uint8(flags & 0xFF);

            // The CRC goes before the chunk bytes, so a final packet is at most 2 + 2 + 16 = 20
            // bytes.
            if ((flags & GCUDCPR_CRC_FLAG_BIT) > 0) {
                pktEncoder.uint16(crc);
            }

            pktEncoder.bytes(Arrays.copyOfRange(bytes, i, i + payloadLen));
            data.add(pktEncoder.toByteArray());
            i += payloadLen;
            // Once the packet just built carries FINISH and the payload is used up, flags stay as
            // they are, which ends the loop.
            if (i < bytes.length || (flags & GCUDCPR_FINISH_FLAG_BIT) == 0) {
                // Continuation packets carry only the 0x80 flag
                flags = 0x80;
            }
        }

        return data;
    }
}
