/*
 * Compact row view showing a sensor's product name, product icon, protocol icon, signal bars and a
 * connecting spinner. All three constructors end in the three-argument one, which inflates the
 * child layout into this view and applies the XML attributes once. After that, either update
 * overload refreshes the children from a live connection or from a standard sensor. Both overloads
 * run the same steps in the same order: name and icon from the product type via
 * ProductTypeResources, then spinner versus signal bars from connection state and RSSI, then the
 * protocol icon from a network type.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.resources.ProductTypeResources;
import com.ralrevio.support.stdsensors.StdSensor;

public class SensorDetailViewSmall extends RelativeLayout {

    private ImageView mDeviceIcon;
    private TextView mName;
    private ImageView mProtocolIcon;
    private SignalStrengthView mRssiView;
    private ProgressBar mConnectingView;

    public SensorDetailViewSmall(Context context) {
        this(context, null);
    }

    public SensorDetailViewSmall(Context context, AttributeSet attrs) {
        // The theme attribute R.attr.SensorDetailViewSmallStyle is passed as the default style, so
        // a theme can supply any value the XML leaves out.
        this(context, attrs, R.attr.SensorDetailViewSmallStyle);
    }

    public SensorDetailViewSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Attaching to root puts the inflated children straight into this RelativeLayout; the
        // findViewById lookups below only work after this inflation.
        LayoutInflater.from(getContext()).inflate(R.layout.sensor_detail_view_small, this, true);

        mDeviceIcon = (ImageView) findViewById(R.id.sdvs_icon_device);
        mName = (TextView) findViewById(R.id.sdvs_name);
        mProtocolIcon = (ImageView) findViewById(R.id.sdvs_icon_protocol);
        mRssiView = (SignalStrengthView) findViewById(R.id.sdvs_signal);
        mConnectingView = (ProgressBar) findViewById(R.id.sdvs_progressBar);

        // Values come from the XML attributes first, then from the default style attribute; the
        // TypedArray must be recycled at the end of init.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SensorDetailViewSmall, defStyle, 0);

        String name = a.getString(R.styleable.SensorDetailViewSmall_deviceName);
        mName.setText(name);

        boolean connecting = a.getBoolean(R.styleable.SensorDetailViewSmall_deviceConnecting, false);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the other
        // children don't shift when it toggles.
        if (connecting) {
            mConnectingView.setVisibility(View.VISIBLE);
        } else {
            mConnectingView.setVisibility(View.INVISIBLE);
        }

        Drawable dDevice = a.getDrawable(R.styleable.SensorDetailViewSmall_deviceImage);
        mDeviceIcon.setImageDrawable(dDevice);

        // When the attribute is absent, code 1 is passed to Protocol.fromInt, and the icon
        // resource of the result is shown.
        int protocolId = a.getInt(R.styleable.SensorDetailViewSmall_deviceProtocol, 1);
        Protocol protocol = Protocol.fromInt(protocolId);
        mProtocolIcon.setImageResource(protocol.getIconResource());

        // Without a backgroundColor attribute, the platform light background color is used.
        setBackgroundColor(
                a.getColor(R.styleable.SensorDetailViewSmall_backgroundColor,
                        getResources().getColor(android.R.color.background_light)));

        // A size of 0 means the attribute was absent, so the layout's own text size is kept; a set
        // size is already in pixels, hence COMPLEX_UNIT_PX, so it is not scaled again.
        int size = a.getDimensionPixelSize(R.styleable.SensorDetailViewSmall_textSize, 0);
        if (size > 0) {
            mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        int color = a.getColor(R.styleable.SensorDetailViewSmall_textColor,
                getResources().getColor(android.R.color.primary_text_light));
        mName.setTextColor(color);
        // Style 0 is the normal style; when fontFamily is absent, tf is null and Typeface.create
        // falls back to the default family.
        int typeFamily = 0;
        String tf = a.getString(R.styleable.SensorDetailViewSmall_fontFamily);
        Typeface typeface = Typeface.create(tf, typeFamily);
        mName.setTypeface(typeface);

        a.recycle();
    }

    /**
     * Refreshes every child from a connection; it reads the network type the connection reports.
     */
    public void update(SensorConnection deviceConn) {
        ProductType productType = deviceConn.getProductType();
        mName.setText(ProductTypeResources.getName(getContext(), productType));

        // An icon id of 0 means the product type has no icon: a placeholder is still set but
        // hidden with INVISIBLE, so the name keeps its position.
        int iconId = ProductTypeResources.getIcon(productType, false);
        if (iconId == 0) {
            mDeviceIcon.setImageResource(R.drawable.ic_sensor_kickr_small);
            mDeviceIcon.setVisibility(View.INVISIBLE);
        } else {
            mDeviceIcon.setImageResource(iconId);
            mDeviceIcon.setVisibility(View.VISIBLE);
        }

        // A disconnected device shows the spinner and hides the bars. A connected one hides the
        // spinner, and the bars show only when setRssi accepts the reading (it rejects 0 dBm),
        // otherwise both stay hidden.
        if (!deviceConn.isConnected()) {
            mConnectingView.setVisibility(View.VISIBLE);
            mRssiView.setVisibility(View.INVISIBLE);
        } else {

            int dbm = deviceConn.getRssi();
            boolean hasSignal = mRssiView.setRssi(dbm);
            if (hasSignal) {
                mConnectingView.setVisibility(INVISIBLE);
                mRssiView.setVisibility(VISIBLE);
            } else {
                mConnectingView.setVisibility(INVISIBLE);
                mRssiView.setVisibility(INVISIBLE);
            }
        }
        // ANT and its two variants share one icon, and BTLE also gets a light gray color filter;
        // any other network type leaves the protocol icon as it was.
        switch (deviceConn.getNetworkType()) {
            case ANT:
            case ANT_SHIMANO:
            case ANT_PIONEER:
                mProtocolIcon.setImageResource(R.drawable.ic_protocol_ant);
                break;
            case BTLE:
                mProtocolIcon.setImageResource(R.drawable.ic_protocol_btle_blue);
                mProtocolIcon.setColorFilter(Color.LTGRAY);
                break;
            case SIM:
                mProtocolIcon.setImageResource(R.drawable.ic_protocol_sim);
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as the connection overload, but the protocol icon follows the sensor's preferred
     * network type.
     */
    public void update(@NonNull StdSensor sensor) {
        ProductType productType = sensor.getProductType();
        mName.setText(ProductTypeResources.getName(getContext(), productType));

        int iconId = ProductTypeResources.getIcon(productType, false);
        if (iconId == 0) {
            mDeviceIcon.setImageResource(R.drawable.ic_sensor_kickr_small);
            mDeviceIcon.setVisibility(View.INVISIBLE);
        } else {
            mDeviceIcon.setImageResource(iconId);
            mDeviceIcon.setVisibility(View.VISIBLE);
        }

        if (!sensor.isConnected()) {
            mConnectingView.setVisibility(View.VISIBLE);
            mRssiView.setVisibility(View.INVISIBLE);
        } else {

            int dbm = sensor.getRssi();
            boolean hasSignal = mRssiView.setRssi(dbm);
            if (hasSignal) {
                mConnectingView.setVisibility(INVISIBLE);
                mRssiView.setVisibility(VISIBLE);
            } else {
                mConnectingView.setVisibility(INVISIBLE);
                mRssiView.setVisibility(INVISIBLE);
            }
        }

        switch (sensor.getPreferredNetworkType()) {
            case ANT:
            case ANT_SHIMANO:
            case ANT_PIONEER:
                mProtocolIcon.setImageResource(R.drawable.ic_protocol_ant);
                break;
            case BTLE:
                mProtocolIcon.setImageResource(R.drawable.ic_protocol_btle_blue);
                mProtocolIcon.setColorFilter(Color.LTGRAY);
                break;
            case SIM:
                mProtocolIcon.setImageResource(R.drawable.ic_protocol_sim);
                break;
            default:
                break;
        }
    }

}
