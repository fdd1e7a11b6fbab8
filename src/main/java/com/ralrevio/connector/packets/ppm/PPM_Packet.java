/*
 * Decodes 8-byte frames into PPM_Packet subclasses by reading selector bytes and handing the rest
 * of the frame to a codec class. A first byte of 1 marks a page-1 response, which decodePage01
 * routes by command code and then by sub-command code. Any other first byte sends the frame to
 * PPM_PedalMonitorCodec. Each level checks how many bytes remain before it reads, and returns null
 * (usually after logging) when the length or a code does not match.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class PPM_Packet extends Packet {

    private static final String TAG = "PPM_Packet";

    protected PPM_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static PPM_Packet decode(@NonNull Decoder decoder) {
        // A frame must be exactly 8 bytes long. Any other length is rejected before a single byte
        // is read.
        if (decoder.remaining() != 8) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int combinedByte = decoder.uint8();

        // The reset matters here because PPM_PedalMonitorCodec.decode checks for 8 remaining bytes
        // before it rewinds. Without the reset only 7 bytes would remain and it would reject the
        // frame.
        if (combinedByte != 1) {
            decoder.reset();
            return PPM_PedalMonitorCodec.decode(decoder);
        }

        return decodePage01(decoder);
    }

    /**
     * page 1 packets
     */
    @Nullable
    private static PPM_Packet decodePage01(@NonNull Decoder decoder) {

        // After the page byte, 7 bytes must remain: the command code, up to one sub-command byte,
        // and the payload the codecs read.
        if (decoder.remaining() != 7) {
            Log.e(TAG, "decodePage01 invalid packet");
            return null;
        }

        int commandCode = decoder.uint8();

        // For example, the bytes 01 5C 09 … select GENERAL_RSP and then GET_MAGNET_STATUS_RSP, so
        // PPM_MagnetStatusCodec reads the last 5 bytes.
        switch (commandCode) {
            case CommandCode.GENERAL_RSP:
                int subCommandCode = decoder.uint8();

                switch (subCommandCode) {
                    case GeneralSubCommandCode.GET_MAGNET_STATUS_RSP:
                        return PPM_MagnetStatusCodec.decodeRsp(decoder, subCommandCode);

                    case GeneralSubCommandCode.GET_AUTO_ZERO_RSP:
                    case GeneralSubCommandCode.SET_AUTO_ZERO_RSP:
                        return PPM_AutoZeroModeCodec.decodeRsp(decoder, subCommandCode);

                    default:
                        Log.e(TAG, "decodePage01 invalid subCommandCode", subCommandCode);
                        return null;
                }

            case CommandCode.SUB_CMD_RSP_OK:
            case CommandCode.SUB_CMD_RSP_FAIL:

                // The OK and FAIL codes share one path. Only this flag tells the codec which of
                // the two arrived.
                boolean rspOk = commandCode == CommandCode.SUB_CMD_RSP_OK;
                int subCommandCode1 = decoder.uint8();

                switch (subCommandCode1) {
                    case 6:
                        return PPM_MagnetCalibModeCodec.decodeRsp(decoder, rspOk);

                    case 241:
                        // 241 is 0xf1, the same byte that PPM_SensorModeCodec writes into its
                        // requests.
                        return PPM_SensorModeCodec.decodeRsp(decoder, rspOk);

                    default:
                        Log.e(TAG, "decodePage01 unexpected subCommandCode1", subCommandCode1);
                        return null;
                }

            case CommandCode.FORCE_PREVIEW_RSP:
                return PPM_ForcePreviewCodec.decodeRsp(decoder);

            case CommandCode.GET_CRANK_LENGTH_RSP:
                return PPM_CrankLengthCodec.decodeRsp(decoder);

            case CommandCode.MANUAL_ZERO_RSP_OK:
            case CommandCode.MANUAL_ZERO_RSP_FAIL:
                return PPM_ManualZeroCodec.decodeRsp(decoder,
                        commandCode == CommandCode.MANUAL_ZERO_RSP_OK);

            // Command codes that match no case fall out of the switch to the error log below.
            default:
        }

        Log.e(TAG, "decodePage01 unexpected commandCode", commandCode);

        return null;
    }

    /**
     * Subtracts a fixed offset of 50000 and truncates toward zero. For example, 101325.7 becomes
     * 51325.
     */
    protected static int encodePressure(double pressure) {
        return (int) (pressure - 50000d);
    }

    /**
     * Second-byte values of page-1 responses. The OK and FAIL pairs differ only in the low nibble
     * (0xc against 0xf).
     */
    static class CommandCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUB_CMD_RSP_OK, SUB_CMD_RSP_FAIL, MANUAL_ZERO_RSP_OK, MANUAL_ZERO_RSP_FAIL, GENERAL_RSP, FORCE_PREVIEW_RSP, GET_CRANK_LENGTH_RSP})
        public @interface CommandCodeEnum {
        }

        private static final int SUB_CMD_RSP_OK = 0x4c;         // 76
        private static final int SUB_CMD_RSP_FAIL = 0x4f;       // 79

        private static final int MANUAL_ZERO_RSP_OK = 0xac;     // 172
        private static final int MANUAL_ZERO_RSP_FAIL = 0xaf;   // 175

        private static final int GENERAL_RSP = 0x5c;            // 92

        private static final int FORCE_PREVIEW_RSP = 0xec;      // 236

        private static final int GET_CRANK_LENGTH_RSP = 0xdc;   // 220

    }

    /**
     * Third-byte values that follow GENERAL_RSP. Both auto-zero codes go to the same codec, which
     * receives the code itself.
     */
    static class GeneralSubCommandCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({GET_MAGNET_STATUS_RSP, GET_AUTO_ZERO_RSP, SET_AUTO_ZERO_RSP})
        public @interface GeneralSubCommandCodeEnum {
        }

        static final int GET_MAGNET_STATUS_RSP = 9;

        static final int GET_AUTO_ZERO_RSP = 12;

        static final int SET_AUTO_ZERO_RSP = 13;

    }
}
