/*
 * Menu of the three user-selectable Pioneer power meter connection modes: single, dual and
 * pedaling monitor. Each item requests its mode from StdPioneerPmManager and then replaces this
 * menu with BPioneerModeChangeFragment, which tracks the switch. The adapter rebuilds its items
 * from scratch and highlights the item that matches the power meter's actual mode. Pedaling
 * monitor is requested only when the magnet status is 1; otherwise a notification is raised and
 * the menu stays open.
 */
package com.ralrevio.bolt.ui.fragment.pioneer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.ui.fragment.BBaseFragmentParent;
import com.ralrevio.bolt.ui.fragment.BMenuFragment;
import com.ralrevio.bolt.ui.fragment.BMenuItem;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;

/**
 * User selectable Pioneer PM Connection Modes.
 */
public class BPioneerModeSelectFragment extends BMenuFragment {

    @NonNull
    private static final String TAG = "BPioneerModeSelectFragment";

    @Deprecated
    @NonNull
    private static final Logger LOGGER = new Logger(TAG);

    @NonNull
    public static BPioneerModeSelectFragment create() {
        BPioneerModeSelectFragment fragment = new BPioneerModeSelectFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PIONEER_PM_MODE_SWITCH, 0);
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOGGER;
    }

    /**
     * The left footer acts as Back for this menu.
     */
    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    protected BMenuFragment.BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    /**
     * Pops this menu before pushing the results page, so leaving the results returns to whatever
     * was beneath the menu; the parent is fetched once so both calls go to the same parent.
     */
    private void pushResultsFragment() {
        BBaseFragmentParent parent = getParent();
        parent.popFragment();
        parent.pushFragment(BPioneerModeChangeFragment.create());
    }

    private class Adapter extends BMenuAdapter {

        /**
         * Each item checks that the action is its own before acting and returns false for anything
         * else.
         */
        @NonNull
        final BMenuItem mPioneerModeSingle = new BMenuItemCenter(BFooterView.FooterAction.PIONEER_PM_SET_MODE_SINGLE, R.string.SINGLE_ANTp_POWER) {
            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                if (action == BFooterView.FooterAction.PIONEER_PM_SET_MODE_SINGLE) {
                    // Requests mode 2, the same value recreateItems maps to this item, before
                    // moving to the results page.
                    StdPioneerPmManager.get().gotoConnectionMode(2);
                    pushResultsFragment();
                    return true;
                } else {
                    return false;
                }
            }
        };

        @NonNull
        final BMenuItem mPioneerModeDual = new BMenuItemCenter(BFooterView.FooterAction.PIONEER_PM_SET_MODE_DUAL, R.string.DUAL_ANTp_POWER) {
            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                if (action == BFooterView.FooterAction.PIONEER_PM_SET_MODE_DUAL) {
                    // Requests mode 3, matching the dual item in recreateItems.
                    StdPioneerPmManager.get().gotoConnectionMode(3);
                    pushResultsFragment();
                    return true;
                } else {
                    return false;
                }
            }
        };

        final BMenuItem mPioneerModePedalMonitor = new BMenuItemCenter(BFooterView.FooterAction.PIONEER_PM_SET_MODE_PEDAL_MONITOR, R.string.PEDALING_MONITOR) {
            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                if (action == BFooterView.FooterAction.PIONEER_PM_SET_MODE_PEDAL_MONITOR) {
                    final StdPioneerPmManager manager = StdPioneerPmManager.get();
                    final int magnetStatus = manager.getMagnetStatus();
                    Log.v(TAG, "onFooterAction", action, "magnets=" + PioneerPedalMonitor.MagnetStatus.toString(magnetStatus));

                    // Pedal monitor mode is only entered with a magnet status of 1
                    if (magnetStatus == 1) {
                        manager.gotoConnectionMode(1);
                        pushResultsFragment();
                    } else {
                        BNotifManager.get().notifyPioneerPedalMonitorWithNoMagnets(true);
                    }
                    // Returns true in both branches, so a refused request still counts as handled
                    // and the menu stays open.
                    return true;
                } else {
                    return false;
                }
            }
        };

        public Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            Log.i(TAG, "refreshItems");
            final StdPioneerPmManager manager = StdPioneerPmManager.get();

            // Clearing first keeps repeated rebuilds from duplicating the three items; the order
            // they are added here is the order shown.
            clear();
            add(mPioneerModeSingle);
            add(mPioneerModeDual);
            add(mPioneerModePedalMonitor);

            final int actualConnectionMode = manager.getActualConnectionMode();
            // Selection follows the actual mode, not the requested one: 1 selects pedaling
            // monitor, 2 single and 3 dual, while 0 or 4 only log a warning and other values make
            // no selection call.
            switch (actualConnectionMode) {
                case 0:
                case 4:
                    Log.w(TAG, "recreateItems mode is unknown/invalid");
                    break;
                case 1:
                    setSelectedItem(mPioneerModePedalMonitor);
                    break;
                case 3:
                    setSelectedItem(mPioneerModeDual);
                    break;
                case 2:
                    setSelectedItem(mPioneerModeSingle);
                    break;
            }
        }

    }

}
