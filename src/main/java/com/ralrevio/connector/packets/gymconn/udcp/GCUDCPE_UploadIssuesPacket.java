/*
 * Decodes an issue fetch event. The constructor reads the type byte and builds an Issue only for
 * an issue packet that has enough bytes left. Issue reads the fixed fields and then the optional
 * ones that its flags byte announces, and it exposes them through FEUploadItemIssue. A fetch
 * therefore shows up as a series of these packets, each holding one issue or a final complete or
 * failed type.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItemIssue;
import com.ralrevio.connector.packets.Packet;

/**
 * Event of an issue fetch. A type byte: 0 the list is complete, 1 the fetch failed, 2 one issue
 * follows. An issue is: level, simple type and type bytes, the 32-bit index and 16-bit length of
 * the data it concerns, then a flags byte saying which of minimum value (32-bit signed, bit 0),
 * maximum value (bit 1), minimum length (16-bit, bit 2) and maximum length (bit 3) follow.
 */
public class GCUDCPE_UploadIssuesPacket extends GCUDCPE_Packet {

    /**
     * Values of the first byte after the event code; only TYPE_ISSUE is followed by issue data.
     */
    public static final int TYPE_COMPLETE = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_ISSUE = 2;

    private final int uploadIssuesPacketType;

    @Nullable
    private final FEUploadItemIssue uploadItemIssue;

    GCUDCPE_UploadIssuesPacket(@NonNull Decoder decoder) {
        super(Packet.Type.GCUDCPE_UploadIssuesPacket);
        uploadIssuesPacketType = decoder.uint8();
        // The fixed part of an issue is 1 + 1 + 1 + 4 + 2 = 9 bytes, so Issue is built only when
        // all of it is present. An issue packet cut short, like a complete or failed packet,
        // leaves the issue null.
        uploadItemIssue = uploadIssuesPacketType == TYPE_ISSUE && decoder.remaining() >= 9 ? new Issue(decoder) : null;
    }

    public int getUploadIssuesPacketType() {
        return uploadIssuesPacketType;
    }

    /** Only for an issue packet; null otherwise. */
    @Nullable
    public FEUploadItemIssue getUploadItemIssue() {
        return uploadItemIssue;
    }

    @Override
    public String toString() {
        return "GCUDCPE_UploadIssuesPacket [type=" + uploadIssuesPacketType + " issue=" + uploadItemIssue + "]";
    }

    /**
     * An immutable issue whose fields are read once in the constructor. The optional values are
     * Integer, so null means the machine did not send them, which is distinct from a sent 0.
     */
    private static class Issue implements FEUploadItemIssue {
        final int issueLevel;
        final int issueTypeSimple;
        final int issueType;
        final int dataIndex;
        final int dataLength;
        @Nullable final Integer minValue;
        @Nullable final Integer maxValue;
        @Nullable final Integer minLength;
        @Nullable final Integer maxLength;

        Issue(@NonNull Decoder decoder) {
            issueLevel = decoder.uint8();
            issueTypeSimple = decoder.uint8();
            issueType = decoder.uint8();
            dataIndex = (int) decoder.uint32();
            dataLength = decoder.uint16();
            // The flags byte itself is optional: if nothing follows the fixed part, flags is 0 and
            // all four optional values stay null.
            final int flags = decoder.remaining() > 0 ? decoder.uint8() : 0;
            // Each optional value is read only when its bit is set and it has enough bytes left,
            // always in the order minimum value, maximum value, minimum length, maximum length.
            // For example, flags 0x05 with 6 bytes left reads minValue from 4 bytes and minLength
            // from 2, and leaves maxValue and maxLength null.
            minValue = (flags & 0x01) != 0 && decoder.remaining() >= 4 ? (Integer) decoder.sint32() : null;
            maxValue = (flags & 0x02) != 0 && decoder.remaining() >= 4 ? (Integer) decoder.sint32() : null;
            minLength = (flags & 0x04) != 0 && decoder.remaining() >= 2 ? (Integer) decoder.uint16() : null;
            maxLength = (flags & 0x08) != 0 && decoder.remaining() >= 2 ? (Integer) decoder.uint16() : null;
        }

        @Override
        public int getIssueLevel() {
            return issueLevel;
        }

        @Override
        public int getUploadIssueTypeSimple() {
            return issueTypeSimple;
        }

        @Override
        public int getUploadIssueType() {
            return issueType;
        }

        @Override
        public int getIssueLocationDataIndex() {
            return dataIndex;
        }

        @Override
        public int getIssueLocationDataLength() {
            return dataLength;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMinimumValue() {
            return minValue;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMaximumValue() {
            return maxValue;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMinimumLength() {
            return minLength;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMaximumLength() {
            return maxLength;
        }

        @Override
        public String toString() {
            // The simple type and the optional values are left out of this text.
            return "Issue [level=" + issueLevel + " type=" + issueType + " index=" + dataIndex + " length=" + dataLength + "]";
        }
    }
}
