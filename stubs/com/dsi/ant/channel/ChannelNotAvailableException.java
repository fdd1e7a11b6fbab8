/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

/** Stand-in: no ANT channel is free. */
public class ChannelNotAvailableException extends Exception {
}
