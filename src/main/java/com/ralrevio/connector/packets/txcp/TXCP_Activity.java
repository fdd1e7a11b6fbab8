/*
 * Turns a downloaded session byte stream into an activity that cannot be changed: a summary plus a
 * list of timed heart-rate and cadence samples. decode reads a format byte and the session summary
 * through TXCP_Summary, checks that header against a trailing CRC-16, then reads the recording
 * header (scheme, interval) and blocks of up to 50 three-byte samples, each block followed by a
 * one-byte additive checksum. A three-byte footer carries a discard count, guarded by its own
 * checksum, that trims samples from the end. A block that fails its checksum is dropped, while
 * broken structure makes decode return null. decode_orig parses the same block layout from a
 * stream that starts at the recording header, and takes the summary from its caller.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation of ActivityDownload.Activity decoded from TXCP data.
 */
public class TXCP_Activity implements ActivityDownload.Activity {

    @NonNull
    private final static Logger L = new Logger("TXCP_Activity");

    /**
     * Most samples a block holds before its checksum byte; decode_orig uses this constant, and
     * decode checks the same value as the literal 50.
     */
    private static final int NUM_ENTRIES_BETWEEN_CHECKSUMS_SESSION_RECORDING_SCHEME_0 = 50;

    /**
     * Seed added first into every block checksum and into the footer checksum.
     */
    private static final int CHECKSUM_MAGIC_NUMBER = 0x65;

    @NonNull
    private final ActivityDownload.ActivitySummary summary;

    @NonNull
    private final List<ActivityDownload.ActivitySample> datums;

    private TXCP_Activity(@NonNull ActivityDownload.ActivitySummary summary, @NonNull List<ActivityDownload.ActivitySample> datums) {
        this.summary = summary;
        // Wrapped so callers of getActivitySamples cannot change the list; both decoders hand over
        // a list they keep no other reference to.
        this.datums = Collections.unmodifiableList(datums);
    }

    @Override
    @NonNull
    public ActivityDownload.ActivitySummary getActivitySummary() {
        return summary;
    }

    @Override
    @NonNull
    public List<ActivityDownload.ActivitySample> getActivitySamples() {
        return datums;
    }

    @Override
    public String toString() {
        return "TXCP_Activity [summary=" + summary.getStartTime() + ", datums=" + datums.size() + "]";
    }

    /**
     * Expects data to begin with the recording header (scheme byte, then interval in seconds),
     * with no summary header; sample times start at the given summary's start time in milliseconds
     * and step by the interval times 1000, and null is returned for a non-zero scheme or when a
     * block runs into the footer.
     */
    private static @Nullable
    TXCP_Activity decode_orig(@NonNull ActivityDownload.ActivitySummary summary, @NonNull byte[] data) {
        final int recordingScheme = Decode.uint8(data[0]);
        if (recordingScheme != 0) {
            L.e("decode invalid recordingScheme", recordingScheme);
            return null;
        }

        final long samplingPeriod = 1000 * Decode.uint8(data[1]);

        long time = summary.getStartTime().asMillisecondsSinceRef();

        List<ActivityDownload.ActivitySample> datums = new ArrayList<>();

        int ptr = 2;
        while (data.length - ptr > 3) { // while there is an uint24 footer and at least one datum

            L.v("decode new block", data.length - ptr);

            List<ActivityDownload.ActivitySample> subDatums = new ArrayList<>();
            final int blockStart = ptr;
            int datumsUnpacked = 0;
            do {
                int bytesLeftBeforeDataFooter = data.length - ptr - 3;

                // No room left for a block checksum before the footer means the samples did not
                // line up with the block layout, so the whole stream is rejected.
                if (bytesLeftBeforeDataFooter < 1) {
                    L.e("decode bytesLeftBeforeDataFooter in block parse < 1", data.length, ptr, data.length - ptr, bytesLeftBeforeDataFooter);
                    return null;
                }

                // Exactly one byte before the footer is the block checksum, so this block ends
                // early with fewer than 50 samples.
                if (bytesLeftBeforeDataFooter == 1) {
                    break;
                }

                int flags = Decode.uint8(data[ptr++]);
                int hr = Decode.uint8(data[ptr++]);
                int rpm = Decode.uint8(data[ptr++]);

                subDatums.add(new TXCP_Datum(time, hr, rpm, (flags & 0x01) > 0));

                time += samplingPeriod;
            } while (++datumsUnpacked < NUM_ENTRIES_BETWEEN_CHECKSUMS_SESSION_RECORDING_SCHEME_0);

            // do simple checksum
            int sum = CHECKSUM_MAGIC_NUMBER;
            // Unsigned sum of every sample byte in the block, seeded with 0x65 and kept to 8 bits.
            for (int i = blockStart; i < ptr; i++) {
                sum = (sum + Decode.uint8(data[i])) & 0xff;
            }
            int simpleCheckSum = Decode.uint8(data[ptr++]);
            if (sum == simpleCheckSum) {
                datums.addAll(subDatums);
                L.v("decode block checksum ok");
            } else {
                L.e("decode block checksum error", sum, simpleCheckSum);
            }
        }

        // The footer is the last three bytes, a 16-bit discard count then its checksum byte, read
        // by absolute index rather than from ptr.
        int numberDiscarded = Decode.uint16(data[data.length - 3], data[data.length - 2]);

        int transmissionChecksumRcvd = Decode.uint8(data[data.length - 1]);
        int transmissionChecksum = CHECKSUM_MAGIC_NUMBER + (byte) (numberDiscarded) + (byte) (numberDiscarded >> 8); // need to force sign extension

        if (transmissionChecksum == transmissionChecksumRcvd) {
            L.d("decode checksum OK");
        } else {
            L.e("decode checksum failed", transmissionChecksum, transmissionChecksumRcvd);
            numberDiscarded = 0;
        }

        if ((numberDiscarded > 0) && (datums.size() > numberDiscarded)) {
            datums = new ArrayList<>(datums.subList(0, datums.size() - numberDiscarded));
            L.i("decode discarded datums from end of session", numberDiscarded);
        } else {
            L.i("decode not discarding datums from end of session this time");
        }

        L.d("decode OK SO FAR");

        return new TXCP_Activity(summary, datums);
    }

