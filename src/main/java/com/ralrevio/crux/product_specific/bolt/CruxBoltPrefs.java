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
    /**
     * Each instance owns its own native prefs object, released through onDestroyCppObj().
     */
    public CruxBoltPrefs() {
        long m_cppObj = create_cpp_obj();
        initCppObj(m_cppObj);
    }

    /**
     * Populates prefs from encoded data.
     *
     * @return true if the data was decoded successfully.
     */
    public boolean decode(@NonNull byte[] data) {
        // The whole array is decoded; its length is passed because native code receives only the
        // raw bytes.
        return decode(mCppObj, data, data.length);
    }

    /**
     * @return the encoded prefs or null.
     */
    @Nullable
    public byte[] encode() {
        // The encoded bytes come back through crux response slot 1 under the key "encode", not as
        // a return value.
        encode(mCppObj);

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

        // Each integer keeps only its low 8 bits, e.g. 255 becomes (byte) -1. A null entry leaves
        // 0 at that index, so the output length always equals the array size.
        int sz = cruxResponseArray.size();
        byte[] array = new byte[sz];
        for (int i = 0; i < sz; i++) {
            Integer integer = cruxResponseArray.getInteger(i);
            if (integer != null) {
                array[i] = integer.byteValue();
            }
        }

        return array;
    }

    @Nullable
    public CruxPrefs getAppPrefs(int profile_id) {
        // A zero native pointer means no prefs exist for this profile and maps to null.
        long prefs_ptr = get_app_prefs(mCppObj, profile_id);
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
        // A null id list becomes an empty array so callers can always iterate.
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
     * Returns the native success flag for reading the named file.
     */
    public boolean load(@NonNull String filename) {
        return load(mCppObj, filename);
    }

    @Nullable
    public CruxPrefs registerAppPrefs(int profile_id) {
        // Like the getters, a zero pointer from native maps to null.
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
     * Returns the native success flag for writing the named file.
     */
    public boolean save(@NonNull String filename) {
        return save(mCppObj, filename);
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
    protected void onDestroyCppObj(long m_cppObj) {
        destroy_cpp_obj(m_cppObj);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private
    // ///////////////////////////////////////////////////////////////////////

    private native long create_cpp_obj();
    private native boolean decode(long m_cppObj, @NonNull byte[] data, int length);
    private native void destroy_cpp_obj(long m_cppObj);
    private native boolean encode(long m_cppObj);
    private native long get_app_prefs(long m_cppObj, int profile_id);
    private native long get_user_prefs(long m_cppObj);
    @Nullable
    private native int[] get_profile_ids(long m_cppObj);
    private native long get_sensor_prefs(long m_cppObj, int sensor_id);
    @Nullable
    private native int[] get_sensor_ids(long m_cppObj);
    private native boolean load(long m_cppObj, @NonNull String filename);
    private native long register_app_prefs(long m_cppObj, int profile_id);
    private native long register_user_prefs(long m_cppObj);
    private native long register_sensor_prefs(long m_cppObj, int sensor_id);
    private native boolean save(long m_cppObj, @NonNull String filename);
}
