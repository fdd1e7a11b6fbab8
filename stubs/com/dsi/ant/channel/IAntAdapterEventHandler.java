/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

/** Stand-in for the adapter-wide event callbacks. */
public interface IAntAdapterEventHandler {
    void onLibConfigChange(LibConfig libConfig);

    void onEventBufferSettingsChange(EventBufferSettings settings);

    void onBurstStateChange(BurstState burstState);

    void onBackgroundScanStateChange(BackgroundScanState backgroundScanState);
}
