/*
 * Shows a system information menu page: the device token, free storage, an optional user profile
 * line, the firmware version, the upgrade progress, and actions for updates, factory reset, the
 * setup wizard and compliance info. While the fragment is resumed, an upgrade manager listener is
 * active. Each state callback asks for the menu items to be refreshed. A change into state 5
 * triggers the install prompt, which first checks the battery. The inner adapter decides which
 * items appear and in what order, and each item reads its text from the managers again whenever it
 * is drawn.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.android.BatteryHelper;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;

/**
 * Menu fragment whose items come from the inner Adapter. Upgrade events reach it only between
 * onResume and onPause.
 */
public class BSysInfoFragment extends BMenuFragment {

    @NonNull
    private static final Logger logger = new Logger("BSysInfoFragment");

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SYS_INFO, 0);
    }

    /**
     * The upgrade state seen most recently. The listener compares each callback against it, so the
     * install prompt fires once per change into state 5 and not on repeated callbacks that carry
     * the same state.
     */
    private int mLastUpgradeState = 0;

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the listener here pairs with the start in onResume, so no upgrade callbacks
        // refresh items or raise notifications while the page is paused.
        mUpdateManagerListener.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is seeded before the listener starts. A callback that only repeats the state the
        // manager already held on resume therefore does not count as a transition and does not
        // prompt again.
        mLastUpgradeState = BUpgradeManager.get().getUpgradeState();

        mUpdateManagerListener.start(getActivity());
    }

    @NonNull
    private final BUpgradeManager.Listener mUpdateManagerListener = new BUpgradeManager.Listener() {

        @Override
        protected void onUpgradeStateChanged(int state, int percent) {
            logger.i("onUpgradeStateChanged", CruxBoltUpgradeState.toString(state));

            // The refresh runs on every callback, including ones with an unchanged state, so the
            // dots and the download percentage keep updating.
            refreshItems(true, "onUpgradeStateChanged");

            if (state != mLastUpgradeState) {
                switch (state) {
                    case 5:
                        checkNotifyConfirmInstallUpdate();
                        break;
                }
            }

            // This is recorded after the switch for every state, so the next callback compares
            // against this one.
            mLastUpgradeState = state;
        }
    };

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    /**
     * Called both on a transition into state 5 and from the install footer action. It shows the
     * install confirmation only when power is connected or the battery is above 10 percent. For
     * example, on battery at 10 percent the warning is shown, while at 11 percent the confirmation
     * appears.
     */
    private void checkNotifyConfirmInstallUpdate() {
        BNotifManager notifManager = BNotifManager.get();
        Activity activity = getActivity();

        // The || short-circuits, so the battery percentage is read only when no power connection
        // is reported.
        if (BatteryHelper.isConnected(activity, false) || BatteryHelper.getBatteryPercent(activity) > 10) {
            notifManager.notifyConfirmInstallUpdate();
        } else {
            // A simple warning notification is shown in place of the confirmation when the battery
            // is too low to install.
            notifManager.notifySimpleMsg(R.string.ba_notif_update_title, R.string.ba_notif_rom_batt_warn_desc,
                    0.5f,
                    10000
            );
        }
    }

    /**
     * Builds one instance of each item when the adapter is created. recreateItems chooses which of
     * them are listed and in what order, so a new row needs both a field and an add call there.
     */
    private class Adapter extends BMenuAdapter {

        @NonNull
        private final Logger logger = new Logger("BSysInfoFragment-MenuAdapter");

        /**
         * Cached text for userItem, refilled only in recreateItems when the profile is not
         * standard. Between rebuilds the row shows the value from the last rebuild.
         */
        @NonNull
        private String mUserItemStr = "";

        @NonNull
        final BMenuItemLR btleNameItem = new BMenuItemLR(R.string.ba_settings_device_id, "") {

            @Override
            protected boolean isSelectable() {
                return false;
            }

            @Override
            protected Object getRight() {
                return BBtleManager.get().getAppToken();
            }
        };

        @NonNull
        final BMenuItemLR userItem = new BMenuItemLR("USER", "") {
            @Override
            protected boolean isSelectable() {
                return false;
            }

            @Override
            protected Object getRight() {
                return mUserItemStr;
            }
        };

        @NonNull
        final BMenuItemLR versionItem = new BMenuItemLR(getString(R.string.version), "") {

            @Override
            protected boolean isSelectable() {
                return false;
            }

            @Override
            protected Object getRight() {
                return BUpgradeManager.get().getVersionStr();
            }
        };

        @NonNull
        final BMenuItemLR versionStatus = new BMenuItemLR("", "") {

            @NonNull
            private final String[] DOTS = new String[] { ".", "..", "..." };

            @Override
            protected boolean isSelectable() {
                return false;
            }

            // Maps upgrade states 0 to 6 to a label. States 0 and 6 have a blank label. Any other
            // value is reported through Hockey.assert_ and also shown blank.
            @Override
            protected Object getLeft() {
                int upgradeState = BUpgradeManager.get().getUpgradeState();
                switch (upgradeState) {
                    case 0:
                        return "";
                    case 1:
                        return R.string.update_state_checking;
                    case 2:
                        return R.string.update_up_to_date;
                    case 3:
                        return R.string.update_state_downloading;
                    case 4:
                        return R.string.update_state_available;
                    case 5:
                        return R.string.update_state_ready;
                    case 6:
                        return "";
                    default:
                        Hockey.assert_(upgradeState);
                        return "";
                }
            }

            @Override
            protected Object getRight() {
                BUpgradeManager upgradeManager = BUpgradeManager.get();

                int upgradeState = upgradeManager.getUpgradeState();
                switch (upgradeState) {
                    case 0:
                        return "";
                    case 1:
                        // Cycle the dots once per second
                        int dotIdx = (int) (TimePeriod.upTimeMs() / 1000 % DOTS.length);
                        // The dot count is the number of whole seconds of uptime, taken modulo 3.
                        // For example, an uptime of 7400 ms gives 7 % 3 = 1, which selects "..".
                        return DOTS[dotIdx];
                    case 2:
                        return "";
                    case 3:
                        // -1 is passed as the fallback so that a missing value can be detected. It
                        // is shown as 0, so -1 becomes "0%" and 42 becomes "42%".
                        int downloadPercent = upgradeManager.getDownloadPercent(-1);
                        if (downloadPercent == -1)
                            downloadPercent = 0;
                        return downloadPercent + "%";
                    case 4:
                        return "";
                    case 5:
                        return "";
                    case 6:
                        return "";
                    default:
                        Logger.assert_(upgradeState);
                        return "";
                }
            }
        };

        /**
         * Listed only when the upgrade action is 2. Its center button runs the same battery-gated
         * confirmation as the listener.
         */
        @NonNull
        final BMenuItemLR versionActionInstall = new BMenuItemLR(R.string.update_action_install) {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                        BFooterView.FooterAction.INSTALL_UPDATES, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                switch (footerAction) {
                    case INSTALL_UPDATES:
                        checkNotifyConfirmInstallUpdate();
                        return true;
                    default:
                        return false;
                }
            }
        };

        @NonNull
        final BMenuItemLR versionAction = new BMenuItemLR("", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                // The center button depends on the upgrade action. Actions 0 and 2 offer a check,
                // 1 offers a download, and 3 offers no button while the please-wait label is
                // shown. Unknown values are asserted and get no buttons.
                int upgradeAction = BUpgradeManager.get().getUpgradeAction();
                switch (upgradeAction) {
                    case 0:
                        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                                BFooterView.FooterAction.CHECK_UPDATES, BFooterView.FooterAction.NONE);
                    case 1:
                        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                                BFooterView.FooterAction.DOWNLOAD, BFooterView.FooterAction.NONE);
                    case 2:
                        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                                BFooterView.FooterAction.CHECK_UPDATES, BFooterView.FooterAction.NONE);
                    case 3:
                        return BFooterView.FooterInfo.NONE;
                    default:
                        Logger.assert_(upgradeAction);
                        return BFooterView.FooterInfo.NONE;
                }
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                // Download and check share one path through checkDownloadUpgrade, and both run
                // only when Wi-Fi networks are configured. Otherwise the user is told there is no
                // Wi-Fi. The action counts as handled either way.
                switch (footerAction) {
                    case DOWNLOAD:
                    case CHECK_UPDATES:
                        BWifiManager wifiManager = BWifiManager.get();
                        if (wifiManager.hasConfiguredNetworks()) {
                            BUpgradeManager.get().checkDownloadUpgrade();
                        } else {
                            BNotifManager.get().notifyNoWifi();
                        }
                        return true;
                    default:
                        return false;
                }
            }

            @NonNull
            @Override
            protected Object getCenter() {
                // Mirrors the action-to-button mapping in getFooterInfo, so the label matches the
                // button shown for actions 0 to 3.
                int upgradeAction = BUpgradeManager.get().getUpgradeAction();
                switch (upgradeAction) {
                    case 0:
                        return R.string.update_action_check;
                    case 1:
                        return R.string.update_action_download;
                    case 2:
                        return R.string.update_action_check;
                    case 3:
                        return R.string.update_action_please_wait;
                    default:
                        Logger.assert_(upgradeAction);
                        return "";
                }
            }
        };

        @NonNull
        final BMenuItemLR freeSpace = new BMenuItemLR(R.string.ba_settings_storage, "") {

            @Override
            protected boolean isSelectable() {
                return false;
            }

            @Override
            protected Object getRight() {
                File fitFolder = StdFileManager.get().getFitFolder();
                // A null folder is shown as 0 bytes instead of failing.
                long usableSpace = fitFolder != null ? fitFolder.getUsableSpace() : 0;
                return FileHelper.getReadableSize(usableSpace);
            }
        };

        @NonNull
        final BMenuItemHeader optionsHeader = new BMenuItemHeader("OPTIONS");

        @NonNull
        final BMenuItemLR wizardItem = new BMenuItemLR(R.string.ba_settings_setup_wizard) {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                        BFooterView.FooterAction.SETTINGS_SETUP, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                switch (footerAction) {
                    case SETTINGS_SETUP:
                        // The wizard is pushed only when a home activity is available. If none is
                        // available, the action is still reported as handled.
                        BHomeActivity homeActivity = getHomeActivity();
                        if (homeActivity != null)
                            homeActivity.pushFragment(BFirstRunFragments.createFirstRunFragment(true));
                        return true;
                    default:
                        return false;
                }
            }
        };

        @NonNull
        final BMenuItemLR complianceItem = new BMenuItemLR(R.string.ba_settings_compliance_info) {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                        BFooterView.FooterAction.SELECT, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                switch (footerAction) {
                    case SELECT:
                        getHomeActivity().showCompliancePage();
                        return true;
                    default:
                        return false;
                }
            }
        };

        @NonNull
        final BMenuItemLR factoryResetItem = new BMenuItemLR(R.string.ba_settings_factory_reset) {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
                        BFooterView.FooterAction.SETTINGS_RESET, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                switch (footerAction) {
                    case SETTINGS_RESET:
                        // The reset request is passed to the notification manager with true.
                        // Nothing is cleared on this page.
                        BNotifManager.get().requestFactoryReset(true);
                        return true;
                    default:
                        return false;
                }
            }
        };

        public Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            // Rebuilds the visible list from the current managers. Items appear in the order they
            // are added below.
            logger.i("refreshItems");

            // Clearing first keeps repeated rebuilds from adding the same item twice.
            clear();

            BUpgradeManager upgradeManager = BUpgradeManager.get();

            add(btleNameItem);

            add(freeSpace);

            // Only displayed when running a custom Cfg
            if (!StdCfgManager.get().getUserProfile().isStd()) {
                // The user string is refreshed before the row is added, so the row reflects the
                // profile and cloud id at rebuild time.
                mUserItemStr = getUserItemStr(getContext());
                add(userItem);
            }

            add(versionItem);

            // The status row is left out in state 0, where both of its labels would be blank
            // anyway.
            if (upgradeManager.getUpgradeState() != 0)
                add(versionStatus);

            add(optionsHeader);

            int upgradeAction = upgradeManager.getUpgradeAction();

            // The install row appears only for action 2, placed just before the check or download
            // row.
            if (upgradeAction == 2) {
                add(versionActionInstall);
            }

            add(versionAction);

            add(factoryResetItem);

            add(wizardItem);

            add(complianceItem);
        }
    }

    @NonNull
    private static String getUserItemStr(@NonNull Context context) {
        BCfgManager cfgManager = BCfgManager.get();
        StdCfgManager.StdUserProfile userProfile = cfgManager.getUserProfile();
        CloudId currentCloudId = CloudId.getCurrent(context);

        if (userProfile.isStd()) {
            if (currentCloudId != null) {
                return "" + currentCloudId.getUserId();
            } else {
                return "N/A";
            }
        } else {
            // Only the first character of the level name is kept, to keep the row short.
            String userStr = userProfile.getKey() + " " + ToString.logLevel(cfgManager.getUserLogLevel()).substring(0, 1);
            return (currentCloudId != null) ? userStr + " " + currentCloudId.getUserId() : userStr;
        }
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }
}
