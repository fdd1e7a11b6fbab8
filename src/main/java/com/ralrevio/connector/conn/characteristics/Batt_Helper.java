/*
 * Turns battery packets from a connected sensor into two kinds of cached readings, a raw
 * percentage and a coarse GOOD, LOW or CRITICAL level, and pushes each kind to its own listener
 * set. processPacket dispatches on the packet type and picks a percent-to-level threshold table
 * from the product type the observer reports. Results go through the two onNewData overloads,
 * which register the matching capability, store the reading under the mustLock monitor and post
 * listener callbacks to mCallbackHandler. Product-type flags are worked out on first use and
 * cached in that same locked holder. sendReadBatteryData queues characteristic reads on the GATT
 * client, when one was supplied.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is used to help implement the Battery capability.
 */
public class Batt_Helper extends CharacteristicHelper implements Battery, BatteryPercent {

    private static final Logger logger = new Logger("Batt_Helper");

    /**
     * Thresholds for the default table: 51 and above is GOOD, 11 to 50 is LOW, 1 to 10 is
     * CRITICAL, and anything below 1 has no level.
     */
    private static final int MIN_LEVEL_GOOD = 51;
    private static final int MIN_LEVEL_LOW = 11;
    private static final int MIN_LEVEL_CRITICAL = 1;

    /**
     * Mutable state shared by packet processing and the getters, read and written only inside
     * synchronized (mustLock). Each Boolean flag is null until first queried and then keeps its
     * cached product-type answer for the life of this helper.
     */
    private static class MustLock {

        Boolean isWallPowered;
        Boolean isShimano;
        Boolean isStages;

        BatteryPercent.Data batteryPercentData;
        Battery.Data batteryLevelData;

        Boolean isBatteryPercentPermitted;
    }

    /**
     * Immutable snapshot of one percentage reading, stamped with the time of the packet it came
     * from.
     */
    private static class BatteryPercentData extends CapabilityData implements BatteryPercent.Data {

        final int mBatteryPercent;

        BatteryPercentData(long timeMs, int percent) {
            super(timeMs);
            mBatteryPercent = percent;
        }

        @Override
        public int getBatteryPercent() {
            return this.mBatteryPercent;
        }

        @Override
        public String toString() {
            return "BatteryPercentData [" + this.mBatteryPercent + "]";
        }
    }

    /**
     * Immutable level reading for a sensor treated as one component.
     */
    private static class BatteryData extends CapabilityData implements Battery.Data {

        @NonNull
        final ReadOnlyMap<SensorComponent, Battery.BatteryLevel> mBatteryLevels;

        BatteryData(long timeMs, @NonNull Battery.BatteryLevel level) {
            super(timeMs);
            Map<SensorComponent, Battery.BatteryLevel> map = new HashMap<SensorComponent, Battery.BatteryLevel>();
            // Only the single-component key is ever stored, so getBatteryLevels and
            // getSensorComponents describe a one-entry map, which matches getBatteryCount
            // returning 1.
            map.put(SensorComponent.SINGLE_COMPONENT_SYSTEM, level);
            mBatteryLevels = new ReadOnlyHashMap<SensorComponent, Battery.BatteryLevel>(map);
        }

        @NonNull
        @Override
        public Battery.BatteryLevel getBatteryLevel() {
            Battery.BatteryLevel level = mBatteryLevels.get(SensorComponent.SINGLE_COMPONENT_SYSTEM);
            // The UNKNOWN fallback keeps the NonNull contract if the key were missing, although
            // the constructor always puts it.
            return (level == null) ? Battery.BatteryLevel.UNKNOWN : level;
        }

        @Nullable
        @Override
        public Battery.BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent) {
            return mBatteryLevels.get(sensorComponent);
        }

        @NonNull
        @Override
        public ReadOnlyMap<SensorComponent, Battery.BatteryLevel> getBatteryLevels() {
            return mBatteryLevels;
        }

