/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message;

/** Stand-in for the adapter-wide library configuration (which extended data to output). */
public class LibConfig {

    private boolean mChannelIdOutput = false;
    private boolean mRssiOutput = false;

    public void setEnableChannelIdOutput(boolean enable) {
        mChannelIdOutput = enable;
    }

    public void setEnableRssiOutput(boolean enable) {
        mRssiOutput = enable;
    }
}
