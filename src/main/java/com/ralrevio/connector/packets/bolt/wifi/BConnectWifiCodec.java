/*
 * Encodes and decodes the request to connect to a network identified by its id, and the reply to
 * it. The request travels as a blob whose blob id serves as the network id and whose payload is
 * the password followed by a zero byte. encodeReqParts builds the parts, decodeReqPart accepts an
 * incoming part only if it carries a blob id, and decodeReq turns the assembled IBlob into a Req.
 * The reply is built by encodeRsp as the op code, network id, sequence and result code. decodeRsp
 * reads it back starting from the network id.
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
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

/**
 * Connect to a network identified by its id
 */
public abstract class BConnectWifiCodec {
    
    private static final Logger L = new Logger("BConnectWifiPacket");

    @Nullable
    public static Req decodeReq(@NonNull IBlob packet) {
        Integer blobId = packet.getBlobId();
        
        // A blob without an id has no network to connect to, so it is logged and dropped.
        if (blobId == null) {
            L.e("decodeReq missing ID");
            return null;
        }
        
        byte[] data = packet.getData();
        
        // The whole data array becomes the password, decoded with the platform default charset,
        // with no length or terminator handling here.
        String password = new String((data));
        
        return new Req(blobId, password);
    }
    
    @Nullable
    public static IBlobPacket decodeReqPart(@NonNull Decoder decoder) {
        // A part that BlobUtils cannot parse, or one that parses without a blob id, yields null.
        // Callers therefore only see parts that decodeReq can later map to a network id.
        IBlobPacket blobPacket = BlobUtils.decodeNullTerminatedPacket(decoder, true);
        
        if (blobPacket == null) {
            L.e("decodeReqPart decodeNullTerminatedPacket FAILED");
            return null;
        }
        
        if (blobPacket.getBlobId() == null) {
            L.e("decodeReqPart missing ID");
            return null;
        }
        
        return blobPacket;
    }
    
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            // encodeRsp writes the op code first, but reading starts at the network id, so the
            // decoder is expected to sit just past the op code.
            int wifiId = decoder.uint8();
            int sequence = decoder.uint8();
            int connectResultCode = decoder.uint8();
            BoltWifi.BConnectResult connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
            
            if (connectResult == null) {
                L.e("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }
            
            return new Rsp(wifiId, sequence, connectResult);
        } catch (Exception e) {
            // Only the exception message is logged, and any failure, including a buffer that is
            // too short, ends in null.
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    //
    // ENCODE
    //

    public static Array<byte[]> encodeReqParts(int blobId, @NonNull String password, int maxPacketLength) {
        Encoder encoder = new Encoder();
        // The payload is the password bytes in the platform default charset plus a single zero
        // byte; for example, "abc" gives 4 bytes.
        encoder.bytes(password.getBytes());
        encoder.uint8(0);
        byte[] data = encoder.toByteArray();
        int opCode = BWifiPacket.OpCode.CONNECT.getCode();
        
        // CONNECT is passed for both op code arguments, whereas the hidden-network request passes
        // a separate last op code.
        return BlobUtils.encodeBlobToPackets(data, blobId, 0, opCode, opCode, maxPacketLength);
    }
    
    public static byte[] encodeRsp(int wifiId, int sequence, @NonNull BoltWifi.BConnectResult connectResult) {
        Encoder encoder = new Encoder();
        encoder.uint8(BWifiPacket.OpCode.CONNECT.getCode());
        encoder.uint8((byte) wifiId);
        encoder.uint8(sequence);
        encoder.uint8(connectResult.getCode());
        return encoder.toByteArray();
    }

    /**
     * Decoded request, whose network id is the blob id it arrived under.
     */
    public static class Req {

        private final int wifiId;
        
        @NonNull
        private final String password;
        
        public Req(int wifiId, @NonNull String password) {
            this.wifiId = wifiId;
            this.password = password;
        }
        
        @NonNull
        public String getPassword() {
            return password;
        }
        
        public int getWifiNetworkId() {
            return wifiId;
        }
        
        @Override
        public String toString() {
            // The password is left out of the string.
            return "BConnectWifiPacket.Req [wifiId=" + wifiId + "]";
        }
    }
    
    public static class Rsp extends BWifiPacket {
        
        private final int wifiId;
        private final int sequence;
        @NonNull
        private final BoltWifi.BConnectResult result;
        
        /**
         * The constructor is private, so instances come only from decodeRsp.
         */
        private Rsp(int wifiId, int sequence, @NonNull BoltWifi.BConnectResult result) {
            super(Packet.Type.BConnectWifiPacket);
            
            this.wifiId = wifiId;
            this.sequence = sequence;
            this.result = result;
        }
        
        @NonNull
        public BoltWifi.BConnectResult getResult() {
            return result;
        }

        public int getWifiNetworkId() {
            return wifiId;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Rsp [wifiId=" + wifiId + ", result=" + result + "]";
        }

        public int getSequence() {
            return sequence;
        }
    }

}
