/*
 * Describes how to reach one Bluetooth LE sensor, keyed by its BluetoothDevice. The device address
 * forms the id, is the only value this class adds to the JSON form, and joins the superclass state
 * in equals and hashCode. The product type comes from the name when that resolves, otherwise from
 * the sensor type. It selects both the expected capabilities and the rule getAntId uses to pull a
 * number out of the name. The latest advertisement data sits behind a private lock object, written
 * by setAdvData and read by getBTLEAdvData. asANTConnectionParams chains getAntId, a sensor type
 * fix-up and an ANT type mapping, and gives null when any of them fails.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BTLEConnectionParams extends ConnectionParams {

    private static final String KEY_BLUETOOTHDEVICE = "bluetoothDevice";

    @NonNull
    private static final Logger logger = new Logger("BTLEConnectionParams");

    @NonNull
    private final BluetoothDevice mBluetoothDevice;

    /**
     * Holds the state that may only be read or written while synchronized on the lock instance;
     * advData stays null until setAdvData is first called.
     */
    private static class MustLock {
        @Nullable BTLEAdvData advData;
    }

    @NonNull
    private final MustLock lock = new MustLock();

    // ---------------------------------------------------------------------------------------------

    public BTLEConnectionParams(@Nullable String name, @NonNull BluetoothDevice bluetoothDevice,
                                @NonNull SensorType expectedSensorType) {
        super(NetworkType.BTLE, expectedSensorType, name);
        mBluetoothDevice = bluetoothDevice;
    }

    /**
     * Inverse of toJson: only the stored address string is read back for the device, and the
     * device object is rebuilt from it through the default adapter.
     */
    protected BTLEConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);
        String address = json.getString(KEY_BLUETOOTHDEVICE);
        if (address == null) address = "";
        mBluetoothDevice = BTAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public BTLEConnectionParams(@NonNull BluetoothDevice bluetoothDevice,
                                @NonNull SensorType expectedSensorType) {
        this(bluetoothDevice.getName(), bluetoothDevice, expectedSensorType);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;

        if (!super.equals(obj))
            return false;

        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // BTLEConnectionParams, even when both hold the same device.
        if (getClass() != obj.getClass())
            return false;

        BTLEConnectionParams other = (BTLEConnectionParams) obj;

        if (!mBluetoothDevice.equals(other.mBluetoothDevice))
            return false;

        return true;
    }

    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Nullable
    public BTLEAdvData getBTLEAdvData() {
        synchronized (lock) {
            return lock.advData;
        }
    }

    public void setAdvData(@NonNull BTLEAdvData advData) {
        logger.v("setAdvData", advData);
        synchronized (lock) {
            lock.advData = advData;
        }
    }

    @NonNull
    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        // Capabilities follow from the product type alone, so devices resolving to the same type
        // share one cached set from the lookup.
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }

    /** BTLE-12:34:56:78:90:AB */
    @NonNull
    @Override
    public String getId() {
        return "BTLE-" + mBluetoothDevice.getAddress();
    }

    @Override
    public int getAntId() {
        try {
            String name = getName();
            // The name is split on spaces and underscores and only the last token is examined; for
            // example, if the product type is STAGES_POWER, a name such as "Stages 12345" gives
            // idStr "12345" and returns 12345.
            String[] split = name.split("[ _]");
            String idStr = split[split.length - 1];

            switch (getProductType()) {
                case STAGES_POWER:
                case _2INPOWER:
                case POWER2MAX_NG:
                case TACX_NEO:
                    return Integer.parseInt(idStr); // Expect last part to be AntID
                case ASSIOMA_PM:
                    // For ASSIOMA_PM every character except digits and dots is removed from the
                    // whole name, so "ASSIOMA 4321" becomes 4321; a result holding a dot or no
                    // digits makes parseInt throw, and the catch returns -1.
                    return Integer.parseInt(name.replaceAll("[^\\d.]", ""));
                default:
                    // Other products give an id only when the last token is exactly four hex
                    // digits, read as base 16: "TICKR 1A2B" gives 0x1A2B = 6699, while "TICKR
                    // 12345" does not match and gives -1.
                    if (idStr.matches("[0-9a-fA-F]{4}$")) {
                        return Integer.parseInt(idStr, 16); // Expect last part to be hardware UniqueId
                    }
                    return -1;
            }
        } catch (NumberFormatException e) {
            logger.e("getAntId NumberFormatException", e);
            e.printStackTrace();
            return -1;
        }
    }


    @NonNull
    @Override
    public ProductType getProductType() {
        ProductType productType = getProductTypeFromName();
        if (productType != null)
            return productType;
        return getProductTypeFromSensorType();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes in the device hash, so objects that equals treats as equal, with the device
        // compared too, also hash alike.
        return super.hashCode() * prime + mBluetoothDevice.hashCode();
    }

    @Override
    public String toString() {
        String addressString;
        try {
            // Reading the address is guarded so toString cannot fail because of it; any exception
            // prints its trace and shows ERR instead.
            addressString = mBluetoothDevice.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            addressString = "ERR";
        }
        return "BTLEConnectionParams [" + super.toString() + " " + addressString + "]";
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        json.put(KEY_BLUETOOTHDEVICE, mBluetoothDevice.getAddress());
        return json;
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    public ANTConnectionParams asANTConnectionParams() {
        int antId = getAntId();
        // -1 is what getAntId returns when the name gives no usable id, so no ANT counterpart can
        // be built.
        if (antId == -1) return null;

        // The sensor type is first adjusted for the product type, then mapped to an ANT sensor
        // type; a type with no ANT mapping ends in null.
        SensorType fixedSensorType = fixSensorType(getSensorType(), getProductType());
        logger.i("asANTConnectionParams", this, "fixedSensorType=" + fixedSensorType);
        ANTSensorType antSensorType = ANTSensorType.fromSensorType(fixedSensorType);

        if (antSensorType == null)
            return null;

        return new ANTConnectionParams(antSensorType, antId, 0);
    }
}
