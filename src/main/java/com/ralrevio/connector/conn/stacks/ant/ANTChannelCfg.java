/*
 * Immutable set of parameters for an ANT channel: network type, frequency, channel ID, message
 * period, channel type, search proximity, a background flag and an optional low-priority search
 * timeout. The constructor is private, so instances come only from the static creators. The three
 * discovery creators build background bidirectional-slave configs whose channel ID fields are all
 * zero, with a caller-chosen proximity and no low-priority timeout. fromANTConnectionParams builds
 * a foreground config for one device. It copies the channel ID fields and network type from the
 * params and looks up frequency and period by sensor type.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

public class ANTChannelCfg {

    private static final @NonNull String TAG = "ANTChannelCfg";

    @NonNull
    private final ANTNetworkType mANTNetworkType;

    private final int mFrequency;
    
    @NonNull
    private final ChannelId mChannelId;
    
    private final int mMessagePeriod;
    
    @NonNull
    private final ChannelType mChannelType;
    
    /**
     * Holds the searchProximity argument: the caller's value for discovery configs, 0 for configs
     * built from connection params.
     */
    private final int mProximity;
    
    private final boolean mIsBackground;    // Background scanning enabled

    /**
     * Null for every discovery config; TEN_SECONDS for every config built from connection params.
     */
    @Nullable
    private final LowPrioritySearchTimeout mLowPrioritySearchTimeout;

    private ANTChannelCfg(
            final @NonNull ANTNetworkType antNetworkType,
            final int frequency,
            final @NonNull ChannelId channelId,
            final int messagePeriod,
            final @NonNull ChannelType channelType,
            final int searchProximity,
            final boolean isBackground,
            final @Nullable LowPrioritySearchTimeout lowPrioritySearchTimeout) {
        
        mANTNetworkType = antNetworkType;
        mFrequency = frequency;
        mChannelId = channelId;
        mMessagePeriod = messagePeriod;
        mChannelType = channelType;
        mProximity = searchProximity;
        mIsBackground = isBackground;
        mLowPrioritySearchTimeout = lowPrioritySearchTimeout;
    }


    @NonNull
    public ANTNetworkType getANTNetworkType() {
        return mANTNetworkType;
    }

    @NonNull
    public ChannelId getChannelId() {
        return mChannelId;
    }

    @NonNull
    public ChannelType getChannelType() {
        return mChannelType;
    }

    /**
     * Read from the channel ID rather than stored, so discovery configs report 0.
     */
    public int getDeviceType() {
        return mChannelId.getDeviceType();
    }

    public int getFrequency() {
        return mFrequency;
    }

    @Nullable
    public LowPrioritySearchTimeout getLowPrioritySearchTimeout() {
        return mLowPrioritySearchTimeout;
    }

    public int getMessagePeriod() {
        return mMessagePeriod;
    }

    public int getProximity() {
        return mProximity;
    }

    public boolean isBackground() {
        return mIsBackground;
    }

    @Override
    public String toString() {
        // A null timeout is printed as the text null by string concatenation.
        return "ANTChannelCfg [" + 
               mANTNetworkType + " f=" + mFrequency + " ch=" + mChannelId + " per=" + mMessagePeriod + " " + 
               mChannelType + " prox=" + mProximity +  " bg=" + mIsBackground + " " + mLowPrioritySearchTimeout + "]";
    }

    //
    // Static creators
    //

    @NonNull
    public static ANTChannelCfg createDiscoveryAntPioneer(int searchProximity) {
        // Frequency 47 and period 5416 equal what getFrequency and getPeriod return for
        // ANT_PIONEER_PM_L. The ANT_PIONEER_PM_R period is 5461, so a per-device channel of that
        // type differs from this discovery channel in period.
        final ChannelId channelId = new ChannelId(0, 0, 0);
        return new ANTChannelCfg(ANTNetworkType.PIONEER, 47, channelId, 5416, ChannelType.BIDIRECTIONAL_SLAVE, searchProximity, true, null);
    }
    
    @NonNull
    public static ANTChannelCfg createDiscoveryAntPlus(int searchProximity) {
        final ChannelId channelId = new ChannelId(0, 0, 0);
        // Shares frequency 57 with most per-device entries. Period 8192 is the value getPeriod
        // gives three ANTPLUS_ types and its fallback.
        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, 57, channelId, 8192, ChannelType.BIDIRECTIONAL_SLAVE, searchProximity, true, null);
    }
    
    @NonNull
    public static ANTChannelCfg createDiscoveryShim(int searchProximity) {
        final ChannelId channelId = new ChannelId(0, 0, 0);
        // Frequency 57 and period 8198 match the SHIMANO_DI2 entries in getFrequency and
        // getPeriod.
        return new ANTChannelCfg(ANTNetworkType.SHIMANO, 57, channelId, 8198, ChannelType.BIDIRECTIONAL_SLAVE, searchProximity, true, null);
    }

    @NonNull
    public static ANTChannelCfg fromANTConnectionParams(@NonNull ANTConnectionParams connectionParams) {

        final int deviceType = connectionParams.getDeviceType();
        final int deviceNumber = connectionParams.getDeviceNumber();
        final int transmissionType = connectionParams.getTransmissionType();
        
        // ChannelId takes device number, device type, then transmission type, which is not the
        // order the values are read above. Keep that argument order when editing.
        final ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);
        
        final ANTSensorType antSensorType = connectionParams.getANTSensorType();

        final int frequency = getFrequency(antSensorType);
        
        final int messagePeriod = getPeriod(antSensorType);

        final ANTNetworkType antNetworkType = connectionParams.getANTNetworkType();

        // Per-device channels are never background, use proximity 0 and always get a ten-second
        // low-priority search timeout.
        return new ANTChannelCfg(antNetworkType, frequency, channelId, messagePeriod, ChannelType.BIDIRECTIONAL_SLAVE, 0, false, LowPrioritySearchTimeout.TEN_SECONDS);
    }
    
    private static int getFrequency(@NonNull ANTSensorType antSensorType) {
        // Only the two ANT_PIONEER_PM_ types get 0x2F; every other listed type, and the fallback,
        // gets 0x39. For example, ANTPLUS_HEART_RATE returns 0x39.
        switch (antSensorType) {
        
        case SHIMANO_DI2:
            return 0x39;		// 57
            
        case ANT_PIONEER_PM_L:
            return 0x2F;        // 47
            
        case ANT_PIONEER_PM_R:
            return 0x2F;        // 47

            
        case ANTPLUS_BIKE_CADENCE:
        case ANTPLUS_BIKE_POWER:
        case ANTPLUS_BIKE_SPEED:
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
        case ANTPLUS_HEART_RATE:
        case ANTPLUS_STRIDE:
        case ANTPLUS_MUSCLE_OXYGEN:
        case ANTPLUS_SHIFTING:
        case ANTPLUS_TYRE_PRESSURE:
        case ANTPLUS_FITNESS_EQUIPMENT:
            return 0x39;		// 57
            
        default:
            // Logger.assert_ receives the unmatched type. If that call returns, the frequency
            // falls back to 0x39.
            Logger.assert_(antSensorType);
            return 0x39;		// 57
        }
     }
       
    private static int getPeriod(@NonNull ANTSensorType antSensorType) {
        // Each listed type maps to a fixed period. For example, ANTPLUS_HEART_RATE gives 16140 and
        // ANTPLUS_TYRE_PRESSURE gives 65535. The two ANT_PIONEER_PM_ sides differ here (5416 and
        // 5461) even though getFrequency gives both 0x2F.
        switch (antSensorType) {
        case SHIMANO_DI2:
            return 8198;   
            
        case ANT_PIONEER_PM_L:
            return 5416;    // 0x152A
            
        case ANT_PIONEER_PM_R:
            return 5461;    // 0x1555
            
        case ANTPLUS_BIKE_CADENCE:          // 8102 0x1FA6
            return 8102;   
            
        case ANTPLUS_BIKE_POWER:	        // Power  8182 0x1FF6
            return 8182;   
            
        case ANTPLUS_BIKE_SPEED:	        // Speed  8118 0x1FB6
            return 8118;    
            
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:           // Speed+Cadence 8086 0x1F96
            return 8086;   
            
        case ANTPLUS_HEART_RATE:            // 16140 0x3F0C Heartrate
            return 16140;   
            
        case ANTPLUS_STRIDE:                // 8134 0x1FC6 Stride
            return 8134;   
            
        case ANTPLUS_MUSCLE_OXYGEN:		    // 8192 0x2000
        case ANTPLUS_SHIFTING:			    // 8192 0x2000
        case ANTPLUS_FITNESS_EQUIPMENT:		// 8192 0x2000
            return 8192;   
            
        case ANTPLUS_TYRE_PRESSURE:		    // 65535 0xFFFF
            return 65535;   
            
        default:
            // After Logger.assert_ returns for an unmatched type, the period falls back to 8192,
            // the same period the ANT_PLUS discovery config uses.
            Logger.assert_(antSensorType);
            return 8192;
        }
    }

}
