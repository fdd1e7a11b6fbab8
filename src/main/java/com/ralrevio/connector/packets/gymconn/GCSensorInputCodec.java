/*
 * Static encoders that build the payloads written to the machine's sensor measurement input. Each
 * call creates its own Encoder, writes the flags byte first and then only the values those flags
 * announce, and returns the bytes, so calls share no state and can be made in any order.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;

/**
 * Builds the writes to the fitness machine's sensor measurement input: a flags byte saying which
 * values follow (bit 0 heart rate, bit 1 cadence), then heart rate as a byte in bpm and cadence
 * as a 16-bit rpm, low byte first.
 */
public class GCSensorInputCodec {

    private static final int FLAG_HEARTRATE = 0x01;

    private static final int FLAG_CADENCE = 0x02;

    @NonNull
    public static byte[] encodeSendHeartrateReq(int bpm) {
        Encoder encoder = new Encoder();
        encoder.uint8(FLAG_HEARTRATE);
        encoder.uint8(bpm);
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeSendCadenceReq(int rpm) {
        Encoder encoder = new Encoder();
        encoder.uint8(FLAG_CADENCE);
        encoder.uint16(rpm);
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeSendHeartrateCadenceReq(int bpm, int rpm) {
        Encoder encoder = new Encoder();
        // With both bits set the flags byte is 0x03, and the machine then reads heart rate before
        // cadence, which is the order of the writes below.
        encoder.uint8(FLAG_HEARTRATE | FLAG_CADENCE);
        encoder.uint8(bpm);
        encoder.uint16(rpm);
        return encoder.toByteArray();
    }
}
