/*
 * Parses an item upload event from the bytes left after GCUDCPE_Packet.create has read the event
 * code, taking the status byte first and then the progress byte.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Event about an uploaded item's processing: a code (11 failed, 12 done, 13 in progress) and,
 * while in progress, the percent done.
 */
public class GCUDCPE_ItemUploadPacket extends GCUDCPE_Packet {

    private final int eventCode;

    private final int uploadProgress;

    GCUDCPE_ItemUploadPacket(@NonNull Decoder decoder) {
        super(Packet.Type.GCUDCPE_ItemUploadPacket);
        // Each byte is read only if one is left, so a short event gives 0 instead of failing; for
        // example, a payload holding only 12 gives eventCode 12 and uploadProgress 0.
        eventCode = decoder.remaining() > 0 ? decoder.uint8() : 0;
        uploadProgress = decoder.remaining() > 0 ? decoder.uint8() : 0;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    @Override
    public String toString() {
        return "GCUDCPE_ItemUploadPacket [eventCode=" + eventCode + " uploadProgress=" + uploadProgress + "]";
    }
}
