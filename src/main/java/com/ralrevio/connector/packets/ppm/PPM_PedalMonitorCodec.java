/*
 * Decodes frames whose first byte is not the page-1 marker. Bytes 0xF0 to 0xF8 pick one of three
 * payload layouts together with a blob id from 0 to 2, with three consecutive codes per blob. 0xF9
 * yields an empty coasting packet, and any other byte yields null. Each payload decoder reads the
 * remaining seven bytes as unsigned values and passes them to a packet class. Only layout 0 turns
 * bytes into a physical value (torque). The other layouts keep the raw bytes under sequential norm
 * and tan names that carry on from one layout to the next.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public class PPM_PedalMonitorCodec {

    private static final String TAG = "PPM_PedalMonitorCodec";

    /**
     * Construct a Packet using the correct subclass based on packet contents.
     */
    @Nullable
    public static PPM_Packet decode(@NonNull Decoder decoder) {

        // The length is checked before the reset below, so callers must pass a decoder that is
        // already rewound to the start of the frame. PPM_Packet.decode does this.
        if (decoder.remaining() != 8) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        // Rewinds so the selector byte is read from the start of the frame, whatever was read
        // before.
        decoder.reset();

        int combinedByte = decoder.uint8();

        // With offset = byte − 0xF0, the blob id is offset / 3 and the layout is offset % 3. For
        // example, 0xF5 gives offset 5, which means blob 1, layout 2.
        switch (combinedByte) {
            case 0xF0:
                return decodePayloadPacket0(0, decoder);
            case 0xF1:
                return decodePayloadPacket1(0, decoder);
            case 0xF2:
                return decodePayloadPacket2(0, decoder);

            case 0xF3:
                return decodePayloadPacket0(1, decoder);
            case 0xF4:
                return decodePayloadPacket1(1, decoder);
            case 0xF5:
                return decodePayloadPacket2(1, decoder);

            case 0xF6:
                return decodePayloadPacket0(2, decoder);
            case 0xF7:
                return decodePayloadPacket1(2, decoder);
            case 0xF8:
                return decodePayloadPacket2(2, decoder);

            // The coasting packet carries no fields, so its seven trailing bytes are never read.
            case 0xF9:
                return new PPM_CoastingPacket();
            // 0xFA and every unlisted byte return null without logging, unlike the length
            // failures.
            case 0xFA:
            default:
                return null;
        }
    }

    @Nullable
    private static PPM_PayloadPacket0 decodePayloadPacket0(int blobId, @NonNull Decoder decoder) {

        // Seven payload bytes must follow the selector. The same check appears in each layout
        // decoder.
        if (decoder.remaining() != 7) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int byte0 = decoder.uint8();
        int byte1 = decoder.uint8();
        int byte2 = decoder.uint8();
        int byte3 = decoder.uint8();
        int byte4 = decoder.uint8();
        int byte5 = decoder.uint8();
        int byte6 = decoder.uint8();

        // Bytes 0 and 1 form a little-endian unsigned 16-bit value read as 8.8 fixed point. For
        // example, byte0 0x80 and byte1 0x05 give 0x0580 = 1408, and 1408 / 256 = 5.5 Nm.
        int t = (byte0 & 0xff) + ((byte1 & 0xff) << 8);
        double rawTorqueD = t / 256.0; // UFP_8_8

        // Argument order: byte 2 is cadence, byte 3 is efficiency, and bytes 4 to 6 are norm bytes
        // 0 to 2. byte1, the high byte of the torque, is also passed on separately as torque2.
        return new PPM_PayloadPacket0(blobId, rawTorqueD, byte2, byte3, byte4, byte5, byte6, byte1);
    }

    @Nullable
    private static PPM_PayloadPacket1 decodePayloadPacket1(int blobId, @NonNull Decoder decoder) {

        if (decoder.remaining() != 7) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int byte0 = decoder.uint8();
        int byte1 = decoder.uint8();
        int byte2 = decoder.uint8();
        int byte3 = decoder.uint8();
        int byte4 = decoder.uint8();
        int byte5 = decoder.uint8();
        int byte6 = decoder.uint8();

        // The seven bytes map in order to norm bytes 3 to 5 and then tan bytes 0 to 3, carrying on
        // the numbering from layout 0.
        return new PPM_PayloadPacket1(blobId, byte0, byte1, byte2, byte3, byte4, byte5, byte6);
    }

    @Nullable
    private static PPM_PayloadPacket2 decodePayloadPacket2(int blobId, @NonNull Decoder decoder) {

        if (decoder.remaining() != 7) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int byte0 = decoder.uint8();
        int byte1 = decoder.uint8();
        int byte2 = decoder.uint8();
        int byte3 = decoder.uint8();
        int byte4 = decoder.uint8();
        int byte5 = decoder.uint8();
        int byte6 = decoder.uint8();

        // The seven bytes map in order to tan bytes 4 to 10, following the tan bytes of layout 1.
        return new PPM_PayloadPacket2(blobId, byte0, byte1, byte2, byte3, byte4, byte5, byte6);
    }

    /**
     * Layout 0 packet. It is the only layout with decoded values, and the only one whose values
     * can change after construction.
     */
    public static class PPM_PayloadPacket0 extends PPM_Packet {

        private final int mBlobId;

        /**
         * These three fields are not final because setValues replaces them. The blob id, the norm
         * bytes and torque2 stay as decoded.
         */
        private double mTorqueNm;
        private int mCadenceRpm;
        private int mEfficiencyPercent;

        private final int mNormByte0;
        private final int mNormByte1;
        private final int mNormByte2;

        // raw
        private int mTorque2;

        public PPM_PayloadPacket0(int blobId, double torqueNm, int cadenceRpm, int efficiencyPercent, int normByte0,
                int normByte1, int normByte2, int torque2) {
            super(Type.PPM_PayloadPacket0);
            mBlobId = blobId;
            mTorqueNm = torqueNm;
            mCadenceRpm = cadenceRpm;
            mEfficiencyPercent = efficiencyPercent;
            mNormByte0 = normByte0;
            mNormByte1 = normByte1;
            mNormByte2 = normByte2;
            mTorque2 = torque2;
        }

        public int getBlobId() {
            return mBlobId;
        }

        public int getCadenceRpm() {
            return mCadenceRpm;
        }

        public int getEfficiencyPercent() {
            return mEfficiencyPercent;
        }

        public int getNormByte0() {
            return mNormByte0;
        }

        public int getNormByte1() {
            return mNormByte1;
        }

        public int getNormByte2() {
            return mNormByte2;
        }

        public int getTorque2() {
            return mTorque2;
        }

        public double getTorqueNm() {
            return mTorqueNm;
        }

        /**
         * Replaces the torque, cadence and efficiency values.
         */
        public void setValues(double torqueNm, int cadenceRpm, int efficiencyPercent) {
            // Only these three fields change. The blob id and the raw bytes stay as they were
            // decoded.
            mTorqueNm = torqueNm;
            mCadenceRpm = cadenceRpm;
            mEfficiencyPercent = efficiencyPercent;
        }

        @Override
        public String toString() {
            // The blob id is followed by the layout suffix ".0", giving for example
            // "PPM_PayloadPacket0 [1.0 5.5Nm 90rpm 40%]".
            return "PPM_PayloadPacket0 [" + mBlobId + ".0 " + mTorqueNm + "Nm " + mCadenceRpm + "rpm " + mEfficiencyPercent
                    + "%]";
        }

    }

    /**
     * Layout 1 packet. It holds only raw bytes, and toString shows just the blob id and the layout
     * suffix.
     */
    public static class PPM_PayloadPacket1 extends PPM_Packet {

        private final int mBlobId;

        private final int mNormByte3;
        private final int mNormByte4;
        private final int mNormByte5;

        private final int mTanByte0;
        private final int mTanByte1;
        private final int mTanByte2;
        private final int mTanByte3;

        public PPM_PayloadPacket1(int blobId, int normByte3, int normByte4, int normByte5, int tanByte0, int tanByte1, int tanByte2,
                int tanByte3) {
            super(Type.PPM_PayloadPacket1);
            mBlobId = blobId;
            mNormByte3 = normByte3;
            mNormByte4 = normByte4;
            mNormByte5 = normByte5;
            mTanByte0 = tanByte0;
            mTanByte1 = tanByte1;
            mTanByte2 = tanByte2;
            mTanByte3 = tanByte3;
        }

        public int getBlobId() {
            return mBlobId;
        }

        public int getNormByte3() {
            return mNormByte3;
        }

        public int getNormByte4() {
            return mNormByte4;
        }

        public int getNormByte5() {
            return mNormByte5;
        }

        public int getTanByte0() {
            return mTanByte0;
        }

        public int getTanByte1() {
            return mTanByte1;
        }

        public int getTanByte2() {
            return mTanByte2;
        }

        public int getTanByte3() {
            return mTanByte3;
        }

        @Override
        public String toString() {
            return "PPM_PayloadPacket1 [" + mBlobId + ".1]";
        }
    }

    /**
     * Layout 2 packet. Like layout 1, it holds only raw bytes and prints just the blob id and the
     * layout suffix.
     */
    public static class PPM_PayloadPacket2 extends PPM_Packet {

        private final int mBlobId;

        private final int mTanByte4;
        private final int mTanByte5;
        private final int mTanByte6;
        private final int mTanByte7;
        private final int mTanByte8;
        private final int mTanByte9;
        private final int mTanByte10;

        public PPM_PayloadPacket2(int blobId, int tanByte4, int tanByte5, int tanByte6, int tanByte7, int tanByte8, int tanByte9,
                int tanByte10) {
            super(Type.PPM_PayloadPacket2);
            mBlobId = blobId;
            mTanByte4 = tanByte4;
            mTanByte5 = tanByte5;
            mTanByte6 = tanByte6;
            mTanByte7 = tanByte7;
            mTanByte8 = tanByte8;
            mTanByte9 = tanByte9;
            mTanByte10 = tanByte10;
        }

        public int getBlobId() {
            return mBlobId;
        }

        public int getTanByte10() {
            return mTanByte10;
        }

        public int getTanByte4() {
            return mTanByte4;
        }

        public int getTanByte5() {
            return mTanByte5;
        }

        public int getTanByte6() {
            return mTanByte6;
        }

        public int getTanByte7() {
            return mTanByte7;
        }

        public int getTanByte8() {
            return mTanByte8;
        }

        public int getTanByte9() {
            return mTanByte9;
        }

        @Override
        public String toString() {
            return "PPM_PayloadPacket2 [" + mBlobId + ".2]";
        }
    }

    /**
     * Has no payload fields. The packet type alone carries the meaning.
     */
    public static class PPM_CoastingPacket extends PPM_Packet {

        public PPM_CoastingPacket() {
            super(Type.PPM_CoastingPacket);
        }

        @Override
        public String toString() {
            return "PPM_CoastingPacket []";
        }
    }
}
