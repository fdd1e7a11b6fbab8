/*
 * Shows one sensor as a card row: an icon view built from product type, connection state and
 * signal, a name line, a second line with the product type name and ANT+ id, a signal-strength
 * view and a paired switch. refreshView(StdSensor) gathers these values from the sensor and
 * StdSensorProfileManager and passes them to the other refreshView, which fills the views found
 * through mViewHelper. The switch is always set with its listener detached, so the paired callback
 * sees only changes made on the switch itself. The layout from getLayoutId must contain every
 * slvs_ id looked up here.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.resources.ProductTypeResources;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

public class StdListViewSensor extends StdCardView {
	
	/**
	 * Fired on a row click; setting it also sets whether the row is clickable.
	 */
	public static interface OnStdListViewSensorClickListener {
		public void onClicked();
	}
	
	public static interface OnStdListViewSensorPairedChangedListener {
		public void onPairedChanged(boolean newPaired);
	}
	
	@NonNull
	protected final ViewHelper mViewHelper = new ViewHelper(this);
	
	@Nullable
	protected OnStdListViewSensorClickListener mOnStdListViewSensorClickListener;
	
	@Nullable
	protected OnStdListViewSensorPairedChangedListener mOnStdListViewSensorPairedChangedListener;
	
	@NonNull
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean newChecked) {
			if (mOnStdListViewSensorPairedChangedListener != null) {
				mOnStdListViewSensorPairedChangedListener.onPairedChanged(newChecked);
			}
		}
	};
	
	public StdListViewSensor(@NonNull Context context) {
		super(context);
		init(context);
	}
	
	public StdListViewSensor(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StdListViewSensor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void refreshView(@NonNull StdSensorDisplayItem displayItem, @NonNull String displayName, boolean isPaired, int antId) {
		Context context = getContext();
		
		StdSensorDisplayItemView itemView = (StdSensorDisplayItemView) mViewHelper.findNonNull(R.id.slvs_icon);
		itemView.setVisibility(View.VISIBLE);
		itemView.refreshView(displayItem);
		
		mViewHelper.setText(R.id.slvs_line1, displayName);
		
		String name = ProductTypeResources.getName(context, displayItem.getProductType()); 
		
		if (name.equalsIgnoreCase(displayName))
			if (antId > 0) {
				mViewHelper.setVisible(R.id.slvs_line2);
				mViewHelper.setText(R.id.slvs_line2, "ANT+: "+antId);
			} else {
				mViewHelper.setGone(R.id.slvs_line2);
			}
		else {
			mViewHelper.setVisible(R.id.slvs_line2);
			if (antId > 0) {
				mViewHelper.setText(R.id.slvs_line2, name+" ANT+: "+antId);
			} else {
				mViewHelper.setText(R.id.slvs_line2, name);
			}
		}
		
		SignalStrengthView rssiView = (SignalStrengthView) mViewHelper.findNonNull(R.id.slvs_rssi);
		int rssi = displayItem.getRssi(); 
		
		// An rssi of 0 hides the signal view instead of showing a zero reading.
		if (rssi == 0) {
			rssiView.setVisibility(View.GONE);
		} else {
			rssiView.setVisibility(View.VISIBLE);
			rssiView.setRssi(rssi);
		}
		
		// Refreshing the paired state must not look like a user toggle, so no paired callback
		// fires here.
		setCheckedNoEvent(isPaired);
	}
	
	public void refreshView(@NonNull StdSensor stdSensor) {
		final ProductType productType = stdSensor.getProductType();
		final HardwareConnectorEnums.SensorConnectionState connectionState = stdSensor.getConnectionState();
		final int rssi = stdSensor.getRssi();
		
		final StdSensorDisplayItem displayItem = new StdSensorDisplayItem(productType, connectionState, rssi);
		final String displayName = stdSensor.getDisplayName(false);
		
		final StdSensorProfileManager sensorProfileManager = StdSensorProfileManager.get();
		
		final boolean isPaired = sensorProfileManager.isPaired(stdSensor, 0xFFFF);
		
		final int antId = stdSensor.getAntId();

		refreshView(displayItem, displayName, isPaired, antId);
	}
	
	public void setCheckedNoEvent(boolean isChecked) {
		Switch switchView = (Switch) mViewHelper.findNonNull(R.id.slvs_switch);
		switchView.setOnCheckedChangeListener(null);
		switchView.setChecked(isChecked);
		// Reattached after setChecked so later user toggles reach the paired-changed listener
		// again.
		switchView.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	public void setOnStdListViewSensorClickListener(@Nullable OnStdListViewSensorClickListener listener) {
		mOnStdListViewSensorClickListener = listener;
		// The row is clickable only while a listener is set.
		setClickable(mOnStdListViewSensorClickListener != null);
	}

	public void setOnStdListViewSensorPairedChangedListener(@Nullable OnStdListViewSensorPairedChangedListener listener) {
		mOnStdListViewSensorPairedChangedListener = listener;
	}
	
	/**
	 * Called from the constructors through init, so an override runs before a subclass's own
	 * fields are initialised and must not read them.
	 */
	protected int getLayoutId() {
		return R.layout.std_listview_sensor;
	}
	
	private void init(@NonNull Context context) {
		LayoutInflater.from(context).inflate(getLayoutId(), this, true);

		// Starts with an empty name and no second line until refreshView fills them.
		mViewHelper.setText(R.id.slvs_line1, "");
		mViewHelper.setGone(R.id.slvs_line2);
		
		setClickable(false);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnStdListViewSensorClickListener != null) {
					mOnStdListViewSensorClickListener.onClicked();
				}
			}
		});
	}

}
