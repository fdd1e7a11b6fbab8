/*
 * Wraps a Parse SpindownResults record holding one spindown measurement: app name, firmware and
 * hardware version, product id, serial number, spindown time, temperature, offset and brake
 * values. The constructors copy a finished spindown result into a new record or wrap an existing
 * one, and every setter logs its value and writes straight into the record. saveInBackgroundOrPin
 * sends the record through ParseSaver and keeps it pinned in the local datastore while the save
 * fails, and resendAllPinned later retries every pinned record. query looks a record up by serial
 * number and builds an unsaved one when none exists.
 */
package com.ralrevio.support.parse;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.firmware.WahooProductType;

import java.util.ArrayList;
import java.util.List;

public class ParseSpindownResult {

    @NonNull
    private static final Logger L = new Logger("ParseSpindownResult");

    /**
     * Parse class used when creating records, when scanning pinned records in queryAllPinned and
     * when looking up by serial in query.
     */
    @NonNull
    private static final String CLASS_NAME = "SpindownResults";

    /**
     * Shared by setSerialNumber, getSerialNumber and query, so query matches exactly what the
     * setter wrote.
     */
    private static final String COL_SERIAL = "serial_number";

    /**
     * Every accessor goes through this object, and nothing is sent until a save method runs.
     */
    @NonNull
    private final ParseObject record;

    /**
     * result is null when the lookup fails; a lookup that finds nothing still yields a non-null,
     * unsaved record.
     */
    public interface QueryListener {
        void onResult(ParseSpindownResult result);
    }

    /**
     * Builds a new, unsaved record from an advanced spindown result; setBrakeOnPercent widens the
     * int percent to a double.
     */
    public ParseSpindownResult(@NonNull String appName, @NonNull SpinDownAdvanced.SpinDownResult result, double brakeFactor, int brakeOnPercent) {
        this.record = new ParseObject(CLASS_NAME);
        setAppName(appName);
        setFirmwareVersion(result.getFirmwareVersion());
        setOffset(result.getResultOffset());
        setSerialNumber(result.getSerialNumber());
        setSpindownTime(result.getResultTime());
        setTemp(result.getResultTemp());
        setBrakeFactor(brakeFactor);
        setBrakeOnPercent(brakeOnPercent);
    }

    /**
     * A plain spindown result carries no brake data, so brake strength and brake-on percent are
     * both stored as 0.0.
     */
    public ParseSpindownResult(@NonNull String appName, @NonNull SpinDown.SpinDownResult spinDownResult) {
        this.record = new ParseObject(CLASS_NAME);
        setAppName(appName);
        setFirmwareVersion(spinDownResult.getFirmwareVersion());
        setOffset(spinDownResult.getResultOffset());
        setSerialNumber(spinDownResult.getSerialNumber());
        setSpindownTime(spinDownResult.getResultTime());
        setTemp(spinDownResult.getResultTemp());
        setBrakeFactor(0.0);
        setBrakeOnPercent(0.0);
    }

    /**
     * Fills the same fields as the constructor above, but takes the brake values from the caller
     * instead of zero.
     */
    public ParseSpindownResult(@NonNull String appName, @NonNull SpinDown.SpinDownResult result, double brakeFactor, int brakeOnPercent) {
        this.record = new ParseObject(CLASS_NAME);
        setAppName(appName);
        setFirmwareVersion(result.getFirmwareVersion());
        setOffset(result.getResultOffset());
        setSerialNumber(result.getSerialNumber());
        setSpindownTime(result.getResultTime());
        setTemp(result.getResultTemp());
        setBrakeFactor(brakeFactor);
        setBrakeOnPercent(brakeOnPercent);
    }

    public ParseSpindownResult(@NonNull ParseObject record) {
        this.record = record;
    }

    @Nullable
    public String getAppName() {
        return record.getString("app_name");
    }

    public void setAppName(String appName) {
        L.i("setAppName", appName);
        record.put("app_name", appName);
    }

