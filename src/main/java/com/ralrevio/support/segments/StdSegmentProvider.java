package com.ralrevio.support.segments;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Segment providers are responsible for downloading the full details of
 * any segments the user may have marked as "starred" or relevant.
 */
public interface StdSegmentProvider {

    /**
     * Does this provider type require network ?
     *
     * @return true if this provider requires network
     */
    boolean requiresNetwork();

    /**
     * The type of this provider.
     */
    @NonNull
    StdSegmentProviderType getStdSegmentProviderType();

    /**
     * Are we currently allowed to sync segments with this provider?
     * <p>
     * For example, if the user is no longer subscribed to said service.
     */
    boolean isAllowed();

    /**
     * Is the athlete currently authenticated for this provider.
     *
     * @return true if authenticated
     */
    boolean isAuthenticated();

    /**
     * Ensures all segments marked as "starred" or relevant by the user are downloaded.
     *
     * @param context current context
     * @return true on success
     */
    boolean sync(@NonNull Context context);

    /**
     * Delete any locally downloaded data (from previous calls to sync()).
     *
     * @param context current context
     * @return segments deleted
     */
    int deleteAllLocal(@NonNull Context context);
}