        @NonNull
        @Override
        public Battery.BatteryLevel getLowestBatteryLevel() {
            // With a single component, the lowest level is simply that component's level.
            return getBatteryLevel();
        }

        @NonNull
        @Override
        public ReadOnlyArray<SensorComponent> getSensorComponents() {
            return mBatteryLevels.keys();
        }

        @Override
        public String toString() {
            return "BatteryData [" + mBatteryLevels + "]";
        }

        @Override
        public int getBatteryCount() {
            return 1;
        }

        @Nullable
        @Override
        public Float getLowestBatteryVoltage() {
            // These readings carry no voltage.
            return null;
        }
    }

    /**
     * Null when built through the one-argument constructor; sendReadBatteryData then returns false
     * and queues nothing.
     */
    @Nullable
    private final BTLEGattSM mBtleGatt;

    /**
     * Copy-on-write sets let listeners be added or removed while a posted callback is iterating,
     * and each iteration works on a snapshot instead of failing with a
     * ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArraySet<BatteryPercent.Listener> mPercentListeners = new CopyOnWriteArraySet<BatteryPercent.Listener>();

    @NonNull
    private final CopyOnWriteArraySet<Battery.Listener> mLevelListeners = new CopyOnWriteArraySet<Battery.Listener>();

    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * @param observer       CharacteristicHelper.Observer
     * @param btleGattClient BTLEGattSM - used to queue reads.
     */
    public Batt_Helper(@NonNull CharacteristicHelper.Observer observer, @Nullable BTLEGattSM btleGattClient) {
        super(observer);
        mBtleGatt = btleGattClient;
    }

    /**
     * @param observer CharacteristicHelper.Observer
     */
    public Batt_Helper(@NonNull CharacteristicHelper.Observer observer) {
        this(observer, null);
    }

    @Override
    public void addListener(@NonNull Battery.Listener listener) {
        mLevelListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull BatteryPercent.Listener listener) {
        mPercentListeners.add(listener);
    }

    /**
     * Returns the last Battery.Data or null if no data has been received.
     *
     * @return Battery.Data
     */
    @Override
    public Battery.Data getBatteryData() {
        synchronized (mustLock) {
            return mustLock.batteryLevelData;
        }
    }

    /**
     * Returns the last BatteryPercent.Data or null if no data has been received.
     *
     * @return BatteryPercent.Data
     */
    @Override
    public BatteryPercent.Data getBatteryPercentData() {
        synchronized (mustLock) {
            return mustLock.batteryPercentData;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Wall-powered products drop every battery packet, so onNewData never runs and no battery
        // capability is registered for them.
        if (isWallPowered()) {
            return;
        }

        switch (packet.getType()) {
            case BatteryLevelPacket:
                // When isStages() is true this packet type is ignored entirely, and levels come
                // only from LevelStatePacket and BatteryPercentPacket.
                if (!isStages()) {
                    BatteryLevelPacket levelPacket = (BatteryLevelPacket) packet;
                    int percent = levelPacket.getBatteryLevel();

                    // -1 means the level is unknown
                    if (percent != -1) {
                        // Percent readings from this packet type reach listeners only for the
                        // single product type that isBatteryPercentPermitted accepts; other
                        // products still receive the derived level.
                        if (isBatteryPercentPermitted()) {
                            onNewData(new BatteryPercentData(packet.getTimeMs(), percent));
                        }
                    }

                    // The value -1 still reaches this call, falls below MIN_LEVEL_CRITICAL and
                    // yields null with an error log, so no level is sent. For example, 42 gives
                    // LOW and 51 gives GOOD.
                    BatteryLevel level = convertBatteryPercentToLevel(percent);
                    if (level != null) {
                        onNewData(new BatteryData(packet.getTimeMs(), level));
                    }
                }
                break;

            case BatteryStatePacket:
                BatteryStatePacket statePacket = (BatteryStatePacket) packet;
                // The packet is itself accepted by one of the onNewData overloads, so it is stored
                // and sent to listeners unchanged.
                onNewData(statePacket);
                break;

            case LevelStatePacket:

                LevelStatePacket lsPacket = (LevelStatePacket) packet;
                int percent = lsPacket.getBatteryPercent();
                Battery.BatteryLevel levelState = null;
                // The same percent can map to different levels: 20 is GOOD under the table for
                // isStages() (above 15) but LOW under the default table (below 51).
                if (isStages()) {
                    levelState = convertBatteryPercentToLevelStages(percent);
                } else {
                    levelState = convertBatteryPercentToLevel(percent);
                }

                if (levelState != null) {
                    onNewData(new BatteryData(packet.getTimeMs(), levelState));
                }
                break;

            case BatteryPercentPacket:

                BatteryPercentPacket batteryPercentPacket = (BatteryPercentPacket) packet;

                int batteryPercent = batteryPercentPacket.getBatteryPercent();

                // Unlike BatteryLevelPacket, this percent is published for every product type and
                // without a -1 check, before the level is derived.
                onNewData(new BatteryPercentData(packet.getTimeMs(), batteryPercent));

                Battery.BatteryLevel batteryLevel = null;
                // The isStages() check is tried before isShimano(), so a product matching both
                // would use the first table. For example, 25 is GOOD under either of the two
                // product tables but LOW under the default table.
                if (isStages()) {
                    batteryLevel = convertBatteryPercentToLevelStages(batteryPercent);
                } else if (isShimano()) {
                    batteryLevel = convertBatteryPercentToLevelShimano(batteryPercent);
                } else {
                    batteryLevel = convertBatteryPercentToLevel(batteryPercent);
                }

                if (batteryLevel != null) {
                    onNewData(new BatteryData(packet.getTimeMs(), batteryLevel));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Battery.Listener listener) {
        mLevelListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull BatteryPercent.Listener listener) {
        mPercentListeners.remove(listener);
    }

    /**
     * Sends a request for the device to return its current Battery level data.
     *
     * @return boolean
     */
    @Override
    public boolean sendReadBatteryData() {
        // Without a GATT client no read can be queued, and the false result tells the caller that
        // no request went out.
        if (mBtleGatt == null) {
            logger.e("sendReadBatteryData no mBtleGatt");
            return false;
        }

        // The isStages() product type gets a single level-state read; every other product gets
        // three reads, queued in this order.
        if (isStages()) {
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
        } else {
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_LEVEL);
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_POWER_STATE);
        }

        return true;
    }

    @Override
    protected void clearListeners() {
        mLevelListeners.clear();
        mPercentListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
    }

    private boolean isBatteryPercentPermitted() {
        synchronized (mustLock) {
            if (mustLock.isBatteryPercentPermitted == null) {
                // The product type is fetched from the observer on the first call only, so a later
                // change of product type does not alter the cached answer.
                ProductType productType = getObserver().getProductType();
                mustLock.isBatteryPercentPermitted = productType == ProductType.WAHOO_TICKR_FIT;
            }
            return mustLock.isBatteryPercentPermitted;
        }
    }

    private boolean isShimano() {
        synchronized (mustLock) {
            if (mustLock.isShimano == null) {
                ProductType productType = getObserver().getProductType();

                if (productType == ProductType.SHIMANO_DI2) {
                    mustLock.isShimano = true;
                } else {
                    mustLock.isShimano = false;
                }
            }

            return mustLock.isShimano;
        }
    }

    private boolean isStages() {
        synchronized (mustLock) {
            if (mustLock.isStages == null) {
                ProductType productType = getObserver().getProductType();

                if (productType == ProductType.STAGES_POWER) {
                    mustLock.isStages = true;
                } else {
                    mustLock.isStages = false;
                }
            }

            return mustLock.isStages;
        }
    }

    private boolean isWallPowered() {
        synchronized (mustLock) {
            if (mustLock.isWallPowered == null) {
                ProductType productType = getObserver().getProductType();
                // Unlike the == comparisons in the other flag methods, this line calls a method on
                // productType, so getProductType must return non-null by the time the first packet
                // arrives.
                mustLock.isWallPowered = productType.isWallPowered();
            }

            return mustLock.isWallPowered;
        }
    }

    private void notifyBatteryLevelData(@NonNull final Battery.Data data) {
        logger.v("notifyBatteryLevelData", data);
        // With no listeners nothing is posted; a listener added after this check misses this
        // reading but can fetch it from getBatteryData.
        if (mLevelListeners.isEmpty()) {
            return;
        }
        // The loop runs later, when mCallbackHandler executes the posted Runnable, outside
        // mustLock, and it sees whatever listeners are registered at that time.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Battery.Listener listener : mLevelListeners) {
                    listener.onBatteryData(data);
                }
            }
        });
    }

    private void notifyBatteryPercentData(@NonNull final BatteryPercent.Data data) {
        logger.v("notifyBatteryPercentData", data);
        if (mPercentListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryPercent.Listener listener : mPercentListeners) {
                    listener.onBatteryPercentData(data);
                }
            }
        });
    }

    private void onNewData(@NonNull BatteryPercent.Data batteryPercentData) {
        // Called for every reading, so the capability is registered again each time data arrives,
        // not only on the first reading.
        registerCapability(Capability.CapabilityType.BatteryPercent);

        synchronized (mustLock) {
            // Storing and posting under one lock keeps the order of callbacks the same as the
            // order in which readings were stored, even when packets arrive on several threads.
            mustLock.batteryPercentData = batteryPercentData;
            notifyBatteryPercentData(mustLock.batteryPercentData);
        }
    }

    private void onNewData(@NonNull Battery.Data batteryLevelData) {
        registerCapability(Capability.CapabilityType.Battery);

        synchronized (mustLock) {
            mustLock.batteryLevelData = batteryLevelData;
            notifyBatteryLevelData(mustLock.batteryLevelData);
        }
    }

    /**
     * Examples: 51 gives GOOD, 50 gives LOW, 10 gives CRITICAL, and 0 or -1 gives null with an
     * error log.
     */
    @Nullable
    private static BatteryLevel convertBatteryPercentToLevel(int percent) {
        if (percent >= MIN_LEVEL_GOOD) {
            return BatteryLevel.GOOD;
        } else if (percent >= MIN_LEVEL_LOW) {
            return BatteryLevel.LOW;
        } else if (percent >= MIN_LEVEL_CRITICAL) {
            return BatteryLevel.CRITICAL;
        } else {
            logger.e("convertBatteryPercentToLevel invalid percent", percent);
            return null;
        }
    }

    @Nullable
    private static BatteryLevel convertBatteryPercentToLevelShimano(int percent) {
        // In this table 20 and above is GOOD, 6 to 19 is LOW, 1 to 5 is CRITICAL, and 0 or below
        // gives null.
        if (percent >= 20) {
            return BatteryLevel.GOOD;
        } else if (percent > 5) {
            return BatteryLevel.LOW;
        } else if (percent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            logger.e("convertBatteryPercentToLevelShimano invalid percent", percent);
            return null;
        }
    }

    @Nullable
    private static BatteryLevel convertBatteryPercentToLevelStages(int percent) {
        // In this table 16 and above is GOOD, 6 to 15 is LOW, 1 to 5 is CRITICAL, and 0 or below
        // gives null.
        if (percent > 15) {
            return BatteryLevel.GOOD;
        } else if (percent > 5) {
            return BatteryLevel.LOW;
        } else if (percent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            logger.e("convertBatteryPercentToLevelStages invalid percent", percent);
            return null;
        }
    }
}
