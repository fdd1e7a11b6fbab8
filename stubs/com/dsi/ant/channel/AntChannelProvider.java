/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: hands out the channels of the radio, a fixed number of them, and takes them back on release. The
 * radio is the device's one: getChannels() lists its channels in use, for the caller playing the peer devices.
 */
public class AntChannelProvider {

    static final int NUM_CHANNELS = 8;

    /**
     * Static, so every provider, and every AntService instance, shares the one pool of channels.
     */
    private static final List<AntChannel> sChannels = new ArrayList<>();

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        // Network, capabilities and context are ignored and any free channel is handed out,
        // whereas the SDK can refuse with UnsupportedFeatureException.
        return acquire();
    }

    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return acquire();
    }

    public int getNumChannelsAvailable() throws RemoteException {
        synchronized (sChannels) {
            return NUM_CHANNELS - sChannels.size();
        }
    }

    /** The radio's channels in use, in the order they were acquired. */
    public static List<AntChannel> getChannels() {
        synchronized (sChannels) {
            return new ArrayList<>(sChannels);
        }
    }

    /** A channel on the lowest channel number free. */
    private AntChannel acquire() throws ChannelNotAvailableException {
        synchronized (sChannels) {
            for (int number = 0; number < NUM_CHANNELS; number++) {
                if (!inUse(number)) {
                    AntChannel channel = new AntChannel(this, number);
                    sChannels.add(channel);
                    return channel;
                }
            }
            throw new ChannelNotAvailableException();
        }
    }

    private static boolean inUse(int number) {
        for (AntChannel channel : sChannels) {
            if (channel.getChannelNumber() == number) return true;
        }
        return false;
    }

    void onRelease(AntChannel channel) {
        synchronized (sChannels) {
            sChannels.remove(channel);
        }
    }
}
