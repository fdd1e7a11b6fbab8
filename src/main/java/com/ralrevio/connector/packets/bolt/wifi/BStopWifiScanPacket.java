/*
 * Encodes the request that stops a network scan, and encodes or decodes the reply carrying its
 * result. The request is the STOP_SCAN op code alone, and the reply is that op code followed by a
 * result code. decodeRsp reads only the result code, so the decoder must already be past the op
 * code. The private base constructor makes the nested Rsp the only possible subclass.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Mobile sends this packet to tell bolt to stop network scanning, and it then responds
 * with the result.
 */
public abstract class BStopWifiScanPacket extends BWifiPacket {
    
    @NonNull
    private static final Logger L = new Logger("BStopWifiScanPacket");

    private BStopWifiScanPacket() {
        super(Packet.Type.BStopWifiScanPacket);
    }
    
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            // An unknown code makes fromCode return null, and the reply is dropped with a log
            // entry. Any exception while reading also yields null.
            int resultCode = decoder.uint8();
            BoltWifi.BStopScanResult result = BoltWifi.BStopScanResult.fromCode(resultCode);
            
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            
            return new Rsp(result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a single byte rather than an array, because the request has no fields besides the op
     * code.
     */
    public static byte encodeReq() {
        return (byte) OpCode.STOP_SCAN.getCode();
    }
    
    @NonNull
    public static byte[] encodeRsp(@NonNull BoltWifi.BStopScanResult result) {
        // Two bytes: the op code first, then the result code that decodeRsp reads.
        return new byte[] { 
                (byte) OpCode.STOP_SCAN.getCode(), 
                result.getCode() };
    }
    
    public static class Rsp extends BStopWifiScanPacket {
        
        @NonNull
        private final BoltWifi.BStopScanResult result;
        
        /**
         * The constructor is private, so replies come only from decodeRsp, with a non-null result.
         */
        private Rsp(@NonNull BoltWifi.BStopScanResult result) {
            this.result = result;
        }
        
        @NonNull
        public BoltWifi.BStopScanResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStopWifiScanPacket.Rsp [result=" + result + "]";
        }
    }

}
