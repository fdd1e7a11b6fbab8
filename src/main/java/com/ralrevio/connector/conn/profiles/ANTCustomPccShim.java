/*
 * Keeps a set of bike data types that the connected shim device should resend, and advertises that
 * set back to the device. Each device-specific page is decoded, and its type clears the matching
 * entries and restarts a Handler timer. That timer re-adds the entries once the page has not been
 * seen for its stale time. After each update, and only when the rate reducer allows, the set is
 * encoded into a slave-status payload for setBroadcastData. The decoded page is then passed to the
 * subclass, and the set is shared with the timer runnables under a lock on its holder.
 */
package com.ralrevio.connector.conn.profiles;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.RateReducer;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim.ANTDataPageShimType;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses only supply onANTDataPageShim; the stale-set bookkeeping is private and is driven
 * through onANTDataPageDeviceSpecific and the timers it posts.
 */
public abstract class ANTCustomPccShim extends ANTCustomPcc {
    
    @NonNull
    private static final Logger L = new Logger("ANTCustomPccShim");
    
    /**
     * Request BatteryLevel if not seen within STALE_TIME.
     */
    private final static long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Request SystemStatus if not seen within STALE_TIME.
     */
    private final static long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);
    
    /**
     * Request SpeedsCurrent if not seen within STALE_TIME.
     */
    private final static long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Request SpeedsMax if not seen within STALE_TIME.
     */
    private final static long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);

    /**
     * Request GearShiftingAdjustment if not seen within STALE_TIME.
     */
    private final static long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);

    /**
     * Request SuspensionPosition if not seen within STALE_TIME.
     */
    private final static long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    //------------------------------------------------------------------------------------------
    // Parent
    //------------------------------------------------------------------------------------------
    
    public interface Parent {
        
    }

    /**
     * Throttles how often the stale set is re-encoded into broadcast data; pages that arrive while
     * it reports tooSoon still update the set but leave the broadcast unchanged.
     */
    @NonNull
    private final RateReducer mBroadcastRateReducer = new RateReducer(800);
    
    public ANTCustomPccShim(@NonNull ANTConnectionParams cp, @NonNull AntPluginPcc.IDeviceStateChangeReceiver receiver) {
        super(receiver, ANTChannelCfg.fromANTConnectionParams(cp), cp.getName());

        // Every tracked type starts stale, so the first broadcast asks for all thirteen until
        // their pages arrive; ML is already set here because field initializers run before the
        // constructor body.
        ML.staleBikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
        ML.staleBikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
    }

    /**
     * Called for every successfully decoded page, whatever its type, after the stale set and
     * broadcast data have been updated and outside the lock.
     */
    protected abstract void onANTDataPageShim(@NonNull ANTDataPageShim shim);
    
    /**
     * Holds the state that must be read or changed only while synchronized on this holder, because
     * both the page callback and the timer runnables change it.
     */
    private static class MustLock {
        @NonNull
        final Set<BikeDataType> staleBikeDataTypes = EnumSet.noneOf(BikeDataType.class);
    }
    
    @NonNull
    private final MustLock ML = new MustLock();
    
    //------------------------------------------------------------------------------------------
    // ANTCustomPcc
    //------------------------------------------------------------------------------------------

    @Override
    protected void onANTDataPageDeviceSpecific(@NonNull byte[] payload) {
        // A null result means the payload could not be turned into a shim page; it is logged and
        // dropped, leaving the stale set, the timers and the broadcast untouched.
        ANTDataPageShim shim = ANTDataPageShim.create(payload);
        if (shim == null) {
            L.e("onANTDataPageDeviceSpecific create FAILED");
            return;
        }

        ANTDataPageShimType antDataPageShimType = shim.getANTDataPageShimType();
        
        // Stays null unless the rate reducer lets this page refresh the broadcast.
        byte[] broadcastData = null;
        Handler thread = getThread();
        
        synchronized (ML) {
            switch (antDataPageShimType) {
                // One gear adjustment page refreshes current, min and max adjustment for both
                // derailleurs, so a single timer covers all six entries.
                case GEAR_SHIFTING_ADJUSTMENT:
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_CURRENT);

                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MIN);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MIN);

                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MAX);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MAX);
                    
                    // Removing before posting keeps at most one pending copy of each runnable and
                    // pushes its deadline back on every receipt; pages at 0 and 30 minutes make it
                    // fire at 90 minutes, not 60.
                    thread.removeCallbacks(mGearShiftingAdjustmentDataRequiredRunnable);
                    thread.postDelayed(mGearShiftingAdjustmentDataRequiredRunnable, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
                    break;
                case BIKE_STATUS:
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_MAX);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_SPEEDS_MAX);
                    
                    thread.removeCallbacks(mSpeedsMaxDataRequiredRunnable);
                    thread.postDelayed(mSpeedsMaxDataRequiredRunnable, SPEEDS_MAX_STALE_TIME_MS);
                    break;
                // This one page type clears three groups with separate timers; if it stops
                // arriving, current speeds go stale after 5 seconds, system status after 1 minute
                // and battery after 10 minutes.
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_CURRENT);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_SPEEDS_CURRENT);
                    
                    thread.removeCallbacks(mSpeedsCurrentDataRequiredRunnable);
                    thread.postDelayed(mSpeedsCurrentDataRequiredRunnable, CURRENT_SPEEDS_STALE_TIME_MS);
                    
                    ML.staleBikeDataTypes.remove(BikeDataType.BATTERY_INDICATOR);
                    
                    thread.removeCallbacks(mBatteryLevelDataRequiredRunnable);
                    thread.postDelayed(mBatteryLevelDataRequiredRunnable, BATTERY_LEVEL_STALE_TIME_MS);
                    
                    ML.staleBikeDataTypes.remove(BikeDataType.SYSTEM_STATUS);
                    
                    thread.removeCallbacks(mSystemStatusDataRequiredRunnable);
                    thread.postDelayed(mSystemStatusDataRequiredRunnable, SYSTEM_STATUS_STALE_TIME_MS);
                    break;
                case SUSPENSION_STATUS:
                    ML.staleBikeDataTypes.remove(BikeDataType.SUSPENSION_POSITION);
                    
                    thread.removeCallbacks(mSuspensionStatusDataRequiredRunnable);
                    thread.postDelayed(mSuspensionStatusDataRequiredRunnable, SUSPENSION_POSITION_STALE_TIME_MS);
                    break;
                // Other page types change no stale entries but still reach the broadcast step and
                // the subclass.
                default:
                    break;
            }
            
            // Encoding inside the lock gives a consistent snapshot of the set while the runnables
            // may be adding to it.
            if (!mBroadcastRateReducer.tooSoon()) {
                broadcastData = ANTDataPageShimAntSlaveStatus.encodePayload(ML.staleBikeDataTypes);                
            }
        }
        
        // setBroadcastData runs outside the lock, so only the encoded bytes leave this class, not
        // the shared set.
        if (broadcastData != null) {
            setBroadcastData(broadcastData);
        }
        
        onANTDataPageShim(shim);
    }

    //------------------------------------------------------------------------------------------
    // Send required BikeDataType messages to bike if they go stale.
    //------------------------------------------------------------------------------------------

    @NonNull
    private final Runnable mBatteryLevelDataRequiredRunnable = new Runnable() {
        // Runs on the Handler 10 minutes after the last battery page; it re-adds the type but does
        // not reschedule itself, so the type stays stale until that page arrives again.
        @Override
        public void run() {
            L.v("run requesting BatteryLevelData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);   
            }
        }
    };

    /**
     * Fires 5 seconds after the last battery-and-speeds page, the shortest stale time, so current
     * gear counts are the first data re-requested when those pages stop.
     */
    @NonNull
    private final Runnable mSpeedsCurrentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsCurrentData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);   
                ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
            }
        }
    };

    /**
     * Re-adds both maximum speed counts an hour after the last bike status page.
     */
    @NonNull
    private final Runnable mSpeedsMaxDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsMaxData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);   
                ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
            }
        }
    };

    /**
     * Re-adds system status one minute after the last battery-and-speeds page.
     */
    @NonNull
    private final Runnable mSystemStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SystemStatusData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.SYSTEM_STATUS);   
            }
        }
    };

    /**
     * Re-adds all six adjustment entries together, matching the six that one gear adjustment page
     * clears.
     */
    @NonNull
    private final Runnable mGearShiftingAdjustmentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting GearShiftingAdjustmentData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);   
                ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);   
                ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);   
                ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
            }
        }
    };

    /**
     * Re-adds suspension position one minute after the last suspension status page.
     */
    @NonNull
    private final Runnable mSuspensionStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SuspensionStatusData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);   
            }
        }
    };

}
