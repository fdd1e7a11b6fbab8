/*
 * Carries ROM requests (check, download, install, status) and a standard user profile choice as
 * broadcast intents. The static sendReq_ methods build an intent with one of five actions and send
 * it via sendGlobalBroadcast. A subclass registers the same five actions through populateFilter,
 * and onReceive maps each action to its abstract onReq_ callback. Both hooks are final, so
 * subclasses only supply the callbacks.
 */
package com.ralrevio.boltcommon.launchercomms;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.database.StdCfgManager;

public abstract class BLauncherRomServer extends GlobalIntentListener {
    @NonNull
    private static final Logger L = new Logger("BLauncherRomServer");

    /**
     * Every action shares this prefix. The STATUS built from it names a status request, distinct
     * from the action the client uses for status replies.
     */
    private static final String PREFIX       = "com.ralrevio.boltcommon.launchercomms.BLauncherCommsServer.";
    
    private static final String CHECK_ROM    = PREFIX + "CHECK_ROM";     // Request BLauncher to check the ROM
    private static final String DOWNLOAD_ROM = PREFIX + "DOWNLOAD_ROM";  // Request BLauncher to download the ROM
    private static final String INSTALL_ROM  = PREFIX + "INSTALL_ROM";   // Request BLauncher to install the ROM
    private static final String STATUS       = PREFIX + "STATUS";        // Request status
    
    private static final String STD_USER_PROFILE = PREFIX + "STD_USER_PROFILE";
    
    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
         if (action.equals(CHECK_ROM)) {
            onReq_CheckRom();
        } else if (action.equals(STATUS)) {
            onReq_Status();
        } else if (action.equals(INSTALL_ROM)) {
            // INSTALL_ROM requests are delivered to onReq_UpgradeRom; there is no separate install
            // callback.
            onReq_UpgradeRom();
        } else if (action.equals(DOWNLOAD_ROM)) {
            onReq_DownloadRom();
        } else if (action.equals(STD_USER_PROFILE)) {
            // A missing extra reads as -1 and goes to fromCode like any other code. When fromCode
            // returns null, the request is logged and dropped and no callback runs.
            int code = intent.getIntExtra("stdUserProfile", -1);
            StdCfgManager.StdUserProfile stdUserProfile = StdCfgManager.StdUserProfile.fromCode(code);
            if (stdUserProfile != null) {
                onReq_StdUserProfile(stdUserProfile);
            } else {
                L.e("onReceive invalid stdUserProfileCode", code);
            }
        }
    }
    
    @Override
    protected final void populateFilter(@NonNull IntentFilter intentFilter) {
        // Keep this list in step with the branches in onReceive. An action added only there would
        // not match this filter, and one added only here reaches onReceive but falls through every
        // branch.
        intentFilter.addAction(CHECK_ROM);
        intentFilter.addAction(DOWNLOAD_ROM);
        intentFilter.addAction(INSTALL_ROM);
        intentFilter.addAction(STATUS);
        intentFilter.addAction(STD_USER_PROFILE);
    }
    
    public static void sendReq_CheckRom(@NonNull Context context) {
        sendGlobalBroadcast(context, new Intent(CHECK_ROM));
    }
    
    public static void sendReq_InstallRom(@NonNull Context context) {
        sendGlobalBroadcast(context, new Intent(INSTALL_ROM));
    }
    
    public static void sendReq_Status(@NonNull Context context) {
        sendGlobalBroadcast(context, new Intent(STATUS));
    }
    
    public static void sendReq_DownloadRom(@NonNull Context context) {
        sendGlobalBroadcast(context, new Intent(DOWNLOAD_ROM));
    }
    
    public static void sendReq_StdUserProfile(@NonNull Context context, @NonNull StdCfgManager.StdUserProfile stdUserProfile) {
        Intent intent = new Intent(STD_USER_PROFILE);
        // The profile travels as its integer code under the key "stdUserProfile", the same key
        // onReceive reads back.
        intent.putExtra("stdUserProfile", stdUserProfile.getCode());
        sendGlobalBroadcast(context, intent);
    }
    
    protected abstract void onReq_CheckRom();
    
    protected abstract void onReq_Status();
    
    protected abstract void onReq_UpgradeRom();
    
    protected abstract void onReq_DownloadRom();
    
    protected abstract void onReq_StdUserProfile(@NonNull StdCfgManager.StdUserProfile stdUserProfile);
}