    public int getBrakeOnPercent() {
        return record.getInt("brake_on_percent");
    }

    public void setBrakeOnPercent(double brakeOnPercent) {
        L.i("setBrakeOnPercent", brakeOnPercent);
        record.put("brake_on_percent", brakeOnPercent);
    }

    public double getBrakeStrength() {
        return record.getDouble("brake_strength");
    }

    public void setBrakeStrength(int brakeStrength) {
        L.i("setBrakeStrength", brakeStrength);
        record.put("brake_strength", brakeStrength);
    }

    @Nullable
    public String getFirmwareVersion() {
        return record.getString("firmware_version");
    }

    public void setFirmwareVersion(@Nullable String firmwareVersion) {
        L.i("setFirmwareVersion", firmwareVersion);
        // A null version removes the column instead of storing null, so getFirmwareVersion then
        // returns null.
        if (firmwareVersion != null) {
            record.put("firmware_version", firmwareVersion);
        } else {
            record.remove("firmware_version");
        }
    }

    public int getHardwareVersion() {
        return record.getInt("hardware_version");
    }

    public void setHardwareVersion(int hardwareVersion) {
        L.i("setHardwareVersion", hardwareVersion);
        record.put("hardware_version", hardwareVersion);
    }

    public int getOffset() {
        return record.getInt("offset");
    }

    public void setOffset(int offset) {
        L.i("setOffset", offset);
        record.put("offset", offset);
    }

    public int getProductId() {
        return record.getInt("product_id");
    }

    public void setProductId(int productId) {
        L.i("setProductId", productId);
        record.put("product_id", productId);
    }

    @Nullable
    public String getSerialNumber() {
        return record.getString(COL_SERIAL);
    }
    
    public void setSensorData(@NonNull SensorConnection sensorConnection) {
        // Takes the hardware revision from the connection's DeviceInfo capability; if the
        // capability or the revision is missing, hardware_version is left as it was.
        final DeviceInfo deviceInfo = (DeviceInfo) sensorConnection.getCurrentCapability(Capability.CapabilityType.DeviceInfo);
    	if (deviceInfo != null) {
            String hr = deviceInfo.getDeviceInfo(DeviceInfo.Type.HARDWARE_REVISION);
    		if (hr != null) {
    			// The revision string DX maps to 1, and any other string must parse as an integer,
    			// so "3" gives 3. A non-numeric value is logged and leaves hardware_version
    			// untouched.
    			if (hr.equals("DX")) {
                    setHardwareVersion(1);
    			} else {
    				try {
                        setHardwareVersion(Integer.parseInt(hr));
    				} catch (Exception e) {
                        L.e("Hardware Revision not a number value");
    				}
    			}
    		}
    	}
      Integer production;
      // product_id is written only when WahooProductType maps the connection's product type to a
      // number; otherwise it keeps any earlier value.
      production = WahooProductType.fromProductType(sensorConnection.getConnectionParams().getProductType());
      if(production != null){
          setProductId(production.intValue());
      }
    }

    public void setSerialNumber(@Nullable String serialNumber) {
        L.i("setSerialNumber", serialNumber);
        if (serialNumber != null) {
            record.put(COL_SERIAL, serialNumber);
        } else {
            record.remove(COL_SERIAL);
        }
    }

    public double getSpindownTime() {
        return record.getDouble("spindown_time");
    }

    public void setSpindownTime(double spindownTime) {
        L.i("setSpindownTime", spindownTime);
        record.put("spindown_time", spindownTime);
    }

    public double getTemp() {
        return record.getDouble("temperature");
    }

    public void setTemp(double temp) {
        L.i("setTemp", temp);
        record.put("temperature", temp);
    }

    /**
     * Sends with no callback, so a failed save is neither logged here nor pinned.
     */
    public void saveInBackground() {
        L.i("saveInBackground");
        ParseSaver.saveInBackground(record);
    }

