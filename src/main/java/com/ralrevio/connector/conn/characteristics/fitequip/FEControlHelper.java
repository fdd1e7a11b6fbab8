/*
 * Drives a fitness-equipment control point by sending commands and turning the device's responses
 * into cached state and listener callbacks. Each command method encodes a request with a GCCCPR
 * packet encoder and writes it through executeWriteCommand. processPacket then handles the
 * response that comes back. On connect the FEControl capability is registered and a
 * control-features request goes out at once. All cached response state lives in the MustLock
 * holder and is read and written only while synchronized on it. Listeners sit in a copy-on-write
 * set and are called directly on the thread running processPacket.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_GetControlFeaturesPacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_GetIndoorBikeValueSettingsPacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_Packet;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_SetValuePacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_WorkoutControlPacket;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class FEControlHelper extends ControlPointHelper implements FEControl {
	
    /**
     * Every field of this holder is touched only inside synchronized (ML), so a getter never sees
     * a half-applied response.
     */
    @NonNull
	private final MustLock ML = new MustLock();
    private static class MustLock {
        FEControlFeatures feControlFeatures;
        /**
         * Holds one entry per value type; a later successful response for the same type replaces
         * the earlier one, and a type never answered successfully maps to null.
         */
        final EnumMap<FEControlValueType, FEControlValueSettings> feValueSettings = new EnumMap<FEControlValueType, FEControlValueSettings>(FEControlValueType.class);
        FEControlIndoorBikeValueSettings feIndoorBikeValueSettings;
        /**
         * Holds the last workout control the device acknowledged with no error code.
         */
        FEWorkoutControlType feWorkoutControlType;
    }
    
    @NonNull
    private final Logger log = new Logger("FEControlHelper");
    
    /**
     * Adding the same listener twice keeps a single entry. Iteration runs over a snapshot, so a
     * listener may remove itself during a callback without disturbing the loop.
     */
    @NonNull
    private final CopyOnWriteArraySet<FEControl.Listener> mListeners = new CopyOnWriteArraySet<FEControl.Listener>();
    
    public FEControlHelper(@NonNull Observer control, @NonNull BTLECharacteristic.Type charType) {
    	super(control, charType);
    }
    
    @Override
    protected void onDeviceConnected() {
    	super.onDeviceConnected();
		// The capability is registered on every connect, before the features request is written.
		registerCapability(Capability.CapabilityType.FEControl);
		
		// The write result is ignored here, so if this write fails no features are cached until
		// sendGetFEControlFeatures is called again.
		sendGetFEControlFeatures();
    }

//  -------------------------------------------------------------------------------------------
//  Listener
//  -------------------------------------------------------------------------------------------
    
    @Override
    public void addListener(@NonNull Listener listener) {
    	mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
    	mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
    	mListeners.clear();
    }
    
    
//  -------------------------------------------------------------------------------------------
//  Cached values - must be lock protected
//  -------------------------------------------------------------------------------------------
    
    @Nullable
    public FEControlFeatures getFEControlFeatures() {
    	// Returns the cached packet itself, or null until a features request has succeeded.
    	synchronized (ML) {
    		return ML.feControlFeatures;
    	}
    }
    
    @Nullable
    public FEControlValueSettings getFEControlValueSettings(@NonNull FEControlValueType valueType) {
    	synchronized (ML) {
    		// Returns null for a type that has never had a successful settings response.
    		return ML.feValueSettings.get(valueType);
    	}
    }
    
    @Nullable
    public FEControlIndoorBikeValueSettings getFEControlIndoorBikeValueSettings() {
    	synchronized (ML) {
    		return ML.feIndoorBikeValueSettings;
    	}
    }
    
