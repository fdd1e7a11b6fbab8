/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromant;

/** Stand-in for the types of message an ANT channel delivers. */
public enum MessageFromAntType {
    BROADCAST_DATA, ACKNOWLEDGED_DATA, BURST_TRANSFER_DATA, CHANNEL_STATUS, CHANNEL_EVENT
}
