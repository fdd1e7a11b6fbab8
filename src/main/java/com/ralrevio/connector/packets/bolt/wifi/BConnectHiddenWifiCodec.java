/*
 * Carries a request to join a hidden network, an SSID and a password, as a multi-part blob, and
 * returns the outcome inside a standard blob response. encodeReqParts serializes the two strings
 * and hands the payload to BlobUtils to be turned into packets. decodeReq reads the same two
 * strings back, in the same order, from the assembled blob. The answering side builds its reply
 * with encodeRsp. decodeRsp unwraps the standard response and reads the one-byte connect result
 * from its custom bytes only when that response reports success. Every method is static, and no
 * state is kept between calls.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

/**
 * Connect to a hidden network
 */
public abstract class BConnectHiddenWifiCodec {
    
    private static final Logger L = new Logger("BConnectHiddenWifiCodec");

    @Nullable
    public static Req decodeReq(@NonNull IBlob blob) {
        // Any exception from the decoder is logged, and the method returns null instead of letting
        // it propagate.
        try {
            Decoder decoder = new Decoder(blob.getData());
            
            // The SSID is read before the password because encodeReqParts writes them in that
            // order.
            String ssid = decoder.stringWithNull();
            String password = decoder.stringWithNull();
            
            return new Req(ssid, password);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        // If the standard response cannot be decoded, the method logs the failure and returns
        // null.
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        
        if (stdBlobRsp != null) {
            BoltWifi.BConnectResult connectResult = null;
            
            // A non-success result code skips the custom bytes, so the Rsp carries a null
            // connectResult, and callers must check getConnectResult for null.
            if (stdBlobRsp.getStdBlobResultCode().success()) {
                Decoder resultDecoder = new Decoder(stdBlobRsp.getCustomBytes());
                
                // Only the first custom byte is read, and encodeRsp writes exactly one byte there.
                int connectResultCode = resultDecoder.uint8();
                
                connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
                
                // An unknown code rejects the whole reply instead of building an Rsp. As a result,
                // a null connectResult inside an Rsp only ever means a non-success result code.
                if (connectResult == null) {
                    L.e("decodeRsp invalid connectResultCode", connectResultCode);
                    return null;
                }
            }
            
            return new Rsp(stdBlobRsp, connectResult);
        } else {
            L.e("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }
    
    //
    // ENCODE
    //

    @NonNull
    public static Array<byte[]> encodeReqParts(int blobId, @NonNull String ssid, @NonNull String password,
            int maxPacketLength) {
        Encoder encoder = new Encoder();
        
        encoder.stringWithNull(ssid);
        encoder.stringWithNull(password);
        
        byte[] reqPayload = encoder.toByteArray();
        
        // Two op codes, CONNECT_HIDDEN and CONNECT_HIDDEN_LAST, are passed along with
        // maxPacketLength. BlobUtils.encodeBlobToPackets decides how the payload is split and
        // returns the encoded parts.
        int opCode = BWifiPacket.OpCode.CONNECT_HIDDEN.getCode();
        int opCodeLast = BWifiPacket.OpCode.CONNECT_HIDDEN_LAST.getCode();

        return BlobUtils.encodeBlobToPackets(reqPayload, blobId, 0, opCode, opCodeLast, maxPacketLength);
    }
    
    @NonNull
    public static StdBlobResult encodeRsp(@NonNull BoltWifi.BConnectResult connectResult) {
        Encoder encoder = new Encoder();
        
        encoder.uint8(connectResult.getCode());
        
        byte[] customPayload = encoder.toByteArray();
        
        // The result code is always SUCCESS, so decodeRsp on the receiving side always goes on to
        // read this single byte.
        return new StdBlobResult(StdBlobResultCode.SUCCESS, customPayload);
    }
    
    /**
     * Immutable holder for the decoded SSID and password.
     */
    public static class Req {

        @NonNull
        private final String ssid;
        
        @NonNull
        private final String password;
        
        public Req(@NonNull String ssid, @NonNull String password) {
            this.ssid = ssid;
            this.password = password;
        }
        
        @NonNull
        public String getPassword() {
            return password;
        }
        
        @NonNull
        public String getSsid() {
            return ssid;
        }
        
        @Override
        public String toString() {
            // Only the SSID appears in the string, and the password is left out.
            return "BConnectHiddenWifiCodec.Req [" + ssid + "]";
        }
    }
    
    /**
     * Packet form of the reply, typed BConnectHiddenWifiRsp. It keeps the full standard response
     * next to the connect result, which may be null.
     */
    public static class Rsp extends BWifiPacket {
        
        @NonNull
        private final StdBlobRsp stdBlobRsp;

        @Nullable
        private final BoltWifi.BConnectResult connectResult;
        
        public Rsp(@NonNull StdBlobRsp stdBlobRsp, @Nullable BoltWifi.BConnectResult connectResult) {
            super(Packet.Type.BConnectHiddenWifiRsp);
            
            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }
        
        @Nullable
        public BoltWifi.BConnectResult getConnectResult() {
            return connectResult;
        }
        
        @NonNull
        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }
        
        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp [stdBlobRsp=" + stdBlobRsp + " connectResult=" + connectResult + "]";
        }
    }

}