    /**
     * Expects a session-summary format byte, the summary fields, a 16-bit CRC over them, then the
     * recording header, sample blocks and footer; the returned activity carries the summary
     * decoded here, and sample times start at its start time.
     */
    public static @Nullable
    TXCP_Activity decode(@NonNull ActivityDownload.ActivitySummary summary, @NonNull byte[] data) {

        Decoder decoder = new Decoder(data);

        final int summaryHeaderStart = decoder.position();

        final int sessionSummaryFormat = decoder.uint8();
        L.i("decode summaryFormat", sessionSummaryFormat);

        TXCP_Summary summary2;
        // decodeSessionSummaryInfo returns null for formats other than 0, and any exception raised
        // while reading the summary also ends in null.
        try {
            summary2 = TXCP_Summary.decodeSessionSummaryInfo(sessionSummaryFormat, decoder);
            if (summary2 == null) {
                L.e("decode decodeSessionSummaryInfo FAILED");
                return null;
            }
            L.i("decode summary", summary2);
        } catch (Exception e) {
            L.e("decode failed to parse TXCP_Summary");
            e.printStackTrace();
            return null;
        }

        // The length includes the format byte, so for format 0 it is 1 + 14 summary bytes = 15.
        final int summaryHeaderSize = decoder.position() - summaryHeaderStart;
        L.d("decode summaryHeaderLen", summaryHeaderSize);

        final int summaryHeaderCrcRcvd = decoder.uint16();
        // The copy uses an explicit range, so having read the CRC first does not shift the bytes
        // it covers.
        byte[] summaryHeaderData = decoder.copyRange(0, summaryHeaderSize);
        L.d("decode summaryHeaderData", Arrays.toString(summaryHeaderData));
        // Masked to 16 bits so it compares with the unsigned value read by uint16.
        final int summaryHeaderCrcCalc = Decode.crc16(summaryHeaderData) & 0xFFFF;

        if (summaryHeaderCrcRcvd != summaryHeaderCrcCalc) {
            L.e("decode summaryHeaderData CRC failed rcvd=", summaryHeaderCrcRcvd, "calc=", summaryHeaderCrcCalc);
            return null;
        }

        // Session recording header
        final int recordingScheme = decoder.uint8();
        L.d("decode recordingScheme", recordingScheme);

        if (recordingScheme != 0) {
            L.e("decode unexpected recordingScheme", recordingScheme);
            return null;
        }

        final int recordingIntervalSec = decoder.uint8();
        L.d("decode recordingIntervalSec", recordingIntervalSec);

        // Kept in whole seconds and converted to milliseconds per datum; for example a start of
        // 1000 s with a 2 s interval gives samples at 1000000, 1002000 and 1004000 ms.
        long startTimeSec = (long) summary2.getStartTime().asSecondsSinceRef();
        L.d("decode startTimeSec", startTimeSec);

        List<ActivityDownload.ActivitySample> datums = new ArrayList<>();

        while (decoder.remaining() > 3) { // while there is an uint24 footer and at least one datum

            // Session recording block
            List<ActivityDownload.ActivitySample> subDatums = new ArrayList<>();

            long datumsUnpacked = 0;
            final int blockStartByteIdx = decoder.position();

            while (true) {

                // Bytes left before the 3-byte footer.
                final int remaining = decoder.remaining() - 3;

                // No room for the block checksum before the footer, so the stream is rejected as a
                // whole.
                if (remaining < 1) {
                    L.e("decode zero or negative bytesLeftBeforeDataFooter");
                    return null;
                }

                // The one byte left before the footer is this block's checksum, so the block ends
                // short of 50 samples.
                if (remaining == 1) {
                    L.d("decode 1 bytesLeftBeforeDataFooter get outta here");
                    break;
                }

                if (recordingScheme != 0) {
                    L.e("decode recordingScheme is not supported");
                    return null;
                }

                // Session sample (flag, hr, rpm)
                final int flags = decoder.uint8();
                final int hr = decoder.uint8();
                final int rpm = decoder.uint8();

                // Only bit 0 of the flag byte is used, as the double-tap marker.
                TXCP_Datum datum = new TXCP_Datum(startTimeSec * 1000L, hr, rpm, (flags & 0x01) > 0);
                // Time advances even for samples whose block later fails its checksum, so samples
                // after a dropped block keep their own time slots.
                startTimeSec += recordingIntervalSec;
                subDatums.add(datum);

                datumsUnpacked++;

                // A full block holds 50 samples, and the next byte is its checksum.
                if (datumsUnpacked >= 50) {
                    L.i("decode datumsUnpacked", datumsUnpacked, "block done");
                    break;
                }
            }

            // do simple checksum
            final int blockEndByteIdx = decoder.position();

            int sum = CHECKSUM_MAGIC_NUMBER;

            // Whether the bytes add as signed or unsigned, the mask below leaves the same low 8
            // bits; for example bytes 01 48 5A give 0x65 + 0x01 + 0x48 + 0x5A = 0x108, masked to
            // 0x08.
            for (int i = blockStartByteIdx; i < blockEndByteIdx; i++) {
                sum += decoder.data()[i];
            }

            sum &= 0xff;
            int simpleCheckSum = decoder.uint8();

            // A bad block is dropped on its own, and the blocks after it are still read.
            if (sum == simpleCheckSum) {
                datums.addAll(subDatums);
            } else {
                L.e("decode block checksum failed rcvd=", simpleCheckSum, "calc", sum);
            }
        }

        // Footer: 16-bit count of samples to drop from the end, then its checksum byte.
        int numberDiscarded = decoder.uint16();

        final int transmissionChecksumRcvd = decoder.uint8();
        // After masking, n + (n >> 8) equals the low byte plus the high byte: for n = 0x0102, 0x65
        // + 0x0102 + 0x01 = 0x168, masked to 0x68, which matches 0x65 + 0x02 + 0x01.
        final int transmissionChecksumCalc = (CHECKSUM_MAGIC_NUMBER + numberDiscarded + (numberDiscarded >> 8)) & 0xff;

        if (transmissionChecksumCalc != transmissionChecksumRcvd) {
            L.e("decode discardCount checksum failed rcvd=", transmissionChecksumRcvd, "calc=", transmissionChecksumCalc);
            // A count that fails its checksum is not trusted, so nothing is trimmed.
            numberDiscarded = 0;
        }

        L.i("decode discardCount", numberDiscarded);

        // Trims only when fewer samples would go than exist: 120 samples with a count of 20 keep
        // the first 100, while a count of 120 or more leaves every sample in place.
        if ((numberDiscarded > 0) && (datums.size() > numberDiscarded)) {
            datums = new ArrayList<>(datums.subList(0, datums.size() - numberDiscarded));
            L.w("decode discarding", numberDiscarded, "datums from end of session");
        }

        return new TXCP_Activity(summary2, datums);
    }

    /**
     * Sample whose fields are set only in the constructor: time in milliseconds since the same
     * reference as the summary's start time, heart rate, cadence, and the double-tap flag taken
     * from bit 0 of the flag byte.
     */
    public static class TXCP_Datum implements ActivityDownload.ActivitySample {

        private final long timeMs;
        private final int heartrateBpm;
        private final int cadenceRpm;

        @Override
        public boolean hasDoubleTap() {
            return hasDoubleTap;
        }

        private final boolean hasDoubleTap;

        public TXCP_Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
            this.timeMs = timeMs;
            this.heartrateBpm = heartrateBpm;
            this.cadenceRpm = cadenceRpm;
            this.hasDoubleTap = hasDoubleTap;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getHeartrateBpm() {
            return heartrateBpm;
        }

        @Override
        public int getCadenceRpm() {
            return cadenceRpm;
        }

        @Override
        public String toString() {
            return "Datum [timeMs=" + timeMs + ", heartrateBpm=" + heartrateBpm + ", cadenceRpm=" + cadenceRpm +
                    ", hasDoubleTap=" + hasDoubleTap + "]";
        }

    }

}