//  -------------------------------------------------------------------------------------------
//  Callback notifiers
//  -------------------------------------------------------------------------------------------
    
    private void notifyWorkoutControlRsp(@NonNull FEWorkoutControlType workoutCtrlType,  @Nullable FEControlError error) {
    	// Callbacks run synchronously on the calling thread, and when reached from processPacket
    	// they run while ML is held. The lock is reentrant, so a listener may call the getters
    	// from that same thread.
    	for (Listener listener : mListeners) {
    		listener.onWorkoutControlRsp(workoutCtrlType, error);
    	}
    }
    
    private void notifySetValueRsp(@NonNull FEControlValueType valueType,  @Nullable FEControlError error) {
    	for (Listener listener : mListeners) {
    		listener.onSetValueRsp(valueType, error);
    	}
    }
    
    private void notifyFEControlFeatures(@NonNull FEControlEventType eventType,  @Nullable FEControlFeatures feControlFeatures) {
    	for (Listener listener : mListeners) {
    		listener.onFEControlFeatures(eventType, feControlFeatures);
    	}
    }
    
    private void notifyFEValueSettings(@NonNull FEControlEventType eventType, @NonNull FEControlValueType valueType,  @Nullable FEControlValueSettings feValueSettings) {
    	for (Listener listener : mListeners) {
    		listener.onFEControlValueSettings(eventType, valueType, feValueSettings);
    	}
    }
    
    private void notifyFEControlIndoorBikeValueSettings(@NonNull FEControlEventType eventType,  @Nullable FEControlIndoorBikeValueSettings feIndoorBikeValueSettings) {
    	for (Listener listener : mListeners) {
    		listener.onFEControlIndoorBikeValueSettings(eventType, feIndoorBikeValueSettings);
    	}
    }
    
