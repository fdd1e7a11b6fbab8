/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromhost;

/** Stand-in for the types of command the host sends to an ANT channel. */
public enum MessageFromHostType {
    ASSIGN_CHANNEL, CHANNEL_ID, OPEN_CHANNEL, REQUEST_MESSAGE, BROADCAST_DATA, ACKNOWLEDGED_DATA,
    CONFIGURE_EVENT_BUFFER, CHANNEL_RF_FREQUENCY, CHANNEL_PERIOD, PROXIMITY_SEARCH, LOW_PRIORITY_SEARCH_TIMEOUT, LIB_CONFIG
}
