/*
 * Encodes and decodes the file-and-folder listing that answers a file-info query.
 * encodeFileInfosParts writes two flag bytes and then a body, optionally gzip-compressed, and
 * splits the result into FILE_INFOS packets that end with FILE_INFOS_LAST. The body holds a base
 * path, an entry count and one record per entry. On the receiving side, decodeFileInfosPart wraps
 * each incoming packet as a BFileInfosPart. Once the parts are reassembled into an IBlob,
 * decodeFileInfos reverses the layout. The header flag bits come from BFileGetInfosCodec, while
 * the per-entry flag bits are defined here, and md5 hashes a local file into the hex form that
 * records can carry.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * query remote device for file info in a specified base path - remote device responds with file(s) + folder(s) info
 * <p>
 * Request = {Client->Bolt} BFilePacket.OpCode.GET_FILE_INFOS_REQ
 * Response = {Bolt->Client} BFilePacket.OpCode.FILE_INFOS (1 or more packets) end with a FILE_INFOS_LAST
 */
public class BFileInfosCodec {

    @NonNull
    private static final String TAG = "BFileInfosCodec";

    /**
     * Passed to both Encoder.format and Decoder.format, so the header is read with the same format
     * it was written with.
     */
    static final int ENCODE_FORMAT = 0;

    /**
     * @param blob encapsulating file info data decode from 1 or more packets
     * @return file infos, or null if FAILED
     */
    @Nullable
    public static Collection<BoltFile.BoltFileInfo> decodeFileInfos(@NonNull IBlob blob) {

        // Any exception while reading the header or decompressing makes the method return null
        // instead of a partial list.
        try {
            Decoder decoder = new Decoder(blob.getData());

            decoder.format(ENCODE_FORMAT);
            // flags1 is read only to step past the second header byte; its value is not used when
            // decoding.
            int flags0 = decoder.uint8();
            int flags1 = decoder.uint8();
            boolean returnZipped = BFileGetInfosCodec.decodeFlags0_isReturnZipped(flags0);

            // When zipped, everything after the two flag bytes is one gzip stream. The decoder is
            // swapped for one over the decompressed bytes, so the body below is parsed the same
            // way in both cases.
            if (returnZipped) {
                byte[] rawData = decoder.copyRemaining();
                byte[] zipData = GZipHelper.decompress(rawData);
                decoder = new Decoder(zipData);
            }

            // The base path as written by encodeFileInfosParts, which always gives it a trailing
            // "/".
            String baseFolderPath = decoder.stringWithNull();

            // info count, not used - infos are read until the data runs out
            decoder.uint16();
            List<BoltFile.BoltFileInfo> fileInfos = new ArrayList<>();

            while (decoder.remaining() > 0) {
                try {
                    BoltFile.BoltFileInfo fileInfo = decodeNextFileInfo(decoder, baseFolderPath);
                    fileInfos.add(fileInfo);
                } catch (Exception e) {
                    Log.e(TAG, "decodeFileInfosFromBlob Exception", e);
                    return null;
                }
            }

            return fileInfos;

        } catch (Exception e) {
            Log.e(TAG, "decodeFileInfosFromBlob Exception", e);
            return null;
        }
    }

    /**
     * @param isLast  true if the FILE_INFOS_LAST packet
     * @return a FILE_INFOS or FILE_INFOS_LAST packet (or null if decode failed)
     */
    @Nullable
    public static BFilePacket decodeFileInfosPart(@NonNull Decoder decoder, boolean isLast) {
        // Null means the blob layer could not parse the packet. Otherwise it is wrapped so that
        // BFilePacket.create can return it as a BFilePacket.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        return blobPacket == null ? null : new BFileInfosPart(blobPacket);
    }

