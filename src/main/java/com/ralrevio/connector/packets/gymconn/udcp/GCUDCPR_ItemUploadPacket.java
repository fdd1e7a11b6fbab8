/*
 * Decodes the control point's responses to the upload steps and encodes the requests for those
 * steps. The encoders cover beginning an upload with its total size, sending chunks by sequence
 * number, finishing with a CRC of the whole data, cancelling, and asking for processing status.
 * The constructor is given the op code being answered and reads only the fields that op code
 * returns.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItem;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to one step of an item upload. After the response code: for BEGIN_UPLOAD and
 * FINISH_UPLOAD an error byte and the item type, for SEND_UPLOAD_CHUNK an error byte and the
 * 16-bit chunk sequence number, for REQUEST_UPLOAD_PROCESSING_STATUS the progress percent.
 * Fields the response does not carry read as 0 (the item type as null).
 */
public class GCUDCPR_ItemUploadPacket extends GCUDCPR_Packet {

    /**
     * Kept so that callers can tell which upload step this response answers, since one class
     * covers them all.
     */
    private final int opCode;

    private final int error;

    @Nullable
    private final Integer itemType;

    private final int seqNumber;

    private final int processingProgress;

    GCUDCPR_ItemUploadPacket(int opCode, int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCUDCPR_ItemUploadPacket, rspCode);
        this.opCode = opCode;
        // The locals gather the decoded values so that each final field is assigned exactly once
        // after the switch, whichever branch runs.
        Integer itemType = null;
        int error = 0;
        int seqNumber = 0;
        int processingProgress = 0;
        switch (opCode) {
            case GCUDCP_OpCode.BEGIN_UPLOAD:
            case GCUDCP_OpCode.FINISH_UPLOAD:
                // Every read is guarded by remaining, so a short response keeps the defaults
                // instead of failing; for example, a BEGIN_UPLOAD response with a single error
                // byte of 0 gives error 0 and itemType null.
                if (decoder.remaining() > 0) error = decoder.uint8();
                if (decoder.remaining() > 0) itemType = decoder.uint8();
                break;
            case GCUDCP_OpCode.SEND_UPLOAD_CHUNK:
                if (decoder.remaining() > 0) error = decoder.uint8();
                // The sequence number needs two bytes; with only one left it stays 0.
                if (decoder.remaining() >= 2) seqNumber = decoder.uint16();
                break;
            case GCUDCP_OpCode.REQUEST_UPLOAD_PROCESSING_STATUS:
                if (decoder.remaining() > 0) processingProgress = decoder.uint8();
                break;
            // CANCEL_UPLOAD and any other op code read nothing past the response code, so all
            // fields keep their defaults.
            default:
                break;
        }
        this.error = error;
        this.itemType = itemType;
        this.seqNumber = seqNumber;
        this.processingProgress = processingProgress;
    }

    public int getOpCode() {
        return opCode;
    }

    /** 0 means no error. */
    public int getError() {
        return error;
    }

    @Nullable
    public Integer getItemType() {
        return itemType;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public int getProcessingProgress() {
        return processingProgress;
    }

    @Override
    public String toString() {
        return "GCUDCPR_ItemUploadPacket [opCode=" + opCode + " rspCode=" + getRspCode() + " error=" + error
                + " itemType=" + itemType + " seq=" + seqNumber + " progress=" + processingProgress + "]";
    }

    /**
     * Op code, vendor, item type, item format id, then the total data size as 32 bits.
     */
    @NonNull
    public static byte[] encodeBeginUploadReq(@NonNull FEUploadItem uploadItem) {
        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.BEGIN_UPLOAD);
        encoder.uint8(uploadItem.getVendor());
        encoder.uint8(uploadItem.getItemType());
        // Only the low byte of the format id is sent, to fit the single byte written; for example,
        // 0x1A3 goes out as 0xA3.
        encoder.uint8(uploadItem.getItemFormatID() & 0xFF);
        // This is the full data length rather than a chunk size, so the machine receives the total
        // before any chunk.
        encoder.uint32(uploadItem.getUploadData().length);
        return encoder.toByteArray();
    }

    /**
     * Op code, the 16-bit chunk sequence number, then the chunk bytes.
     */
    @NonNull
    public static byte[] encodeSendChunkReq(int seqNumber, @NonNull byte[] chunkData) {
        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.SEND_UPLOAD_CHUNK);
        // The caller picks and advances the sequence number; this method only writes it.
        encoder.uint16(seqNumber);
        encoder.bytes(chunkData);
        return encoder.toByteArray();
    }

    /**
     * Op code, item type, then the 16-bit CRC-16 of the whole data, so the machine can check it.
     */
    @NonNull
    public static byte[] encodeFinishUploadReq(@NonNull FEUploadItem uploadItem) {
        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.FINISH_UPLOAD);
        encoder.uint8(uploadItem.getItemType());
        // The CRC covers the same bytes whose length encodeBeginUploadReq announced, so both calls
        // must see the same getUploadData contents.
        encoder.uint16(com.ralrevio.connector.data.BTLEDataStream.computeCRC16(uploadItem.getUploadData()));
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeCancelReq() {
        // A request with no parameters is just its op code byte, so no Encoder is needed.
        return new byte[] { GCUDCP_OpCode.CANCEL_UPLOAD };
    }

    @NonNull
    public static byte[] encodeGetUploadProcessingStatusReq() {
        return new byte[] { GCUDCP_OpCode.REQUEST_UPLOAD_PROCESSING_STATUS };
    }
}
