/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

/** Stand-in for an adapter's EventBufferSettings (opaque to the project). */
public class EventBufferSettings {
}
