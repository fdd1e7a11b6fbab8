/*
 * Builds and parses a get-route-info request that carries a single one-byte request id. encodeReq
 * prefixes the GET_ROUTE_INFO_REQ opcode, and decodeReq expects the decoder to sit past that
 * opcode, reading only the id. A read failure is logged and returns null instead of throwing.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetRouteInfoReq extends BCfgPacket {

    private static final @NonNull Logger L = new Logger("BGetRouteInfoReq");
    private final int requestId;

    /**
     * This constructor is package-private, so instances outside this package come only from
     * decodeReq.
     */
    BGetRouteInfoReq(int requestId) {
        super(Packet.Type.BGetRouteInfoReq);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public static @Nullable BGetRouteInfoReq decodeReq(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            return new BGetRouteInfoReq(requestId);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            return null;
        }
    }


    /**
     * The output is the opcode followed by the id; for example, id 3 gives the opcode and then 3.
     */
    public static byte[] encodeReq(int requestId) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.GET_ROUTE_INFO_REQ.getCode());
        encoder.uint8(requestId);
        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "BGetRouteInfoReq [" +
                "requestId=" + requestId +
                "]";
    }
}
