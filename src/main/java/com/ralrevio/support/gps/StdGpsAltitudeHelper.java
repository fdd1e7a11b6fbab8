package com.ralrevio.support.gps;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.support.R;
import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Utility class to lookup the geoid offset and calculate altitude using GPS altitude
 * <p>
 * This class should only be called by {@link StdGpsAltitudeManager}
 * <p>
 * The geoid height file holds one signed 16-bit value (centimeters) per 15 minute cell.
 */
public class StdGpsAltitudeHelper {

    /**
     * Lookups read the geoid height file opened by start(); every call after stop() needs a new
     * start().
     */
    private static final Logger L = new Logger("StdGpsAltitudeHelper");

    // Note: locations are stored 15 minutes at a time
    private static final int STEP = 60 / 15;
    /**
     * The +1 row holds both poles: latitude 90 maps to row 0 and -90 to row 720.
     */
    private static final int LATITUDE_POINTS = 180 * STEP + 1;                                     // 721
    private static final int LONGITUDE_POINTS = 360 * STEP;                                        // 1440
    private static final String FS_FILE_NAME = "gps_alt_lookup_ww15mgh";
    private static final String FS_FOLDER_NAME = "gps";
    /**
     * Two bytes per cell. The largest offset is (1440*720+1439)*2 = 2076478, so the last short
     * ends exactly at this count.
     */
    private static final int FILE_BYTE_COUNT = LATITUDE_POINTS * LONGITUDE_POINTS * 2;             // 2076480

    private static class GeoidFileHolder {
        RandomAccessFile randomAccessFile;
    }

    @NonNull
    private final GeoidFileHolder fileHolder = new GeoidFileHolder();

    private final SparseArray<Distance> mGeoidOffsetCache = new SparseArray<>();

    //
    // Public API
    //

    /**
     * Get the altitude in + relative the reference geoid given the Gps location.
     *
     * @return the altitude relative to the geoid
     */
    public double getAlt_RefGeoid(@NonNull GeoLocation location) {
        double geoidOffset = getGeoidOffset(location.getLatDeg(), location.getLonDeg());
        // Ellipsoid height minus geoid height gives height above the geoid. For example, 100 m
        // with a geoid of -30 m gives 130 m.
        double alt_ref_geoid =  location.getElevM() - geoidOffset;
        return alt_ref_geoid;
    }

    public boolean isStarted() {
        synchronized (fileHolder) {
            return fileHolder.randomAccessFile != null;
        }
    }

    /**
     * Initialize the helper.
     *
     * @param context Context to load data
     * @return true if initialization was successful
     */
    public boolean start(@NonNull Context context) {
        File file = getGpsRafFile(context);
        if (!file.exists()) {
            L.e("start not initialized, initializing");
            copyGpsModelFromAssetsToFs(context);
            if (!file.exists()) {
                L.e("start file not found after init");
                return false;
            }
        }

        try {
            synchronized (fileHolder) {
                if (fileHolder.randomAccessFile == null) {
                    L.i("start started OK");
                    // Opened read-only. This reference is also the started flag used by
                    // isStarted().
                    fileHolder.randomAccessFile = new RandomAccessFile(file, "r");
                    return true;
                }
                L.w("start already started");
                return true;
            }
        } catch (FileNotFoundException e) {
            // Existence was checked just above, so a missing file here is treated as impossible
            // rather than returned as false.
            throw new AssertionError("Unexpected FileNotFoundException");
        }
    }

    public void stop() {
        synchronized (fileHolder) {
            if (fileHolder.randomAccessFile != null) {
                try {
                    fileHolder.randomAccessFile.close();
                    L.i("stop stopped OK");
                } catch (IOException e) {
                    L.e("stop IOException", e.getMessage());
                    e.printStackTrace();
                }
                // Cleared even when close fails, so isStarted() reports false and start() can open
                // the file again.
                fileHolder.randomAccessFile = null;
            } else {
                L.w("stop already stopped");
            }
        }
    }

    @Deprecated
    private double getGeoidOffset(@NonNull Angle latAngle, @NonNull Angle lonAngle) {
        return getGeoidOffset(latAngle.asDegrees(), lonAngle.asDegrees());
    }

