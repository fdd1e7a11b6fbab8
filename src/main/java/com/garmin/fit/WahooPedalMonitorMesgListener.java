/*
 * Declares one callback, onMesg, for handlers of WahooPedalMonitorMesg messages.
 */
package com.garmin.fit;

public interface WahooPedalMonitorMesgListener {

    void onMesg(WahooPedalMonitorMesg mesg);
}
