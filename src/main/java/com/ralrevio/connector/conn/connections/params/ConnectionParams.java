/*
 * Describes one way of reaching a sensor: its network type, sensor type and advertised name, plus
 * product types derived from the sensor type and from the name. Subclasses supply the id, ANT id,
 * product type and expected capabilities. deserialize picks the subclass from the stored network
 * type, and for internal sensors also from the sensor type, then hands it the JSON. RSSI readings
 * and their times live in two static maps keyed by the params object, so lookups follow equals and
 * hashCode rather than object identity. Capabilities combine the subclass's expected set with
 * those recorded in CapabilityStore.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionParams {

    @NonNull 
    private static final Logger logger = new Logger("ConnectionParams");
    
    /**
     * The RSSI value reported when no RSSI has been set.
     */
    public static final int RSSI_UNKNOWN = 0;
    
    @NonNull
    private final HardwareConnectorTypes.NetworkType mNetworkType;
    
    @NonNull
    private final HardwareConnectorTypes.SensorType mSensorType;
    
    @NonNull
    private final ProductType mProductTypeFromSensorType;

    @Nullable
    private final ProductType mProductTypeFromName;
    
    @NonNull 
    private final String mName;
    
    /**
     * Set only through setCruxBased and not written to JSON, so a deserialized object starts as
     * false.
     */
    private boolean mCruxBased;

    //*************************************************************************
    // construct (JSON)
    
    @NonNull 
    private static final String KEY_NETWORK_TYPE = "networkType";
    
    @NonNull 
    private static final String KEY_SENSOR_TYPE = "sensorType";
    
    @NonNull 
    private static final String KEY_DEVICE_NAME = "deviceName";
    
    /**
     * Called by derived classes
     */
    protected ConnectionParams(@NonNull JSONObject json) throws JSONException {
        // Missing keys and unknown enum names are all caught below and rethrown as JSONException,
        // so callers handle a single exception type. Unlike the manual constructor, the stored
        // sensor type is used as is, without fixSensorType.
        try {
            mNetworkType = Enum.valueOf(NetworkType.class, json.getString(KEY_NETWORK_TYPE));
            mSensorType = Enum.valueOf(SensorType.class, json.getString(KEY_SENSOR_TYPE));
            mProductTypeFromSensorType = ProductType.fromSensorType(mSensorType);
        
            mName = json.getString(KEY_DEVICE_NAME);
            mProductTypeFromName = ProductType.fromName(mName);
            
        } catch (Exception e) {
            logger.e("construct", e);
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }
    }

    //*************************************************************************
    // construct (manual creation)
    
    /**
     * Called by derived classes
     */
    protected ConnectionParams(@NonNull NetworkType networkType, @NonNull SensorType sensorType, @Nullable String name) {
        mNetworkType = networkType;
        
        // A null name becomes the empty string with no name-derived product type, which also
        // leaves the sensor type unchanged below.
        if (name != null) {
            mName = name;
            mProductTypeFromName = ProductType.fromName(mName);
        } else {
            mName = "";
            mProductTypeFromName = null;
        }

        // The name-derived product type is resolved first because it may override the given sensor
        // type. For example, a name mapped to WAHOO_RPM turns any passed sensor type into
        // BIKE_CADENCE. The product type from sensor type is then taken from that corrected value.
        mSensorType = fixSensorType(sensorType, mProductTypeFromName);
        mProductTypeFromSensorType = ProductType.fromSensorType(mSensorType);
    }
    
    //*************************************************************************

    @Nullable 
    protected final ProductType getProductTypeFromName() {
        return mProductTypeFromName;
    }
    
    @NonNull
    public abstract String getId();
    
    public final int getRssi() {
        // An entry exists only after setRssi. Until then RSSI_UNKNOWN (0) is reported, so a
        // genuine reading of 0 looks the same as no reading.
        final Integer rssi = RSSI_DBM.get(this);
        return (rssi != null) ? rssi.intValue() : RSSI_UNKNOWN;
    }
    
    public final long getRssiAgeMs() {
        final Long time = RSSI_TIMES_MS.get(this);
        // Long.MAX_VALUE stands for never set, so it compares as older than any real age.
        return (time == null) ? Long.MAX_VALUE : TimePeriod.upTimeElapsedMs(time);
    }
    
    @NonNull
    public final String getName() {
        return mName;
    }
    
    @NonNull 
    public abstract ProductType getProductType();

    @NonNull 
    public Collection<CapabilityType> 	getCapabilities(@NonNull Context context) {
    	// Builds a fresh set on each call, starting from the subclass's expected capabilities and
    	// adding those recorded in CapabilityStore for this id. This reads SharedPreferences every
    	// time.
    	final Set<CapabilityType> caps = new HashSet<>(getExpectedCapabilities());
    	CapabilityStore.populate(context, this, caps);
    	return caps;
    }
    
    @NonNull 
    public ProductType getProductTypeFromSensorType() {
        return mProductTypeFromSensorType;
    }
    
    @NonNull 
    public final NetworkType getNetworkType() {
    	return mNetworkType;
    }
    
    @NonNull 
    public final SensorType getSensorType() {
    	return mSensorType;
    }

    public abstract int 				getAntId();
    
    // ABSTRACT
    
    @NonNull
    protected abstract Collection<CapabilityType> getExpectedCapabilities();
    
    //******************************************************************************
    // EQUALS + HASHCODE
    
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        
        if (obj == null)
            return false;
        
        // Equality needs the same concrete class, network type and sensor type; name and id are
        // ignored. Two params of one kind on one network therefore compare equal and share RSSI
        // map entries and set membership.
        if (getClass() != obj.getClass())
            return false;
        
        ConnectionParams other = (ConnectionParams) obj;
        
        if (mNetworkType != other.mNetworkType)
            return false;
        
        if (mSensorType != other.mSensorType)
            return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, which keeps the hashCode contract for the RSSI maps
        // and for hash-based sets.
        result = prime * result +  mNetworkType.hashCode();
        result = prime * result + mSensorType.hashCode();
        return result;
    }
    
    //******************************************************************************

	@NonNull 
	private static final ConcurrentHashMap<ConnectionParams, Integer> RSSI_DBM = new ConcurrentHashMap<>();
	
	@NonNull 
	private static final ConcurrentHashMap<ConnectionParams, Long> RSSI_TIMES_MS = new ConcurrentHashMap<>(); 

    public final boolean setRssi(int rssi) {
        // Compares with the current value before storing, so the first reading returns true unless
        // it is 0. setRssi(-60) on a fresh object returns true, and a second setRssi(-60) returns
        // false. The timestamp is refreshed either way.
        final boolean updated = getRssi() != rssi;
        logger.v("setRssi", rssi);
        RSSI_DBM.put(this, rssi);
        RSSI_TIMES_MS.put(this, TimePeriod.upTimeMs());
        return updated;
    }
    
    public boolean setCruxBased() {
        // Returns true only on the first call; later calls leave the flag set and return false.
        final boolean set = !mCruxBased;
        mCruxBased = true;
        return set;
    }
    
    public boolean isCruxBased() {
        return mCruxBased;
    }
    
    //******************************************************************************
      
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getName());
        sb.append(" ");
        sb.append(mSensorType);
        
        return sb.toString();
    }
    
    /**
     * Rebuilds the full capability set, including a SharedPreferences read, on each call.
     */
    public final boolean hasCapability(@NonNull Context context, @NonNull CapabilityType capabilityType) {
    	return getCapabilities(context).contains(capabilityType);
    }

    //******************************************************************************
    // JSON

    @NonNull
    protected JSONObject toJson() throws JSONException {
        // Writes exactly the three keys the JSON constructor reads back: the two types as enum
        // names, plus the plain name.
        final JSONObject json = new JSONObject();
        
        json.put(KEY_NETWORK_TYPE, getNetworkType().name());
        json.put(KEY_SENSOR_TYPE, getSensorType().name());
        json.put(KEY_DEVICE_NAME, getName());
        
        return json;
    }
    
    @Nullable 
    public final String serialize() {
        try {
            final String result = toJson().toString();
            logger.i("serialize", result);
            return result;
            
        } catch (JSONException e) {
            logger.es("serialize", e.getMessage());
            return null;
        }
    }
    
    @Nullable 
    public static ConnectionParams deserialize(String jsonStr) {
        try {
            return deserialize(new JSONObject(jsonStr));
        } catch (JSONException e) {
            logger.es("deserialize", e.getMessage());
            return null;
        }
    }
    
    @Nullable
    static ConnectionParams deserialize(@NonNull JSONObject json) {
        try {
            final NetworkType networkType = Enum.valueOf(NetworkType.class, json.getString(KEY_NETWORK_TYPE));
            
            // ANT variants, BTLE, SIM and GPS each map straight to one subclass. Internal params
            // also need the sensor type to choose among BAROM, TEMP and ACCEL, and any other
            // internal sensor type yields null.
            switch (networkType) {
            case ANT:
            case ANT_PIONEER:
            case ANT_SHIMANO:
                return new ANTConnectionParams(json);
                
            case BTLE:
               return new BTLEConnectionParams(json);
               
            case INTERNAL:
                final SensorType sensorType = Enum.valueOf(SensorType.class, json.getString(KEY_SENSOR_TYPE));
                
                switch (sensorType) {
                case BAROM:
                    return new BaromConnectionParams(json);
                case TEMP:
                    return new TempConnectionParams(json);
                case ACCEL:
                    return new AccelConnectionParams(json);
                default:
                    Logger.assert_(sensorType);
                    return null;
                }

            case SIM:
                return new SIMConnectionParams(json);
                
            case GPS:
                return new GPSConnectionParams(json);
                
            default:
                Logger.assert_(networkType);
                throw null;
            }
        } catch (Exception e) {
            logger.es("deserialize", e.getMessage());
            return null;
        }
    }

    @NonNull 
    protected static SensorType fixSensorType(@NonNull SensorType sensorType, @Nullable ProductType productType) {
    	// Only a product type recognised from the name can override the sensor type. WAHOO_KICKR,
    	// WAHOO_KICKR_SNAP and TACX_NEO all become FITNESS_EQUIP, and every product type not
    	// listed keeps the given sensor type.
    	if (productType == null) {
    		return sensorType;
    	}
    	switch (productType) {
    	case WAHOO_RPM_SPEED:
    		return SensorType.BIKE_SPEED;
    	case WAHOO_RPM:
    		return SensorType.BIKE_CADENCE;
    	case WAHOO_KICKR:
    	case WAHOO_KICKR_SNAP:
    		return SensorType.FITNESS_EQUIP;
    	case TACX_NEO:
    		return SensorType.FITNESS_EQUIP;
    	default:
    		return sensorType;
    	}
    }

}