    /**
     * Read and lookup the geoid offset from the geoid height file.
     * <p>
     * <ul>
     * <li> Normalize latitude within file
     * <li> Normalize longitude within file
     * <li> Calculate offset index, needs to be an even number because each value has a short (2) bytes
     * <li> Rather than having to find our location in the file every time we use an offset cache to quickly find a previous value
     * <li> Seek to our offset and read 2 bytes - a short with the geoid offset in centimeters
     * </ul>
     *
     * @param latDeg  latitude in degrees
     * @param lonDeg  longitude in degrees
     * @return the geoid offset in meters, positive or negative
     */
    private double getGeoidOffset(double latDeg, double lonDeg) {

        // Normalize latitude within file - must be within [-90 90]
        if (latDeg > 90.0) {
            // Out-of-range latitudes are clamped rather than rejected, so the poles' rows are
            // used.
            L.es("getGeoidOffset invalid latDeg", latDeg, "setting to 90");
            latDeg = 90.0;
        } else if (latDeg < -90.0) {
            L.es("getGeoidOffset invalid latDeg", latDeg, "setting to -90");
            latDeg = -90.0;
        }

        // Normalize longitude within file - must be within [0 360)
        while (lonDeg >= 360.0) {
            lonDeg -= 360.0;
        }
        while (lonDeg < 0) {
            lonDeg += 360.0;
        }

        // Calculate offset index, needs to be an even number because each value has a short (2) bytes
        // Offset = (latPoint * LONGITUDE_POINTS + lonPoint) * BYTES_PER_LOCATION
        final int lonPoint = (int) Math.floor((lonDeg >= 0 ? lonDeg : lonDeg + 360.0) * STEP);
        // Rows run from north to south. For example, latitude 45 and longitude -90 (normalized to
        // 270) give latPoint 180 and lonPoint 1080, so offset = (1440*180+1080)*2 = 520560.
        final int latPoint = (int) Math.floor((90.0 - latDeg) * STEP);
        final int offset = (STEP * 360 * latPoint + lonPoint) * 2;

        // Rather than having to find our location in the file every time we use an offset cache to quickly find a previous value
        Distance geoidOffset = mGeoidOffsetCache.get(offset);
        if (geoidOffset == null) {
            try {
                // File access and cache update are done under the lock
                synchronized (fileHolder) {
                    if (fileHolder.randomAccessFile == null) {
                        throw new IllegalStateException("You forgot to call start()");
                    }
                    fileHolder.randomAccessFile.seek(offset);
                    final byte[] buffer = new byte[2];
                    fileHolder.randomAccessFile.read(buffer);
                    // The file bytes are big-endian. They are widened to 0..255 here so the shift
                    // and add do not sign-extend.
                    final int signedByte0 = buffer[0] < 0 ? buffer[0] + 256 : buffer[0];
                    final int signedByte1 = buffer[1] < 0 ? buffer[1] + 256 : buffer[1];
                    // The cast restores the sign. For example, 0xFF 0x38 gives 65336, which
                    // becomes -200 cm (-2 m).
                    geoidOffset = Distance.fromCentimeters((short) ((signedByte0 << 8) + signedByte1));
                    mGeoidOffsetCache.put(offset, geoidOffset);
                    L.i("getGeoidOffset adding to cache", offset, geoidOffset);
                }
            } catch (IOException e) {
                L.e("getGeoidOffset IOException", e.getMessage());
            }
        }
        // After an IOException nothing is cached, so the next call retries the read. This call
        // uses a 0 offset, which returns the ellipsoid height unchanged.
        if (geoidOffset == null) geoidOffset = Distance.ZERO;
        return geoidOffset.asM();
    }

    /**
     * Create a file in the file system containing the geoid height model.
     *
     * @param context Context to copy the file
     */
    public static void copyGpsModelFromAssetsToFs(@NonNull Context context) {
        L.i("init initializing");
        final long upTimeMs = TimePeriod.upTimeMs();
        final File file = getGpsRafFile(context);

        // An existing file is reused and its contents are not checked again.
        if (file.exists()) {
            L.i("init already initialized");
            return;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.gps_alt_lookup_ww15mgh);
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int i = 0;
            while (true) {
                final int c = inputStream.read();
                if (c == -1) break;
                outputStream.write(c);
                i += 1;
            }
            // A copy of any other length throws instead of returning normally.
            if (i != FILE_BYTE_COUNT) {
                throw new AssertionError("Invalid byte count " + i);
            }
        } catch (FileNotFoundException e) {
            L.e("init unexpected FileNotFoundException");
            throw new AssertionError();
        } catch (IOException e) {
            L.e("init IOException (read/write)", e.getMessage());
            e.printStackTrace();
            file.delete();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    L.e("init IOException (close output)", e.getMessage());
                    e.printStackTrace();
                    file.delete();
                }
            }
        }
        L.i("init complete", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");
    }

    @NonNull
    private static File getGpsRafFile(@NonNull Context context) {
        // getDir creates the app-private directory if it does not exist.
        final File dir = context.getDir(FS_FOLDER_NAME, Context.MODE_PRIVATE);
        return new File(dir, FS_FILE_NAME);
    }

}
