/*
 * Lets one side announce ROM status and another react to it. notifyStatus packs a
 * BLauncherRomStatus into an intent under a single action and sends it with sendGlobalBroadcast. A
 * subclass registers that action through populateFilter and gets each decoded status in onStatus.
 */
package com.ralrevio.boltcommon.launchercomms;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

public abstract class BLauncherRomClient extends GlobalIntentListener {
    
    private static final String STATUS = "com.ralrevio.boltcommon.launchercomms.BLauncherCommsClient.STATUS";

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        // Any other action is ignored. This action string ends in BLauncherCommsClient.STATUS, so
        // it differs from the server's status-request action and the two do not collide.
        if (action.equals(STATUS)) {
            onStatus(BLauncherRomStatus.fromIntent(intent));
        }
    }
    
    @Override
    protected final void populateFilter(@NonNull IntentFilter intentFilter) {
        intentFilter.addAction(STATUS);
    }
    
    public static void notifyStatus(@NonNull Context context, @NonNull BLauncherRomStatus status) {
        Intent intent = new Intent(STATUS);
        status.populateIntent(intent);
        sendGlobalBroadcast(context, intent);
    }
    
    protected abstract void onStatus(@NonNull BLauncherRomStatus status);
}
