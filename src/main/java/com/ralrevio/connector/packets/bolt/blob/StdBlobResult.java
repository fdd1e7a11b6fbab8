/*
 * Pairs a result code with custom bytes that StdBlobReceiver sends back in its status response.
 * The shared constants carry no custom bytes and cover the statuses the receiver produces itself;
 * subclasses use the two-argument constructor to attach their own data to a result returned from
 * onBlob.
 */
package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * For subclasses of StdBlobReceiver to pass results to the sender and inform the receiver of any failures.
 */
public class StdBlobResult {

    /**
     * Shared instances each carry an empty custom array, so their responses are just the four
     * header bytes.
     */
    @NonNull
    public static final StdBlobResult SUCCESS = new StdBlobResult(StdBlobResultCode.SUCCESS);

    @NonNull
    public static final StdBlobResult DECODING_ERROR = new StdBlobResult(StdBlobResultCode.DECODING_ERROR);

    @NonNull
    public static final StdBlobResult OUT_OF_SEQUENCE = new StdBlobResult(StdBlobResultCode.OUT_OF_SEQUENCE);

    @NonNull
    public static final StdBlobResult PACKET_RCVD = new StdBlobResult(StdBlobResultCode.PACKET_RCVD);

    @NonNull
    private final StdBlobResultCode stdBlobResultCode;

    @NonNull // Custom data sent with the response
    private final byte[] customBytes;

    public StdBlobResult(@NonNull StdBlobResultCode stdBlobResultCode) {
        this.stdBlobResultCode = stdBlobResultCode;
        this.customBytes = new byte[0];
    }

    /**
     * The array is stored as passed and returned as is by getCustomBytes, so later changes to it
     * alter what gets encoded.
     */
    public StdBlobResult(@NonNull StdBlobResultCode stdBlobResultCode, @NonNull byte[] customBytes) {
        this.stdBlobResultCode = stdBlobResultCode;
        this.customBytes = customBytes;
    }

    @NonNull
    public byte[] getCustomBytes() {
        return customBytes;
    }

    @NonNull
    public StdBlobResultCode getStdBlobResultCode() {
        return stdBlobResultCode;
    }

    /**
     * For PACKET_RCVD both failed() and success() return false.
     */
    public boolean failed() {
        return stdBlobResultCode.failed();
    }

    public boolean success() {
        return stdBlobResultCode.success();
    }

    @Override
    public String toString() {
        return "StdBlobResult [stdBlobResultCode=" + stdBlobResultCode + ", customBytes=" + Arrays.toString(customBytes) + "]";
    }

}
