/*
 * Called by MesgBroadcasterExt for each 65281 message, after FactoryExt.applyDefinition.
 */
package com.garmin.fit;

/**
 * Receives WahooIdMesg objects, one per onMesg call.
 */
public interface WahooIdMesgListener {

    void onMesg(WahooIdMesg mesg);
}