    /**
     * Encode file infos into packets
     *
     * @param query      to which the file infos are a response
     * @param fileInfos  to encode
     * @param blobId     blob id for the resulting packets
     * @param mtuNetSize max network packet size
     * @return packets to be transmitted
     */
    @NonNull
    public static Array<byte[]> encodeFileInfosParts(@NonNull BoltFileQuery query,
                                                     @NonNull Collection<BoltFile.BoltFileInfo> fileInfos,
                                                     int blobId,
                                                     int mtuNetSize) {

        String baseFolderPath = query.getBaseFolderPath();
        // flags1 is copied unchanged into the header's second byte, and decodeFileInfos skips over
        // it.
        int flags1 = BFileGetInfosCodec.encodeFlags1(query);

        // The trailing slash lets encodeFileInfo strip the prefix and leave a bare name. For
        // example, base "/logs" becomes "/logs/", and "/logs/a.txt" is sent as "a.txt".
        if (!baseFolderPath.endsWith("/")) {
            baseFolderPath += "/";
        }

        Encoder dataEncoder = new Encoder();
        dataEncoder.stringWithNull(baseFolderPath);

        int infoCnt = fileInfos.size();
        dataEncoder.uint16(infoCnt);

        for (BoltFile.BoltFileInfo fileInfo : fileInfos) {
            encodeFileInfo(dataEncoder, baseFolderPath, fileInfo);
        }

        boolean zipped = false;

        byte[] dataBytes = dataEncoder.toByteArray();
        byte[] zipDataBytes = null;

        // Compression is tried only when the query asks for it. If it throws, zipped stays false
        // and the uncompressed body is sent instead.
        if (query.isReturnZipped()) {
            try {
                zipDataBytes = GZipHelper.compress(dataBytes);
                zipped = true;
                // Compressed size as a percentage of the original, logged only. For example, 2000
                // bytes shrunk to 500 gives 25.
                int percent = (int) (100.0 * zipDataBytes.length / dataBytes.length);
                Log.i(TAG, "encodeFileInfosParts compress", dataBytes.length, zipDataBytes.length, percent);
            } catch (IOException e) {
                Log.e(TAG, "encodeFileInfosParts compress IOException", e);
                e.printStackTrace();
            }
        }

        int flags0 = BFileGetInfosCodec.encodeFlags0(query);
        // Bit 3 is set from whether compression actually succeeded, not from the request alone, so
        // the receiver never tries to gunzip plain data.
        flags0 = Encode.bit(flags0, 3, zipped);

        Encoder encoder = new Encoder();

        encoder.format(ENCODE_FORMAT);
        encoder.uint8(flags0);
        encoder.uint8(flags1);

        // Only the body after the flag bytes is compressed. This matches decodeFileInfos, which
        // decompresses copyRemaining after reading both flags.
        if (zipped) {
            encoder.bytes(zipDataBytes);
        } else {
            encoder.bytes(dataBytes);
        }

        byte[] data = encoder.toByteArray();
        int codeContinued = BFilePacket.OpCode.FILE_INFOS.getCode();
        int codeLast = BFilePacket.OpCode.FILE_INFOS_LAST.getCode();

        // Splits the bytes into packets of at most mtuNetSize. FILE_INFOS is the code for
        // continued parts and FILE_INFOS_LAST for the final one.
        return BlobUtils.encodeBlobToPackets(data, blobId, 0, codeContinued, codeLast, mtuNetSize);
    }

    @Nullable
    public static String md5(@NonNull File file) {

        try {

            MessageDigest digester = MessageDigest.getInstance("MD5");
            if (digester == null) {
                Log.e(TAG, "md5 getInstance FAILED");
                return null;
            }

            // The file is read in 1024-byte chunks, so it is never held in memory whole. The
            // finally block closes the stream even when a read fails, and any exception yields
            // null.
            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int nread;
                while ((nread = fis.read(buffer)) != -1) {
                    digester.update(buffer, 0, nread);
                }
            } finally {
                fis.close();
            }

            byte[] md5bytes = digester.digest();

            if (md5bytes == null) {
                Log.e(TAG, "md5 digest FAILED");
                return null;
            }

            // bytes to hex
            StringBuilder result = new StringBuilder();
            for (byte b : md5bytes) {
                // Adding 0x100 forces three hex digits, so substring(1) always keeps two,
                // including a leading zero. For example, byte 0x0a becomes "10a" and then "0a".
                // The 16 MD5 bytes give 32 lowercase hex characters.
                result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return result.toString();

        } catch (Exception e) {
            Log.e(TAG, "md5 Exception", e);
            return null;
        }
    }

    // DECODE HELPERS
    // ===============================================================================================

