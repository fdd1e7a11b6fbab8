/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

/** Stand-in: the one ANT adapter of the bound radio service. */
public class AntAdapterProvider {

    private final AdapterInfo mAdapterInfo = new AdapterInfo();

    public Collection<AdapterInfo> getAdaptersInfo(Context context) throws ChannelNotAvailableException {
        // Always exactly one adapter, whatever the device has, unlike the SDK, which asks the ANT
        // service.
        return Collections.singletonList(mAdapterInfo);
    }
}
