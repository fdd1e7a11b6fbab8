/*
 * Builds a CPMM_Packet from a Decoder using a shorter flag layout. Bits 0 to 3 select optional
 * pedal balance, accumulated torque, wheel and crank fields, which follow the signed power value
 * and are read in that order. Higher flag bits are never tested, so no extremes, angles or energy
 * are read.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMW_Packet {
	
    @NonNull
	public static CPMM_Packet create(@NonNull Decoder decoder) {		
		CPMM_Packet cpmmPacket = new CPMM_Packet();
		
		int     flags                   = decoder.uint16();
		
		boolean hasPedalPowerBalance    = (flags & (1 << 0)) > 0;
		boolean hasAccumTorque          = (flags & (1 << 1)) > 0;
		boolean hasWheelRevs            = (flags & (1 << 2)) > 0;
		boolean hasCrankRevs            = (flags & (1 << 3)) > 0;		

		int power = decoder.sint16();

		cpmmPacket.setPower(power);
		
		if (hasPedalPowerBalance) {
			int v = decoder.uint8();
			float balance = (v / 2.0f);
			
			// No flag bit gives a balance reference in this layout, so true is always passed.
			cpmmPacket.setPedalPowerBalance(true, balance);
		}
		
		if (hasAccumTorque) {
			int torqueCounter = decoder.uint16();
			// No flag bit names a torque source here, so the source is always UNKNOWN.
			cpmmPacket.setAccumTorque(torqueCounter, BikeTorque.TorqueSource.UNKNOWN);
		}
		
		if (hasWheelRevs) {
			long wheelRevs       = decoder.uint32();
			int  wheelTimeTicks  = decoder.uint16();
			
			cpmmPacket.setWheelRevs(wheelRevs, wheelTimeTicks, 32_000, 2_048);
		}
		
		if (hasCrankRevs) {
			int crankRevs       = decoder.uint16();
			int crankTimeTicks  = decoder.uint16();
			
			// This passes 64_000 and 1_024 for crank data, as CPMMS_Packet does, rather than
			// the wheel call's 32_000 and 2_048.
			cpmmPacket.setCrankRevs(crankRevs, crankTimeTicks, 64_000, 1_024);
		}

		return cpmmPacket;
	}


}
