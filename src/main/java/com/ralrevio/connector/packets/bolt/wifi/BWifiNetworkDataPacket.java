/*
 * Decodes and encodes the record that describes one network: a flags byte, an id, a six-byte BSSID
 * and a signal level. decodeRsp unpacks the flags into booleans and a security type and builds an
 * Rsp. Rsp.encodeRsp packs them back and puts the WIFI_NETWORK_DATA op code in front, giving ten
 * bytes. decodeRsp starts at the flags byte, so the op code must already have been consumed. The
 * private base constructor leaves Rsp as the only concrete form. Its constructor requires a
 * six-byte BSSID and forces the id into the range 0 to 255.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Bolt describes a network with a data packet.
 */
public abstract class BWifiNetworkDataPacket extends BWifiPacket {

    /**
     * Bit masks within the flags byte; for example, 0x15 means connected, available and secure,
     * which decodes as WPA.
     */
    private final static byte FLAG_CONNECTED = 0x01;
    private final static byte FLAG_SAVED = 0x02;
    private final static byte FLAG_AVAILABLE = 0x04;
    private final static byte FLAG_AUTH_ERROR = 0x08;
    private final static byte FLAG_SECURE = 0x10;
    private final static byte FLAG_SECURE_TYPE_WEP = 0x20;
    
    @NonNull
    private static final Logger L = new Logger("BWifiNetworkDataPacket");

    private BWifiNetworkDataPacket() {
        super(Packet.Type.BWifiNetworkDataPacket);
    }

    @Nullable
    public static BWifiNetworkDataPacket decodeRsp(@NonNull Decoder decoder) {
        try {
            // The fields are read in the order encodeRsp writes them after its op code.
            int flags = decoder.uint8();
            int id = decoder.uint8();
            byte[] bssid = decoder.bytes(6);
            int level = decoder.uint8();

            boolean isConnected = (flags & FLAG_CONNECTED) > 0;
            boolean isSaved = (flags & FLAG_SAVED) > 0;
            boolean isAvailable = (flags & FLAG_AVAILABLE) > 0;
            boolean hasAuthError = (flags & FLAG_AUTH_ERROR) > 0;
            boolean isSecure = (flags & FLAG_SECURE) > 0;
            boolean isWep = (flags & FLAG_SECURE_TYPE_WEP) > 0;

            // The WEP bit only counts when the secure bit is set: 0x30 decodes as WEP, 0x10 as
            // WPA, and 0x20 alone as OPEN.
            BoltWifi.BSecurityType securityType = null;
            
            if (isSecure) {
                securityType = isWep ? BoltWifi.BSecurityType.WEP : BoltWifi.BSecurityType.WPA;
            } else {
                securityType = BoltWifi.BSecurityType.OPEN;
            }

            // Checking the length here keeps the constructor's AssertionError from being thrown.
            // An AssertionError is an Error rather than an Exception, so the catch below would not
            // handle it.
            if (bssid.length != 6) {
                L.e("decodeRsp bssid must be length 6");
                return null;
            } else {
                return new Rsp(id, isConnected, isSaved, isAvailable, hasAuthError, securityType, bssid, level);
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BWifiNetworkDataPacket {

        private final int id;
        private final boolean isConnected;
        private final boolean isSaved;
        private final boolean isAvailable;

        @NonNull
        private final BoltWifi.BSecurityType securityType;
        
        @NonNull
        private final byte[] bssid;
        
        /**
         * Kept as decoded, an unsigned byte from 0 to 255; the constructor does not range-check
         * it.
         */
        private final int level;
        
        private final boolean hasAuthError;

        public Rsp(int id, boolean isConnected, boolean isSaved, boolean isAvailable, boolean hasAuthError,
                @NonNull BoltWifi.BSecurityType securityType, @NonNull byte[] bssid, int level) {
            // A wrong BSSID length is thrown as an error, not logged.
            if (bssid.length != 6)
                throw new AssertionError("bssid must be length 6");
            
            // An out-of-range id is logged and replaced with 0xFF instead of failing; for example,
            // 300 or -1 becomes 255, so the stored id always fits in one byte.
            if (id < 0 || id > 255) {
                L.e("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
                id = 0xFF;
            }

            this.id = id;
            this.isConnected = isConnected;
            this.isSaved = isSaved;
            this.isAvailable = isAvailable;
            this.securityType = securityType;
            // The array is stored as passed, and getBssid returns this same reference.
            this.bssid = bssid;
            this.level = level;
            this.hasAuthError = hasAuthError;
        }

        @NonNull
        public byte[] encodeRsp() {
            int flags = 0;
            flags |= isConnected ? FLAG_CONNECTED : 0;
            flags |= isSaved ? FLAG_SAVED : 0;
            flags |= isAvailable ? FLAG_AVAILABLE : 0;
            // The secure bit comes from isOpen and the WEP bit from isWep, mirroring how decodeRsp
            // chooses between OPEN, WPA and WEP.
            flags |= securityType.isOpen() ? 0 : FLAG_SECURE;
            flags |= securityType.isWep() ? FLAG_SECURE_TYPE_WEP : 0;
            flags |= hasAuthError ? FLAG_AUTH_ERROR : 0;

            Encoder encoder = new Encoder();
            // Layout: op code, flags, id, six BSSID bytes, then level, ten bytes in total.
            encoder.uint8(OpCode.WIFI_NETWORK_DATA.getCode());
            encoder.uint8(flags);
            encoder.uint8(id);
            encoder.bytes(bssid);
            encoder.uint8(level);

            return encoder.toByteArray();
        }

        @NonNull
        public byte[] getBssid() {
            return bssid;
        }

        public int getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }

        @NonNull
        public BoltWifi.BSecurityType getSecurityType() {
            return securityType;
        }

        public boolean isAvailable() {
            return isAvailable;
        }

        public boolean isConnected() {
            return isConnected;
        }

        public boolean isSaved() {
            return isSaved;
        }

        @Override
        public String toString() {
            // Arrays.toString prints the BSSID bytes as signed decimals, so 0xFF shows as -1.
            return "BWifiNetworkDataPacket.Rsp [id=" + id + ", bssid=" + Arrays.toString(bssid)
                    + ", isConnected=" + isConnected + ", isSaved=" + isSaved + ", isAvailable="
                    + isAvailable + ", hasAuthError=" + hasAuthError + ", securityType=" + securityType + ", level="
                    + level + "]";
        }

        public boolean hasAuthError() {
            return hasAuthError;
        }

    }

}