    /**
     * On success the local pin is removed, so resendAllPinned stops picking the record up; on
     * failure the record is pinned so a later resendAllPinned can retry it. pin and unpin block on
     * whichever thread delivers the save callback.
     */
    public void saveInBackgroundOrPin() {
        L.i("saveInBackgroundOrPin");
        ParseSaver.saveInBackground(record, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    L.i("saveInBackgroundOrPin saveInBackground OK");
                    boolean unpinOk = unpin();
                    L.ie(unpinOk, "saveInBackgroundOrPin unpin", unpinOk?"OK":"FAILED");
                } else {
                    L.e("saveInBackgroundOrPin saveInBackground FAILED, pinning");
                    boolean pinOk = pin();
                    L.ie(pinOk, "saveInBackgroundOrPin pin", pinOk?"OK":"FAILED");
                }
            }
        });
    }

    /**
     * Writes the brake_strength column, which getBrakeStrength reads; the constructors store their
     * brake factor through this method.
     */
    public void setBrakeFactor(double brakeStrength) {
        L.i("setBrakeFactor", brakeStrength);
        record.put("brake_strength", brakeStrength);
    }

    /**
     * Blocking local-datastore write; a failure is logged and returned as false instead of being
     * thrown.
     */
    private boolean pin() {
        L.i("pin");
        try {
            record.pin();
            return true;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "pin", e);
            return false;
        }
    }

    private boolean unpin() {
        L.i("unpin");
        try {
            record.unpin();
            return true;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "unpin", e);
            return false;
        }
    }

    /**
     * Will try to resend all pinned ParseSpindownResult records.
     */
    public static void resendAllPinned() {
        // queryAllPinned blocks the calling thread. Each record then saves again asynchronously
        // and is unpinned or re-pinned by saveInBackgroundOrPin.
        List<ParseSpindownResult> pinned = queryAllPinned();
        L.i("resendAllPinned", pinned.size(), "pinned");
        for (ParseSpindownResult record : pinned) {
            record.saveInBackgroundOrPin();
        }
    }

    @NonNull
    private static List<ParseSpindownResult> queryAllPinned() {
        // A failed find is logged and leaves this list empty, so resendAllPinned then sends
        // nothing.
        List<ParseSpindownResult> pinned = new ArrayList<>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_NAME);
        // Reads only pinned objects of this class, never the server.
        query.fromLocalDatastore();
        try {
            List<ParseObject> results = query.find();
            for (ParseObject parseObject : results) {
                ParseSpindownResult result = new ParseSpindownResult(parseObject);
                pinned.add(result);
            }
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "queryAllPinned", e);
        }
        return pinned;
    }

    public static void query(@NonNull final String serialNumber, @NonNull final QueryListener callback) {
        L.i("query", serialNumber);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_NAME);
        // Queries the server with no ordering, so when several records share a serial, the code
        // here does not decide which one comes first.
        query.whereEqualTo(COL_SERIAL, serialNumber);
        L.i("query calling ParseQuery.findInBackground()");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    int size = results.size();
                    if (size == 0) {
                        L.i("query ParseQuery.findInBackground() OK no records");
                        // With no stored record, the listener gets a new, unsaved record that
                        // carries only the serial number.
                        ParseObject parseObject = new ParseObject(CLASS_NAME);
                        parseObject.put(COL_SERIAL, serialNumber);
                        callback.onResult(new ParseSpindownResult(parseObject));
                    } else if (size == 1) {
                        L.i("query ParseQuery.findInBackground() OK 1 record");
                        callback.onResult(new ParseSpindownResult(results.get(0)));
                    } else {
                        L.e("query ParseQuery.findInBackground() OK", size, "records, using first");
                        callback.onResult(new ParseSpindownResult(results.get(0)));
                    }
                } else {
                    L.e("query ParseQuery.findInBackground() FAILED", e);
                    e.printStackTrace();
                    callback.onResult(null);
                }
            }
        });
    }
}
