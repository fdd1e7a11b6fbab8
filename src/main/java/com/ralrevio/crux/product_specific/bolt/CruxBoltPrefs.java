/*
 * Keeps one optional user prefs store, app prefs stores keyed by profile id and sensor prefs
 * stores keyed by sensor id. It turns them into and out of one byte layout, used both by
 * encode()/decode() and by the file that save()/load() write and read. Each public method calls a
 * private method that takes the cppObj handle but works on the handle field and the two maps.
 * Those private methods register, look up and release stores through CruxPrefs.Store, and the
 * public getters wrap handles in CruxPrefs. encode() gets its bytes indirectly: encode(long) adds
 * them to response 1 under "encode", and encode() reads them back from there.
 */
package com.ralrevio.crux.product_specific.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.utility.CruxPrefs;

/**
 * Class to encode/decode BOLT prefs.
 */
public class CruxBoltPrefs extends CruxObject {

    @NonNull private static final Logger L = new Logger("CruxBoltPrefs");
    public CruxBoltPrefs() {
        initCppObj(create_cpp_obj());
    }

    /**
     * Populates prefs from encoded data.
     *
     * @return true if the data was decoded successfully.
     */
    public boolean decode(@NonNull byte[] data) {
        // Decodes into stores that are already registered and creates any that are missing. Stores
        // not named in the data are kept as they are.
        return decode(mCppObj, data, data.length);
    }

