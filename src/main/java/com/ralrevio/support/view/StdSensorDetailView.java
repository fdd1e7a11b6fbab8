/*
 * Renders one sensor row: its name, manufacturer, sensor icon, protocol icon, battery icon, a
 * progress indicator or signal-strength view, and an unselected/selected icon pair. Each of the
 * four public refreshView overloads pulls product type, network type, name, RSSI and connection
 * state from a different source object. Each hands them to the private refreshView, which writes
 * them into the child views that init caches in mViewHolder. setSelected switches between the icon
 * pair either instantly or through swap, and isSelectionAnimating reports whether that swap is
 * still running. Every constructor calls init before anything else, because every method reads the
 * cached views.
 */
package com.ralrevio.support.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.resources.ProductTypeResources;
import com.ralrevio.support.stdsensors.StdSensor;

/**
 * Used to display a sensor detail.
 */
public class StdSensorDetailView extends RelativeLayout {

    /**
     * Child views looked up once in init, so a refresh does not repeat findViewById; only init
     * assigns these fields.
     */
    private static class ViewHolder {
        @NonNull
        TextView name;
        @NonNull
        TextView manufacturer;
        @NonNull
        ImageView icon_sensor;
        @NonNull
        ImageView icon_protocol;
        @NonNull
        View progress;
        @NonNull
        SignalStrengthView rssi;
        @NonNull
        ImageView icon_battery;

        /**
         * icon and icon_selected form a pair; setSelected and swap make one visible and set the
         * other to GONE.
         */
        @NonNull
        View icon;
        @NonNull
        View icon_selected;
    }

    @NonNull
    private final ViewHolder mViewHolder = new ViewHolder();

    /**
     * Set by swap when the outgoing view starts shrinking and cleared only when the incoming view
     * has finished growing.
     */
    private boolean mAnimating = false; // Set when animating to/from selection

    public StdSensorDetailView(Context context) {
        super(context);
        init();
    }

    public StdSensorDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StdSensorDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public boolean isSelectionAnimating() {
        return mAnimating;
    }

    /**
     * Only this overload passes a live connection state, so it alone can show the progress
     * indicator for CONNECTING.
     */
    public void refreshView(@NonNull SensorConnection sensorConnection) {
        refreshView(sensorConnection.getProductType(), sensorConnection.getNetworkType(),
                sensorConnection.getDeviceName(), sensorConnection.getRssi(), sensorConnection.getConnectionState());
    }

    /**
     * StdSensor supplies no network type, so the protocol icon is hidden and a generic product
     * gets the combined "product (name)" form.
     */
    public void refreshView(@NonNull StdSensor stdSensor) {
        refreshView(stdSensor.getProductType(), null, stdSensor.getName(), stdSensor.getRssi(), stdSensor.getConnectionState());
    }

