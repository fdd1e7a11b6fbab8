package com.ralrevio.support.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.davidmoten.geo.Coverage;
import com.github.davidmoten.geo.GeoHash;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Rewrap exceptions in GeoHash class so client
 * code doesn't have to deal with them.
 */
public class GeoHashHelper {
    final private static Logger L = new Logger("GeoHashHelper");

    /**
     * Any exception is logged and an empty string is returned in place of a hash.
     */
    public static String encodeHash(double latitude, double longitude) {
        String results;
        try {
            results = GeoHash.encodeHash(latitude, longitude);
        } catch (Exception e) {
            L.e("encodeHash Exception", e);
            e.printStackTrace();
            results = "";
        }

        return results;
    }

    @NonNull
    public static Set<String> hashesToCoverArea(double lat, double lng, double radiusMeters) {
        L.v("hashesToCoverArea lat=" + lat, "lng=" + lng, "radiusM=" + radiusMeters);
        GeoLocation center = new GeoLocation(lat, lng);
        // The box corners are the points radiusMeters from the center toward the northwest (315°)
        // and the southeast (135°).
        GeoLocation nw = center.destinationFromLocation(315.0, radiusMeters);
        GeoLocation se = center.destinationFromLocation(135.0, radiusMeters);

        double topLat = nw.getLatDeg();
        double leftLon = nw.getLonDeg();
        double bottomLat = se.getLatDeg();
        double rightLon = se.getLonDeg();

        // If both corners lie north of the center, the southward move passed over the south pole.
        // The box is then extended to -90, with the higher corner as its top. The mirror case
        // extends the box to the north pole.
        if (topLat > lat && bottomLat > lat) {
            L.i("hashesToCoverArea covers the south pole fix lat values");
            topLat = Math.max(topLat, bottomLat);
            bottomLat = -90.0;
        } else if (topLat < lat && bottomLat < lat) {
            L.i("hashesToCoverArea covers the north pole fix lat values");
            bottomLat = Math.min(topLat, bottomLat);
            topLat = 90.0;
        }

        return hashSetToCoverBoundingBox(topLat, leftLon, bottomLat, rightLon);
    }

    /**
     * Build a Coverage for the given bounding box and the hash
     * length required to cover it.
     *
     * @param topLat    the top latitude of the box to cover
     * @param leftLon   the left longitude of the box to cover
     * @param bottomLat the bottom latitude of the box to cover
     * @param rightLon  the right longitude of the box to cover
     * @return a set of hash strings that cover the bounding box.
     */
    @NonNull
    public static Set<String> hashSetToCoverBoundingBox(double topLat, double leftLon, double bottomLat, double rightLon) {
        L.v("hashesToCoverArea topLat=" + topLat, "bottomLat=" + bottomLat, "leftLon=" + leftLon, "rightLon=" + rightLon);

        final Set<String> results = new HashSet<>();

        // leftLon greater than rightLon means the box crosses the 180th meridian. It is split into
        // two boxes that each have left <= right, and the set merges their hashes without
        // duplicates.
        if (leftLon > rightLon) {
            L.v("hashesToCoverArea covers the 180th meridian, split into 2 bounding boxes");
            results.addAll(hashSetToCoverBoundingBox(topLat, -180.0, bottomLat, rightLon));
            results.addAll(hashSetToCoverBoundingBox(topLat, leftLon, bottomLat, 180.0));
        } else {
            int hashLength = hashLengthToCoverBoundingBox(topLat, leftLon, bottomLat, rightLon);
            // The length lookup returns 0 on failure, while a hash needs at least one character.
            hashLength = Math.max(1, hashLength);
            Coverage coverage = coverBoundingBox(topLat, leftLon, bottomLat, rightLon, hashLength);

            // A failed coverage or a null hash set gives an empty result, never null.
            if (coverage != null) {
                Set<String> hashes = coverage.getHashes();

                if (hashes != null) {
                    results.addAll(hashes);
                }
            }
        }

        return results;
    }

    /**
     * Returns null when the library throws; the exception is logged.
     */
    @Nullable
    private static Coverage coverBoundingBox(double topLat, double leftLon, double bottomLat, double rightLon, int hashLength) {
        Coverage coverage;
        try {
            coverage = GeoHash.coverBoundingBox(topLat, leftLon, bottomLat, rightLon, hashLength);
        } catch (Exception e) {
            L.e("coverBoundingBox Exception", e);
            e.printStackTrace();
            coverage = null;
        }

        return coverage;
    }

    /**
     * Returns 0 when the library throws; the caller raises this to 1.
     */
    private static int hashLengthToCoverBoundingBox(double topLat, double leftLon, double bottomLat, double rightLon) {
        int length;
        try {
            length = GeoHash.hashLengthToCoverBoundingBox(topLat, leftLon, bottomLat, rightLon);
        } catch (Exception e) {
            L.e("hashLengthToCoverBoundingBox Exception", e);
            e.printStackTrace();
            length = 0;
        }

        return length;
    }
}
