/*
 * Base class for TXCP protocol packets, whose first byte names the packet kind. create reads that
 * byte, maps it to a TXCP_TypeCode, and hands the same decoder, now past the type byte, to the
 * response or event packet factory; an unknown byte yields null. TXCP_OpCode lists the numeric
 * command codes, and its IntDef annotation lets lint check int values annotated with
 * TXCP_OpCodeEnum against that list.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The abstract base class of all TXCP Packet classes.
 */
@SuppressWarnings("WeakerAccess")
public abstract class TXCP_Packet extends Packet {

    @NonNull
    private final static Logger L = new Logger("TXCP_Packet");

    public static class TXCP_OpCode {

        /**
         * Source retention keeps the annotation for static checks only; nothing of it reaches the
         * compiled class.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                GetDeviceTime, SetDeviceTime, GetActivityType, SetActivityType,
                GetActivityCalibration, SetActivityCalibration, ResetActivityCalibration,
                GetCurrentSummary, StopActivity, EraseActivities,
                GetSummaries, GetActivity, GetDump,
                Vibrate,
                GetAppConfig, SetAppConfig, ResetAppConfig,
                AbortOperation,
        })
        public @interface TXCP_OpCodeEnum {
        }

        public static final int GetDeviceTime = 0x01;
        public static final int SetDeviceTime = 0x02;

        public static final int GetActivityType = 0x0B;
        public static final int SetActivityType = 0x0C;

        public static final int GetActivityCalibration = 0x15;
        public static final int SetActivityCalibration = 0x16;
        public static final int ResetActivityCalibration = 0x17;

        public static final int GetCurrentSummary = 0x1F;
        public static final int StopActivity = 0x20;
        public static final int EraseActivities = 0x21;

        public static final int GetSummaries = 0x29;
        public static final int GetActivity = 0x2A;
        public static final int GetDump = 0x47;

        public static final int Vibrate = 0x3D;

        public static final int GetAppConfig = 0x33;
        public static final int SetAppConfig = 0x34;
        public static final int ResetAppConfig = 0x35;

        public static final int AbortOperation = 0xFC;
    }

    /**
     * Values of the packet's leading type byte.
     */
    public enum TXCP_TypeCode {
        EventPacket(0xFD),
        ResponsePacket(0xFE);

        /**
         * Cached because values() returns a fresh array copy on every call, and create calls
         * fromCode once for each packet.
         */
        @NonNull
        public static final TXCP_TypeCode[] VALUES = TXCP_TypeCode.values();

        private final int code;

        TXCP_TypeCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the two constants; any other byte gives null, which create treats as
         * an invalid packet.
         */
        public static @Nullable
        TXCP_TypeCode fromCode(int code) {
            for (TXCP_TypeCode typeCode : VALUES) {
                if (typeCode.code == code) {
                    return typeCode;
                }
            }
            return null;
        }
    }

    /**
     * Subclasses pass their packet Type on to Packet.
     */
    protected TXCP_Packet(@NonNull Type type) {
        super(type);
    }

    /**
     * Create a TXCP_Packet from the provided bytes.
     *
     * @param decoder containing a byte array from which a {@code TXCP_Packet} can be constructed.
     * @return a TXCP_Packet whose contents correspond to the contents of payload.
     * @throws PacketDecodingError if unable to create the TXCP_Packet from the given bytes.
     */
    public static @Nullable
    TXCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        final int typeCode = decoder.uint8();

        final TXCP_TypeCode code = TXCP_TypeCode.fromCode(typeCode);

        if (code == null) {
            L.e("create invalid type code", typeCode);
            return null;
        }

        // The decoder is not rewound, so each factory starts reading at the byte after the type
        // code.
        switch (code) {
            case ResponsePacket:
                return TXCPR_Packet.create(decoder);
            case EventPacket:
                return TXCPE_Packet.create(decoder);
        }

        // Reached only if a TXCP_TypeCode constant has no case above; the return after it is
        // needed because the compiler does not treat an enum switch as exhaustive.
        Logger.assert_(code);
        return null;
    }
}
