/*
 * Carries a pressure and temperature reading, either built from given values or decoded from a
 * stream. When decoding, a flags byte says which optional fields follow, and a reading that is
 * absent stays null.
 */
package com.ralrevio.connector.packets.dwe;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DWE_Packet extends Packet {

	@Nullable
	private final Double pressureNpM2; // Newtons per square meter (N/m2)

	@Nullable
	private final Double temperatureDegC; // degrees Celsius (C)

	public DWE_Packet(long timeMs, long upTimeMs, Double pressureNpM2, Double temperatureDegC) {
		super(Packet.Type.DWE_Packet, timeMs, upTimeMs);
		this.pressureNpM2 = pressureNpM2;
		this.temperatureDegC = temperatureDegC;
	}
	
	public DWE_Packet(@NonNull Decoder decoder) {
		super(Packet.Type.DWE_Packet);
		
		int flags = decoder.uint8();
		
		// Bit 0 marks pressure and bit 1 marks temperature. Pressure must be read first because it
		// precedes temperature in the stream.
		final boolean hasPressure = ((flags & 0x01) > 0);
		final boolean hasTemperature = ((flags & 0x02) > 0);
		
		if (hasPressure) {
			// The 24-bit value is in hundredths. For example, 101325 gives 1013.25.
			pressureNpM2 =  (float)decoder.uint24() / 100.0;
		} else {
			pressureNpM2 = null;
		}
		
		if (hasTemperature) {
        	int unsignedTemperature = decoder.uint16();
        	// Raw values above 12700 are treated as negative by subtracting 25600. For example,
        	// 25000 becomes -600, which is -6.0 °C, while 2150 stays 21.5 °C.
        	if (unsignedTemperature > 12700) {
        		unsignedTemperature -= 25600;
			}
           	temperatureDegC = ((float) unsignedTemperature / 100.0);
        } else {
        	temperatureDegC = null;
        }
	}
	
	@Nullable
	public Double getPressureNpM2() {
		return pressureNpM2;
	}
	
	@Nullable
	public Double getTemperatureDegC() {
		return temperatureDegC;
	}
	
	/* Base override */
	
	@Override
	public String toString() {
		return "DWE_Packet [pressure=" + pressureNpM2 + ", temperature=" + temperatureDegC + "]";
	}
	
}
