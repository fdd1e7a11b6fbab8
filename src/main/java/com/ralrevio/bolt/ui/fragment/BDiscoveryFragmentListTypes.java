/*
 * Lists the discovery categories that have at least one newly discovered sensor, with one row per
 * category in ascending code order, and opens the per-category sensor list when a row is selected.
 * An optional minimum RSSI, passed through create, is added to this instance's query in onCreate.
 * A fragment made with the plain constructor has no arguments and so no RSSI limit. While the
 * fragment is resumed it runs its listeners and sensor discovery, pairing and availability
 * callbacks refresh the items, and onPause stops everything onResume started.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

import java.util.Comparator;

/**
 * List of sensor types.
 */
public class BDiscoveryFragmentListTypes extends BMenuFragment {

    @NonNull
    private static final Logger L = new Logger("BDiscoveryFragmentListTypes");

    /**
     * Per instance, so an RSSI limit stays with this fragment. It lists newly discovered sensors on
     * the same network types that the per-category list accepts.
     */
    @NonNull
    private final StdSensorQuery mQuery = new StdSensorQuery().onlyNewlyDiscovered().only(
            HardwareConnectorTypes.NetworkType.ANT,
            HardwareConnectorTypes.NetworkType.ANT_SHIMANO,
            HardwareConnectorTypes.NetworkType.ANT_PIONEER,
            HardwareConnectorTypes.NetworkType.BTLE,
            HardwareConnectorTypes.NetworkType.SIM);

    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {

        @Override
        protected void onSensorPaired(int sensorId, String intentTag) {
            L.i("<< StdSensor onSensorPaired", sensorId);
            refreshItems(true, "BDiscoveryFragmentListTypes-onSensorPaired");
        }

        @Override
        protected void onSensorUnpaired(int sensorId, String intentTag) {
            L.i("<< StdSensor onSensorUnpaired", sensorId);
            refreshItems(true, "BDiscoveryFragmentListTypes-onSensorUnpaired");
        }
    };

    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {

        @Override
        protected void onAvailabilityChanged(int sensorId, boolean available) {
            L.i("<< StdSensor onAvailabilityChanged", sensorId, "available=" + available);
            refreshItems(true, "BDiscoveryFragmentListTypes-onAvailabilityChanged");
        }
    };

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.DISCOVERY_LIST_TYPES, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional: only a fragment made by create carries minRssi.
        final Bundle args = getArguments();
        if (args != null && args.containsKey("minRssi")) {
            // containsKey was checked first, so the default is returned only if the stored value
            // is not an int.
            int minRssi = args.getInt("minRssi", Integer.MIN_VALUE);
            L.i("onCreate adding minRssi filter", minRssi);
            // The filter is added to this instance's query only.
            mQuery.onlyRssi_gte(minRssi);
        }
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both listeners and discovery, matching the starts in onResume.
        mStdSensorListener.stop();
        mStdSensorManagerListener.stop();

        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        mStdSensorListener.start(activity);
        mStdSensorManagerListener.start(activity);
        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Adapter
    ////////////////////////////////////////////////////////////////////////////

    private class Adapter extends BMenuAdapter {

        @NonNull
        final BMenuItemHeader header = new BMenuItemHeader(getStringNonNull(R.string.ba_disc_sensor_types));

        /**
         * Shown when no category matches. Its left text is the resolved scanning string, and
         * back-to-base is its only footer action.
         */
        @NonNull
        final BMenuItemLR empty = new BMenuItemLR() {

            @NonNull
            private final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK_TO_BASE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return footerInfo;
            }

            @Override
            protected Object getLeft() {
                return getString(R.string.ba_disc_str_scanning);
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        };

        public Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            L.i("recreateItems");

            // The category list is rebuilt from the query every time, so a category disappears as
            // soon as none of its sensors is returned.
            clear();
            add(header);

            final Array<BDiscoveryCategory> discoveryCategories = new Array<>();

            // Each matching sensor is mapped to its category and duplicate categories are skipped.
            // For example, two sensors of one category and one of another give two rows.
            for (StdSensor sensor : StdSensorManager.get().getSensors(mQuery)) {
                BDiscoveryCategory discoveryCategory = BDiscoveryCategory.fromSensor(sensor);
                if (!discoveryCategories.contains(discoveryCategory)) {
                    discoveryCategories.add(discoveryCategory);
                }
            }

            if (discoveryCategories.size() > 0) {
                // Sorts ascending by the difference of codes. For codes 5 and 2, 5 - 2 = 3 is
                // positive, so 2 comes first.
                discoveryCategories.sortKeepDups(new Comparator<BDiscoveryCategory>() {
                    @Override
                    public int compare(@NonNull BDiscoveryCategory lhs, @NonNull BDiscoveryCategory rhs) {
                        return lhs.getCode() - rhs.getCode();
                    }
                });

                for (BDiscoveryCategory discoveryCategory : discoveryCategories) {
                    add(new DiscoveryCategoryItem(discoveryCategory));
                }
            } else {
                add(empty);
            }
        }

    }

    /**
     * Row for one category, with its name resource on the left, ">" on the right, and back-to-base
     * and select footer actions.
     */
    private class DiscoveryCategoryItem extends BMenuItemLR {

        @NonNull
        final BDiscoveryCategory discoveryCategory;

        @NonNull
        private final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK_TO_BASE, BFooterView.FooterAction.SELECT, BFooterView.FooterAction.NONE);

        private DiscoveryCategoryItem(@NonNull BDiscoveryCategory discoveryCategory) {
            this.discoveryCategory = discoveryCategory;
        }

        @NonNull
        @Override
        protected BFooterView.FooterInfo getFooterInfo() {
            return footerInfo;
        }

        @Override
        protected Object getLeft() {
            return discoveryCategory.getNameId();
        }

        @Override
        protected Object getRight() {
            return ">";
        }

        /**
         * SELECT opens the sensors of this category. The pushed list builds its own query from the
         * category and does not carry this fragment's minRssi. Any other action returns false
         * without calling the superclass.
         */
        @Override
        protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
            switch (footerAction) {
                case SELECT:
                    getParent().pushFragment(BDiscoveryFragmentListSensors.create(discoveryCategory));
                    return true;
                default:
                    return false;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // static
    ////////////////////////////////////////////////////////////////////////////

    @NonNull
    static BDiscoveryFragmentListTypes create(int minRssi) {
        // onCreate reads the value back under the same minRssi key.
        final BDiscoveryFragmentListTypes fragment = new BDiscoveryFragmentListTypes();
        Bundle args = new Bundle();
        args.putInt("minRssi", minRssi);
        fragment.setArguments(args);
        return fragment;
    }
}
