/*
 * Encodes and decodes a request to forget a saved network and the reply that carries the outcome.
 * Both message kinds share the abstract base, which stores the network id. Req adds nothing, and
 * Rsp adds a BForgetResult. Encoders write the FORGET op code first and then the fields. Decoders
 * start reading at the network id, so they expect the op code to have been consumed already. A
 * request is two bytes on the wire and a reply is three.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Mobile requests to forget a Wifi Network
 * 
 * Bolt responds with a result.
 */
public abstract class BForgetWifiPacket extends BWifiPacket {
    
    @NonNull
    private static final Logger L = new Logger("BForgetWifiPacket");
    
    /**
     * Decoded from one unsigned byte, so values that come from the decoders fall between 0 and
     * 255.
     */
    private final int wifiNetworkId;
    
    protected BForgetWifiPacket(int wifiNetworkId) {
        super(Packet.Type.BForgetWifiPacket);
        this.wifiNetworkId = wifiNetworkId;
    }
    
    public int getWifiNetworkId() {
        return wifiNetworkId;
    }
    
    //
    // DECODE
    //
    
    @Nullable
    public static Req decodeReq(@NonNull Decoder decoder) {
        try {
            // Any exception while reading is logged and results in null.
            int wifiNetworkId = decoder.uint8();
            return new Req(wifiNetworkId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int wifiNetworkId = decoder.uint8();
            int resultCode = decoder.uint8();
            // fromCode gives null for a code it does not know, and such a reply is dropped rather
            // than returned without a result.
            BoltWifi.BForgetResult result = BoltWifi.BForgetResult.fromCode(resultCode);
            
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            
            return new Rsp(wifiNetworkId, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    //
    // ENCODE
    //
    
    public static byte[] encodeReq(int wifiNetworkId) {
        Encoder encoder = new Encoder();
        // For example, network id 3 encodes as the FORGET op code followed by 3.
        encoder.uint8(OpCode.FORGET.getCode());
        encoder.uint8(wifiNetworkId);
        return encoder.toByteArray();
    }
    
    public static byte[] encodeRsp(int wifiNetworkId, @NonNull BoltWifi.BForgetResult result) {
        Encoder encoder = new Encoder();
        // Same layout as the request, with the result code as a third byte, which decodeRsp reads
        // after the network id.
        encoder.uint8(OpCode.FORGET.getCode());
        encoder.uint8(wifiNetworkId);
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }
    
    public static class Req extends BForgetWifiPacket {

        public Req(int wifiNetworkId) {
            super(wifiNetworkId);
        }
        
        @Override
        public String toString() {
            return "BForgetWifiPacket.Req [wifiNetworkId=" + getWifiNetworkId() + "]";
        }
    }
    
    public static class Rsp extends BForgetWifiPacket {
        
        @NonNull
        private final BoltWifi.BForgetResult result;
        
        /**
         * The constructor is private, so only decodeRsp creates replies, and it never passes a
         * null result.
         */
        private Rsp(int wifiNetworkId, @NonNull BoltWifi.BForgetResult result) {
            super(wifiNetworkId);

            this.result = result;
        }

        @NonNull
        public BoltWifi.BForgetResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BForgetWifiPacket.Rsp [wifiNetworkId=" + getWifiNetworkId() + ", result=" + result + "]";
        }
    }

}
