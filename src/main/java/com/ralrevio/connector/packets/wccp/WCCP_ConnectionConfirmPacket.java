/*
 * Parses the payload once, in the constructor, into a connection id and a Result. The getters only
 * return those stored values, so a short payload never throws.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Sent by the remote device once its user has answered the connection request: the connection
 * id, then the result byte. A missing or unknown result reads as REJECTED.
 */
public class WCCP_ConnectionConfirmPacket extends WCCP_Packet {

    public enum Result {
        SUCCESS(0x01), REJECTED(0x02), APP_CONNECTED(0x03);

        private final int code;

        Result(int code) {
            this.code = code;
        }

        @NonNull
        static Result fromCode(int code) {
            for (Result result : values()) {
                if (result.code == code) return result;
            }
            return REJECTED;
        }
    }

    private final int connectionId;

    @NonNull
    private final Result result;

    public WCCP_ConnectionConfirmPacket(@NonNull byte[] data) {
        super(Packet.Type.WCCP_ConnectionConfirmPacket);
        // -1 marks a packet that carries no connection id.
        connectionId = data.length > 0 ? Decode.uint8(data[0]) : -1;
        // A one-byte payload therefore gives a real id with REJECTED, and an empty one gives -1
        // with REJECTED.
        result = data.length > 1 ? Result.fromCode(Decode.uint8(data[1])) : Result.REJECTED;
    }

    public int getConnectionId() {
        return connectionId;
    }

    @NonNull
    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId + ", result=" + result + "]";
    }
}
