/*
 * Holds a route type, an optional route id and an update time, with a compact binary form through
 * Encoder and Decoder. Encoding writes a format marker and the type code, then writes the id and
 * time only when an id is present. Decoding reads those trailing fields only while bytes remain.
 * As a result, an info with a null id decodes with updateTimeMs 0 whatever time it held.
 */
package com.ralrevio.boltcommon.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteType;

/**
 * Equality and hashing use all three fields, so two infos that differ only in update time are not
 * equal.
 */
public class BRouteInfo {

    @NonNull
    private static final Logger L = new Logger("BRouteInfo");

    @NonNull
    private StdRouteType mStdRouteType;

    @Nullable
    private StdRouteId mStdRouteId;

    private long mUpdateTimeMs;

    public BRouteInfo(@NonNull StdRouteType stdRouteType, @Nullable StdRouteId stdRouteId,
                      long updateTimeMs) {
        mStdRouteType = stdRouteType;
        mStdRouteId = stdRouteId;
        mUpdateTimeMs = updateTimeMs;
    }

    @NonNull
    public byte[] encode() {
        final Encoder encoder = new Encoder();
        // Format 0 must match the decoder.format(0) call in decode.
        encoder.format(0);
        encoder.uint8(mStdRouteType.getCode());
        // The id and time are written together or not at all, which lets decode detect them by the
        // remaining byte count.
        if (mStdRouteId != null) {
            encoder.bytes(mStdRouteId.encode());
            encoder.timeMsAsSec32(mUpdateTimeMs);
        }
        return encoder.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BRouteInfo brouteInfo = (BRouteInfo) o;
        if (mUpdateTimeMs != brouteInfo.mUpdateTimeMs) return false;
        if (mStdRouteType != brouteInfo.mStdRouteType) return false;
        // Null-aware comparison: two null ids are equal, while a null and a non-null id are not.
        return mStdRouteId != null ? mStdRouteId.equals(brouteInfo.mStdRouteId)
                : brouteInfo.mStdRouteId == null;
    }

    @Nullable
    public StdRouteId getStdRouteId() {
        return mStdRouteId;
    }

    @NonNull
    public StdRouteType getStdRouteType() {
        return mStdRouteType;
    }

    public long getUpdateTimeMs() {
        return mUpdateTimeMs;
    }

    @Override
    public int hashCode() {
        int result = mStdRouteType.hashCode();
        result = 31 * result + (mStdRouteId != null ? mStdRouteId.hashCode() : 0);
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, the usual long
        // hash.
        result = 31 * result + (int) (mUpdateTimeMs ^ (mUpdateTimeMs >>> 32));
        return result;
    }

    public boolean isReversed() {
        return mStdRouteType.isReversed();
    }

    @Override
    public String toString() {
        return "BRouteInfo [" + mStdRouteType + " " + mStdRouteId + " " + mUpdateTimeMs + "]";
    }

    @Nullable
    public static BRouteInfo decode(@NonNull Decoder decoder) {
        try {
            decoder.format(0);
            final int stdRouteTypeCode = decoder.uint8();
            final StdRouteType stdRouteType = StdRouteType.fromCode(stdRouteTypeCode);
            if (stdRouteType == null) {
                L.e("decode invalid stdRouteTypeCode", stdRouteTypeCode);
                return null;
            }

            StdRouteId stdRouteId = null;
            long updateTimeMs = 0;
            // A stream that ends after the type code yields a null id and time 0. A stream with an
            // id but no time yields time 0.
            if (decoder.remaining() > 0) {
                stdRouteId = StdRouteId.decode(decoder);
                if (decoder.remaining() > 0) {
                    updateTimeMs = decoder.timeMsAsSec32();
                }
            }

            return new BRouteInfo(stdRouteType, stdRouteId, updateTimeMs);

        } catch (Exception ex) {
            L.e("decode Exception", ex);
        }
        return null;
    }
}
