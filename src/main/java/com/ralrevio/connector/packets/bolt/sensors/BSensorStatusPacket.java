/*
 * Converts one sensor's status to and from a byte body, and carries that body as numbered blob
 * fragments. The fragments use the SENSOR_STATUS opcode, with SENSOR_STATUS_LAST on the final one.
 * On receipt, BSensorPacket.create wraps each raw fragment in a RspPart. decodeRsp then parses the
 * reassembled blob into a BSensorStatusImplem. On sending, encodeRsp serialises a status with the
 * same field order and has BlobUtils split it into packets no larger than maxPacketSize. The
 * version, ID-list and serial sections are optional trailers, so shorter bodies still decode.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class BSensorStatusPacket extends BSensorPacket {

    @NonNull
    private static final Logger L = new Logger("BSensorStatusPacket");

    protected BSensorStatusPacket() {
        super(Packet.Type.BSensorStatusPacket);
    }

    /**
     * Parses a complete blob body, which has no opcode prefix. The field order matches encodeRsp
     * exactly.
     */
    @Nullable
    public static BSensorStatusImplem decodeRsp(@NonNull IBlob blob) {
        byte[] data = blob.getData();
        Decoder decoder = new Decoder(data);
        try {
            // Reads one byte as an array of bit flags. Only entries 0 (available) and 1 (paired)
            // are used below.
            boolean[] flags = decoder.flags();

            int sensorId = decoder.uint16();
            // The value is read only to advance past it. encodeRsp always writes BTLE here.
            decoder.uint8();  // Network TYPE
            int productTypeCode = decoder.uint8();
            // These two length-prefixed strings are consumed and dropped. encodeRsp fills them
            // with empty strings.
            decoder.stringWithLen();  // skipped
            decoder.stringWithLen();  // skipped
            int stateCode = decoder.uint8();
            // For example, a wire byte of 70 becomes an rssi of -70.
            int rssi = decoder.uint8() * -1;  // invert rssi which is sent as a negative number

            String hardwareVersion = "";
            String firmwareVersion = "";
            // The version strings are read only when bytes remain, so a body that ends after rssi
            // decodes with empty versions.
            if (decoder.remaining() > 0) {
                hardwareVersion = decoder.stringWithLen();
                firmwareVersion = decoder.stringWithLen();
            }

            List<BoltSensor.BANTSensorId>  antSensorIds  = new ArrayList<BoltSensor.BANTSensorId>();
            List<BoltSensor.BBTLESensorId> btleSensorIds = new ArrayList<BoltSensor.BBTLESensorId>();

            // The ID-list section is optional as a whole. It holds a one-byte ANT count with
            // 5-byte entries, then a one-byte BTLE count with address-plus-name entries.
            if (decoder.remaining() > 0) {
                int antNum = decoder.uint8();

                for (int i = 0; i < antNum; i++) {
                    int antNetworkTypeCode = decoder.uint8();
                    int antDeviceType      = decoder.uint16();
                    int antDeviceNumber    = decoder.uint16();

                    ANTNetworkType antNetworkType = ANTNetworkType.fromCode(antNetworkTypeCode);
                    // An entry with an unknown network type or device type is skipped rather than
                    // failing the decode. Its 5 bytes were already read, so the next entry stays
                    // aligned.
                    if (antNetworkType == null) {
                        L.e("decodeRsp invalid antNetworkTypeCode", antNetworkTypeCode);
                        continue;
                    }

                    ANTSensorType antSensorType = ANTSensorType.fromDeviceType(antNetworkType, antDeviceType);
                    if (antSensorType == null) {
                        L.e("decodeRsp invalid antSensorType", antNetworkType, antDeviceType);
                        continue;
                    }

                    antSensorIds.add(new BANTSensorIdImplem(antSensorType, antDeviceNumber));

                }

                int btleNum = decoder.uint8();

                // Each BTLE entry is a fixed 6-byte address followed by a length-prefixed
                // advertising name.
                for (int i = 0; i < btleNum; i++) {
                    byte[] machAddressBytes   = decoder.bytes(6);
                    String btleAdvertisingName = decoder.stringWithLen();
                    String btleMachAddress     = Decode.machAddress(machAddressBytes);

                    btleSensorIds.add(new BBTLESensorIdImplem(btleMachAddress, btleAdvertisingName));
                }
            }

            // The serial number is the last optional field, read only if anything is left.
            String serialNumber = "";
            if (decoder.remaining() > 0) {
                serialNumber = decoder.stringWithLen();
            }

            boolean avail  = flags[0];
            boolean paired = flags[1];

            // Product type and state are checked only after the whole body is parsed. An unknown
            // code for either returns null and discards everything else.
            ProductType productType = ProductType.fromCode(productTypeCode);
            if (productType == null) {
                L.e("decodeRsp invalid productTypeCode", productTypeCode);
                return null;
            }

            HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.fromCode(stateCode);
            if (state == null) {
                L.e("decodeRsp invalid stateCode", stateCode);
                return null;
            }

            return new BSensorStatusImplem(sensorId,
                    productType,
                    state,
                    paired,
                    avail,
                    rssi,
                    hardwareVersion,
                    firmwareVersion,
                    serialNumber,
                    antSensorIds,
                    btleSensorIds);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Wraps a single raw fragment, of which there may be several per status, without parsing the
     * status itself. It returns null if BlobUtils cannot decode the fragment.
     */
    @Nullable
    public static RspPart decodeRspPart(@NonNull Decoder decoder, boolean isLast) {
        IBlobPacket rspPart = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (rspPart == null) {
            L.e("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }
        return new RspPart(rspPart);
    }

    /**
     * The request is the single SENSOR_STATUS opcode byte, which is the same code used by
     * non-final response fragments.
     */
    @NonNull
    public static byte[] encodeReq() {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.SENSOR_STATUS.getCode());
        return encoder.toByteArray();
    }

    @NonNull
    public static Array<byte[]> encodeRsp(int blobId, @NonNull BoltSensor.BSensorStatus sensorStatus, int maxPacketSize) {
        Encoder encoder = new Encoder();

        // The network type is fixed to BTLE whatever the sensor is. The decoder ignores this byte.
        int networkTypeCode = HardwareConnectorTypes.NetworkType.BTLE.getCode();
        
        encoder.flags( // 1 byte
                sensorStatus.isAvailable(), 
                sensorStatus.isPaired(),
                false, false, false, false, false, false);

        encoder.uint16_latch(sensorStatus.getSensorId()); // 2 bytes
        encoder.uint8(networkTypeCode);                   // 1 byte

        ProductType productType = sensorStatus.getProductType();
        encoder.uint8(productType.getCode());             // 1 byte
        // Two empty strings fill the slots that decodeRsp skips.
        encoder.stringWithLen("");
        encoder.stringWithLen("");

        HardwareConnectorEnums.SensorConnectionState state = sensorStatus.getConnectionState();
        encoder.uint8(state.getCode());                   // 1 byte
        // The rssi is negated for the wire. For example, -70 dBm is sent as 70.
        encoder.uint8_latch(sensorStatus.getRssi() * -1); // 1 byte, rssi encoded as a negative number

        // version info
        encoder.stringWithLen(sensorStatus.getHardwareVersion());   // String with length
        encoder.stringWithLen(sensorStatus.getFirmwareVersion());   // String with length

        // ant info
        List<BoltSensor.BANTSensorId> antSensorIds = sensorStatus.getBANTSensorIds();
        // The list size is written as one byte, ahead of the entries that decodeRsp loops over.
        encoder.uint8_latch(antSensorIds.size());
        for (BoltSensor.BANTSensorId antSensorId : antSensorIds) {
            ANTSensorType antSensorType = antSensorId.getANTSensorType();
            encoder.uint8_latch(antSensorType.getANTNetworkType().getCode());    // 1 byte
            encoder.uint16_latch(antSensorType.getDeviceType());                 // 2 bytes
            encoder.uint16_latch(antSensorId.getDeviceNumber());                 // 2 bytes
        }

        // btle info
        List<BoltSensor.BBTLESensorId> btleSensorIds = sensorStatus.getBBTLESensorIds();
        encoder.uint8_latch(btleSensorIds.size());
        for (BoltSensor.BBTLESensorId btleId : btleSensorIds) {
            byte[] machAddrBytes = Encode.machAddress(btleId.getMachAddress());
            // An address that cannot be encoded is replaced by six zero bytes. This keeps the
            // entry at its fixed 6-byte length, so later fields stay aligned for the decoder.
            if (machAddrBytes == null) machAddrBytes = new byte[6];
            encoder.bytes(machAddrBytes);
            encoder.stringWithLen(btleId.getAdvertisingName());
        }

        // The serial number is written last, matching the decoder's final optional read.
        encoder.stringWithLen(sensorStatus.getSerialNumber());

        byte sensor_status      = OpCode.SENSOR_STATUS.getCode();
        byte sensor_status_last = OpCode.SENSOR_STATUS_LAST.getCode();

        Array<byte[]> packets = BlobUtils.encodeBlobToPackets(
                encoder.toByteArray(),
                blobId,
                0,
                sensor_status,
                sensor_status_last,
                maxPacketSize);

        return packets;
    }

    /**
     * A single received fragment of a status blob. It exposes the wrapped fragment's id, data,
     * sequence and last flag through IBlobPacket.
     */
    public static class RspPart extends BSensorStatusPacket implements IBlobPacket {

        @NonNull
        final IBlobPacket blobPacket;

        public RspPart(@NonNull IBlobPacket blobPacket) {
            this.blobPacket = blobPacket;
        }

        @Override // IBlobPacket
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override // IBlobPacket
        @NonNull
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override // IBlobPacket
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override // IBlobPacket
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "BSensorStatusPacket.RspPart []";
        }
    }
}
