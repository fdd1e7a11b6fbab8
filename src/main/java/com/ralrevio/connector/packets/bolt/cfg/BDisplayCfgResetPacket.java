/*
 * Encodes the display-configuration reset request and response, and decodes the response into a
 * packet holding its result. The request is the lone RESET_DISPLAY_CFG opcode byte; the response
 * is that opcode followed by a one-byte StdBlobResultCode.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

public class BDisplayCfgResetPacket extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BDisplayCfgResetPacket");
    
    @NonNull
    private final StdBlobResultCode result;

    protected BDisplayCfgResetPacket(@NonNull StdBlobResultCode result) {
        super(Packet.Type.BDisplayCfgResetPacket);
        this.result = result;
    }
    
    @NonNull
    public StdBlobResultCode getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "BDisplayCfgResetPacket [" + result + "]";
    }

    /**
     * Reads only the result byte and does not read the opcode. An unknown code is logged and gives
     * null. No exception is caught here, so a decoder failure reaches the caller.
     */
    @Nullable
    public static BDisplayCfgResetPacket decodeRsp(@NonNull Decoder decoder) {
        int resultCode = decoder.uint8();
        StdBlobResultCode result = StdBlobResultCode.fromCode(resultCode);
        if (result != null) {
            return new BDisplayCfgResetPacket(result);
        } else {
            L.e("decodeRsp invalid resultCode", resultCode);
            return null;
        }
    }

    /**
     * Returns a single byte rather than an array because the request has no fields.
     */
    public static byte encodeReq() {
        return (byte) OpCode.RESET_DISPLAY_CFG.getCode();
    }
    
    public static byte[] encodeRsp(@NonNull StdBlobResultCode result) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.RESET_DISPLAY_CFG.getCode());
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }

}
