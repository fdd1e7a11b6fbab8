/*
 * Identifies a segment by its provider type plus a provider-specific id, with equality and hashing
 * over both fields. It converts that pair to and from Intent extras and a single hyphen-joined
 * string. populateIntent and fromIntent use the same two extra keys, so an id written by one is
 * read back by the other. Both decoders return null rather than throw when either part is missing.
 */
package com.ralrevio.support.segments;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

public class StdSegmentId {

    @NonNull
    private static final Logger L = new Logger("StdSegmentId");

    @NonNull
    private final StdSegmentProviderType providerType;

    @NonNull
    private final String providerId;

    public StdSegmentId(@NonNull StdSegmentProviderType providerType, @NonNull String providerId) {
        this.providerType = providerType;
        this.providerId = providerId;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // StdSegmentId.
        if (o == null || getClass() != o.getClass()) return false;

        StdSegmentId that = (StdSegmentId) o;

        if (providerType != that.providerType) return false;
        return providerId.equals(that.providerId);

    }

    public @NonNull String getProviderId() {
        return providerId;
    }

    public @NonNull StdSegmentProviderType getProviderType() {
        return providerType;
    }

    @Override
    public int hashCode() {
        int result = providerType.hashCode();
        result = 31 * result + providerId.hashCode();
        return result;
    }

    public void populateIntent(@NonNull Intent intent) {
        intent.putExtra("StdSegmentId.providerType", providerType);
        intent.putExtra("StdSegmentId.providerId", providerId);
    }

    public static @Nullable StdSegmentId fromIntent(@NonNull Intent intent) {
        StdSegmentProviderType providerType = (StdSegmentProviderType)
                intent.getSerializableExtra("StdSegmentId.providerType");

        String providerId = intent.getStringExtra("StdSegmentId.providerId");

        // Both extras must be present, so an intent that populateIntent never filled yields null.
        if ((providerType != null) && (providerId != null)) {
            return new StdSegmentId(providerType, providerId);
        } else {
            return null;
        }
    }

    public @NonNull String getFitId() {
        // Example: a type whose key is k and a provider id of 42 give "k-42".
        return providerType.getKey() + '-' + providerId;
    }

    public static @Nullable StdSegmentId fromFitId(@NonNull String fitId) {
        // split breaks on every hyphen and drops trailing empty strings, so the input needs
        // exactly one hyphen with text on both sides. A provider id that itself contains a hyphen
        // gives more than two parts, and the result is null.
        String[] idParts = fitId.split("-");

        if (idParts.length == 2) {
            String providerTypeKey = idParts[0];
            String providerId = idParts[1];

            StdSegmentProviderType providerType = StdSegmentProviderType.fromKey(providerTypeKey);

            if (providerType != null) {
                return new StdSegmentId(providerType, providerId);
            } else {
                L.e("fromFitId invalid providerTypeKey", providerTypeKey);
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "StdSegmentId [ " + getFitId() + " ]";
    }

}
