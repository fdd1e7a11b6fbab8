/*
 * Shows the newly discovered sensors of one discovery category as a menu and lets the user pair
 * one from its footer. create stores the category code in the fragment arguments, and onAttach
 * turns it back into a category and builds the sensor query that the adapter reads. While the
 * fragment is resumed it runs two listeners and sensor discovery, and each listener callback asks
 * for the items to be refreshed. onPause stops all three. The adapter keeps every sensor it has
 * listed in mSensors, so a rebuild only appends sensors and never drops one.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.view.BSensorItemView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

/**
 * List of sensors of a particular discovery category.
 */
public class BDiscoveryFragmentListSensors extends BMenuFragment {

    @NonNull
    private static final Logger L = new Logger("BDiscoveryFragmentListSensors");

    /**
     * Sensors shown so far, in the order first seen. Only recreateItems adds to it and nothing in
     * this class removes from it, so a sensor stays listed after the query stops returning it.
     */
    @NonNull
    private final Array<StdSensor> mSensors = new Array<>();

    /**
     * Pairing or unpairing any sensor rebuilds the list. Start and stop are tied to onResume and
     * onPause.
     */
    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {

        @Override
        protected void onSensorPaired(int sensorId, String intentTag) {
            L.i("<< StdSensor onSensorPaired", sensorId);
            refreshItems(true, "BDiscoveryFragmentListSensors-onSensorPaired");
        }

        @Override
        protected void onSensorUnpaired(int sensorId, String intentTag) {
            L.i("<< StdSensor onSensorUnpaired", sensorId);
            refreshItems(true, "BDiscoveryFragmentListSensors-onSensorUnpaired");
        }
    };

    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {

        @Override
        protected void onAvailabilityChanged(int sensorId, boolean available) {
            L.i("<< StdSensor onAvailabilityChanged", sensorId, "available=" + available);
            refreshItems(true, "BDiscoveryFragmentListSensors-onAvailabilityChanged");
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull HardwareConnectorEnums.SensorConnectionState state) {
            L.i("<< StdSensor onSensorConnectionStateChanged", sensorId);
            refreshItems(false, "BDiscoveryFragmentListSensors-onConnectionStateChanged");
        }

        @Override
        protected void onMerged(int sensorId) {
            L.i("<< StdSensor onMerged", sensorId);
            refreshItems(false, "BDiscoveryFragmentListSensors-onMerged");
        }
    };

    @NonNull
    private StdSensorQuery mStdSensorQuery = new StdSensorQuery();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        // The key must match the one create writes. The int is turned back into a category by
        // fromCode.
        int code = args.getInt("discoveryCategory");
        final BDiscoveryCategory discoveryCategory = BDiscoveryCategory.fromCode(code);

        L.i("onAttach discoveryCategory=" + discoveryCategory);

