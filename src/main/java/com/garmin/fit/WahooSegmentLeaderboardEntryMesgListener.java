/*
 * Called by MesgBroadcasterExt for each 65282 message, after FactoryExt.applyDefinition.
 */
package com.garmin.fit;

/**
 * Receives WahooSegmentLeaderboardEntryMesg objects, one per onMesg call.
 */
public interface WahooSegmentLeaderboardEntryMesgListener {

    void onMesg(WahooSegmentLeaderboardEntryMesg mesg);
}
