/*
 * Handles the request and response for fetching one part of the calibration data for an activity
 * type. encodeReq writes the command byte 0x15, then the activity type code, then the part number.
 * decodeRsp reads back the activity type and part, then takes every remaining byte as the payload,
 * but only when the response code reports success. Instances come only from decodeRsp, which
 * returns null when the activity type code is unknown.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {

    /**
     * Logger used to report unknown activity type codes in responses.
     */
    private static final Logger L = new Logger("TXCPR_GetActivityCalibrationPacket");

    // ********************************************************************************
    //
    // DATA
    //
    // ********************************************************************************

    /**
     * null if RspCode != SUCCESS.
     */
    @Nullable
    private final byte[] data;

    @NonNull
    private final ActivityType activityType;

    /**
     * Part index echoed back by the device, read as one unsigned byte.
     */
    private final int part;

    // ********************************************************************************
    //
    // CONSTRUCTORS
    //
    // ********************************************************************************

    private TXCPR_GetActivityCalibrationPacket(@NonNull TXCP_RspCode response, @NonNull ActivityType activityType, int part, @Nullable byte[] data) {
        super(Type.TXCPR_GetActivityCalibrationPacket, response);
        this.activityType = activityType;
        this.part = part;
        this.data = data;
    }

    // ********************************************************************************
    //
    // DECODER - RESPONSE
    //
    // ********************************************************************************

    @Nullable
    public static TXCPR_GetActivityCalibrationPacket decodeRsp(@NonNull TXCP_RspCode response, @NonNull Decoder decoder) {
        // The response layout mirrors the request: activity type first, then the part, then the
        // payload.
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        // Returns null instead of throwing, so callers must check the result; in this case the
        // part and payload are never read.
        if (activityType == null) {
            L.e("decode invalid activityTypeCode", activityTypeCode);
            return null;
        }

        // The part is read whatever the response code, so even a failure response must carry this
        // byte.
        final int part = decoder.uint8();
        // copyRemaining takes every byte left in the decoder, so the payload must be the last
        // field. When the response is not a success, data stays null.
        final byte[] payload = response.success() ? decoder.copyRemaining() : null;
        return new TXCPR_GetActivityCalibrationPacket(response, activityType, part, payload);
    }

    // ********************************************************************************
    //
    // ACCESSORS
    //
    // ********************************************************************************

    @NonNull
    public ActivityType getActivityType() {
        return activityType;
    }

    /**
     * @return calibrationPart or null if rspCode != SUCCESS
     */
    @Nullable
    public byte[] getData() {
        return data;
    }

    public int getPart() {
        return part;
    }

    // ********************************************************************************
    //
    // OVERRIDES
    //
    // ********************************************************************************

    @Override
    public String toString() {
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + part + " " + Arrays.toString(data) + " " + getRspCode() + "]";
    }

    // ********************************************************************************
    //
    // ENCODER
    //
    // ********************************************************************************

    @NonNull
    public static byte[] encodeReq(@NonNull ActivityType activityType, int part) {
        // The request is the command byte 0x15, followed by the activity type code and the part,
        // each written with uint8 in that order.
        final Encoder encoder = new Encoder();
        encoder.uint8(0x15);
        encoder.uint8(activityType.getCode());
        encoder.uint8(part);
        return encoder.toByteArray();
    }
}
