/*
 * Groups several ConnectionParams believed to reach the same physical device under one id, and
 * that id alone decides equality and hashing of the group. Params join through merge when they
 * report the same ANT device number as a member. The group round-trips through JSON as its id plus
 * each member's own JSON. Read methods combine members, preferring BTLE entries for name and
 * sensor type and taking the strongest RSSI. getPreferredConnectionParams chooses which members to
 * connect with, steered by two static flags shared by every set.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionParamsSet {
    
	@NonNull 
	private static final Logger logger = new Logger("ConnectionParamsSet");
	
	/**
	 * Process-wide switches, set through setForceKickrAnt and setForceTickrRunAnt, that make BTLE
	 * KICKR and TICKR RUN entries resolve towards ANT in getPreferredConnectionParams.
	 */
	@NonNull 
	private static final AtomicBoolean sForceKickrAnt = new AtomicBoolean(false);
	
	@NonNull 
	private static final AtomicBoolean sForceTickrRunAnt = new AtomicBoolean(false);
	
	/**
	 * Keeps insertion order and uses ConnectionParams.equals to reject duplicates. Iterations read
	 * a snapshot, so a concurrent merge does not break a loop in progress.
	 */
	@NonNull
	private final CopyOnWriteArraySet<ConnectionParams> mConnectionParamSet = 
			new CopyOnWriteArraySet<>();
	
	@NonNull 
	private final String mId;
	
	/**
	 * merged() is true when the params ended up in the set, whether added now or found already
	 * present.
	 */
	public enum ConnectionParamsMergeResult {
		NEWLY_MERGED,
		NOT_MERGED,
		ALREADY_MERGED;
		
		public boolean merged() {
			return this == NEWLY_MERGED || this == ALREADY_MERGED;
		}
		
		public boolean newlyMerged() {
			return this == NEWLY_MERGED;
		}
	}
	
	/**
	 * The set takes the id of its first params; the other constructor lets the caller choose the
	 * id.
	 */
	public ConnectionParamsSet(@NonNull ConnectionParams connectionParams) {
		mId = connectionParams.getId();
		mConnectionParamSet.add(connectionParams);
	}
	
	public ConnectionParamsSet(@NonNull String id, @NonNull ConnectionParams params) {
		mId = id;
		mConnectionParamSet.add(params);
	}
	
	@NonNull 
	protected JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
        
        // These key names must match those read by the private JSON constructor.
        json.put("id", mId);
        
        JSONArray connectionParamsJson = new JSONArray();
        json.put("connectionParams", connectionParamsJson);
        
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			connectionParamsJson.put(connectionParams.toJson());
		}
        
        return json;
	}
    
    @Nullable 
    public String serialize() {
        try {
            final String result = toJson().toString();
            return result;
            
        } catch (JSONException e) {
        	e.printStackTrace();
            return null;
        }
    }
    
    @Nullable 
	public static ConnectionParamsSet deserialize(String jsonStr) {
		logger.d("deserialize", jsonStr);
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			return new ConnectionParamsSet(json);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
	}
    
	/**
	 * Every element must deserialize, otherwise the whole set is rejected and deserialize returns
	 * null. An empty array gives a set with no members. On such a set, getName, getProductType and
	 * the final fallback of getPreferredConnectionParams throw NoSuchElementException.
	 */
	private ConnectionParamsSet(@NonNull JSONObject json) throws JSONException {
	
        final String id = json.getString("id");
        if (id == null) {
        	throw new JSONException("Missing id");
        }
        mId = id;
        
        JSONArray connectionParamsJson = json.getJSONArray("connectionParams");
        final int len = connectionParamsJson.length();
        for (int i = 0; i < len; i++) {
        	final ConnectionParams connectionParams = ConnectionParams.deserialize(connectionParamsJson.getJSONObject(i));
        	if (connectionParams == null) {
        		throw new JSONException("Invalid ConnectionParams");
        	}
        	mConnectionParamSet.add(connectionParams);
        }
	}
    
	@NonNull
	public String getId() {
		return mId;
	}

	@NonNull
	public Collection<CapabilityType> getExpectedCapabilities() {
	    final Set<CapabilityType> result = new HashSet<>();
	    
		for (ConnectionParams connectionParams : mConnectionParamSet) {
		    result.addAll(connectionParams.getExpectedCapabilities());
		}
		
		return result;
	}
	
	@Nullable
	public Object getAdvDataValue(@NonNull BTLEAdvDataValue.Type type) {
		
		// Returns the value from the first BTLE member that has advertising data, even if that
		// value is null; later members are not consulted.
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			if (connectionParams instanceof BTLEConnectionParams ) {
				BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
				
				BTLEAdvData btleAdvData = btleConnectionParams.getBTLEAdvData();
				if (btleAdvData != null) {
					return btleAdvData.getAdvDataValue(type);
				}
			}
		}
		
		return null;
	}
	
	@NonNull
	public Collection<CapabilityType> getCapabilities(@NonNull Context context) {
		Set<CapabilityType> result = new HashSet<>();
		
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			final Collection<CapabilityType> capabilities = connectionParams.getCapabilities(context);
			result.addAll(capabilities);
		}
		
		return result;
	}
	
	@NonNull
	public Set<ConnectionParams> getConnectionParams() {
		// Returns the live backing set, not a copy, so additions made through it bypass merge.
		return mConnectionParamSet;
	}
	
	public int getRssi() {
		// Unknown readings (0) are treated as the lowest value so that any real reading wins. For
		// members at -70 and unknown the result is -70, and with no known reading the result falls
		// back to 0.
		int res = Integer.MIN_VALUE;
		
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			int cpRssi = connectionParams.getRssi();
			if (cpRssi == ConnectionParams.RSSI_UNKNOWN) {
				cpRssi = Integer.MIN_VALUE;
			}
			res = Math.max(cpRssi, res);
		}
		
		if (res == Integer.MIN_VALUE) {
			res = 0;
		}
		
		return res;
	}
	
	@NonNull
	public ProductType getProductType() {
		// Starts from the first member and, while the result is still generic, lets later members
		// replace it. GENERIC_MUSCLE_OXYGEN and GENERIC_FITNESS_EQUIPMENT give way only to a
		// non-generic type, and once a non-generic type is reached it is kept. The result
		// therefore depends on insertion order.
		ProductType res = mConnectionParamSet.iterator().next().getProductType();
		
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			if (res.isGeneric()) {
				ProductType connectionParamsProductType = connectionParams.getProductType();
				if (res == ProductType.GENERIC_MUSCLE_OXYGEN || res == ProductType.GENERIC_FITNESS_EQUIPMENT) {
					// Only a specific (non-generic) product type replaces these
					if (!connectionParamsProductType.isGeneric()) {
						res = connectionParamsProductType;
					}
				} else {
					res = connectionParamsProductType;
				}
			}
		}
		
		return res;
	}
	
	@NonNull
	public SensorType getSensorType() {
		SensorType res = null;
		
		// MUSCLE_OXYGEN on any member wins outright. Otherwise the last BTLE member's sensor type
		// is used, or the first member's when none is BTLE. Returns null only for an empty set.
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			if (connectionParams.getSensorType() == SensorType.MUSCLE_OXYGEN) {
				return SensorType.MUSCLE_OXYGEN;
			}
			if (res == null || connectionParams.getNetworkType().isBtle()) {
				res = connectionParams.getSensorType();
			}
		}
		
		return res;
	}
	
	@NonNull
	public String getName() {
		// The last BTLE member's name wins; without any BTLE member, the first member's name is
		// kept.
		String name = mConnectionParamSet.iterator().next().getName();
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			if (connectionParams.getNetworkType().isBtle()) {
				name = connectionParams.getName();
			}
		}
		return name;
	}

	// Picks the params to connect with: a single BTLE param for known Wahoo devices and MOXY,
	// otherwise all ANT params, otherwise the (optionally ANT-resolved) BTLE param.
	@NonNull
	public Collection<ConnectionParams> getPreferredConnectionParams(boolean preferAnt) {

		ConnectionParams btleCp = null;
		List<ConnectionParams> antCpList = new ArrayList<>();
		
		// Collects the first BTLE member and every ANT member while scanning; later BTLE members
		// are neither kept nor listed. A BTLE KICKR, TICKR RUN, TICKR X or TICKR FIT, or a
		// GENERIC_MUSCLE_OXYGEN member on any network, ends the scan at once with that single
		// member. These rules therefore win over ANT members wherever they sit in the order.
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			NetworkType cpNetworkType = connectionParams.getNetworkType();
			ProductType cpProductType = connectionParams.getProductType();
			
			boolean cpIsAnt = cpNetworkType.isAnt();
			boolean cpIsBtle = cpNetworkType.isBtle();
			
			if (cpIsBtle && btleCp == null) {
				btleCp  = connectionParams;
			} else 	if (cpIsAnt) {
				antCpList.add(connectionParams);
			}
			
			if (cpIsBtle && cpProductType.isKickr()) {
				if (sForceKickrAnt.get()) {
				    logger.d("getPreferredConnectionParams using ANT+ KICKR");
					// Even when forced to ANT, the BTLE params are returned unchanged unless
					// preferAnt is true and they can produce ANT params.
					return toList(resolveAntCp(connectionParams, preferAnt));
					
				} else {
				    logger.d("getPreferredConnectionParams using BTLE KICKR");
					return toList(connectionParams);
				}
				
			} else if (cpIsBtle && cpProductType == ProductType.WAHOO_TICKR_RUN) {
				if (sForceTickrRunAnt.get()) {
				    logger.d("getPreferredConnectionParams using ANT+ TICKR RUN");
					return toList(resolveAntCp(connectionParams, preferAnt));
				} else {
				    logger.d("getPreferredConnectionParams using BTLE TICKR RUN");
					return toList(connectionParams);
				}
			} else if (cpIsBtle && cpProductType == ProductType.WAHOO_TICKR_X) {
			    logger.d("getPreferredConnectionParams using BTLE TICKR-X");
                return toList(connectionParams);
            } else if (cpIsBtle && cpProductType == ProductType.WAHOO_TICKR_FIT) {
                logger.d("getPreferredConnectionParams using BTLE TICKR-FIT");
                return toList(connectionParams);
            } else if (cpProductType == ProductType.GENERIC_MUSCLE_OXYGEN) {
                logger.d("getPreferredConnectionParams using MOXY");
                return toList(connectionParams);
            }
		}
		
		int antCpListSize = antCpList.size();
		// Both branches return all ANT members; the presence of BTLE changes only the log message.
		if (antCpListSize > 0) {
			if (btleCp != null) {
				logger.d("getPreferredConnectionParams BTLE + ANT, using all ANT", antCpListSize);
				return antCpList;
			} else {
				logger.d("getPreferredConnectionParams No-BTLE + ANT, using all ANT", antCpListSize);
				return antCpList;
			}
		}
			
		if (btleCp != null) {
			// Reached with a BTLE member but no ANT member. It becomes ANT params only when
			// preferAnt is true and the conversion succeeds.
			ConnectionParams resolvedConnectionParams = resolveAntCp(btleCp, preferAnt);
			logger.d("getPreferredConnectionParams BTLE + No-ANT, using BTLE resolved to",
			        resolvedConnectionParams, "preferAnt=" + preferAnt);
			return toList(resolvedConnectionParams);
		}
		
		// With neither a BTLE nor an ANT member, the first member in insertion order is used.
		ConnectionParams connectionParams = mConnectionParamSet.iterator().next();
        logger.w("getPreferredConnectionParams No-BTLE + No-ANT, using", connectionParams);
		return toList(connectionParams);
	}

	@NonNull
	private static List<ConnectionParams> toList(@NonNull ConnectionParams cp) {
		return Collections.singletonList(cp);
	}

	public boolean isInternalOnly() {
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			NetworkType networkType = connectionParams.getNetworkType();
			// GPS counts as internal here, and an empty set returns true.
			if (!networkType.isInternal() && networkType != NetworkType.GPS) {
				return false;
			}
		}
		return true;
	}
	
	//******************************************************************************
    // MERGE
    
    public boolean contains(@NonNull ConnectionParams connectionParams) {
        // Matches by ConnectionParams.equals, that is by class, network type and sensor type, not
        // by id.
        return mConnectionParamSet.contains(connectionParams);
    }

    public boolean contains(@NonNull String connectionParamsId) {

        for (ConnectionParams connectionParams : mConnectionParamSet) {
            if (connectionParams.getId().equals(connectionParamsId)) {
            	return true;
            }
        }
            
        return false;
    }

    public boolean containsAntId(int antId) {
        for (ConnectionParams connectionParams : mConnectionParamSet) {
            final int antDeviceNumber = connectionParams.getAntId();
            // -1 marks members without an ANT device number and is never matched, even when antId
            // is -1.
            if (antDeviceNumber != -1) {
                if (antDeviceNumber == antId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        
        for (ConnectionParams connectionParams : mConnectionParamSet) {
            sb.append(connectionParams);
            sb.append(" ");
        }
        
        return "CpSet [" + sb.toString().trim() +"]";
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mId.hashCode();
		return result;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!getClass().equals(obj.getClass())) {
			return false;
		}
		ConnectionParamsSet other = (ConnectionParamsSet) obj;
		if (!mId.equals(other.mId)) {
			return false;
		}
		return true;
	}

    public boolean isSim() {
        for (ConnectionParams connectionParams : mConnectionParamSet) {
            if (connectionParams.getNetworkType().isSim()) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(@NonNull ANTSensorType antSensorType) {
    	for (ConnectionParams connectionParams : mConnectionParamSet) {
    		if (connectionParams instanceof ANTConnectionParams) {
    			ANTConnectionParams antConnectionParams = (ANTConnectionParams) connectionParams;
    			if (antConnectionParams.getANTSensorType() == antSensorType) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public boolean contains(@NonNull BluetoothDevice bluetoothDevice) {
    	final String macAddress = bluetoothDevice.getAddress();
    	// A device without an address matches nothing, and the comparison with member addresses
    	// ignores case.
    	return macAddress != null ? containsBtleMachAddress(macAddress) : false;
    }

	public boolean containsBtleMachAddress(@NonNull final String macAddress) {
		for (ConnectionParams connectionParams : mConnectionParamSet) {
    		if (connectionParams instanceof BTLEConnectionParams) {
    			BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
    			if (btleConnectionParams.getBluetoothDevice().getAddress().equalsIgnoreCase(macAddress)) {
    				return true;
    			}
    		}
    	}
    	return false;
	}
	
	public int getAntId() {
		for (ConnectionParams connectionParams : mConnectionParamSet) {
			int deviceNumber = connectionParams.getAntId();
			// Returns the first non-negative ANT device number in insertion order, or -1 when no
			// member has one.
			if (deviceNumber >= 0) {
				return deviceNumber;
			}
		}
		return -1;
	}

    @NonNull
    public ConnectionParamsMergeResult merge(@NonNull ConnectionParams connectionParams) {
        // An equal member already present yields ALREADY_MERGED before any ANT check. Otherwise
        // params join only when both they and some member carry the same ANT device number.
        // Incoming 12345 with a member reporting 12345 gives NEWLY_MERGED. Incoming -1, or no
        // match, gives NOT_MERGED and leaves the set unchanged.
        if (contains(connectionParams)) {
            return ConnectionParamsMergeResult.ALREADY_MERGED;
        }
        
        int cpAntId = connectionParams.getAntId();
        if (cpAntId == -1) {
        	return ConnectionParamsMergeResult.NOT_MERGED;
        } else 	{
        	
        	for (ConnectionParams cp : mConnectionParamSet) {
        		int antDeviceNumber = cp.getAntId();
        		if (antDeviceNumber != -1) {
        			if (cpAntId == antDeviceNumber) {
        				mConnectionParamSet.add(connectionParams);
        				return ConnectionParamsMergeResult.NEWLY_MERGED;
        			}
        		}
        	}
            
            return ConnectionParamsMergeResult.NOT_MERGED;
        }
    }

	public static void setForceKickrAnt(boolean forceAnt) {
		sForceKickrAnt.set(forceAnt);
	}
	
	public static void setForceTickrRunAnt(boolean forceAnt) {
		sForceTickrRunAnt.set(forceAnt);
	}
	
	@NonNull 
	private static ConnectionParams resolveAntCp(@NonNull ConnectionParams connectionParams, boolean preferAnt) {
		
		// Without preferAnt the params are returned as given. With preferAnt, only BTLE params
		// that can produce ANT params are swapped, and anything else passes through.
		if (!preferAnt) {
			return connectionParams;
		}
		
		if (connectionParams instanceof BTLEConnectionParams) {
			BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
			
			ANTConnectionParams antConnectionParams = btleConnectionParams.asANTConnectionParams();
			if (antConnectionParams != null) {
				logger.d("resolveAntCp manufacturing", antConnectionParams, "from", btleConnectionParams);
				return antConnectionParams;
			}
		}
		
		return connectionParams;
	}
	
}
