/*
 * Decodes the list of supported workout formats returned for that request and builds the request
 * itself, which is only its op code byte.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS: on success the vendor byte, then one
 * byte per supported workout format.
 */
public class GCUDCPR_RequestSupportedWorkoutPacket extends GCUDCPR_Packet {

    @Nullable
    private final Integer vendor;

    @NonNull
    private final List<Integer> supportedWorkouts = new ArrayList<>();

    GCUDCPR_RequestSupportedWorkoutPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCUDCPR_RequestSupportedWorkoutPacket, rspCode);
        // The vendor is null when no byte follows the response code; otherwise it is the first
        // byte.
        vendor = decoder.remaining() > 0 ? decoder.uint8() : null;
        // Every byte after the vendor is one format, so the list may be empty; for example, data
        // 05 01 03 gives vendor 5 and workouts [1, 3].
        while (decoder.remaining() > 0) {
            supportedWorkouts.add(decoder.uint8());
        }
    }

    @Nullable
    public Integer getVendor() {
        return vendor;
    }

    @NonNull
    public List<Integer> getSupportedWorkouts() {
        // The internal list itself is returned, so a caller that changes it changes this packet.
        return supportedWorkouts;
    }

    @Override
    public String toString() {
        return "GCUDCPR_RequestSupportedWorkoutPacket [rspCode=" + getRspCode() + " vendor=" + vendor + " workouts=" + supportedWorkouts + "]";
    }

    @NonNull
    public static byte[] encodeReq() {
        return new byte[] { GCUDCP_OpCode.REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS };
    }
}
