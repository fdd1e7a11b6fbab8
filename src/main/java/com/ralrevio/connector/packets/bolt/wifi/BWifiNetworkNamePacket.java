/*
 * Carries a network's SSID together with its numeric id. decodeRsp reads an unsigned id byte and a
 * string through stringWithLen and builds an Rsp. Rsp.encodeRsp writes the WIFI_NETWORK_NAME op
 * code, the id and the SSID, shortened to fit the packet. decodeRsp starts at the id, so the op
 * code must already have been consumed.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BWifiNetworkNamePacket extends BWifiPacket {
    
    public static final int CURRENT_NAME_ID = 0xFF;
    
    @NonNull
    private static final Logger L = new Logger("BWifiNetworkNamePacket");
    
    private BWifiNetworkNamePacket() {
        super(Packet.Type.BWifiNetworkNamePacket);
    }
    
    //
    // DECODE
    //
    
    @Nullable
    public static BWifiNetworkNamePacket decodeRsp(@NonNull Decoder decoder) {
        try {
            // The fields are read in the order encodeRsp writes them after its op code, and any
            // exception gives null.
            int id = decoder.uint8();
            String ssid = decoder.stringWithLen();
            
            return new Rsp(id, ssid);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BWifiNetworkNamePacket {

        private final int id;
        
        @NonNull
        private final String ssid;

        /**
         * Unlike the network data packet, this constructor does not range-check the id before
         * encodeRsp writes it as one byte.
         */
        public Rsp(int id, @NonNull String ssid) {
            this.id = id;
            this.ssid = ssid;
        }

        @NonNull
        public byte[] encodeRsp(int maxPacketLength) {
            // Limits the text to maxPacketLength minus 3 and never more than 255; for example, 20
            // allows 17 and 300 allows 255. The limit counts chars, not encoded bytes.
            int maxSsidLength = Math.min(maxPacketLength - 3, 0xFF);
            
            // If maxPacketLength is below 3, the limit is negative and substring throws, even for
            // an empty SSID.
            String truncatedSsid = (ssid.length() > maxSsidLength) ? ssid.substring(0, maxSsidLength) : ssid;
            
            Encoder encoder = new Encoder();
            
            encoder.uint8(OpCode.WIFI_NETWORK_NAME.getCode());
            encoder.uint8(id);
            encoder.stringWithLen(truncatedSsid);
            
            return encoder.toByteArray();
        }

        public int getId() {
            return id;
        }

        @NonNull
        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp [id=" + id + ", ssid=" + ssid + "]";
        }
    }

}
