/*
 * Collects device identity strings from incoming packets, stores each in a Prefs file named after
 * the product, and posts each stored value to listeners on mCallbackHandler. getDeviceInfo reads
 * directly from that store, so it returns the last value saved, including values saved during
 * earlier connections. On connection the helper registers the DeviceInfo capability and asks for
 * the hardware revision. sendReadDeviceInfo queues BTLE characteristic reads only when a
 * BTLEDevice was supplied, and the values come back later as packets through processPacket. Serial
 * numbers pass through getCorrectedSerialNumber, which for some products needs the hardware
 * revision packet cached in ML.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.WahooProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Responsible for caching and propagating DeviceInfo to those interested.
 */
public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

    @NonNull
    private static final Logger L = new Logger("DeviceInfo_Helper");

    /**
     * One Prefs file per product name. Each Type is stored under its enum name, so helpers built
     * with the same product name share their values.
     */
    @NonNull
    private final Prefs mPrefs;

    /**
     * Null when the three-argument constructor is used. In that case sendReadDeviceInfo always
     * returns false.
     */
    @Nullable
    private final BTLEDevice mBTLEDevice;

    @NonNull
    private final CopyOnWriteArraySet<Listener> mDeviceInfoListeners =
            new CopyOnWriteArraySet<Listener>();

    /**
     * Holds the most recent hardware revision packet. processPacket writes it and
     * getCorrectedSerialNumber reads it, both inside synchronized (ML).
     */
    private class MustLock {
        @Nullable
        HardwareRevisionPacket hardwareRevisionPacket;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public DeviceInfo_Helper(@NonNull Context context, @NonNull String productName,
            @NonNull Observer observer) {
        this(context, productName, observer, null);
    }

    public DeviceInfo_Helper(@NonNull Context context, @NonNull String productName,
            @NonNull Observer observer, @Nullable BTLEDevice btleDevice) {
        super(observer);
        mPrefs = new Prefs(context, "DeviceInfo_Helper-" + productName);
        mBTLEDevice = btleDevice;
    }

    //
    // DeviceInfo
    //

    @Override
    @Nullable
    public String getDeviceInfo(@NonNull Type deviceInfoType) {
        // The key is the enum name, the same key that save writes under.
        String key = deviceInfoType.name();
        return mPrefs.getString(key);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mDeviceInfoListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mDeviceInfoListeners.remove(listener);
    }

    @Override
    public boolean sendReadDeviceInfo(@NonNull Type deviceInfoType) {
        if (mBTLEDevice == null)
            return false;

        BTLECharacteristic.Type btleCharacteristicType = getCharType(deviceInfoType);
        // SYSTEM_ID has no characteristic mapping, so a read of it returns false. A true result
        // means only that queueRead reported success; the value itself arrives later as a packet.
        if (btleCharacteristicType != null) {
            return mBTLEDevice.queueRead(btleCharacteristicType).success();
        } else {
            return false;
        }
    }

    //
    // START - super must override
    //

    @Override
    protected void clearListeners() {
        mDeviceInfoListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.DeviceInfo);

        // The hardware revision is requested on connect because getCorrectedSerialNumber needs it
        // for component ids 1 and 16. The result of the request is ignored.
        sendReadDeviceInfo(Type.HARDWARE_REVISION);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case DeviceNamePacket: {
                DeviceNamePacket dnp = (DeviceNamePacket) packet;
                save(Type.DEVICE_NAME, dnp.getDeviceName());
                break;
            }
            case FirmwareRevisionPacket: {
                FirmwareRevisionPacket frp = (FirmwareRevisionPacket) packet;
                save(Type.FIRMWARE_REVISION, frp.getFirmwareRevisionName());
                break;
            }
            case HardwareRevisionPacket: {
                final HardwareRevisionPacket hrp = (HardwareRevisionPacket) packet;
                save(Type.HARDWARE_REVISION, hrp.getHardwareRevision());
                // The packet is cached after saving so that a later serial-number packet can be
                // corrected against its revision.
                synchronized (ML) {
                    ML.hardwareRevisionPacket = hrp;
                }
                break;
            }
            case ManufacturerNamePacket: {
                ManufacturerNamePacket mnp = (ManufacturerNamePacket) packet;
                save(Type.MANUFACTURER_NAME, mnp.getManufacturerName());
                break;
            }
            case ModelNumberPacket: {
                ModelNumberPacket mnp = (ModelNumberPacket) packet;
                save(Type.MODEL_NUMBER, mnp.getModelNumber());
                break;
            }
            case SerialNumberPacket: {
                SerialNumberPacket snp = (SerialNumberPacket) packet;
                String serialNumber = getCorrectedSerialNumber(snp);
                // A null result means the serial cannot be corrected yet, either because the
                // product is unmapped or because no hardware revision has arrived. Nothing is
                // saved or notified in that case.
                if (serialNumber != null) {
                    save(Type.SERIAL_NUMBER, serialNumber);
                }
                break;
            }
            case SoftwareRevisionPacket: {
                SoftwareRevisionPacket srp = (SoftwareRevisionPacket) packet;
                save(Type.SOFTWARE_REVISION, srp.getSoftwareRevision());
                break;
            }
            case SystemIdPacket: {
                SystemIdPacket srp = (SystemIdPacket) packet;
                // new String(byte[]) decodes the system id with the platform default charset.
                String systemId = new String(srp.getSystemId());
                save(Type.SYSTEM_ID, systemId);
                break;
            }
            case ANTManufacturerIdentificationPacket: {
                final ANTManufacturerIdentificationPacket permp =
                        (ANTManufacturerIdentificationPacket) packet;
                // ANT values are turned into text and saved under the same types that BTLE packets
                // use, so the last packet of either kind wins.
                save(Type.MODEL_NUMBER, "" + permp.getModelNumber());
                save(Type.HARDWARE_REVISION, "" + permp.getHardwareRevision());
                save(Type.MANUFACTURER_NAME, permp.getAntPlusManufacturer().getKey());
                break;
            }
        }
    }

    //
    // END - super must override
    //

    @Nullable
    private String getCorrectedSerialNumber(@NonNull SerialNumberPacket serialNumberPacket) {

        // The product type is mapped to a component id. An unmapped product gives null, and then
        // no serial is saved.
        Integer componentId = WahooProductType.fromProductType(getObserver().getProductType());
        if (componentId == null)
            return null;

        // For example, with component 1 and hardware revision "5", serial "ABC" becomes "01ABC",
        // and with component 16 it becomes "16ABC". With revision "DX" or "1" to "4", the serial
        // stays "ABC".
        if (componentId == 1 || componentId == 16) {
            // Depends on the hardware revision; unknown until it has been received
            synchronized (ML) {
                if (ML.hardwareRevisionPacket != null) {
                    String hardwareRevStr = ML.hardwareRevisionPacket.getHardwareRevision();
                    if (hardwareRevStr.equals("DX") || hardwareRevStr.equals("1") ||
                            hardwareRevStr.equals("2") || hardwareRevStr.equals("3") ||
                            hardwareRevStr.equals("4")) {

                        return serialNumberPacket.getSerialNumber();

                    } else {

                        // Must prepend '01' or '16'
                        String strPrefix = "16";
                        if (componentId == 1) {
                            strPrefix = "01";
                        }

                        return strPrefix + serialNumberPacket.getSerialNumber();
                    }
                } else {
                    // A serial that arrives before any hardware revision is dropped. It is stored
                    // only if another serial packet comes after the revision.
                    return null;
                }
            }
        } else {
            // Ids of 32 or higher are prepended to the serial number
            if (componentId >= 32) {
                // For example, component 40 with serial "123" gives "40123". Ids below 32, other
                // than 1 and 16, keep the serial unchanged.
                return Integer.toString(componentId.intValue()) +
                        serialNumberPacket.getSerialNumber();
            } else {
                return serialNumberPacket.getSerialNumber();
            }
        }
    }

    //
    // Notifications
    //

    private void notifyDeviceInfoData(@NonNull final Type type, @NonNull final String value) {
        L.v("notifyDeviceInfoData", type, value);
        if (mDeviceInfoListeners.isEmpty())
            return;

        // Listeners run on the callback handler's thread rather than the packet thread.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mDeviceInfoListeners) {
                    listener.onDeviceInfo(type, value);
                }
            }
        });

    }

    /**
     * This handles propagation to save and notify
     *
     * @param type  caller type
     * @param value caller value
     */
    private void save(@Nullable Type type, @Nullable String value) {
        // A null type or value is ignored, with nothing stored or notified. Otherwise every packet
        // is stored and notified, even when the value is unchanged.
        if (type != null && value != null) {
            String key = type.name();
            mPrefs.putString(key, value);

            // The value is stored before notifying, so a listener that calls getDeviceInfo sees
            // the new value.
            notifyDeviceInfoData(type, value);
        }
    }

    @Nullable
    private static BTLECharacteristic.Type getCharType(@NonNull Type deviceInfoType) {
        switch (deviceInfoType) {
            case DEVICE_NAME:
                return BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
            case FIRMWARE_REVISION:
                return BTLECharacteristic.Type.DEVICE_FIRMWARE_REV;
            case HARDWARE_REVISION:
                return BTLECharacteristic.Type.DEVICE_HARDWARE_REV;
            case MANUFACTURER_NAME:
                return BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME;
            case MODEL_NUMBER:
                return BTLECharacteristic.Type.DEVICE_MODEL_NUMBER;
            case SOFTWARE_REVISION:
                return BTLECharacteristic.Type.DEVICE_SOFTWARE_REV;
            case SERIAL_NUMBER:
                return BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER;
            case SYSTEM_ID:
                return null;
            default:
                // Any Type constant not listed above logs an assertion and maps to no
                // characteristic.
                Logger.assert_(deviceInfoType.name());
                return null;
        }
    }
}
