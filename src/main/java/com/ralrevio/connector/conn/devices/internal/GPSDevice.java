/*
 * Turns the platform GPS location provider into a device that reports speed, accumulated distance
 * and position to listeners. connect() registers the inner helper for location updates and GPS
 * status events, and retries every two seconds until both the provider and the fine-location
 * permission are available. For each fix the helper counts the satellites used, optionally writes
 * CSV rows, then filters the fix by satellite count, accuracy and implied speed. It chooses a
 * speed source, accumulates distance while moving and publishes an immutable data snapshot. All
 * mutable helper state lives in one lock object that every access synchronizes on, while the CSV
 * export paths are static and shared by every instance.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapping the LocationManager and the gps wrapper
 */
public class GPSDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final String TAG = "GPSDevice";

    /**
     * Always prints six fraction digits, so latitude and longitude in verbose logs keep full
     * precision instead of switching to exponent form.
     */
    @NonNull
    private static final DecimalFormat DF6 = new DecimalFormat("0.000000");

    /**
     * Static, so one path applies to every device instance; null turns fix export off, and the
     * value is read again by checkCsvs on each fix.
     */
    @NonNull
    private static final AtomicReference<String> sFixCsvPath = new AtomicReference<>();

    /**
     * Same rule as the fix path, for the per-satellite CSV that gets one row per satellite per
     * fix.
     */
    @NonNull
    private static final AtomicReference<String> sSatCsvPath = new AtomicReference<>();

    @NonNull
    private final LocationManager mLocationManager;

    /**
     * The helper is both the location listener and the GPS status listener, and it owns the
     * connection state that getConnectionState reports.
     */
    @NonNull
    protected final GPSHelper mGpsHelper;

    /**
     * Construction only wires things up; nothing is requested from the location service until init
     * or connect runs.
     */
    public GPSDevice(@NonNull Context context, @NonNull GPSConnectionParams gpsConnectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, gpsConnectionParams, observer);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The device passes itself as the helper's observer, so a capability the helper registers
        // comes back through onNewCapabilityDetected.
        mGpsHelper = new GPSHelper(this, gpsConnectionParams);
    }

    /**
     * Proceeds only while the state is neither disconnected nor disconnecting, which is how a
     * pending retry stops after disconnect(). The helper's state starts as CONNECTING, so the
     * first call passes this guard. A missing provider, a missing permission or any exception
     * schedules another attempt in 2000 ms and keeps the state CONNECTING, repeating until one
     * attempt succeeds.
     */
    @SuppressLint("MissingPermission")
    public void connect() {
        final SensorConnectionState state = getConnectionState();
        if (!state.isDisconnected() && !state.isDisconnecting()) {
            boolean done = false;

            final boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean permissionGranted = PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            if (gpsEnabled && permissionGranted) {
                try {
                    Log.i(TAG, "connect gpsEnabled true permissionGranted true");
                    GPSConnectionParams params = (GPSConnectionParams) getConnectionParams();
                    long minTimeMs = params.getMinTimeMs();
                    float minDistanceMeter = params.getMinDistanceMeters();
                    Log.i(TAG, "connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs, "minDistanceMeter=" + minDistanceMeter);
                    // The platform form of this call without a looper argument delivers callbacks
                    // on the calling thread's looper, so connect must run on a looper thread, such
                    // as the main handler used for retries.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeter, mGpsHelper);
                    // Status events keep the helper's GpsStatus current, and onLocationChanged
                    // counts the satellites used in a fix from that status.
                    mLocationManager.addGpsStatusListener(mGpsHelper);
                    // The capability is announced only after both listeners are registered, so
                    // consumers that react to it can already receive data.
                    mGpsHelper.registerCapability();

                    mGpsHelper.setState(SensorConnectionState.CONNECTED);

                    done = true;
                } catch (Exception e) {
                    Log.e(TAG, "connect Exception", e);
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);
            }

            // done stays false both when the preconditions fail and when a call in the try block
            // throws, so both cases take the retry path.
            if (!done) {
                Log.i(TAG, ">> HANDLER delayed connect");
                Handler.main("GPSHelper").postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "<< HANDLER delayed connect");
                        connect();
                    }
                }, 2000);
                // The state is set after the retry is posted, and setState only notifies if the
                // state actually changes.
                mGpsHelper.setState(SensorConnectionState.CONNECTING);
            }
        } else {
            Log.e(TAG, "connect cannot connect while", state);
        }
    }

    /**
     * Setting DISCONNECTED last is what stops the loop: a queued retry in connect() sees a
     * disconnected state and does nothing.
     */
    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");

        // removeUpdates is skipped without the permission, while the status listener below is
        // removed in every case.
        if (PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Be careful not to cause crashes
            mLocationManager.removeUpdates(mGpsHelper);
        } else {
            Log.e(TAG, "disconnect missing permission");
        }
        mLocationManager.removeGpsStatusListener(mGpsHelper);

        mGpsHelper.setState(SensorConnectionState.DISCONNECTED);
    }

    @NonNull
    @Override
    public SensorConnectionState getConnectionState() {
        return mGpsHelper.getConnectionState();
    }

    /**
     * The helper is registered with the base device before connect() starts the connection and
     * retry loop.
     */
    @Override
    public void init() {
        Log.i(TAG, "init");
        registerHelper(mGpsHelper);
        connect();
    }

    /**
     * Removes the location updates and, if still connected after a short delay, requests them again.
     */
    public void interrupt() {
        // Only a connected device is interrupted, and the delayed step checks again so that a
        // disconnect during the 100 ms gap is respected.
        if (!isConnected()) {
            Log.w(TAG, "interrupt not connected");
            return;
        }

        Log.i(TAG, "interrupt disconnecting");
        mLocationManager.removeUpdates(mGpsHelper);

        // A new handler named after the tag runs the re-request 100 ms later, using the same
        // minimum time and distance as connect().
        new Handler(TAG).postDelayed(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (!isConnected()) {
                    Log.w(TAG, "interrupt not connected");
                    return;
                }

                Log.i(TAG, "interrupt reconnecting");
                GPSConnectionParams params = (GPSConnectionParams) getConnectionParams();
                long minTimeMs = params.getMinTimeMs();
                float minDistanceMeter = params.getMinDistanceMeters();
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeter, mGpsHelper);
            }
        }, 100);
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    /**
     * Forwards the helper's capability event to the device observer, adding this device as the
     * source.
     */
    @Override
    public void onNewCapabilityDetected(@NonNull CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    private GPSConnectionParams getGPSConnectionParams() {
        return (GPSConnectionParams) getConnectionParams();
    }

    /**
     * Both paths take effect at the next fix, not immediately. A null path closes an open file,
     * and a non-null path opens a file only if none is open. Replacing one non-null path with
     * another therefore keeps writing to the first file until the path has been null for at least
     * one fix.
     */
    public static void setCsvExportPaths(@Nullable String fixPath, @Nullable String satPath) {
        Log.v(TAG, "setCsvExportPaths", fixPath, satPath);
        sFixCsvPath.set(fixPath);
        sSatCsvPath.set(satPath);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // GPSHelper
    // ---------------------------------------------------------------------------------------------------------------

    private class GPSHelper extends CharacteristicHelper implements GpsStatus.Listener, LocationListener, Gps {

        /**
         * Every read and write of the helper's mutable fields happens inside synchronized on this
         * object, including in the callbacks from the location service and in the getters called
         * by consumers.
         */
        @NonNull
        private final GPSHelper.MustLock ML;

        /**
         * Copy-on-write lets the notify loops iterate while other threads add or remove listeners,
         * and the set ignores a listener added twice. Listeners are invoked while the ML lock is
         * held, so a listener that calls back into this helper from another thread will wait.
         */
        @NonNull
        private final Set<Gps.Listener> mGpsListeners = new CopyOnWriteArraySet<>();

        GPSHelper(@NonNull CharacteristicHelper.Observer observer, @NonNull GPSConnectionParams params) {
            super(observer);
            this.ML = new MustLock(params);
        }

        @Override
        protected void clearListeners() {
            mGpsListeners.clear();
        }

        /**
         * GPS data arrives through the location listener callbacks, not as packets, so there is
         * nothing to process here.
         */
        @Override
        public void processPacket(@NonNull Packet packet) {
        }

        // ---------------------------------------------------------------------------------------------------------------
        // Inherited from Gps
        // ---------------------------------------------------------------------------------------------------------------

        @Override
        public void addListener(@NonNull Gps.Listener listener) {
            mGpsListeners.add(listener);
        }

        /**
         * Stays null until a fix is accepted with an earlier fix to compare against, so at least
         * two usable fixes are needed. The snapshot has only final fields, so it can be handed out
         * without copying.
         */
        @Nullable
        @Override
        public Gps.Data getGpsData() {
            synchronized (ML) {
                return ML.gpsData;
            }
        }

        /**
         * False from the start and after any fix that fails the satellite or accuracy check; true
         * again only after a fix produces a new data snapshot.
         */
        @Override
        public boolean isGpsAccurate() {
            synchronized (ML) {
                return ML.gpsAccurate;
            }
        }

        @Override
        public void removeListener(@NonNull Gps.Listener listener) {
            mGpsListeners.remove(listener);
        }

        // ---------------------------------------------------------------------------------------------------------------
        // Inherited from GpsStatus.Listener
        // ---------------------------------------------------------------------------------------------------------------

        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int event) {
            synchronized (ML) {
                try {
                    ML.gpsStatus = mLocationManager.getGpsStatus(ML.gpsStatus);
                } catch (Exception e) {
                    Log.e(TAG, "onGpsStatusChanged Exception", e);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each non-null fix is processed under the lock in this order: CSV state is refreshed,
         * satellites are counted and logged, the fix is logged, and then it is filtered. A fix
         * that fails the satellite check or the accuracy check is dropped without becoming
         * lastLocation. A fix that passes both is stored as lastLocation even when it is the first
         * fix, a jump, a duplicate or out of order, so the next fix is measured from it.
         */
        @Override
        public void onLocationChanged(Location act_l) {
            if (act_l == null) {
                return;
            }

            // Wall-clock fix time is used only for CSV rows, while intervals between fixes come
            // from elapsed-realtime nanoseconds, which do not change when the clock is set.
            long act_timeMs = act_l.getTime();

            GPSConnectionParams params = getGPSConnectionParams();

            synchronized (ML) {
                checkCsvs();

                // Stays zero if no status event has arrived yet, so an early fix without a
                // satellites extra counts zero satellites.
                int numSats = 0;

                if (ML.gpsStatus != null) {
                    for (GpsSatellite gps_sat : ML.gpsStatus.getSatellites()) {
                        boolean used = gps_sat.usedInFix();
                        if (used) {
                            numSats++;
                        }

                        // Every satellite in the status gets a row, whether or not it was used in
                        // the fix, and all rows share the fix's time.
                        if (ML.satCsv != null) {
                            ML.satCsv.setCell("time", act_timeMs);
                            ML.satCsv.setCell("prn", gps_sat.getPrn());
                            ML.satCsv.setCell("az", gps_sat.getAzimuth());
                            ML.satCsv.setCell("el", gps_sat.getElevation());
                            ML.satCsv.setCell("snr", gps_sat.getSnr());
                            ML.satCsv.setCell("used", used);
                            ML.satCsv.newLine();
                        }
                    }
                }

                // A satellites extra supplied by the provider replaces the counted value; when the
                // key is absent, getInt returns the counted value as its default.
                if (act_l.getExtras() != null) {
                    numSats = act_l.getExtras().getInt("satellites", numSats);
                }

                double act_latDeg = act_l.getLatitude();
                double act_lonDeg = act_l.getLongitude();
                double act_altMeters = act_l.getAltitude();
                float act_accMeters = act_l.getAccuracy();
                float act_bearingDeg = act_l.getBearing();
                float act_gpsSpeedMps = act_l.getSpeed();

                if (ML.fixCsv != null) {
                    ML.fixCsv.setCell("time", act_timeMs);
                    ML.fixCsv.setCell("lat", act_latDeg);
                    ML.fixCsv.setCell("lon", act_lonDeg);
                    ML.fixCsv.setCell("alt", act_altMeters);
                    ML.fixCsv.setCell("acc", act_accMeters);
                    ML.fixCsv.setCell("bearing", act_bearingDeg);
                    ML.fixCsv.setCell("speed", act_gpsSpeedMps);
                    ML.fixCsv.setCell("satellites", numSats);
                    ML.fixCsv.newLine();
                }

                if (Log.isv()) {
                    Log.v(TAG, "onLocationChanged time=" + act_timeMs + " latDeg= " + DF6.format(act_latDeg) + //
                            " lonDeg= " + DF6.format(act_lonDeg) + " altMeters=" + act_altMeters + " accMeters=" + act_accMeters + " bearingDeg=" + act_bearingDeg + //
                            " gpsSpeedMps=" + act_gpsSpeedMps + " numSats=" + numSats);
                }

                // A negative minimum turns the check off. For example, with a minimum of 4, a fix
                // with 3 satellites is rejected here and gpsAccurate drops to false with a single
                // accuracy-lost notification.
                int min_numSats = params.getMinNumberOfSatellites();
                if (min_numSats < 0 || numSats >= min_numSats) {

                    // A minimum of zero or less turns the check off. For example, with a minimum
                    // of 10 m, a fix with 12 m accuracy returns here, so the fix is never stored
                    // as lastLocation.
                    float min_accMeters = params.getMinAccuracyMeters();
                    if (min_accMeters > 0 && act_accMeters > min_accMeters) {
                        Log.w(TAG, "onLocationChanged insufficient accuracy act=", act_accMeters, "min=", min_accMeters);
                        if (ML.gpsAccurate) {
                            ML.gpsAccurate = false;
                            notifyGpsAccuracyLost();
                        }
                        return;
                    }

                    // With no earlier fix, nothing is published, and this fix only becomes the
                    // reference for the next one.
                    if (ML.lastLocation != null) {
                        long last_elapsedRealtimeNs = ML.lastLocation.getElapsedRealtimeNanos();
                        long act_elapsedRealtimeNs = act_l.getElapsedRealtimeNanos();

                        // The difference is converted from nanoseconds to seconds; for example,
                        // 1,500,000,000 ns between fixes gives 1.5 s.
                        double deltaSecs = (act_elapsedRealtimeNs - last_elapsedRealtimeNs) / 1E9;

                        if (deltaSecs > 0) {
                            float deltaMeters = ML.lastLocation.distanceTo(act_l);
                            double calcSpeedMps = deltaMeters / deltaSecs;
                            // The speed implied by the two positions has to stay under 55 m/s. For
                            // example, 120 m in 2 s gives 60 m/s, which is logged as a jump and
                            // publishes nothing, but the jumped fix still becomes lastLocation.
                            if (calcSpeedMps < 55) {

                                // The moving-average filters take milliseconds, so the
                                // elapsed-realtime nanoseconds are divided by one million.
                                long act_timeInstant = act_elapsedRealtimeNs / 1000000L;
                                double act_bestSpeedMps = getBestSpeed(act_gpsSpeedMps, calcSpeedMps, act_accMeters, act_timeInstant);

                                float bearingFromLast = ML.lastLocation.bearingTo(act_l);
                                // The motion detector sees the provider's speed, the bearing
                                // actually travelled since the last fix and the accuracy, and its
                                // answer controls both the distance and the speed below.
                                boolean moving = ML.motionDetector.add(act_gpsSpeedMps, bearingFromLast, act_accMeters);

                                // Distance accumulates only while moving, and a stationary result
                                // forces the published speed to zero even if getBestSpeed returned
                                // a nonzero value.
                                if (moving) {
                                    ML.accumMeters += deltaMeters;
                                } else {
                                    act_bestSpeedMps = 0f;
                                }

                                if (Log.isv()) {
                                    String state = moving ? "MOVING" : "NOT_MOVING";
                                    String source = ML.useGpsSpeed ? "GPS_SPD" : "LOC_SPD";
                                    Log.v(TAG, "onLocationChanged " + state + " " + source + " calcSpd=" + calcSpeedMps + " deltaSec=" + deltaSecs + " deltaDist=" + deltaMeters);
                                }

                                long fixTimeMs = TimeInstant.nowMs();

                                Distance altitude = Distance.fromMeters(act_altMeters);
                                Distance accuracy = Distance.fromMeters(act_accMeters);
                                Angle bearing = Angle.fromDegrees(act_bearingDeg);

                                Distance accD = Distance.fromMeters(ML.accumMeters);

                                // Time accumulates for every published fix, moving or not, while
                                // distance only grows when moving, so the distance-over-period
                                // ratio gives an average that includes stops.
                                ML.accumSeconds += deltaSecs;

                                TimePeriod accT = TimePeriod.fromSeconds(ML.accumSeconds);

                                // The snapshot timestamp and fix time are both the current wall
                                // clock at processing time, not the fix's own time.
                                ML.gpsData = new GpsData(fixTimeMs, fixTimeMs, act_bestSpeedMps, accD, accT, act_latDeg, act_lonDeg, altitude, accuracy, bearing, numSats);

                                notifyGpsData(ML.gpsData);

                                // Regaining accuracy has no separate notification; listeners learn
                                // of it from the data event just sent.
                                ML.gpsAccurate = true;
                            } else {
                                Log.e(TAG, "onLocationChanged location jump", act_l, ML.lastLocation);
                            }
                        } else {
                            // A zero interval is treated as a duplicate and a negative one as out
                            // of order; both are logged, publish nothing, and still replace
                            // lastLocation.
                            if (deltaSecs < 0) {
                                Log.e(TAG, "onLocationChanged out-of-order samples", act_l, ML.lastLocation);
                            } else {
                                Log.e(TAG, "onLocationChanged duplicate samples", act_l, ML.lastLocation);
                            }
                        }
                    }

                    ML.lastLocation = act_l;

                } else {
                    Log.w(TAG, "onLocationChanged insufficient number of sats act=", numSats, "min=", min_numSats);
                    if (ML.gpsAccurate) {
                        ML.gpsAccurate = false;
                        notifyGpsAccuracyLost();
                    }
                }
            }
        }

        /**
         * Events from other providers are ignored. The updates stay registered, so a later
         * onProviderEnabled moves the state back to CONNECTED.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (provider == null) {
                return;
            }
            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            Log.e(TAG, "onProviderDisabled");
            setState(SensorConnectionState.CONNECTING);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider == null) {
                return;
            }
            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            Log.i(TAG, "onProviderEnabled");
            setState(SensorConnectionState.CONNECTED);
        }

        /**
         * Status values other than the three handled ones leave the state unchanged.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider == null) {
                return;
            }
            Log.i(TAG, "onStatusChanged", provider);
            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.i(TAG, "onStatusChanged OUT_OF_SERVICE");
                setState(SensorConnectionState.CONNECTING);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.i(TAG, "onStatusChanged TEMPORARILY_UNAVAILABLE");
                setState(SensorConnectionState.CONNECTING);
                break;
            case LocationProvider.AVAILABLE:
                Log.i(TAG, "onStatusChanged AVAILABLE");
                setState(SensorConnectionState.CONNECTED);
                break;
            }
        }

        /**
         * Runs at the start of each fix, and its lock is reentrant with the caller's. If building
         * a logger throws, its field stays null, so the next fix tries to open the file again.
         */
        void checkCsvs() {
            synchronized (ML) {
                String fixCsvPath = sFixCsvPath.get();
                if (ML.fixCsv != null && fixCsvPath == null) {
                    Log.v(TAG, "checkCsvs closing", ML.fixCsv);
                    ML.fixCsv.close();
                    ML.fixCsv = null;
                } else if (ML.fixCsv == null && fixCsvPath != null) {
                    Log.v(TAG, "checkCsvs opening", sFixCsvPath);
                    CsvLogger.Builder builder = new CsvLogger.Builder(new File(fixCsvPath), true);
                    builder.addColumn("time");
                    builder.addColumn("lat");
                    builder.addColumn("lon");
                    builder.addColumn("alt");
                    builder.addColumn("acc");
                    builder.addColumn("bearing");
                    builder.addColumn("speed");
                    builder.addColumn("satellites");
                    try {
                        ML.fixCsv = builder.build();
                    } catch (IOException e) {
                        Log.e(TAG, "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }

                String satCsvPath = sSatCsvPath.get();
                if (ML.satCsv != null && satCsvPath == null) {
                    Log.v(TAG, "checkCsvs closing", ML.satCsv);
                    ML.satCsv.close();
                    ML.satCsv = null;
                } else if (ML.satCsv == null && satCsvPath != null) {
                    Log.v(TAG, "checkCsvs opening", sSatCsvPath);
                    CsvLogger.Builder builder = new CsvLogger.Builder(new File(satCsvPath), true);
                    builder.addColumn("time");
                    builder.addColumn("prn");
                    builder.addColumn("az");
                    builder.addColumn("el");
                    builder.addColumn("snr");
                    builder.addColumn("used");
                    try {
                        ML.satCsv = builder.build();
                    } catch (IOException e) {
                        Log.e(TAG, "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }
            }
        }

        @NonNull
        SensorConnectionState getConnectionState() {
            synchronized (ML) {
                return ML.state;
            }
        }

        /**
         * Called from onLocationChanged only when gpsAccurate changes from true to false, so
         * listeners get one event per loss, not one per rejected fix.
         */
        void notifyGpsAccuracyLost() {
            Log.v(TAG, "notifyGpsAccuracyLost");
            for (Gps.Listener gpsListener : mGpsListeners) {
                gpsListener.onGpsAccuracyLost();
            }
        }

        void notifyGpsData(@NonNull Gps.Data gpsData) {
            Log.v(TAG, "notifyGpsData", gpsData);
            for (Gps.Listener gpsListener : mGpsListeners) {
                gpsListener.onGpsData(gpsData);
            }
        }

        void registerCapability() {
            registerCapability(CapabilityType.Gps);
        }

        /**
         * A state equal to the current one is still stored but produces no callback, and the
         * device callback runs only after the lock is released.
         */
        void setState(@NonNull SensorConnectionState state) {
            Log.i(TAG, "setState", state);

            boolean notify = false;

            synchronized (ML) {
                if (ML.state != state) {
                    notify = true;
                }
                ML.state = state;
            }

            if (notify) {
                GPSDevice.this.onSensorConnectionStateChanged(state);
            }
        }

        // Chooses between the speed reported by the GPS sample and the speed calculated from consecutive locations.
        private double getBestSpeed(double gpsData_speed, double locationSpeed, double accuracyMeters, long timeMs) {

            // All three filters are fed on every call. A speed from the provider below 0.1 m/s or
            // accuracy worse than 4 m returns that speed and resets both moving averages, which
            // restarts the 15 s settling window. Until the GPS average spans 15 s, the previously
            // chosen source is kept. After that, error = (gpsAvg - locAvg) / locAvg * 100. For
            // example, 9.0 against 10.0 gives -10%, below -5, so the filtered location speed is
            // used, while 9.8 against 10.0 gives -2%, so the provider's speed is used. A zero
            // location average yields +Infinity or NaN, neither below -5, so the provider's speed
            // wins.
            synchronized (ML) {

                ML.locationSpeedExpFilter.add(locationSpeed);
                ML.locationSpeedMAFilter20s.add(timeMs, locationSpeed);
                ML.gpsSpeedMAFilter20s.add(timeMs, gpsData_speed);

                if (gpsData_speed < .1 || accuracyMeters > 4) // Speed is close to zero.
                {
                    Log.v(TAG, "getBestSpeed Speed close to zero, use gps speed");
                    ML.locationSpeedMAFilter20s.reset();
                    ML.gpsSpeedMAFilter20s.reset();
                    return gpsData_speed;
                }
                if (ML.gpsSpeedMAFilter20s.timeRangeMs() < 15 * 1000) {
                    Log.v(TAG, "getBestSpeed Short time since last reset, use last speed source");
                    if (ML.useGpsSpeed) {
                        return gpsData_speed;
                    } else {
                        return ML.locationSpeedExpFilter.get();
                    }
                }

                double gpsDataSpeedAvg = ML.gpsSpeedMAFilter20s.avg(1.0);
                double locationSpeedAvg = ML.locationSpeedMAFilter20s.avg(1.0);
                double errorPercent = (gpsDataSpeedAvg - locationSpeedAvg) / locationSpeedAvg * 100;

                int errorPercentLimit = -5;
                if (errorPercent < errorPercentLimit) {
                    Log.v(TAG, "getBestSpeed", "speed error:" + errorPercent, "larger then " + Math.abs(errorPercentLimit) + "%, use speed from locations");
                    ML.useGpsSpeed = false;

                    return ML.locationSpeedExpFilter.get();
                }
                Log.v(TAG, "getBestSpeed", "speed error:" + errorPercent, "below " + Math.abs(errorPercentLimit) + "%, use speed from gps sample");
                ML.useGpsSpeed = true;
                return gpsData_speed;
            }
        }

        /**
         * Groups every mutable field of the helper, and the name states the rule: touch these only
         * while synchronized on the instance.
         */
        class MustLock {

            /**
             * Nothing in this file resets the accumulators, so disconnect and reconnect keep
             * adding to the same totals.
             */
            double accumMeters = 0;

            double accumSeconds = 0;

            /**
             * Null until the first status event, and reused as the target of each refresh in
             * onGpsStatusChanged.
             */
            GpsStatus gpsStatus;

            /**
             * Null while fix export is off or when opening the file failed; checkCsvs opens and
             * closes it.
             */
            CsvLogger fixCsv;

            CsvLogger satCsv;

            /**
             * Smooths the speed computed from consecutive positions, and its current value is
             * returned whenever the location source is chosen.
             */
            @NonNull
            final Exp locationSpeedExpFilter = new Exp(.75);

            /**
             * Both averages get millisecond timestamps, and the GPS one's time range decides when
             * the 15 s settling period is over.
             */
            @NonNull
            final MovAvg locationSpeedMAFilter20s = new MovAvg(20 * 1000);

            @NonNull
            final MovAvg gpsSpeedMAFilter20s = new MovAvg(20 * 1000);

            /**
             * Remembers the last source choice, so the settling period in getBestSpeed can keep
             * using it.
             */
            boolean useGpsSpeed = true;

            Location lastLocation;

            boolean gpsAccurate = false;

            Gps.Data gpsData;

            /**
             * Starts as CONNECTING so that the guard in connect(), which refuses disconnected or
             * disconnecting states, lets the first attempt through.
             */
            @NonNull
            SensorConnectionState state = SensorConnectionState.CONNECTING;

            /**
             * Built once from the connection parameters; the motion detector keeps its own history
             * across fixes.
             */
            @NonNull
            final GPSMotionDetectorSM motionDetector;

            MustLock(@NonNull GPSConnectionParams params) {
                double horAccM_Good = params.getMotionDetector_HorAccM_Good();
                double motionSpeedMps_Good = params.getMotionDetector_MotionSpeedMps_Good();
                double motionSpeedMps_Bad = params.getMotionDetector_MotionSpeedMps_Bad();
                motionDetector = new GPSMotionDetectorSM(horAccM_Good, motionSpeedMps_Good, motionSpeedMps_Bad);
            }
        }

    }

    // ---------------------------------------------------------------------------------------------------------------
    // GpsData
    // ---------------------------------------------------------------------------------------------------------------

    private static class GpsData extends CapabilityData implements Gps.Data {

        /**
         * Every field is final and set once, so a snapshot can be shared with listeners and
         * getGpsData callers on any thread.
         */
        private final long fixTimeMs;

        private final double speedMps;

        @NonNull
        private final Distance accumulatedDistance;

        @NonNull
        private final TimePeriod accumulationPeriod;

        private final double latitude;

        private final double longitude;

        @NonNull
        private final Distance accuracy;

        @NonNull
        private final Distance altitude;

        @NonNull
        private final Angle bearing;

        private final int numSats;

        /**
         * timestampMs goes to the base data class, while fixTimeMs is kept here; the helper passes
         * the same wall-clock value for both.
         */
        public GpsData(long timestampMs, long fixTimeMs, double speedMps, @NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod, double latitude,
                       double longitude, @NonNull Distance altitude, @NonNull Distance accuracy, @NonNull Angle bearing, int numSats) {
            super(timestampMs);
            this.fixTimeMs = fixTimeMs;
            this.speedMps = speedMps;
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.altitude = altitude;
            this.bearing = bearing;
            this.numSats = numSats;
        }

        @NonNull
        @Override
        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @NonNull
        @Override
        public Distance getAccuracy() {
            return accuracy;
        }

        @NonNull
        @Override
        public Distance getAltitude() {
            return altitude;
        }

        @NonNull
        @Override
        public Angle getBearing() {
            return bearing;
        }

        @NonNull
        @Override
        public TimeInstant getFixTime() {
            // Wraps the stored milliseconds in a new time value on every call.
            return TimeInstant.fromMs(fixTimeMs);
        }

        @Override
        public long getFixTimeMs() {
            return fixTimeMs;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public int getNumSats() {
            return numSats;
        }

        @NonNull
        @Override
        public Speed getSpeed() {
            // Converts the stored meters per second into a speed value on every call, while
            // getSpeedMps returns the raw number.
            return Speed.fromMps(speedMps);
        }

        @Override
        public double getSpeedMps() {
            return speedMps;
        }

        @Override
        public String toString() {
            // Leaves out the fix time and the accumulation period, so two snapshots that differ
            // only in those print the same.
            return "GpsData [spd=" + speedMps + ", dst=" + accumulatedDistance + ", lat=" + latitude + ", lon=" + longitude + ", alt=" + altitude + ", acc=" + accuracy + //
                    ", bear=" + bearing + ", sats=" + numSats + "]";
        }

    }

}
