/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.utility.log;

import android.content.Context;

/** Stand-in for the ANT plugin library's log level setting. */
public class LogAnt {

    public enum DebugLevel {
        NONE, VERBOSE
    }

    private static DebugLevel sDebugLevel = DebugLevel.NONE;

    public static void setDebugLevel(DebugLevel debugLevel, Context context) {
        sDebugLevel = debugLevel;
    }
}
