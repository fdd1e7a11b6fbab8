/*
 * Builds sensor profiles from a CSV file at a fixed path on external storage, and rebuilds them
 * whenever the file's modification time changes. The file is checked once all managers have
 * started and again on every 30th poll. Each reload captures the currently selected profile ids,
 * deletes every profile, then parses each row. A row is a profile tag followed by sensor tokens;
 * each token becomes either a finder query (MAC address, ANT id or name) or concrete connection
 * parameters (typed ANT id or typed BTLE address) paired with the profile. Finally the earlier
 * selection is re-applied by id.
 */
package com.ralrevio.bolt.service.sensor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorFinderQuery;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

import java.io.File;
import java.util.Set;

/**
 * Supports pre-selecting sensors via a csv file jammed in to the file system.
 * <p>
 * eg /sdcard/wahoo_sensor_profiles.csv
 * <p>
 * Each row is a profile, each column element is a sensor.
 * <p>
 * Sensors can be ANT or BTLE. Matched by BTLE mac/name or ANT id or const string
 */
public class BSensorProfileManager extends StdSensorProfileManager {

    private static final Logger L = new Logger("BSensorProfileManager");

    /**
     * Holds the reload state; it is only read or written while synchronized on the instance
     * itself, which also serializes whole reloads. The starting value of -1 can never equal a real
     * timestamp, and File.lastModified returns 0 rather than -1 when the time is unknown, so the
     * first check always loads.
     */
    private static class MustLock {
        long lastFileTimeMs = -1;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public BSensorProfileManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onAllStarted() {
        super.onAllStarted();
        checkRefresh();
    }

    @Override
    public void onPoll(long pollCount) {
        super.onPoll(pollCount);
        // This also fires when pollCount is 0, then at 30, 60 and so on.
        if (pollCount % 30 == 0) {
            checkRefresh();
        }
    }

