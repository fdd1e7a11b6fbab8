/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

/** Stand-in: hands out the channels of the radio, a fixed number of them, and takes them back on release. */
public class AntChannelProvider {

    static final int NUM_CHANNELS = 8;

    private int mInUse = 0;

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return acquire();
    }

    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return acquire();
    }

    public synchronized int getNumChannelsAvailable() throws RemoteException {
        return NUM_CHANNELS - mInUse;
    }

    private synchronized AntChannel acquire() throws ChannelNotAvailableException {
        if (mInUse >= NUM_CHANNELS) throw new ChannelNotAvailableException();
        mInUse++;
        return new AntChannel(this);
    }

    synchronized void onRelease() {
        if (mInUse > 0) mInUse--;
    }
}