    /**
     * The state is always DISCONNECTED here, so progress and signal views stay hidden unless
     * setRssi accepts the RSSI.
     */
    public void refreshView(@NonNull ConnectionParams sensorConnection) {
        refreshView(sensorConnection.getProductType(), sensorConnection.getNetworkType(),
                sensorConnection.getName(), sensorConnection.getRssi(), HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
    }

    /**
     * Neither network type nor state comes from a ConnectionParamsSet: the protocol icon is hidden
     * and the state is DISCONNECTED.
     */
    public void refreshView(@NonNull ConnectionParamsSet sensorConnection) {
        refreshView(sensorConnection.getProductType(), null, sensorConnection.getName(), sensorConnection.getRssi(), HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
    }

    /**
     * With animate, swap shrinks the shown view for 100 ms and then grows the other for 100 ms.
     * Without it, visibility flips at once and scaleX is restored to 1, so the view that is shown
     * appears at full width.
     */
    public void setSelected(boolean selected, boolean animate) {
        if (animate) {
            if (selected) {
                // Selecting makes icon_selected the incoming view and icon the outgoing one;
                // deselecting reverses them.
                swap(mViewHolder.icon_selected, mViewHolder.icon);
            } else {
                swap(mViewHolder.icon, mViewHolder.icon_selected);
            }
        } else {
            if (selected) {
                mViewHolder.icon_selected.setVisibility(View.VISIBLE);
                mViewHolder.icon_selected.setScaleX(1f);
                mViewHolder.icon.setVisibility(View.GONE);
            } else {
                mViewHolder.icon.setVisibility(View.VISIBLE);
                mViewHolder.icon.setScaleX(1f);
                mViewHolder.icon_selected.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null level hides the icon. Each listed level gets its own drawable, and a level outside
     * the switch would leave the previous image showing.
     */
    public void showBattery(@Nullable Battery.BatteryLevel batteryLevel) {
        if (batteryLevel == null) {
            mViewHolder.icon_battery.setVisibility(View.GONE);
        } else {
            mViewHolder.icon_battery.setVisibility(View.VISIBLE);
            switch (batteryLevel) {
                case CRITICAL:
                    mViewHolder.icon_battery.setImageResource(R.drawable.ic_battery_critical);
                    break;
                case LOW:
                    mViewHolder.icon_battery.setImageResource(R.drawable.ic_battery_low);
                    break;
                case GOOD:
                    mViewHolder.icon_battery.setImageResource(R.drawable.ic_battery_good);
                    break;
                case UNKNOWN:
                    mViewHolder.icon_battery.setImageResource(R.drawable.ic_battery_unknown);
                    break;
            }
        }
    }

    private void init() {
        // attachToRoot is true, so the layout's children become children of this RelativeLayout
        // and the findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.sensor_detail_view, this, true);

        mViewHolder.name = (TextView) findViewById(R.id.sdv_name);
        mViewHolder.manufacturer = (TextView) findViewById(R.id.sdv_manufacturer);
        mViewHolder.icon_sensor = (ImageView) findViewById(R.id.sdv_icon_sensor);
        mViewHolder.icon_protocol = (ImageView) findViewById(R.id.sdv_icon_protocol);
        mViewHolder.icon_battery = (ImageView) findViewById(R.id.sdv_battery);
        mViewHolder.progress = findViewById(R.id.sdv_progress);
        mViewHolder.rssi = (SignalStrengthView) findViewById(R.id.sdv_rssi);

        mViewHolder.icon = findViewById(R.id.sdv_icon);
        mViewHolder.icon_selected = findViewById(R.id.sdv_icon_selected);

        // Every instance starts unselected: icon visible, icon_selected GONE, both at full width.
        setSelected(false, false);
    }

    /**
     * Shared worker for all refreshView overloads. It sets the name, manufacturer, sensor and
     * protocol icons, then decides between the progress indicator and the signal view from state
     * and RSSI.
     */
    private void refreshView(
            @NonNull ProductType productType,
            @Nullable HardwareConnectorTypes.NetworkType networkType,
            @NonNull String deviceName,
            int rssi,
            @NonNull HardwareConnectorEnums.SensorConnectionState state) {
        Context context = getContext();

        String productName = ProductTypeResources.getName(context, productType);

        // Set name
        boolean isAnt = networkType != null && networkType.isAnt();
        // Name rule: a generic product not on ANT (a null network type counts as not ANT) shows
        // the product name followed by the device name in brackets. GENERIC_FITNESS_EQUIPMENT
        // otherwise keeps the device name, and every other case shows only the product name. For
        // example, a generic product over BTLE named "X" displays "<product name> (X)".
        if (productType.isGeneric() && !isAnt) {
            deviceName = productName + " (" + deviceName + ")";
        } else if (productType == ProductType.GENERIC_FITNESS_EQUIPMENT) {
            // GENERIC_FITNESS_EQUIPMENT keeps the device name
        } else {
            deviceName = productName;
        }
        mViewHolder.name.setText(deviceName);

        String manufacturer = ProductTypeResources.getManufacturer(context, productType);
        mViewHolder.manufacturer.setText(manufacturer);

        // Set icon, generic icon if none
        int icon = ProductTypeResources.getIcon(productType, true);
        // A resource id of 0 means no icon was found for the product type, so the generic sensor
        // drawable is used instead.
        if (icon == 0) {
            mViewHolder.icon_sensor.setImageResource(R.drawable.ic_sensor_generic);
        } else {
            mViewHolder.icon_sensor.setImageResource(icon);
        }

        // Set network type, if any
        if (networkType != null) {
            // The three ANT variants share one ANT icon, and SIM, GPS and INTERNAL share the sim
            // icon. A network type outside the switch would keep the previous image but still be
            // visible.
            mViewHolder.icon_protocol.setVisibility(View.VISIBLE);
            switch (networkType) {
                case ANT:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_ant);
                    break;
                case ANT_SHIMANO:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_ant);
                    break;
                case ANT_PIONEER:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_ant);
                    break;
                case BTLE:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_btle_blue);
                    break;
                case SIM:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_sim);
                    break;
                case GPS:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_sim);
                    break;
                case INTERNAL:
                    mViewHolder.icon_protocol.setImageResource(R.drawable.ic_protocol_sim);
                    break;
            }
        } else {
            mViewHolder.icon_protocol.setVisibility(View.GONE);
        }

        // Set RSSI
        switch (state) {
            // CONNECTING shows progress in place of the signal view, and CONNECTED shows the
            // signal view. Both disconnect states hide both views; INVISIBLE keeps their space in
            // the layout so the row does not shift.
            case CONNECTING:
                mViewHolder.progress.setVisibility(View.VISIBLE);
                mViewHolder.rssi.setVisibility(View.INVISIBLE);
                break;
            case CONNECTED:
                mViewHolder.progress.setVisibility(View.INVISIBLE);
                mViewHolder.rssi.setVisibility(View.VISIBLE);
                break;
            case DISCONNECTED:
            case DISCONNECTING:
                mViewHolder.progress.setVisibility(View.INVISIBLE);
                mViewHolder.rssi.setVisibility(View.INVISIBLE);
                break;
        }

        // Whenever setRssi returns true, the signal view is shown regardless of state, overriding
        // the switch above. This is how a DISCONNECTED item can still show signal strength.
        if (mViewHolder.rssi.setRssi(rssi)) {
            mViewHolder.progress.setVisibility(View.INVISIBLE);
            mViewHolder.rssi.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shrinks vout's scaleX from 1 to 0 over 100 ms. At its end, vout is set to GONE and restored
     * to scale 1, so a later instant switch shows it at full width. vin is then made visible and
     * grown from 0 to 1 over another 100 ms, after which mAnimating clears, about 200 ms in all.
     */
    private void swap(@NonNull final View vin, @NonNull final View vout) {
        ObjectAnimator aout = ObjectAnimator.ofFloat(vout, View.SCALE_X.getName(), 1f, 0f);
        aout.setDuration(100L);
        aout.addListener(new AnimationHelper.AnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                vout.setVisibility(View.GONE);
                vout.setScaleX(1f);
                vin.setVisibility(View.VISIBLE);

                // Starting at 0 keeps vin from appearing at full width for a frame after it was
                // just made visible.
                ObjectAnimator ain = ObjectAnimator.ofFloat(vin, View.SCALE_X.getName(), 0f, 1f);
                ain.setDuration(100L);
                ain.addListener(new AnimationHelper.AnimListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mAnimating = false;
                    }
                });
                ain.start();
            }
        });
        // Set before start, so isSelectionAnimating is already true when this method returns.
        mAnimating = true;
        aout.start();
    }
}
