/*
 * Encodes and decodes the wifi permission exchange. encodeReqRsp writes the op code and the flag
 * byte, while decodeReqRsp expects the caller to have read the op code already and reads only the
 * flag. Instances come only from decoding.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Mobile tells Bolt whether the user allows wifi; Bolt answers with the setting now in effect.
 * Request and response share one layout: op code, then 1 for allowed or 0 for not.
 */
public class BAllowWifiPacket extends BWifiPacket {

    @NonNull
    private static final Logger L = new Logger("BAllowWifiPacket");

    private final boolean allowed;

    /**
     * Private, so a packet is only built by decodeReqRsp from received bytes.
     */
    private BAllowWifiPacket(boolean allowed) {
        super(Packet.Type.BAllowWifiPacket);
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public String toString() {
        return "BAllowWifiPacket [allowed=" + allowed + "]";
    }

    /**
     * The decoder must already be past the op code. Null on a short buffer.
     */
    @Nullable
    public static BAllowWifiPacket decodeReqRsp(@NonNull Decoder decoder) {
        try {
            // Any nonzero byte counts as allowed, not just 1.
            return new BAllowWifiPacket(decoder.uint8() != 0);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReqRsp(boolean allowed) {
        // The op code comes first here, unlike decodeReqRsp, which starts after it. For example,
        // true gives the ALLOW code followed by 1.
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.ALLOW.getCode());
        encoder.uint8(allowed ? 1 : 0);
        return encoder.toByteArray();
    }
}
