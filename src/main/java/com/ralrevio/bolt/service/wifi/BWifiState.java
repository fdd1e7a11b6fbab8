package com.ralrevio.bolt.service.wifi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Integer wifi states. The values do not follow the order of transitions: for example, DISABLED is
 * 0 and ENABLING is 7.
 */
public class BWifiState {

    /**
     * SOURCE retention: this annotation is not present in compiled classes or at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BWifiStateEnum {
    }

    /**
     * Wifi is disabled
     */
    public static final int DISABLED = 0;

    /**
     * Wifi is disabling
     */
    public static final int DISABLING = 1;

    /**
     * Wifi is enabled and connected to a wifi network
     */
    public static final int ENABLED_CONNECTED = 2;

    /**
     * Wifi is enabled and connecting to a wifi network
     */
    public static final int ENABLED_CONNECTING = 3;

    /**
     * Wifi is enabled and disconnected
     */
    public static final int ENABLED_DISCONNECTED = 4;

    /**
     * Wifi is enabled and disconnecting from a wifi network
     */
    public static final int ENABLED_DISCONNECTING = 5;

    /**
     * Wifi is enabled and in an error state
     */
    public static final int ENABLED_ERROR = 6;

    /**
     * Wifi is enabling
     */
    public static final int ENABLING = 7;

}
