/*
 * Called by MesgBroadcasterExt for each 65280 message, after FactoryExt.applyDefinition.
 */
package com.garmin.fit;

/**
 * Receives PausedRecordMesg objects, one per onMesg call.
 */
public interface PausedRecordMesgListener {

    void onMesg(PausedRecordMesg mesg);
}
