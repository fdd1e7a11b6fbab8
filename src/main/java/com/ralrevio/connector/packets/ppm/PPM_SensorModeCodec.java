/*
 * Builds the 8-byte requests that read or change the sensor mode, and decodes the replies to them.
 * Every request starts with 0x01, 0x4a and 0xf1, then a sub-command byte: 0 reads the mode, 1
 * selects pedalling monitor, 2 selects dual and 3 selects single. Padding of 0xff fills out the
 * request. Replies reach decodeRsp through PPM_Packet.decodePage01 under sub-command 0xf1 with
 * five bytes left. The echoed sub-command then picks a SetRsp with a fixed mode or a GetRsp with
 * the reported mode.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;

public class PPM_SensorModeCodec {

    @NonNull
    private static final String TAG = "PPM_SensorModeCodec";

    @Nullable
    public static PPM_Packet decodeRsp(@NonNull Decoder decoder, boolean ok) {
        // Five bytes remain after the page, command and 0xf1 bytes. Only the first two are read.
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int subCommandCode = decoder.uint8();

        // The echoed sub-command maps to the modes in the reverse order of the PPM_SensorMode
        // constants: 3 is SINGLE and 1 is PEDALLING_MONITOR.
        switch (subCommandCode) {
            case 3:
                int rawErrorCode1 = decoder.uint8();
                // On OK the byte is ignored and the error code is 0. On FAIL the raw byte is kept,
                // so FAIL with byte 5 gives SetRsp(5, SINGLE).
                int errorCode1 = ok ? 0 : rawErrorCode1;
                return new SetRsp(errorCode1, PPM_SensorMode.SINGLE);

            case 2:
                int rawErrorCode2 = decoder.uint8();
                int errorCode2 = ok ? 0 : rawErrorCode2;
                return new SetRsp(errorCode2, PPM_SensorMode.DUAL);

            case 1:
                int rawErrorCode3 = decoder.uint8();
                int errorCode3 = ok ? 0 : rawErrorCode3;
                return new SetRsp(errorCode3, PPM_SensorMode.PEDALLING_MONITOR);

            case 0:
                // The reported mode is stored as it arrives and is not checked against the three
                // constants.
                int sensorMode4 = decoder.uint8();
                return new GetRsp(ok, sensorMode4);

            default:
                // Unknown sub-commands return null without logging.
                return null;
        }
    }

    /**
     * Sub-command 0 reads the current mode. The four 0xff bytes pad the request to 8 bytes.
     */
    public static byte[] encodeGetReq() {
        Encoder encoder = new Encoder();

        encoder.uint8(0x01);
        encoder.uint8(0x4a);
        encoder.uint8(0xf1);
        encoder.uint8(0x00);

        encoder.uint8(0xff);
        encoder.uint8(0xff);
        encoder.uint8(0xff);
        encoder.uint8(0xff);

        return encoder.toByteArray();
    }

    public static byte[] encodeEnterPedalMonitorModeReq() {
        Encoder encoder = new Encoder();

        encoder.uint8(0x01);
        encoder.uint8(0x4a);
        encoder.uint8(0xf1);
        encoder.uint8(0x01);

        encoder.uint8(0xff);
        encoder.uint8(0xff);
        encoder.uint8(0xff);
        encoder.uint8(0xff);

        return encoder.toByteArray();
    }

    public static byte[] encodeEnterDualModeReq(int crankLengthDegrees) {
        Encoder encoder = new Encoder();

        encoder.uint8(0x01);
        encoder.uint8(0x4a);
        encoder.uint8(0xf1);
        encoder.uint8(0x02);
        // The crank value takes two bytes, in the byte order Encoder uses, so only two 0xff pads
        // follow and the request stays at 8 bytes.
        encoder.uint16(crankLengthDegrees);

        encoder.uint8(0xff);
        encoder.uint8(0xff);

        return encoder.toByteArray();
    }

    public static byte[] encodeEnterSingleModeReq() {
        Encoder encoder = new Encoder();

        encoder.uint8(0x01);
        encoder.uint8(0x4a);
        encoder.uint8(0xf1);
        encoder.uint8(0x03);

        encoder.uint8(0xff);
        encoder.uint8(0xff);
        encoder.uint8(0xff);
        encoder.uint8(0xff);

        return encoder.toByteArray();
    }

    /**
     * mOk records whether the reply came under the OK or the FAIL command code. The reported mode
     * is kept in both cases.
     */
    public static class GetRsp extends PPM_Packet {

        @PPM_SensorMode.PPM_SensorModeEnum
        private final int mSensorMode;
        private final boolean mOk;

        protected GetRsp(boolean ok, @PPM_SensorMode.PPM_SensorModeEnum int sensorMode) {
            super(Type.PPM_SensorModeCodec_GetRsp);
            mOk = ok;
            mSensorMode = sensorMode;
        }

        @PPM_SensorMode.PPM_SensorModeEnum
        public int getSensorMode() {
            return mSensorMode;
        }

        public boolean isOk() {
            return mOk;
        }

        @Override
        public String toString() {
            return "PPM_SensorModeCodec.GetRsp [" + mOk + " " + PioneerPedalMonitor.SensorMode.toString(mSensorMode)
                    + "]";
        }
    }

    /**
     * The mode comes from the echoed sub-command, not from a payload byte. An error code of 0
     * means the reply was OK.
     */
    public static class SetRsp extends PPM_Packet {

        private final int mErrorCode;
        @PPM_SensorMode.PPM_SensorModeEnum
        private final int mSensorMode;

        public SetRsp(int errorCode, @PPM_SensorMode.PPM_SensorModeEnum int sensorMode) {
            super(Type.PPM_SensorModeCodec_SetRsp);
            mErrorCode = errorCode;
            mSensorMode = sensorMode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        @PPM_SensorMode.PPM_SensorModeEnum
        public int getSensorMode() {
            return mSensorMode;
        }

        @Override
        public String toString() {
            return "PPM_SensorModeCodec.SetRsp [" + PPM_ErrorCode.toString(mErrorCode) + " " + PPM_SensorMode.toString(mSensorMode)
                    + "]";
        }
    }
}
