/*
 * Builds and parses a get-plan-id request whose only payload is a one-byte request id. encodeReq
 * writes the GET_PLAN_ID_REQ opcode before the id, while decodeReq reads just the id, so the
 * opcode must already have been consumed. A failing read is logged and yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetPlanIdReq extends BCfgPacket {

    private static final @NonNull Logger L = new Logger("BGetPlanIdReq");
    private final int requestId;

    /**
     * This constructor is package-private, so code outside this package gets instances only
     * through decodeReq.
     */
    BGetPlanIdReq(int requestId) {
        super(Packet.Type.BGetPlanIdReq);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public static @Nullable BGetPlanIdReq decodeReq(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            return new BGetPlanIdReq(requestId);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            return null;
        }
    }


    /**
     * The output is the opcode followed by the id; for example, id 9 is written as the opcode and
     * then 9.
     */
    public static byte[] encodeReq(int requestId) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.GET_PLAN_ID_REQ.getCode());
        encoder.uint8(requestId);
        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "BGetPlanIdReq [" +
                "requestId=" + requestId +
                "]";
    }
}
