/*
 * Decodes the reply to a sensor-offset request and exposes it as a
 * ManualZeroCalibration.ManualZeroCalibrationResult. The length of the payload picks its layout.
 * Exactly four remaining bytes are read as a command byte, strain and temperature, with no torque
 * offset. Any other length starts with a 16-bit torque offset, optionally followed by a company id
 * and a flags byte, and strain and temperature are read only when that id matches one of the two
 * constants. Fields that are not present are set to -1.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;

public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet implements ManualZeroCalibration.ManualZeroCalibrationResult {

    private static final int WF_BT_COMPANY_ID_WAHOO = 0x1FC;
    private static final int WF_BT_COMPANY_ID_STAGES = 0x1BA;

    private final int strainTicks;
    private final int temperatureDegC;
    private final int torqueOffset;

    public CPMCPSR_StartSensorOffsetPacket(int rspCode, @NonNull Decoder decoder) {
        super(Type.CPMCPSR_StartSensorOffsetPacket, rspCode);

        final int bytesRemaining = decoder.remaining();
        // Four bytes remain after the opcode and response code: 1 command byte, 2 strain bytes and
        // 1 temperature byte.
        if (bytesRemaining == 4) {
            @SuppressWarnings("unused")
            int offsetCompCommand = decoder.uint8();
            strainTicks = decoder.uint16();
            temperatureDegC = decoder.uint8();
            torqueOffset = -1;
        } else {
            torqueOffset = decoder.uint16();
            if (decoder.remaining() > 0) {
                int companyId = decoder.uint16();
                @SuppressWarnings("unused")
                int wFlags = decoder.uint8();
                // With a matching id the whole payload is 2 offset + 2 id + 1 flags + 2 strain + 1
                // temperature = 8 bytes.
                if ((companyId == WF_BT_COMPANY_ID_WAHOO) || (companyId == WF_BT_COMPANY_ID_STAGES)) { // strain and temperature follow
                    strainTicks = decoder.uint16();
                    temperatureDegC = decoder.uint8();
                } else { // other company ids: strain and temperature not reported
                    strainTicks = -1;
                    temperatureDegC = -1;
                }
            } else { // no company id or flags present
                strainTicks = -1;
                temperatureDegC = -1;
            }
        }
    }

    @Override
    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public int getTemperatureDegC() {
        return temperatureDegC;
    }

    @Override
    public int getTorqueOffset() {
        return torqueOffset;
    }

    @Override
    public String toString() {
        return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC + ", getRspCode()=" + getRspCode() + "]";
    }

    //
    // Encodes
    //

    public static byte[] encodeRequest() {
        return new byte[]{CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode()};
    }
}
