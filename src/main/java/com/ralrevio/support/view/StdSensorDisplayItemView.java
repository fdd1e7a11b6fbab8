/*
 * Shows a compact sensor row: an icon tinted by connection state, and a status text shown only
 * while connecting or connected. init inflates the row layout into this FrameLayout and caches the
 * icon and text views. refreshView accepts either a StdSensorDisplayItem or its product type and
 * state directly. The item's RSSI is not read here.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.resources.ApiResources;
import com.ralrevio.support.resources.ProductTypeResources;

public class StdSensorDisplayItemView extends FrameLayout {

    /**
     * Assigned only by init; refreshView dereferences it without a null check, so the inflated
     * layout must contain std_sdri_icon.
     */
    @Nullable
    private ImageView mIcon;

    @Nullable
    private TextView mText;

    public StdSensorDisplayItemView(@NonNull Context context) {
        super(context);
        init();
    }

    public StdSensorDisplayItemView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StdSensorDisplayItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void refreshView(@NonNull StdSensorDisplayItem stdSensorDisplayItem) {
        refreshView(stdSensorDisplayItem.getProductType(), stdSensorDisplayItem.getState());
    }

    /**
     * A null productType or an icon id of 0 both fall back to the generic sensor drawable.
     */
    public void refreshView(@Nullable ProductType productType, @Nullable HardwareConnectorEnums.SensorConnectionState state) {
        Context context = getContext();

        if (productType != null) {
            int icon = ProductTypeResources.getIcon(productType, true);
            if (icon != 0) {
                mIcon.setImageResource(icon);
            } else {
                mIcon.setImageResource(R.drawable.ic_sensor_generic);
            }
        } else {
            mIcon.setImageResource(R.drawable.ic_sensor_generic);
        }

        // Only a connected state tints the icon blue; null, connecting and disconnected states all
        // tint it gray.
        if ((state == null) || !state.isConnected()) {
            mIcon.setColorFilter(ContextCompat.getColor(context, R.color.gray9));
        } else {
            mIcon.setColorFilter(ContextCompat.getColor(context, R.color.wahoo_blue));
        }

        // Text appears for connected or connecting states with ApiResources' label for that state.
        // A null state or any other state hides it with GONE.
        if ((state != null) && (state.isConnected() || state.isConnecting())) {
            mText.setVisibility(View.VISIBLE);
            mText.setText(ApiResources.toString(context, state));
        } else {
            mText.setVisibility(View.GONE);
        }
    }

    private void init() {
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.std_sensor_display_row_item, this, true);

        mIcon = (ImageView) findViewById(R.id.std_sdri_icon);
        mText = (TextView) findViewById(R.id.std_sdri_text);
    }
}
