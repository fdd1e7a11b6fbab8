/*
 * Identifies a route by its provider type plus provider id and carries that pair between
 * components. equals and hashCode compare both fields, so ids can serve as map keys. The pair can
 * be written to and read back from a Bundle or an Intent under prefixed keys, and encoded to or
 * decoded from a versioned byte form. The read-side methods return null instead of throwing when
 * data is missing or invalid.
 */
package com.ralrevio.support.routes;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

/**
 * All the info needed to identify a route and the data source.
 */
public class StdRouteId {
    private static final @NonNull Logger L = new Logger("StdRouteId");

    private final @NonNull StdRouteProviderType providerType;

    /**
     * The unique id when combined with StdRouteProviderType.
     */
    private final @NonNull String providerId;

    public StdRouteId(@NonNull StdRouteProviderType providerType, @NonNull String providerId) {
        this.providerType = providerType;
        this.providerId = providerId;
    }

    @Override
    public boolean equals(@Nullable Object objectOther) {
        if (this == objectOther) return true;
        if (objectOther == null || getClass() != objectOther.getClass()) return false;

        StdRouteId stdRouteIdOther = (StdRouteId) objectOther;

        // The provider types are enum constants, so comparing them by reference is enough; the ids
        // are compared by content.
        return providerType == stdRouteIdOther.providerType &&
                providerId.equals(stdRouteIdOther.providerId);
    }

    public @NonNull String getProviderId() {
        return providerId;
    }

    public @NonNull StdRouteProviderType getStdRouteProviderType() {
        return providerType;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual 31 multiplier, consistent with equals.
        int result = providerType.hashCode();
        result = 31 * result + providerId.hashCode();
        return result;
    }

    public void populateBundle(@NonNull final Bundle bundle, @NonNull String prefix) {
        // Keys are the prefix plus ".StdRouteId.providerType" or ".StdRouteId.providerId"; with
        // the prefix "route", the type goes under "route.StdRouteId.providerType". fromBundle must
        // be given the same prefix to read the values back.
        bundle.putSerializable(prefix + ".StdRouteId" + ".providerType", providerType);
        bundle.putString(prefix + ".StdRouteId" + ".providerId", providerId);
    }

    public void populatedIntent(@NonNull final Intent intent, @NonNull String prefix) {
        // Uses the same key scheme as populateBundle; fromIntent reads it back with a matching
        // prefix.
        intent.putExtra(prefix + ".StdRouteId" + ".providerType", providerType);
        intent.putExtra(prefix + ".StdRouteId" + ".providerId", providerId);
    }

    @Override @NonNull
    public String toString() {
        return "StdRouteId [type=" + providerType + " id=" + providerId + "]";
    }

    public @NonNull byte[] encode() {
        Encoder encoder = new Encoder();
        // Writes format 0, then the provider type's code as a 16-bit unsigned value, then the id;
        // decode reads in exactly this order, so the two methods must change together.
        encoder.format(0); //version 0

        encoder.uint16(providerType.getCode());
        encoder.stringWithNull(providerId);

        return encoder.toByteArray();
    }

    public static @Nullable StdRouteId decode(@NonNull Decoder decoder) {
        try {
            // Must match the format version written by encode.
            decoder.format(0); //version 0

            int providerTypeCode = decoder.uint16();
            StdRouteProviderType providerType = StdRouteProviderType.fromCode(providerTypeCode);
            // A code with no matching provider type yields null instead of an id.
            if (providerType == null) {
                L.e("decode invalid providerTypeCode", providerTypeCode);
                return null;
            }

            String providerId = decoder.stringWithNull();

            return new StdRouteId(providerType, providerId);

        } catch (Exception e) {
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static @Nullable StdRouteId fromBundle(@NonNull final Bundle bundle, @NonNull String prefix) {
        StdRouteProviderType providerType = (StdRouteProviderType) bundle.getSerializable(prefix + ".StdRouteId" + ".providerType");
        String providerId = bundle.getString(prefix + ".StdRouteId" + ".providerId");
        // Both entries must be present; if either is missing, the result is null.
        if (providerType != null && providerId != null) {
            return new StdRouteId(providerType, providerId);
        }
        return null;
    }

    public static @Nullable StdRouteId fromIntent(@NonNull final Intent intent, @NonNull String prefix) {
        StdRouteProviderType providerType = (StdRouteProviderType) intent.getSerializableExtra(prefix + ".StdRouteId" + ".providerType");
        String providerId = intent.getStringExtra(prefix + ".StdRouteId" + ".providerId");
        if (providerType != null && providerId != null) {
            return new StdRouteId(providerType, providerId);
        }
        return null;
    }

}
