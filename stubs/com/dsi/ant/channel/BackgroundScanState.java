/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

/** Stand-in for the background scan state an adapter reports. */
public class BackgroundScanState {

    private final boolean mConfigured;
    private final boolean mInProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        mConfigured = configured;
        mInProgress = inProgress;
    }

    public boolean isConfigured() {
        return mConfigured;
    }

    public boolean isInProgress() {
        return mInProgress;
    }
}