    @NonNull
    protected static BFileGetInfosCodec.BoltFileInfoImplem decodeNextFileInfo(@NonNull Decoder decoder, @NonNull String baseFolderPath) {
        int flags0 = decoder.uint8();
        boolean isFile = BFileInfosCodec.decodeFlags0_isFile(flags0);
        boolean hasMd5 = BFileInfosCodec.decodeFlags0_hasMd5(flags0);

        String folderName = decoder.stringWithNull();
        // The extra "/" is joined on even though the base path already ends with one, and the
        // replaceAll below collapses the doubled slash. For example, "/logs/" + "/" + "a.txt"
        // becomes "/logs/a.txt".
        String fullPath = baseFolderPath + "/" + folderName;
        // The field order must match encodeFileInfo exactly: flags, name, time as 32-bit seconds,
        // uint32 size, and then the optional md5.
        TimeInstant updateTime = decoder.timeInstantSec32();
        long size = decoder.uint32();
        // The md5 string is present only when entry flag bit 1 is set, so entries without one add
        // no bytes.
        String md5 = hasMd5 ? decoder.stringWithNull() : null;

        fullPath = fullPath.replaceAll("//", "/");

        return new BFileGetInfosCodec.BoltFileInfoImplem(fullPath, isFile, updateTime, md5, size);
    }

    // ENCODE / DECODE HELPERS
    // ===============================================================================================

    static int encodeFlags0(boolean isFile, boolean hasMd5) {
        // Bit 0 marks a file and bit 1 marks an included md5. For example, a file with an md5
        // gives 3, and a folder without one gives 0.
        int value = 0;

        value = Encode.bit(value, 0, isFile);
        value = Encode.bit(value, 1, hasMd5);

        return value;
    }

    private static boolean decodeFlags0_hasMd5(int flags0) {
        return Decode.bit(flags0, 1);
    }

    private static boolean decodeFlags0_isFile(int flags0) {
        return Decode.bit(flags0, 0);
    }

    // ENCODE HELPERS
    // ===============================================================================================

    private static void encodeFileInfo(@NonNull Encoder baseEncoder,
                                       @NonNull String baseFolderPath,
                                       @NonNull BoltFile.BoltFileInfo fileInfo) {

        String fullPath = fileInfo.getPath();
        String folderName;

        // For a path outside the base folder, the assert logs it and the full path is sent as the
        // name. The decoder will then still prefix it with the base path.
        if (fullPath.startsWith(baseFolderPath)) {
            folderName = fullPath.substring(baseFolderPath.length());
        } else {
            Logger.assert_(baseFolderPath, "not found in", fullPath);
            folderName = fullPath;
        }

        boolean isFile = fileInfo.isFile();
        TimeInstant updateTime = fileInfo.getUpdateTime();
        long size = fileInfo.getSize();
        String md5 = fileInfo.getMd5();
        boolean hasMd5 = md5 != null;

        int flags0 = BFileInfosCodec.encodeFlags0(isFile, hasMd5);

        baseEncoder.uint8(flags0);
        baseEncoder.stringWithNull(folderName);
        baseEncoder.timeInstantSec32(updateTime);
        baseEncoder.uint32(size);

        // Written only when present, mirroring flag bit 1 so the decoder knows whether to read it.
        if (hasMd5) baseEncoder.stringWithNull(md5);
    }

    // CLASSES
    // ===============================================================================================

    /**
     * {Client <-Bolt} FILE_INFOS or FILE_INFOS_LAST
     * <p>
     * Request = {Client->Bolt} BFilePacket.OpCode.GET_FILE_INFOS_REQ
     * Response = {Bolt->Client} BFilePacket.OpCode.FILE_INFOS (continued) / BFilePacket.OpCode.FILE_INFOS_LAST (last)
     */
    public static class BFileInfosPart extends BFilePacket implements IBlobPacket {

        /**
         * Every blob accessor delegates to this wrapped packet. The class only adds the packet
         * type, so a blob part can travel as a BFilePacket.
         */
        @NonNull
        private final IBlobPacket mBlobPart;

        public BFileInfosPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.BFileInfosPart);
            this.mBlobPart = blobPacket;
        }

        @Nullable
        @Override
        public Integer getBlobId() {
            return mBlobPart.getBlobId();
        }

        @Override
        public int getSequence() {
            return mBlobPart.getSequence();
        }

        @NonNull
        @Override
        public byte[] getData() {
            return mBlobPart.getData();
        }

        @Override
        public boolean isLast() {
            return mBlobPart.isLast();
        }

        @Override
        public String toString() {
            return "BFileInfosPart [reqId=" + getBlobId() + "seq=" + getSequence() + "]";
        }
    }

}
