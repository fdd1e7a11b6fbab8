/*
 * Describes how to reach a device on the SIM network type, identified by a product type and an ID
 * string. The public constructor passes NetworkType.SIM and the ID to the superclass and sets RSSI
 * to -55. The JSON constructor reads back the "ProductType" and "ID" keys that toJson writes.
 * equals and hashCode combine the superclass result with the ID and the product type. The ANT id
 * is a separate mutable value that this class's toJson does not write.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Connection params used when connecting to a SIM device.
 */
public class SIMConnectionParams extends ConnectionParams {

	/**
	 * Built from a plain string tag and not referenced in this class's own methods.
	 */
	private static final Logger logger = new Logger("SIMConnectionParams");

	@NonNull
	private final ProductType mProductType;

	@NonNull
	private final String mID;

	protected static final String KEY_PRODUCT_TYPE_NAME = "ProductType";

	private static final String KEY_ID = "ID";

	private int mAntId = 65535;

	/**
	 *	Used to create SIMConnectionParams for a SIM device.
	 */
	public SIMConnectionParams(@NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull ProductType productType, @NonNull String id) {
		super(HardwareConnectorTypes.NetworkType.SIM, sensorType, id);
		
		mProductType = productType;
		mID = id;
		
		// Objects restored from JSON do not get this RSSI value from this constructor.
		setRssi(-55);
	}

	/**
	 *	Constructor needed when converting from JSON serialized SIM ConnectionParams.
	 */
	protected SIMConnectionParams(@NonNull JSONObject json) throws JSONException {
		super(json);

		// Reads the value written by toJson via name(). An unknown name throws
		// IllegalArgumentException from Enum.valueOf, not JSONException.
		mProductType = Enum.valueOf(ProductType.class, json.getString(KEY_PRODUCT_TYPE_NAME));

		mID = json.getString(KEY_ID);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class comparison, so a subclass instance is never equal to a SIMConnectionParams
		// even with the same fields.
		if (getClass() != obj.getClass())
			return false;
		SIMConnectionParams other = (SIMConnectionParams) obj;
		if (!mID.equals(other.mID))
			return false;
		if (mProductType != other.mProductType)
			return false;
		return true;
	}

	@Override
	public int getAntId() {
		return mAntId;
	}

	@NonNull 
	public SIMConnectionParams setAntId(int antid) {
		// Returns this so calls can be chained. mAntId is not used by equals or hashCode, so
		// changing it does not move an instance already stored in a hash-based collection.
		mAntId = antid;
		return this; 
	}

	@NonNull
	@Override
	public String getId() {
		return mID;
	}

	@NonNull
	@Override
	public ProductType getProductType() {
		return mProductType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Standard 31-multiplier combining. For example, super hash 1, ID hash 2 and product hash
		// 3 give (31*1+2)*31+3 = 1026.
		result = prime * result + mID.hashCode();
		result = prime * result + mProductType.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "SIMConnectionParams [" + mProductType + " id=" + mID + "]";
	}

	@NonNull
	@Override
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		// Capabilities come from the BTLE product lookup keyed only by product type.
		return BTLEProductCapabilityLookup.getCapabilities(mProductType);
	}

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
    	JSONObject json = super.toJson();

        json.put(KEY_PRODUCT_TYPE_NAME, mProductType.name());
        json.put(KEY_ID, mID);

        return json;
    }

}