//  -------------------------------------------------------------------------------------------
//  Commands
//  -------------------------------------------------------------------------------------------
    
    @Override
    public boolean sendGetFEControlFeatures() {
    	log.d("sendGetFEControlFeatures");
    	// The features request encodes to a single byte, which is wrapped in a one-element array.
    	byte[] refPktAry = { GCCCPR_GetControlFeaturesPacket.encode() };
    	// Only whether the write was issued is reported; the device's answer arrives later through
    	// processPacket as a GCCCPR_GetControlFeaturesPacket.
    	return executeWriteCommand(refPktAry, Packet.Type.GCCCPR_GetControlFeaturesPacket).success();
    }
    
    @Override
    public boolean sendGetFEControlValueSettings(@NonNull FEControlValueType valueType) {
    	log.d("sendGetFEControlValueSettings", valueType);
    	return false;
    }
    
    @Override
    public boolean sendWorkoutControl(@NonNull FEWorkoutControlType control) {
    	log.d("sendWorkoutControl", control);
    	Packet.Type pktType = Packet.Type.GCCCPR_WorkoutControlPacket;
    	// The workout control request is also one byte, built from the chosen control type.
    	byte[] refPktAry = { GCCCPR_WorkoutControlPacket.encode(control) };
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
    @Override
    public boolean sendSetSpeed(double speedKPH) {
    	log.d("sendSetSpeed", speedKPH);
    	// Every set command shares the packet type GCCCPR_SetValuePacket, so processPacket tells
    	// their responses apart only by getFEValueType on the reply.
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetSpeed(speedKPH);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }

    @Override
    public boolean sendSetIncline(double inclinePercent) {
    	log.d("sendSetIncline", inclinePercent);
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetIncline(inclinePercent);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
    @Override
    public boolean sendSetResistance(int level) {
    	log.d("sendSetResistance", level);
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetResistance(level);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
    @Override
    public boolean sendSetTargetPower(int watts) {
    	log.d("sendSetTargetPower", watts);
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetTargetPower(watts);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
    @Override
    public boolean sendSetTargetHeartRate(int bpm) {
    	log.d("sendSetTargetHeartRate", bpm);
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetTargetHR(bpm);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
    @Override
    public boolean sendSetIndoorBikeSimulationConstants(double windResistanceCoefficient, double rimWidth) {
    	// Both values are passed straight to the encoder; no range check is made here.
    	log.d("sendSetIndoorBikeSimulationConstants wheelCircum=" + windResistanceCoefficient, "totalWeight=" + rimWidth);
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetIndoorBikeSimulationConstants(windResistanceCoefficient, rimWidth);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
    @Override
    public boolean sendSetIndoorBikeSimulationSettings(double windSpeedKPHs, double gradePercent, double CRR, double CWR) {
    	log.d("sendSetTargetHeartRate windSpeed=" + windSpeedKPHs, "grade=" + gradePercent, "CRR=" + CRR, "CWR=" + CWR);
    	// Wind speed, grade and both coefficients go out together in one packet.
    	byte[] refPktAry = GCCCPR_SetValuePacket.encodeSetIndoorBikeSimulationSettings(windSpeedKPHs, gradePercent, CRR, CWR);
    	Packet.Type pktType = Packet.Type.GCCCPR_SetValuePacket;
    	return executeWriteCommand(refPktAry, pktType).success();
    }
    
//  -------------------------------------------------------------------------------------------
//  Understand the response
//  -------------------------------------------------------------------------------------------
    
    @Override
    public void processPacket(@NonNull Packet packet) {
    	
    	switch (packet.getType()) {
    	
    	// On success the response packet itself becomes the cached features. On failure listeners
    	// get GET_FAILED along with the previous cached features, which may be null. For example,
    	// a failed reply after one earlier success still reports the features from that success.
    	case GCCCPR_GetControlFeaturesPacket: {
    		synchronized (ML) {
            	GCCCPR_GetControlFeaturesPacket refPkt = (GCCCPR_GetControlFeaturesPacket) packet;
            	boolean success = refPkt.success();
            	if (success) {
            		ML.feControlFeatures = refPkt;
            	}
            	notifyFEControlFeatures(success ? FEControlEventType.GET_SUCCESS : FEControlEventType.GET_FAILED, ML.feControlFeatures);
			}
    	} break;
    	
    	// All five settings responses are handled alike: each packet also implements
    	// FEControlValueSettings, and its own value type picks the map key.
    	case GCCCPR_GetSpeedSettingsPacket:
    	case GCCCPR_GetInclineSettingsPacket:
    	case GCCCPR_GetResistanceSettingsPacket:
    	case GCCCPR_GetTargetPowerSettingsPacket:
    	case GCCCPR_GetTargetHeartRateSettingsPacket: {
    		synchronized (ML) {
    			GCCCPR_Packet refPkt = (GCCCPR_Packet) packet;
    			FEControlValueSettings valueSettings = (FEControlValueSettings) refPkt;
    			boolean success = refPkt.success();
    			FEControlValueType valueType = valueSettings.getFEControlValueType();
    			if (success) {
            		ML.feValueSettings.put(valueType, valueSettings);
            	}
    			// A failed response passes along the last good settings for that type, or null.
    			// For example, a failed incline reply with no earlier success reports GET_FAILED
    			// with null.
    			notifyFEValueSettings(success ? FEControlEventType.GET_SUCCESS : FEControlEventType.GET_FAILED, valueType, ML.feValueSettings.get(valueType));
    		}
    	} break;
    	
    	case GCCCPR_GetIndoorBikeValueSettingsPacket: {
    		synchronized (ML) {
    			GCCCPR_GetIndoorBikeValueSettingsPacket refPkt = (GCCCPR_GetIndoorBikeValueSettingsPacket) packet;
            	boolean success = refPkt.success();
            	if (success) {
            		// The ranges are copied into a wrapper, so the cache keeps plain values rather
            		// than the packet.
            		ML.feIndoorBikeValueSettings = new FEIndoorBikeValueSettingsImplem(refPkt);
            	}
            	notifyFEControlIndoorBikeValueSettings(success ? FEControlEventType.GET_SUCCESS : FEControlEventType.GET_FAILED, ML.feIndoorBikeValueSettings);
    		}
    	} break;
    
    	case GCCCPR_WorkoutControlPacket: {
    		synchronized (ML) {
    			GCCCPR_WorkoutControlPacket refPkt = (GCCCPR_WorkoutControlPacket) packet;
    			FEWorkoutControlType feWorkoutControlType = refPkt.getFEWorkoutControlType();
    			// A null error means the response code was accepted; only then is the control type
    			// stored.
    			FEControlError error = GCCCPR_Packet.GCCCP_RspCode.getFEControlError(refPkt.getRspCode());
    			if (error == null) {
    				ML.feWorkoutControlType = feWorkoutControlType;
    			}
    			notifyWorkoutControlRsp(feWorkoutControlType, error);
			}
    	} break;
    	
    	// No lock is taken here because a set-value response changes no cached state; listeners
    	// only learn which value type was answered and the mapped error, if any.
    	case GCCCPR_SetValuePacket: {
    		GCCCPR_SetValuePacket refPkt = (GCCCPR_SetValuePacket) packet;
			FEControlError error = GCCCPR_Packet.GCCCP_RspCode.getFEControlError(refPkt.getRspCode());
			notifySetValueRsp(refPkt.getFEValueType(), error);
    	} break;

    	}
    }

//  -------------------------------------------------------------------------------------------
//  More detailed data types
//  -------------------------------------------------------------------------------------------
    
    private class FEValueSettingsImplem implements FEControlValueSettings {
    	/**
    	 * An immutable range for one adjustable value, built from the indoor-bike settings packet.
    	 */
    	private final double mMaximum;
    	private final double mMinimum;
    	/**
    	 * Null when the device reports no step size; the roll-resistance and wind coefficient
    	 * ranges are always built with null.
    	 */
    	@Nullable
    	private final Double mMinimumIncrem;

		public FEValueSettingsImplem(double maximum, double minimum, @Nullable Double minimumIncrem) {
			mMaximum = maximum;
			mMinimum = minimum;
			mMinimumIncrem = minimumIncrem;
		}

		@NonNull
		@Override
		public FEControlValueType getFEControlValueType() {
			// Every instance reports INDOOR_BIKE_SIM_SETTINGS, whichever of the four ranges it
			// holds.
			return FEControlValueType.INDOOR_BIKE_SIM_SETTINGS;
		}

		@Override
		public double getMaximum() {
			return mMaximum;
		}

		@Override
		public double getMinimum() {
			return mMinimum;
		}

		@Nullable
		@Override
		public Double getMinimumIncrement() {
			return mMinimumIncrem;
		}
    }
    
    /**
     * Splits the indoor-bike settings packet into four separate ranges at construction time:
     * rolling resistance, wind coefficient, grade and wind speed.
     */
    private class FEIndoorBikeValueSettingsImplem implements FEControlIndoorBikeValueSettings {
    	
    	@NonNull
		private final FEValueSettingsImplem mCRR;
    	@NonNull
		private final FEValueSettingsImplem mCW;
    	@NonNull
		private final FEValueSettingsImplem mGrade;
    	@NonNull
		private final FEValueSettingsImplem mWindSpeed;

		public FEIndoorBikeValueSettingsImplem(@NonNull GCCCPR_GetIndoorBikeValueSettingsPacket refPkt) {
    		mCRR = new FEValueSettingsImplem(refPkt.getMaximumCoeffRollResSetting(), refPkt.getMinimumCoeffRollResSetting(), null);
    		mCW = new FEValueSettingsImplem(refPkt.getMaximumCoeffWindSetting(), refPkt.getMinimumCoeffWindSetting(), null);
    		// Grade and wind speed carry a minimum increment from the packet, unlike the two
    		// coefficients.
    		mGrade = new FEValueSettingsImplem(refPkt.getMaximumGradeSetting(), refPkt.getMinimumGradeSetting(), refPkt.getMinimumGradeIncrement());
    		mWindSpeed = new FEValueSettingsImplem(refPkt.getMaximumWindSpeedSetting(), refPkt.getMinimumWindSpeedSetting(), refPkt.getMinimumWindSpeedIncrement());
    	}

		@Override
		public FEControlValueSettings getCRRSettings() {
			return mCRR;
		}

		@Override
		public FEControlValueSettings getCWSettings() {
			return mCW;
		}

		@Override
		public FEControlValueSettings getGradeSettings() {
			return mGrade;
		}

		@Override
		public FEControlValueSettings getWindSpeedSettings() {
			return mWindSpeed;
		}
    }
}