        // Starts from the category's own query and narrows it to the same five network types that
        // BDiscoveryFragmentListTypes uses, and to newly discovered sensors.
        mStdSensorQuery = discoveryCategory.asSensorQuery();
        mStdSensorQuery.only(
                HardwareConnectorTypes.NetworkType.ANT,
                HardwareConnectorTypes.NetworkType.BTLE,
                HardwareConnectorTypes.NetworkType.SIM,
                HardwareConnectorTypes.NetworkType.ANT_SHIMANO,
                HardwareConnectorTypes.NetworkType.ANT_PIONEER);
        mStdSensorQuery.onlyNewlyDiscovered();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume started. The same BDiscoveryWakeLocks.BOLT value is passed to both
        // the start and the stop call.
        mStdSensorListener.stop();
        mStdSensorManagerListener.stop();

        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        // Mirrors onPause: both listeners and discovery restart each time the fragment is resumed.
        mStdSensorListener.start(activity);
        mStdSensorManagerListener.start(activity);
        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);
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

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Page Defn
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.DISCOVERY_LIST_SENSORS, 0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // static
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param discoveryCategory which sensor are we interested in?
     */
    @NonNull
    static BDiscoveryFragmentListSensors create(@NonNull BDiscoveryCategory discoveryCategory) {
        L.i("create", discoveryCategory);

        final BDiscoveryFragmentListSensors fragment = new BDiscoveryFragmentListSensors();

        Bundle args = new Bundle();
        // Only the integer code is stored; onAttach reverses it with BDiscoveryCategory.fromCode.
        args.putInt("discoveryCategory", discoveryCategory.getCode());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Adapter
    ////////////////////////////////////////////////////////////////////////////

    private class Adapter extends BMenuAdapter {

        @NonNull
        final BMenuItemHeader header = new BMenuItemHeader(getStringNonNull(R.string.ba_disc_sensors));

        @NonNull
        final BMenuItemLR empty = new BMenuItemLR() {

            @NonNull
            private final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return footerInfo;
            }

            @Override
            protected Object getLeft() {
                return R.string.ba_disc_str_scanning;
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

            // The list is rebuilt from scratch each time, with the header always first.
            clear();
            add(header);

            // Merges the current query result into mSensors and skips sensors already there by
            // equals. For example, if the first pass returns A, B and a later pass returns B, C,
            // the list becomes A, B, C, and A stays even though it is no longer returned.
            for (StdSensor sensor : StdSensorManager.get().getSensors(mStdSensorQuery)) {
                if (!mSensors.contains(sensor))
                    mSensors.add(sensor);
            }

            // Because mSensors only grows, the scanning row appears only until the first sensor is
            // found.
            if (mSensors.size() > 0) {
                for (StdSensor sensor : mSensors) {
                    add(new BSensorItem(sensor));
                }
            } else {
                add(empty);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // MenuItems
    ////////////////////////////////////////////////////////////////////////////

    private class BSensorItem extends BMenuItem {

        @NonNull
        private final StdSensor sensor;

        BSensorItem(@NonNull StdSensor sensor) {
            this.sensor = sensor;
        }

        /**
         * Items are equal when they wrap equal sensors, so an item rebuilt for the same sensor
         * matches the earlier one. hashCode uses the same sensor so the two methods stay
         * consistent.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }

            BSensorItem other = (BSensorItem) obj;
            if (!sensor.equals(other.sensor)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return sensor.hashCode();
        }

        @NonNull
        @Override
        protected View createView(@NonNull Context context) {
            BSensorItemView v = new BSensorItemView(context);
            populateView(v);
            return v;
        }

        @NonNull
        @Override
        protected BFooterView.FooterInfo getFooterInfo() {
            // Only the middle footer button is active, and it offers to pair this sensor.
            return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_PAIR_SENSOR, BFooterView.FooterAction.NONE);
        }

        @Override
        protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
            switch (footerAction) {
                case SETTINGS_PAIR_SENSOR:
                    // Pairs the sensor using the default profile and a null last argument.
                    StdSensorProfileManager.get().pair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, null);

                    // When a display config edit is prepared, the confirm page is pushed with that
                    // config and the sensor's ANT id. When it is null, all fragments are popped
                    // instead.
                    final String displayCfg = BADisplayCfgManager.get().prepareDisplayCfgEdit(sensor);
                    if (displayCfg != null) {
                        final BDiscoveryFragmentConfirmAddField discoveryFragmentConfirmAddField = BDiscoveryFragmentConfirmAddField.create(displayCfg, sensor.getAntId());
                        getParent().pushFragment(discoveryFragmentConfirmAddField);
                    } else {
                        getParent().popAllFragments();
                    }
                    return true;
                default:
                    return super.onFooterAction(footerAction);
            }
        }

        @Override
        protected void populateView(@NonNull View view) {

            final BSensorItemView v = (BSensorItemView) view;
            // The highlight follows the adapter's selection, checked against this item, which the
            // equals above can match across rebuilds.
            final boolean isHighlighted = isItemSelected(this);

            // Shows the display name, the RSSI bar count and the highlight flag.
            v.refreshView(sensor.getDisplayName(true), sensor.getRssiBars(), isHighlighted);
        }
    }
}
