/*
 * Merges the upgrade states of the app and ROM upgrade managers into one combined state, maps that
 * state to a permitted action, and carries out actions by checking for downloads or by installing.
 * Two listeners, one for each sub-manager and started in onStart and stopped in onStop, react to
 * any state change. Each re-reads both sub-managers, writes the combined state and download
 * percent to BACfgManager, re-broadcasts them through the nested Listener, and saves a combined
 * version string. performUpgradeAction runs an action only when it matches the action allowed for
 * the current combined state. One instance is cached by get from StdApp.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

public class BUpgradeManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BUpgradeManager");
    
    /**
     * Filled lazily by get and then returned on every later call.
     */
    @SuppressLint("StaticFieldLeak")
    private static BUpgradeManager sInstance;

    @NonNull
    private final BUpgradeManagerApp.Listener mBUpgradeManagerAppListener = new BUpgradeManagerApp.Listener() {
        // The incoming arguments are ignored: a change in one sub-manager needs the other's state
        // too, so both are queried again through getUpgradeState and getDownloadPercent.
        @Override
        protected void onUpgradeStateChanged(int upgradeState, int downloadPercent) {
            // The configuration gets the percent with 255 as its default, while the broadcast uses
            // -1. If neither sub-manager has a percent, receivers see -1 and the configuration
            // sees 255.
            BACfgManager.get().setUpgradeState(BUpgradeManager.this.getUpgradeState(),
                    BUpgradeManager.this.getDownloadPercent(255));
            Listener.notifyUpgradeStateChanged(BUpgradeManager.this.getContext(),
                    BUpgradeManager.this.getUpgradeState(), BUpgradeManager.this.getDownloadPercent(-1));
            BUpgradeManager.this.checkSaveVersion();
        }
    };

    @NonNull
    private final BUpgradeManagerRom.Listener mBUpgradeManagerRomListener = new BUpgradeManagerRom.Listener() {
        // Does the same as the app listener, so a change from either source produces the same
        // combined update.
        @Override
        protected void onUpgradeStateChanged(int upgradeState, int downloadPercent) {
            BACfgManager.get().setUpgradeState(BUpgradeManager.this.getUpgradeState(),
                    BUpgradeManager.this.getDownloadPercent(255));
            Listener.notifyUpgradeStateChanged(BUpgradeManager.this.getContext(),
                    BUpgradeManager.this.getUpgradeState(), BUpgradeManager.this.getDownloadPercent(-1));
            BUpgradeManager.this.checkSaveVersion();
        }
    };

    //=======================================================================================================
    // App Download
    //=======================================================================================================

    public boolean checkDownloadUpgrade() {
        L.i("checkDownloadUpgrade");
        boolean success = true;
        // &= does not short-circuit, so the ROM check runs even after the app check fails. The
        // result is true only if both succeed.
        success &= BUpgradeManagerApp.get().checkDownloadUpgrade();
        success &= BUpgradeManagerRom.get().checkDownloadUpgrade();
        return success;
    }

    public int getDownloadPercent(int defaultValue) {
        // The ROM percent wins unless it equals the default. For example, with default 255 and the
        // ROM returning 255, the app's percent is returned instead.
        int downloadPercentRom = BUpgradeManagerRom.get().getDownloadPercent(defaultValue);
        if (downloadPercentRom != defaultValue)
            return downloadPercentRom;
        return BUpgradeManagerApp.get().getDownloadPercent(defaultValue);
    }
    
    public int getUpgradeAction() {
        // The combined state maps to an action: states 0, 2 and 6 give 0; state 4 gives 1; state 5
        // gives 2; states 1, 3, 7, 8 and 9 give 3. Any other state asserts and gives 3.
        int upgradeState = getUpgradeState();
        
        switch (upgradeState) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 3;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 0;
            case 7:
            case 8:
            case 9:
                return 3;
            default:
                Logger.assert_(upgradeState);
                return 3;
        }
    }
    
    // Combines the ROM and APP upgrade states into a single state
    public int getUpgradeState() {
        int upgradeStateApp = BUpgradeManagerApp.get().getUpgradeState();
        int upgradeStateRom = BUpgradeManagerRom.get().getUpgradeState();
        L.v("getUpgradeState appUpgradeState=", upgradeStateApp, "romUpgradeState=", upgradeStateRom);

        // Rules the table keeps: ROM 7, 8 or 9, or app 4, 7, 8 or 9, always give 0. Otherwise ROM
        // 6 gives 6, then app 6 gives 6. App 3 gives 3, and ROM 3 gives 3. App 1 gives 1.
        // Otherwise the ROM state is used, except that app 0 or 2 with ROM 2 gives 0 and 2
        // respectively. Example: ROM 5 with app 0 gives 5; ROM 4 with app 1 gives 1.
        switch (upgradeStateRom) {
            case 0:
                switch (upgradeStateApp) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    case 2:
                        return 0;
                    case 3:
                        return 3;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 5;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 1:
                switch (upgradeStateApp) {
                    case 0:
                        return 1;
                    case 1:
                        return 1;
                    case 2:
                        return 1;
                    case 3:
                        return 3;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 1;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 2:
                switch (upgradeStateApp) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 3:
                        return 3;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 5;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 3:
                switch (upgradeStateApp) {
                    case 0:
                        return 3;
                    case 1:
                        return 3;
                    case 2:
                        return 3;
                    case 3:
                        return 3;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 3;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 4:
                switch (upgradeStateApp) {
                    case 0:
                        return 4;
                    case 1:
                        return 1;
                    case 2:
                        return 4;
                    case 3:
                        return 3;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 4;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 5:
                switch (upgradeStateApp) {
                    case 0:
                        return 5;
                    case 1:
                        return 1;
                    case 2:
                        return 5;
                    case 3:
                        return 3;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 5;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 6:
                switch (upgradeStateApp) {
                    case 0:
                        return 6;
                    case 1:
                        return 6;
                    case 2:
                        return 6;
                    case 3:
                        return 6;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        return 0;
                    case 5:
                        return 6;
                    case 6:
                        return 6;
                    default:
                        Logger.assert_(upgradeStateApp);
                        return 0;
                }
            case 7:
            case 8:
            case 9:
                return 0;
            // An unknown ROM state asserts and yields 0, which is the same as ROM 7 to 9.
            default:
                Logger.assert_(upgradeStateRom);
                return 0;
        }
    }

    public String getVersionStr() {
        // Fallbacks give "ERR-0" when neither version is known.
        String versionStrRom = BUpgradeManagerRom.get().getVersionString("ERR");
        int versionCodeApp = BUpgradeManagerApp.get().getVersionCode(0);
        return toVersionString(versionStrRom, versionCodeApp);
    }

    public boolean installUpgrades() {
        BUpgradeManagerApp upgradeManagerApp = BUpgradeManagerApp.get();
        BUpgradeManagerRom upgradeManagerRom = BUpgradeManagerRom.get();

        int upgradeStateRom = upgradeManagerRom.getUpgradeState();
        int upgradeStateApp = upgradeManagerApp.getUpgradeState();

        // A ROM in state 5 is installed first, whatever the app state is.
        if (upgradeStateRom == 5) {
            L.i("installUpgrades installing ROM");
            upgradeManagerRom.installRom();
            return true;

        } else if (upgradeStateApp == 5) {
            L.i("installUpgrades installing APP");

            // Installing the app here only requests a reboot or a shutdown. An unknown launcher
            // version falls back to 0, which is below 23, so it leads to a shutdown.
            int launcherVersionCode = upgradeManagerRom.getLauncherVersionCode(0);
            if (launcherVersionCode >= 23) {
                L.i("installUpgrades launcherVersionCode", launcherVersionCode, "reboot");
                BSystemManager.get().requestReboot();
            } else {
                L.i("installUpgrades launcherVersionCode", launcherVersionCode, "shutdown");
                BSystemManager.get().requestShutdown();
            }
            return true;

        } else {
            // Reached whenever neither sub-manager is in state 5, for example ROM 2 with app 0.
            L.e("installUpgrades unexpected app=" + upgradeStateApp, "rom=" + upgradeStateRom);
            return false;
        }
    }

    @Override
    public void onAllStarted() {
        super.onAllStarted();
        // Writes the combined state once at startup with the fixed percent 255 rather than a
        // queried one.
        BACfgManager.get().setUpgradeState(getUpgradeState(), 255);
    }
    
    public boolean performUpgradeAction(int upgradeAction) {
        final int upgradeState = getUpgradeState();
        // The allowed action comes from CruxBoltUpgradeState, not from this class's
        // getUpgradeAction.
        final int allowedAction = CruxBoltUpgradeState.getUpgradeAction(upgradeState);

        if (upgradeAction != allowedAction) {
            L.e("performUpgradeAction", upgradeAction, "not allowed in", upgradeState, "expected", allowedAction);
            return false;
        }

        L.i("performUpgradeAction", upgradeAction);

        switch (upgradeAction) {
            // Actions 0 and 1 both run the same download check.
            case 0:
                return checkDownloadUpgrade();

            case 1:
                return checkDownloadUpgrade();

            case 2:
                return installUpgrades();

            // Action 3 is refused even when it is the allowed action.
            case 3:
                L.e("performUpgradeAction", upgradeAction, "unexpected");
                return false;
                
        }

        // Reached only for values outside 0 to 3, which the allowed-action check must already have
        // matched.
        Logger.assert_(upgradeAction);
        return false;
    }

    @Override
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();

        // Both listeners receive the manager's context, so state changes from either sub-manager
        // are handled from this point on.
        mBUpgradeManagerAppListener.start(context);
        mBUpgradeManagerRomListener.start(context);
    }

    @Override
    protected void onStop() {
        L.i("onStop");
        mBUpgradeManagerAppListener.stop();
        mBUpgradeManagerRomListener.stop();
    }

    private void checkSaveVersion() {
        // The "" fallback, unlike "ERR" in getVersionStr, lets the save be skipped while the ROM
        // version is unknown.
        String versionStrRom = BUpgradeManagerRom.get().getVersionString("");
        if (!versionStrRom.isEmpty()) {
            int versionCodeApp = BUpgradeManagerApp.get().getVersionCode(0);
            BACfgManager.get().setBoltAppVersion("", toVersionString(versionStrRom, versionCodeApp));
        }
    }
    
    //=======================================================================================================
    // Singleton
    //=======================================================================================================

    public BUpgradeManager(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public static synchronized BUpgradeManager get() {
        // Synchronized so that concurrent first calls store a single instance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BUpgradeManager.class);
        }
        return sInstance;
    }

    //=======================================================================================================
    // Utils
    //=======================================================================================================

    @NonNull
    private static String toVersionString(String romVersionStr, int appVersionCode) {
        // Example: "1.4" and 57 give "1.4-57".
        return romVersionStr + "-" + appVersionCode;
    }

    //=======================================================================================================
    // Listener
    //=======================================================================================================

    public static class Listener extends LocalIntentListener {

        private static final String UPGRADE_STATE_CHANGED = "com.ralrevio.bolt.service.BUpgradeManager.UPGRADE_STATE_CHANGED";

        /**
         * Private, so only the enclosing manager sends this broadcast. The two integers go in the
         * order state, then percent.
         */
        private static void notifyUpgradeStateChanged(@NonNull Context context, int upgradeState, int downloadPercent) {
            sendLocalBroadcast(context, createIntegerIntent(UPGRADE_STATE_CHANGED, upgradeState, downloadPercent));
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals((UPGRADE_STATE_CHANGED))) {
                // Unpacks in the same order createIntegerIntent was given: ints[0] is the state
                // and ints[1] is the percent.
                final int[] ints = extractIntegers(intent);
                onUpgradeStateChanged(ints[0], ints[1]);
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(UPGRADE_STATE_CHANGED);
        }

        /**
         * Does nothing by default; subclasses override it to react to combined changes.
         */
        protected void onUpgradeStateChanged(int upgradeState, int downloadPercent) {
        }


    }

}
