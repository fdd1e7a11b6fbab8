package com.ralrevio.support.resources;

/**
 * The list of standard Notification Ids.
 */
public class StdNotificationIds {

    /**
     * Any other notification posted with this same id replaces it.
     */
    public static final int ROUTE_CREATED = 1764;

}
