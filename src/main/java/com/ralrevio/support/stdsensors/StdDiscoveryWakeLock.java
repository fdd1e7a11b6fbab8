package com.ralrevio.support.stdsensors;

import android.support.annotation.Nullable;

/**
 * A wake lock to request discovery.
 * <p>
 * Discovery is stopped when no wake locks remain, either after {@code StdDiscoveryManager.stopDiscovery} or
 * once a wake lock has expired, as defined from getMaxAgeMs().
 */
public interface StdDiscoveryWakeLock {

    /**
     * Get the maximum time that this discovery stream will be active for.
     * <p>
     * Can return null for no max age.
     *
     * @return milliseconds.
     */
    @Nullable Long getMaxAgeMs();

}
