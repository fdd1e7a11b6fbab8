/*
 * Identifies a plan by a provider type plus a provider id string, with equality and hashing over
 * both. encode writes format(0), the type code as one byte, then the id via stringWithNull, and
 * decode reads them back in that order. populateBundle and fromBundle store those bytes in a
 * Bundle under the key with ".CruxPlanId" appended. decode and fromBundle return null, not an
 * exception, when bytes are absent, the type code is unknown, or reading fails.
 */
package com.ralrevio.crux.plan;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class CruxPlanId {
    @NonNull
    private static final Logger L = new Logger("CruxPlanId");

    @NonNull
    private final CruxPlanProviderType mCruxPlanProviderType;

    @NonNull
    private final String mProviderId;

    public CruxPlanId(@NonNull CruxPlanProviderType cruxPlanProviderType, @NonNull String providerId) {
        mCruxPlanProviderType = cruxPlanProviderType;
        mProviderId = providerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CruxPlanId that = (CruxPlanId) o;

        if (mCruxPlanProviderType != that.mCruxPlanProviderType) return false;
        if (!mProviderId.equals(that.mProviderId)) return false;

        return true;
    }

    @NonNull
    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanProviderType;
    }

    @NonNull
    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal ids hash equally.
        int result = mCruxPlanProviderType.hashCode();
        result = 31 * result + mProviderId.hashCode();
        return result;
    }

    public void populateBundle(@NonNull Bundle bundle, @NonNull String key) {
        bundle.putByteArray(key + ".CruxPlanId", encode());
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxPlanId [" + mCruxPlanProviderType + ":" + mProviderId + "]";
    }

    @NonNull
    public byte[] encode() {
        Encoder encoder = new Encoder();

        // decode expects exactly this order (format, type byte, string), so reordering here breaks
        // reading ids already stored.
        encoder.format(0);

        // Written as one unsigned byte, so provider type codes must fit in 0 to 255.
        encoder.uint8(mCruxPlanProviderType.getCode());
        encoder.stringWithNull(mProviderId);

        return encoder.toByteArray();
    }

    @Nullable
    public static CruxPlanId decode(@NonNull Decoder decoder) {
        try {
            // A buffer with exactly one byte left is treated as holding no id and yields null
            // before anything is read.
            if (decoder.remaining() == 1) return null;
            decoder.format(0);
            final int cruxPlanProviderTypeCode = decoder.uint8();
            final CruxPlanProviderType cruxPlanProviderType = CruxPlanProviderType.fromCode(cruxPlanProviderTypeCode);
            // An unknown provider code is logged and yields null instead of an id.
            if (cruxPlanProviderType == null) {
                L.e("decode invalid cruxPlanProviderTypeCode", cruxPlanProviderTypeCode);
                return null;
            }
            final String providerId = decoder.stringWithNull();
            return new CruxPlanId(cruxPlanProviderType, providerId);
        } catch (Exception e) {
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static CruxPlanId fromBundle(@NonNull Bundle bundle, @NonNull String key) {
        // The suffix must match the one populateBundle adds, or the lookup finds nothing and
        // returns null.
        byte[] cruxPlanIdBytes = bundle.getByteArray(key + ".CruxPlanId");
        if (cruxPlanIdBytes == null) return null;
        return decode(new Decoder(cruxPlanIdBytes));
    }
}