    /**
     * @return the encoded prefs or null.
     */
    @Nullable
    public byte[] encode() {
        encode(mCppObj);

        // Reads back the bytes that encode(long) added to response 1. Each byte arrives as an
        // integer from 0 to 255, and byteValue() turns it back into the original signed byte.
        CruxResponse cruxResponse = getCruxResponse(1);
        if (cruxResponse == null) {
            L.e("encode no cruxResponse 0");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("encode");
        if (cruxResponseArray == null) {
            L.e("encode no array");
            return null;
        }

        int sz = cruxResponseArray.size();
        byte[] array = new byte[sz];
        for (int i = 0; i < sz; i++) {
            Integer integer = cruxResponseArray.getInteger(i);
            // A missing entry leaves a zero byte at that position.
            if (integer != null) {
                array[i] = integer.byteValue();
            }
        }

        return array;
    }

    @Nullable
    public CruxPrefs getAppPrefs(int profile_id) {
        long prefs_ptr = get_app_prefs(mCppObj, profile_id);
        // A zero handle means no app prefs exist for that profile and is returned as null. The get
        // methods never create a store; only the register methods do.
        return prefs_ptr == 0 ? null : new CruxPrefs(prefs_ptr);
    }

    @Nullable
    public CruxPrefs getUserPrefs() {
        long prefs_ptr = get_user_prefs(mCppObj);
        return prefs_ptr == 0 ? null : new CruxPrefs(prefs_ptr);
    }

    @NonNull
    public int[] getProfileIds() {
        int[] ids = get_profile_ids(mCppObj);
        // The ids come out in ascending order because the map is sorted, and the result is never
        // null.
        return ids == null ? new int[0] : ids;
    }

    @Nullable
    public CruxPrefs getSensorPrefs(int sensor_id) {
        long prefs_ptr = get_sensor_prefs(mCppObj, sensor_id);
        return prefs_ptr == 0 ? null : new CruxPrefs(prefs_ptr);
    }

    @NonNull
    public int[] getSensorIds() {
        int[] ids = get_sensor_ids(mCppObj);
        return ids == null ? new int[0] : ids;
    }

    /**
     * Returns the native success flag for reading the prefs file in the named folder.
     */
    public boolean load(@NonNull String folderPath) {
        return load(mCppObj, folderPath);
    }

    @Nullable
    public CruxPrefs registerAppPrefs(int profile_id) {
        // Returns the existing store for the profile, or registers a new empty one, so repeated
        // calls give the same handle.
        long prefs_ptr = register_app_prefs(mCppObj, profile_id);
        return prefs_ptr == 0 ? null : new CruxPrefs(prefs_ptr);
    }

    @Nullable
    public CruxPrefs registerUserPrefs() {
        long prefs_ptr = register_user_prefs(mCppObj);
        return prefs_ptr == 0 ? null : new CruxPrefs(prefs_ptr);
    }

    @Nullable
    public CruxPrefs registerSensorPrefs(int sensor_id) {
        long prefs_ptr = register_sensor_prefs(mCppObj, sensor_id);
        return prefs_ptr == 0 ? null : new CruxPrefs(prefs_ptr);
    }

    /**
     * Returns the native success flag for writing the prefs file in the named folder.
     */
    public boolean save(@NonNull String folderPath) {
        return save(mCppObj, folderPath);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Protected
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return new Logger("CruxBoltPrefs");
    }

    @Override
    public String toString() {
        return "CruxBoltPrefs []";
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private
    // ///////////////////////////////////////////////////////////////////////

    // Handles of the prefs stores (see CruxPrefs.Store) this object owns: 0 while there is no user
    // prefs, app prefs by profile id, sensor prefs by sensor id.
    private long mUserPrefs;
    /**
     * Sorted maps, so the id arrays and the encoded entries both follow ascending ids.
     */
    @NonNull private final java.util.TreeMap<Integer, Long> mAppPrefs = new java.util.TreeMap<>();
    @NonNull private final java.util.TreeMap<Integer, Long> mSensorPrefs = new java.util.TreeMap<>();

    // The file save() writes into, and load() reads from, the given folder.
    @NonNull private static final String PREFS_FILE_NAME = "bolt.prefs";

    private long create_cpp_obj() {
        return 1;
    }

    /**
     * The prefs tree is: u8 version (1), u8 1 if user prefs follow then that store, u16 count of
     * app prefs each as s32 profile id and store, u16 count of sensor prefs each as s32 sensor id
     * and store; each store as CruxPrefs.Store.encode writes it. load/save use the same bytes.
     */
    private synchronized boolean decode(long cppObj, @NonNull byte[] data, int length) {
        // Reads exactly length bytes in big-endian order; any bytes after the last sensor entry
        // are ignored. Data that ends early throws EOFException and returns false, but stores
        // registered and decoded before that point remain. Example: the bytes 01 00 00 00 00 00
        // mean version 1, no user prefs, no app prefs and no sensor prefs.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data, 0, length));
        try {
            // Any version other than 1 is rejected before anything is registered.
            if (in.readUnsignedByte() != 1) {
                L.e("decode unknown version");
                return false;
            }
            // Any flag value other than 1 means no user prefs follow.
            if (in.readUnsignedByte() == 1) {
                CruxPrefs.Store.get(register_user_prefs(cppObj)).decode(in);
            }
            // The counts are unsigned 16-bit values, so each section holds 0 to 65535 entries.
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                CruxPrefs.Store.get(register_app_prefs(cppObj, in.readInt())).decode(in);
            }
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                CruxPrefs.Store.get(register_sensor_prefs(cppObj, in.readInt())).decode(in);
            }
            return true;
        } catch (java.io.IOException e) {
            L.e("decode", e);
            return false;
        }
    }

    private synchronized void destroy_cpp_obj(long cppObj) {
        // Releases every handle this object registered; the maps themselves are not emptied.
        CruxPrefs.Store.release(mUserPrefs);
        for (long handle : mAppPrefs.values()) {
            CruxPrefs.Store.release(handle);
        }
        for (long handle : mSensorPrefs.values()) {
            CruxPrefs.Store.release(handle);
        }
    }

