/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the result of a request sent to a device through a plugin. */
public enum RequestStatus {
    SUCCESS
}
