/*
 * Reply to a read-calibration command. It turns raw slope, temperature-slope and dpot fields into
 * the values BikeTrainer.CalibrationInfo exposes, and it also builds the request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {
	private static final double SLOPE_FACTOR = 2.0e-6;

	private final int slope;
	private final double strainGaugeSlope;
	private final double temperatureSlope;
	private final int dpot;

	public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode code, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadCalibrationPacket, code);
		// Fields are read in wire order: an unsigned 16-bit slope, a signed 16-bit temperature
		// slope, then an 8-bit dpot. The raw slope is kept and also scaled, so 50000 gives 0.1. A
		// temperature value of -250 gives -0.25.
		slope = decoder.uint16();
		strainGaugeSlope = slope * SLOPE_FACTOR;
		temperatureSlope = decoder.sint16() / 1000.0;
		dpot = decoder.uint8();
	}

    @Override
    public int getSlope() {
        return slope;
    }

    @Override
    public double getStrainGaugeSlope() {
        return strainGaugeSlope;
    }

    @Override
    public double getTemperatureSlope() {
        return temperatureSlope;
    }
    
    @Override
    public int getDpot() {
        return dpot;
    }

	@Override
	public String toString() {
		return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope
				+ ", temperatureSlope=" + temperatureSlope + ", dpot=" + dpot + "]";
	}
	
	public static byte[] encodeRequest(final int type) {
		// The 16-bit type follows the opcode, low byte first; any higher bits are dropped.
		return new byte[] { 
			CPMCPW_OpCode.READ_CALIBRATION.getCode(), 
			(byte) type,
	        (byte) (type >> 8),
		};
	}
}
