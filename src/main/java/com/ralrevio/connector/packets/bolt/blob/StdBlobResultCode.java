package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.Nullable;

public enum StdBlobResultCode {

    /**
     * Numeric codes, not declaration order, go on the wire, so entries may be reordered but each
     * number must stay unique.
     */
    DECODING_ERROR(3), 
    SUCCESS(0), 
    OUT_OF_SEQUENCE(2),

    // Intermediate status: a packet was received but the blob is not complete yet
    PACKET_RCVD(1);

    public static final StdBlobResultCode VALUES[] = values();

    private final int code;

    StdBlobResultCode(int code) {
        this.code = code;
    }

    /**
     * @return true if decoding failed or a packet was out of sequence.
     */
    public boolean failed() {
        return (this == DECODING_ERROR) || (this == OUT_OF_SEQUENCE);
    }

    /**
     * @return true if the blob was successfully sent
     */
    public boolean success() {
        return this == SUCCESS;
    }

    /** @return false only for the intermediate packet-received status. */
    public boolean complete() {
        return this != PACKET_RCVD;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search. Any value without an entry, e.g. 4, yields null.
     */
    @Nullable
    public static StdBlobResultCode fromCode(int value) {
        for (StdBlobResultCode code : VALUES) {
            if (code.code == value) {
                return code;
            }
        }
        return null;
    }

}
