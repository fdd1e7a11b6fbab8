/*
 * Holds one response decoded by StdBlobReceiver.decodeStdBlobRsp. The constructor is
 * package-private, so outside code gets instances only from that decoder. The fields are final,
 * but the custom byte array is shared with the caller rather than copied.
 */
package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;

import java.util.Arrays;

public class StdBlobRsp {

    private final int requestId;

    /**
     * Kept for toString; there is no getter for it.
     */
    private final int sequence;

    @NonNull
    private final StdBlobResultCode stdBlobResultCode;

    @NonNull
    private final byte[] customBytes;

    StdBlobRsp(int requestId, int sequence, @NonNull StdBlobResultCode stdBlobResultCode, @NonNull byte[] customBytes) {
        this.requestId = requestId;
        this.sequence = sequence;
        this.stdBlobResultCode = stdBlobResultCode;
        this.customBytes = customBytes;
    }

    @NonNull
    public byte[] getCustomBytes() {
        return customBytes;
    }

    public int getRequestId() {
        return requestId;
    }

    @NonNull
    public StdBlobResultCode getStdBlobResultCode() {
        return stdBlobResultCode;
    }

    @Override
    public String toString() {
        return "StdBlobRsp [reqId=" + requestId + " seq=" + sequence + " result=" + stdBlobResultCode + " custom=" + Arrays.toString(customBytes) + "]";
    }

}
