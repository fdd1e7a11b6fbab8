/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

/** Stand-in for why an ANT command failed. */
public enum AntCommandFailureReason {
    UNKNOWN, BACKGROUND_SCAN_IN_USE, CHANNEL_RELEASING, CHANNEL_RESPONSE, IO_ERROR, INVALID_REQUEST,
    TRANSFER_FAILED, TRANSFER_IN_PROGRESS, CANCELLED
}
