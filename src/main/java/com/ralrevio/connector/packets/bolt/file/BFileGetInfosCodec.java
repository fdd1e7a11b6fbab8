/*
 * Encodes and decodes the request that asks for file information under a base folder, and wraps
 * its standard blob response. The request body starts with a format call, two flag bytes, the base
 * path and a depth byte. Optional fields follow, and bits in the first flag byte say which of them
 * are present. The encoder and the decoder must write and read those fields in the same order.
 * BoltFileInfoImplem describes one local file or folder built from the file system. The flag
 * helpers at the end define the bit layout that both directions share.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.io.File;
import java.util.List;

public class BFileGetInfosCodec {

    @NonNull
    private static final Logger L = new Logger("BFileGetInfosCodec");

    /**
     * Immutable metadata for one path; getFile builds a new File from the stored path on each
     * call.
     */
    public static class BoltFileInfoImplem implements BoltFile.BoltFileInfo {

        private final String absolutePath;

        private final boolean isFile;

        @NonNull
        private final TimeInstant updateTime;

        private final String md5;

        private final long size;

        public BoltFileInfoImplem(@NonNull String absolutePath,
                                  boolean isFile,
                                  @NonNull TimeInstant updateTime,
                                  @Nullable String md5,
                                  long size) {
            this.absolutePath = absolutePath;
            this.isFile = isFile;
            this.updateTime = updateTime;
            this.md5 = md5;
            this.size = size;
        }

        @Nullable
        @Override
        public String getMd5() {
            return md5;
        }

        @NonNull
        @Override
        public String getPath() {
            return absolutePath;
        }

        @NonNull
        @Override
        public File getFile() {
            return new File(getPath());
        }

        @Override
        public long getSize() {
            return size;
        }

        @NonNull
        @Override
        public TimeInstant getUpdateTime() {
            return updateTime;
        }

        @Override
        public boolean isFile() {
            return isFile;
        }

        @NonNull
        public static BoltFileInfoImplem fromFile(@NonNull File file, boolean includeMD5) {
            final String absolutePath = file.getAbsolutePath();
            final boolean isFile = file.isFile();
            final TimeInstant updateTime = TimeInstant.fromMs(file.lastModified());
            // The MD5 is computed only for regular files, and only when includeMD5 is set; folders
            // and unrequested files get null.
            final String md5 = isFile && includeMD5 ? BFileInfosCodec.md5(file) : null;
            final long size;
            // For a folder, size holds the number of direct entries rather than bytes, so a folder
            // with 3 entries gives 3. File.list returns null when the folder cannot be listed, and
            // that counts as 0.
            if (isFile) {
                size = file.length();
            } else {
                final String[] children = file.list();
                size = children != null ? children.length : 0;
            }
            return new BoltFileInfoImplem(absolutePath, isFile, updateTime, md5, size);
        }

        @Override
        public String toString() {
            return "BoltFileInfoImplem [" + absolutePath + " isFile=" + isFile + " updateTime=" + updateTime + " md5=" + md5 + " size=" + size + "]";
        }
    }

    @Nullable
    public static BoltFileQuery decodeGetFileInfosReq(@NonNull byte[] bytes) {
        try {
            final Decoder decoder = new Decoder(bytes);
            // Mirrors the encoder.format(0) call that opens the request body.
            decoder.format(0);

            // flags0 says which entry kinds to include, what to return and which optional fields
            // follow; its bit meanings are in the decodeFlags0_ helpers.
            final int oFlags = decoder.uint8();

            final boolean isIncludeFiles = decodeFlags0_isIncludeFiles(oFlags);
            final boolean isIncludeFolders = decodeFlags0_isIncludeFolders(oFlags);
            final boolean hasNameMatch = decodeFlags0_hasNameMatch(oFlags);
            final boolean hasNameContains = decodeFlags0_hasNameContains(oFlags);
            final boolean hasNameRegex = decodeFlags0_hasNameRegex(oFlags);
            final boolean hasUpdatedAfter = decodeFlags0_hasUpdatedAfter(oFlags);
            final boolean isReturnMd5 = decodeFlags0_isReturnMd5(oFlags);
            final boolean isReturnZipped = decodeFlags0_isReturnZipped(oFlags);

            // This byte must still be consumed to keep the later fields aligned; the encoder
            // always writes it as 0.
            decoder.uint8(); // flags1, not used

            final String baseFolderPath = decoder.stringWithNull();
            final int maxDepth = decoder.uint8();

            final BoltFileQuery query = new BoltFileQuery(baseFolderPath, isIncludeFiles, isIncludeFolders);

            query.maxDepth(maxDepth);

            // Optional strings are read only when their bit is set, in the fixed order match,
            // contains, regex, then updatedAfter. For example, flags0 0x50 (bits 4 and 6) means a
            // match string and then a regex string follow the depth byte.
            if (hasNameMatch) {
                query.nameMatch(decoder.stringWithNull());
            }
            if (hasNameContains) {
                query.nameContains(decoder.stringWithNull());
            }
            if (hasNameRegex) {
                query.nameRegex(decoder.stringWithNull());
            }
            if (hasUpdatedAfter) {
                query.updatedAfter(decoder.timeInstantSec32());
            }

            // returnMd5 takes no argument, so it is called only when the bit is set, while the
            // zipped flag is always passed through.
            if (isReturnMd5) {
                query.returnMd5();
            }

            query.returnZipped(isReturnZipped);

            return query;
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    @Nullable
    public static BFileGetInfosRsp decodeGetFileInfosRsp(@NonNull Decoder decoder) {
        // The shared StdBlobReceiver does the parsing; a null from it is logged and returned as
        // null.
        final StdBlobRsp rsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (rsp != null) {
            return new BFileGetInfosRsp(rsp);
        } else {
            L.e("decodeGetFileInfosRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    @NonNull
    public static List<byte[]> encodeGetFileInfosReqParts(int requestId,
                                                          @NonNull BoltFileQuery req,
                                                          int maxPacketSize) {

        // Field order must match decodeGetFileInfosReq. A field is written only when it is
        // non-null, which is the same test encodeFlags0 uses for its presence bits, so the bits
        // and the data stay in step.
        Encoder encoder = new Encoder();

        final int oFlags = BFileGetInfosCodec.encodeFlags0(req);
        final int oFlags1 = BFileGetInfosCodec.encodeFlags1(req);
        final String baseFolderPath = req.getBaseFolderPath();
        final int maxDepth = req.getMaxDepth();
        final String nameMatch = req.getNameMatch();
        final String nameContains = req.getNameContains();
        final String nameRegex = req.getNameRegex();
        final TimeInstant updatedAfter = req.getUpdatedAfter();

        encoder.format(0);

        encoder.uint8(oFlags);
        encoder.uint8(oFlags1);

        encoder.stringWithNull(baseFolderPath);
        encoder.uint8(maxDepth);

        if (nameMatch != null) {
            encoder.stringWithNull(nameMatch);
        }
        if (nameContains != null) {
            encoder.stringWithNull(nameContains);
        }
        if (nameRegex != null) {
            encoder.stringWithNull(nameRegex);
        }
        if (updatedAfter != null) {
            encoder.timeInstantSec32(updatedAfter);
        }

        final byte[] blobData = encoder.toByteArray();

        final int opCodeBlobData = BFilePacket.OpCode.GET_FILE_INFOS_REQ.getCode();
        final int opCodeBlobDataLast = BFilePacket.OpCode.GET_FILE_INFOS_REQ_LAST.getCode();
        // The whole body is split into blob parts under requestId using maxPacketSize; the caller
        // sends the returned list in order.
        final List<byte[]> parts = BlobUtils.encodeBlobToPackets(blobData, requestId, 0, opCodeBlobData, opCodeBlobDataLast, maxPacketSize);

        return parts;
    }

    /**
     * Response packet that exposes the request id and result code carried by the wrapped
     * StdBlobRsp.
     */
    public static class BFileGetInfosRsp extends BFilePacket {

        @NonNull
        private final StdBlobRsp mStdBlobRsp;

        public BFileGetInfosRsp(@NonNull StdBlobRsp stdBlobRsp) {
            super(Packet.Type.BFileGetInfosRsp);
            mStdBlobRsp = stdBlobRsp;
        }

        public int getRequestId() {
            return mStdBlobRsp.getRequestId();
        }

        @NonNull
        public StdBlobResultCode getStdBlobResultCode() {
            return mStdBlobRsp.getStdBlobResultCode();
        }

        @Override
        public String toString() {
            return "BFileGetInfosRsp [" + mStdBlobRsp + "]";
        }
    }

    // flags0
    static private boolean decodeFlags0_isIncludeFiles(int flags) {
        // Bit layout of flags0: 0 files, 1 folders, 2 return MD5, 3 return zipped, 4 to 7 presence
        // of match, contains, regex and updatedAfter.
        return Decode.bit(flags, 0);
    }

    static private boolean decodeFlags0_isIncludeFolders(int flags) {
        return Decode.bit(flags, 1);
    }

    static private boolean decodeFlags0_isReturnMd5(int flags) {
        return Decode.bit(flags, 2);
    }

    static boolean decodeFlags0_isReturnZipped(int flags) {
        return Decode.bit(flags, 3);
    }

    static private boolean decodeFlags0_hasNameMatch(int flags) {
        return Decode.bit(flags, 4);
    }

    static private boolean decodeFlags0_hasNameContains(int flags) {
        return Decode.bit(flags, 5);
    }

    static private boolean decodeFlags0_hasNameRegex(int flags) {
        return Decode.bit(flags, 6);
    }

    static private boolean decodeFlags0_hasUpdatedAfter(int flags) {
        return Decode.bit(flags, 7);
    }

    /**
     * Builds the same layout that the decode helpers read. For example, a query for files and
     * folders with only a nameContains filter sets bits 0, 1 and 5, giving 0x23.
     */
    static int encodeFlags0(@NonNull BoltFileQuery req) {
        int flags = 0;
        flags = Encode.bit(flags, 0, req.isIncludeFiles());
        flags = Encode.bit(flags, 1, req.isIncludeFolders());
        flags = Encode.bit(flags, 2, req.isReturnMd5());
        flags = Encode.bit(flags, 3, req.isReturnZipped());
        flags = Encode.bit(flags, 4, req.getNameMatch() != null);
        flags = Encode.bit(flags, 5, req.getNameContains() != null);
        flags = Encode.bit(flags, 6, req.getNameRegex() != null);
        flags = Encode.bit(flags, 7, req.getUpdatedAfter() != null);
        return flags;
    }

    // flags1

    static int encodeFlags1(BoltFileQuery req) {
        // Always 0; decodeGetFileInfosReq reads this byte and discards it.
        return 0;
    }
}