    @SuppressLint("SdCardPath")
    private void checkRefresh() {
        File f = new File("/sdcard/wahoo_sensor_profiles.csv");

        // The existence check runs outside the lock, so a missing file costs only one filesystem
        // call per check.
        if (!f.exists()) {
            L.v("checkRefresh no csv file");
            return;
        }

        synchronized (ML) {
            long timeMs = f.lastModified();
            // Only the modification time is compared, so an edit that keeps the same timestamp is
            // not picked up.
            if (ML.lastFileTimeMs == timeMs) {
                L.v("checkRefresh up to date", timeMs);
                return;
            }
            // Selected ids are captured before deleteAll so that the loop at the end can select
            // them again once the profiles are rebuilt.
            Set<Integer> wasSelected = getAllProfileIds(true);
            // Profiles are rebuilt from scratch, so a row removed from the file also removes its
            // profile on the next reload.
            deleteAll();
            FileHelper.readLines(f, new FileHelper.LineListener() {
                @Override
                public void onLineRead(int index, @NonNull String line) {
                    L.v("checkRefresh", line);

                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#"))
                        return;

                    // This is a plain comma split with no quote handling: quotes are stripped from
                    // each token afterwards, so a quoted value that contains a comma still becomes
                    // two tokens.
                    String[] tokens = line.split(",");
                    if (tokens.length < 2) // Need a profile name and at least one sensor
                        return;

                    // The profile tag is used untrimmed and keeps any surrounding quotes.
                    String profileTag = tokens[0];

                    for (int i = 1; i < tokens.length; i++) {
                        String sensorTag = tokens[i].replaceAll("\"", "").trim();

                        if (sensorTag.isEmpty())
                            continue;

                        StdSensorQuery sensorQuery = null;
                        ConnectionParams connectionParams = null;
                        // Branch order matters because the first match wins. A bare MAC such as
                        // "AA:BB:CC:DD:EE:FF" or "AA-BB-CC-DD-EE-FF" becomes a BTLE address query.
                        if (sensorTag.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
                            L.v("checkRefresh adding", profileTag, "btleMachAddress", sensorTag);
                            sensorQuery = new StdSensorQuery().btleMachAddressEquals(sensorTag);
                        } else if (sensorTag.matches("^\\d*$")) {
                            Integer antId = Convert.toInt(sensorTag);
                            if (antId == null) {
                                L.e("checkRefresh bad antId", sensorTag);
                                continue;
                            }
                            L.v("checkRefresh adding", profileTag, "antId", antId);
                            sensorQuery = new StdSensorQuery().antIdEquals(antId);
                        } else if (sensorTag.matches("^(.*?)-(\\d*)$")) {
                            String[] tokens2 = sensorTag.split("-");
                            if (tokens2.length != 2) {
                                L.e("checkRefresh bad ANTConnectionParams regex", sensorTag);
                                continue;
                            }

                            ANTSensorType antSensorType = getANTSensorType(tokens2[0]);
                            if (antSensorType == null) {
                                L.e("checkRefresh bad antSensorType", sensorTag);
                                continue;
                            }

                            Integer intANTId = Convert.toInt(tokens2[1]);
                            if (intANTId == null) {
                                L.e("checkRefresh bad antId", sensorTag);
                                continue;
                            }

                            int transmissionType = 0;

                            connectionParams = new ANTConnectionParams(antSensorType,
                                    intANTId, transmissionType);

                            L.v("checkRefresh adding", profileTag, connectionParams);
                        } else if (sensorTag.matches(
                                "^(.*?)-([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
                            String[] tokens2 = sensorTag.split("-");
                            if (tokens2.length != 2) {
                                L.e("checkRefresh bad BTLEConnectionParams regex", sensorTag);
                                continue;
                            }

                            ANTSensorType antSensorType = getANTSensorType(tokens2[0]);
                            if (antSensorType == null) {
                                L.e("checkRefresh bad antSensorType", sensorTag);
                                continue;
                            }

                            HardwareConnectorTypes.SensorType sensorType = antSensorType.getSensorType();

                            // If there is no adapter or no remote device, connectionParams stays
                            // null and the token adds nothing.
                            BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
                            if (btAdapter != null) {
                                BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(tokens2[1]);
                                if (remoteDevice != null) {
                                    connectionParams =
                                            new BTLEConnectionParams(remoteDevice, sensorType);
                                    L.v("checkRefresh adding", profileTag, connectionParams);
                                } else {
                                    L.e("checkRefresh no remoteDevice", tokens2[1]);
                                }
                            } else {
                                L.e("checkRefresh no BTAdapter");
                            }
                        } else {
                            // Any token that matches no pattern falls back to an exact name match.
                            L.v("checkRefresh adding", profileTag, "name", sensorTag);
                            sensorQuery = new StdSensorQuery().nameEquals(sensorTag);
                        }

                        if (sensorQuery != null) {
                            // The source tag embeds the token, so each sensor's finder query is
                            // labelled with the text that produced it.
                            String sourceTag = "BSensorProfileManager-" + sensorTag;
                            StdSensorFinderQuery sensorFinderQuery = new StdSensorFinderQuery(sourceTag, sensorQuery);

                            // addProfile is called once for each sensor token with the row's tag,
                            // and the id it returns is what the sensor is paired with.
                            int profileId = addProfile(profileTag);

                            pair(sensorFinderQuery, profileId);
                        }

                        if (connectionParams != null) {
                            // Concrete parameters are registered with the sensor manager, and the
                            // sensor it returns is paired directly instead of being found later by
                            // a query.
                            StdSensorManager sensorManager = StdSensorManager.get();

                            StdSensor sensor = sensorManager.registerCp(connectionParams);

                            int profileId = addProfile(profileTag);

                            pair(sensor, profileId, null);
                        }
                    }
                }
            });

            // Ids are re-selected exactly as captured before the delete; whether they still refer
            // to the rebuilt profiles depends on the ids addProfile hands out.
            for (Integer profileId : wasSelected) {
                select(profileId, false);
            }

            // The timestamp is recorded only after the whole file has been processed, while the
            // lock is still held.
            ML.lastFileTimeMs = timeMs;
        }
    }

    @Nullable
    private ANTSensorType getANTSensorType(@NonNull String str) {
        switch (str) {
            case "PWR":
                return ANTSensorType.ANTPLUS_BIKE_POWER;
            case "SPD":
                return ANTSensorType.ANTPLUS_BIKE_SPEED;
            case "CAD":
                return ANTSensorType.ANTPLUS_BIKE_CADENCE;
            case "SPDCAD":
                return ANTSensorType.ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
            case "HRM":
                return ANTSensorType.ANTPLUS_HEART_RATE;
            case "MOXY":
                return ANTSensorType.ANTPLUS_MUSCLE_OXYGEN;
            case "GEARSEL":
                return ANTSensorType.ANTPLUS_SHIFTING;
            case "DI2":
                return ANTSensorType.SHIMANO_DI2;
            default:
                return null;
        }
    }

}
