/*
 * Builds a CPMM_Packet from the trainer torque page. It skips the event count, then reads wheel
 * revolutions, wheel period and accumulated torque in that order.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;

public class FECTrainerTorqueDataPacket2 {

    public static CPMM_Packet create(@NonNull Decoder decoder) {
        
        CPMM_Packet packet = new CPMM_Packet();

        decoder.uint8(); // Update event count, not used

        int wheelRevs = decoder.uint8();
        
        int wheelPeriod = decoder.uint16();
        
        int accumTorque = decoder.uint16();
        
        // Fixed wheel values are passed on with every packet instead of being read from the page,
        // and torque is marked as wheel-sourced.
        int wheelCircMm = 2048;
        int wheelSize = 32000;
        
        packet.setWheelRevs(wheelRevs, wheelPeriod, wheelSize,wheelCircMm);

        packet.setAccumTorque(accumTorque,BikeTorque.TorqueSource.WHEEL);
        
        return packet;
    }

}
