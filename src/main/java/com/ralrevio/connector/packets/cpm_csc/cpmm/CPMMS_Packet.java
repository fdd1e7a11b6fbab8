/*
 * Builds a CPMM_Packet from a Decoder. A 16-bit flag word decides which optional fields follow the
 * signed power value, which is always read. Each present field is read in flag-bit order and
 * passed to its setter. The order matters because a field's position in the stream depends on
 * which earlier fields were present. Unlike CPMMW_Packet, bits 1 and 3 here choose the pedal
 * balance argument and the torque source, and force, torque, angle, dead-spot and energy fields
 * can also follow.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMS_Packet {
	
    @NonNull
	public static CPMM_Packet create(@NonNull Decoder decoder) {		
		CPMM_Packet cpmmPacket = new CPMM_Packet();
		
		int     flags                   = decoder.uint16();
		
		boolean hasPedalPowerBalance    = (flags & (1 << 0)) > 0;
		// Bit 1 is passed straight to setPedalPowerBalance as its first argument.
		boolean pedalPowerBalanceWhich  = (flags & (1 << 1)) > 0;
		boolean hasAccumTorque          = (flags & (1 << 2)) > 0;
		boolean accumTorqueWhich        = (flags & (1 << 3)) > 0;
		
		boolean hasWheelRevs            = (flags & (1 << 4)) > 0;
		boolean hasCrankRevs            = (flags & (1 << 5)) > 0;		

		boolean hasForceExtremes        = (flags & (1 << 6)) > 0;
		boolean hasTorqueExtremes       = (flags & (1 << 7)) > 0;
		boolean hasAngleExtremes        = (flags & (1 << 8)) > 0;
		
		boolean hasDeadSpotAngleTop     = (flags & (1 << 9)) > 0;
		boolean hasDeadSpotAngleBottom  = (flags & (1 << 10)) > 0;
		boolean hasAccumEnergy          = (flags & (1 << 11)) > 0;
		
		int power = decoder.sint16();
		cpmmPacket.setPower(power);
		
		if (hasPedalPowerBalance) {
			int v = decoder.uint8();
			// The byte counts halves, so a raw 101 gives a balance of 50.5.
			float balance = (v / 2.0f);
			
			cpmmPacket.setPedalPowerBalance(pedalPowerBalanceWhich, balance);
		}
		
		if (hasAccumTorque) {
			int torqueCounter = decoder.uint16();
			
			// A set bit 3 selects CRANK, and a clear one selects WHEEL.
			BikeTorque.TorqueSource torqueSource = accumTorqueWhich ? BikeTorque.TorqueSource.CRANK : BikeTorque.TorqueSource.WHEEL;
			
			cpmmPacket.setAccumTorque(torqueCounter, torqueSource);
		}
		
		if (hasWheelRevs) {
			long wheelRevs       = decoder.uint32();
			int  wheelTimeTicks  = decoder.uint16();
			
			cpmmPacket.setWheelRevs(wheelRevs, wheelTimeTicks, 32_000, 2_048);
		}
		
		if (hasCrankRevs) {
			int crankRevs       = decoder.uint16();
			int crankTimeTicks  = decoder.uint16();
			
			cpmmPacket.setCrankRevs(crankRevs, crankTimeTicks, 64_000, 1_024);
		}
		
		if (hasForceExtremes) {
			int max = decoder.sint16();
			int min = decoder.sint16();
			
			cpmmPacket.setExtremeForceMagnitudes(max, min);
		}
		
		if (hasTorqueExtremes) {
			int max = decoder.sint16();
			int min = decoder.sint16();
			
			// Torque is counted in 1/32 units, so a raw 96 gives 3.0 and a raw -16 gives -0.5.
			double maxNm =  max / 32d;
			double minNm =  min / 32d;
			
			cpmmPacket.setExtremeTorqueMagnitudes(maxNm, minNm);
		}
		
		if (hasAngleExtremes) {
			long minMax = decoder.uint24();
			
			// The 24 bits hold two 12-bit angles, with the maximum in the high half and the
			// minimum in the low half. For example, 0x05A0B4 gives a maximum of 90 and a minimum
			// of 180.
			int maxAngle =  (int)(minMax >> 12);
			int minAngle  = (int)(minMax & 0xFFF);

			// The setter takes the minimum first, which is the reverse of the order in which the
			// angles were extracted.
			cpmmPacket.setExtremeAngles(minAngle, maxAngle);
		}
		
		if (hasDeadSpotAngleTop) {
			int angle = decoder.uint16();
			cpmmPacket.setDeadSpotAngleTop(angle);
		}
		
		if (hasDeadSpotAngleBottom) {
			int angle = decoder.uint16();
			cpmmPacket.setDeadSpotAngleBottom(angle);
		}
		
		if (hasAccumEnergy) {
			int energy = decoder.uint16();
			cpmmPacket.setAccumEnergy(energy);
		}

		return cpmmPacket;
	}

}
