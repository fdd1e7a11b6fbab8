/*
 * Identifies the source of a set of crumbs as either a segment or a route, and carries that
 * identity through Android Intents. The two factories each set exactly one of the two fields, and
 * the private constructor keeps other classes from building any other combination. populateIntent
 * writes the segment when present, otherwise the route under the key "stdRouteId", and fromIntent
 * reads them back in the same order, segment first.
 */
package com.ralrevio.support.routes;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.segments.StdSegmentId;

public class StdCrumbId {

    @Nullable final StdRouteId stdRouteId;

    @Nullable final StdSegmentId stdSegmentId;

    private StdCrumbId(@Nullable StdSegmentId stdSegmentId,
                       @Nullable StdRouteId stdRouteId) {
        this.stdSegmentId = stdSegmentId;
        this.stdRouteId = stdRouteId;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StdCrumbId that = (StdCrumbId) o;

        // Fields are compared null-safely: two ids match only when both segment ids are equal or
        // both null, and likewise for the route ids.
        if (stdSegmentId != null ? !stdSegmentId.equals(that.stdSegmentId) : that.stdSegmentId != null)
            return false;
        return stdRouteId != null ? stdRouteId.equals(that.stdRouteId) : that.stdRouteId == null;

    }

    @Nullable
    public StdRouteId getStdRouteId() {
        return stdRouteId;
    }

    @Nullable
    public StdSegmentId getStdSegmentId() {
        return stdSegmentId;
    }

    @Override
    public int hashCode() {
        int result = stdSegmentId != null ? stdSegmentId.hashCode() : 0;
        // For a route-only id the segment part contributes 0, so the result is 31 * 0 plus the
        // route hash, which equals the route hash.
        result = 31 * result + (stdRouteId != null ? stdRouteId.hashCode() : 0);
        return result;
    }

    public void populateIntent(@NonNull Intent intent) {
        if (stdSegmentId != null) {
            stdSegmentId.populateIntent(intent);
        } else if (stdRouteId != null) {
            stdRouteId.populatedIntent(intent, "stdRouteId");
        }
    }

    @Override
    public String toString() {
        return "StdCrumbId [" + stdSegmentId + " " + stdRouteId + "]";
    }

    @Nullable
    public static StdCrumbId fromIntent(@NonNull Intent intent) {
        StdSegmentId stdSegmentId = StdSegmentId.fromIntent(intent);
        if (stdSegmentId != null) {
            return fromStdSegmentId(stdSegmentId);
        }

        // This key must match the one populateIntent writes. A segment id found earlier takes
        // precedence even if a route id is also present in the Intent.
        StdRouteId stdRouteId = StdRouteId.fromIntent(intent, "stdRouteId");
        if (stdRouteId != null) {
            return fromStdRouteId(stdRouteId);
        }

        // Null is returned when the Intent holds neither a segment id nor a route id.
        return null;
    }

    @NonNull
    public static StdCrumbId fromStdRouteId(@NonNull StdRouteId stdRouteId) {
        return new StdCrumbId(null, stdRouteId);
    }

    @NonNull
    public static StdCrumbId fromStdSegmentId(@NonNull StdSegmentId stdSegmentId) {
        return new StdCrumbId(stdSegmentId, null);
    }
}