    @Nullable
    private synchronized byte[] encodeBytes() {
        // Writes the layout described at decode(). App prefs and sensor prefs share the same
        // count-then-entries form, and the loop writes them in that order.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bos);
        try {
            out.writeByte(1);
            out.writeByte(mUserPrefs != 0 ? 1 : 0);
            if (mUserPrefs != 0) {
                CruxPrefs.Store.get(mUserPrefs).encode(out);
            }
            for (java.util.TreeMap<Integer, Long> prefs : java.util.Arrays.asList(mAppPrefs, mSensorPrefs)) {
                out.writeShort(prefs.size());
                for (java.util.Map.Entry<Integer, Long> entry : prefs.entrySet()) {
                    out.writeInt(entry.getKey());
                    CruxPrefs.Store.get(entry.getValue()).encode(out);
                }
            }
            out.flush();
            return bos.toByteArray();
        } catch (java.io.IOException e) {
            L.e("encode", e);
            return null;
        }
    }

    private boolean encode(long cppObj) {
        byte[] bytes = encodeBytes();
        if (bytes == null)
            return false;
        for (byte b : bytes) {
            // Each byte is masked to 0 to 255 before it is added, which encode() reverses with
            // byteValue().
            addCruxResponseInteger(1, "encode", b & 0xFF);
        }
        return true;
    }

    private synchronized long get_app_prefs(long cppObj, int profile_id) {
        Long handle = mAppPrefs.get(profile_id);
        // An unknown id gives the zero handle.
        return handle != null ? handle : 0;
    }

    private synchronized long get_user_prefs(long cppObj) {
        return mUserPrefs;
    }

    @Nullable
    private synchronized int[] get_profile_ids(long cppObj) {
        return toArray(mAppPrefs.keySet());
    }

    private synchronized long get_sensor_prefs(long cppObj, int sensor_id) {
        Long handle = mSensorPrefs.get(sensor_id);
        return handle != null ? handle : 0;
    }

    @Nullable
    private synchronized int[] get_sensor_ids(long cppObj) {
        return toArray(mSensorPrefs.keySet());
    }

    private boolean load(long cppObj, @NonNull String folderPath) {
        java.io.File file = new java.io.File(folderPath, PREFS_FILE_NAME);
        // The buffer is sized from the file length. A missing file fails when the FileInputStream
        // is opened, and load() then returns false.
        byte[] data = new byte[(int) file.length()];
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file))) {
            in.readFully(data);
        } catch (java.io.IOException e) {
            L.e("load", file, e);
            return false;
        }
        // Decodes into the same stores as decode(byte[]), so loading merges into whatever is
        // already registered.
        return decode(cppObj, data, data.length);
    }

    private synchronized long register_app_prefs(long cppObj, int profile_id) {
        Long handle = mAppPrefs.get(profile_id);
        if (handle == null) {
            handle = CruxPrefs.Store.register(new CruxPrefs.Store());
            mAppPrefs.put(profile_id, handle);
        }
        return handle;
    }

    private synchronized long register_user_prefs(long cppObj) {
        if (mUserPrefs == 0) {
            // The store is created the first time it is needed. After that, a nonzero mUserPrefs
            // is what encodeBytes() writes as the presence flag.
            mUserPrefs = CruxPrefs.Store.register(new CruxPrefs.Store());
        }
        return mUserPrefs;
    }

    private synchronized long register_sensor_prefs(long cppObj, int sensor_id) {
        Long handle = mSensorPrefs.get(sensor_id);
        if (handle == null) {
            handle = CruxPrefs.Store.register(new CruxPrefs.Store());
            mSensorPrefs.put(sensor_id, handle);
        }
        return handle;
    }

    private boolean save(long cppObj, @NonNull String folderPath) {
        byte[] bytes = encodeBytes();
        if (bytes == null)
            return false;
        java.io.File file = new java.io.File(folderPath, PREFS_FILE_NAME);
        // Replaces the file with the full encoding; if the write throws, save() returns false.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (java.io.IOException e) {
            L.e("save", file, e);
            return false;
        }
    }

    @NonNull
    private static int[] toArray(@NonNull java.util.Set<Integer> ids) {
        // Fills the array in the set's iteration order, which is ascending for the TreeMap key
        // sets passed in.
        int[] result = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = id;
        }
        return result;
    }
}
