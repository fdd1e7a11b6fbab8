package com.ralrevio.crux.utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Java view of a native prefs store addressed by integer ids. Each type has its own has/get/put,
 * and mCppObj is the native handle passed to every call.
 */
@SuppressWarnings({"WeakerAccess", "JNI"})
public class CruxPrefs extends CruxObject {

    // Wraps the given native prefs pointer in a new peer, which is released through
    // onDestroyCppObj.
    public CruxPrefs(long cPrefs) {
        initCppObj(create_cpp_obj(cPrefs));
    }

    // Returns null when no bool is stored under id, so callers can tell "absent" from "false".
    @Nullable
    public Boolean getBool(int id) {
        if (!hasBool(id))
            return null;

        return getBool(id, false);
    }

    public boolean getBool(int id, boolean defaultValue) {
        return get_bool_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public byte[] getBytes(int id) {
        byte[] val = get_bytes(mCppObj, id);
        // A stored empty array is reported the same as an absent one.
        return val == null || val.length <= 0 ? null : val;
    }

    public float getFloat(int id, float defaultValue) {
        return get_float_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public Float getFloat(int id) {
        if (!hasFloat(id))
            return null;

        return getFloat(id, 0);
    }

    public int getInt16(int id, int defaultValue) {
        return get_int16_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public Integer getInt16(int id) {
        if (!hasInt16(id))
            return null;

        return getInt16(id, 0);
    }

    public int getInt32(int id, int defaultValue) {
        return get_int32_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public Integer getInt32(int id) {
        if (!hasInt32(id))
            return null;

        return getInt32(id, 0);
    }

    public int getInt8(int id, int defaultValue) {
        return get_int8_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public Integer getInt8(int id) {
        if (!hasInt8(id))
            return null;

        return getInt8(id, 0);
    }

    @NonNull
    public Set<Integer> getKeys() {
        // A null key array gives an empty set, never null.
        int[] keys = get_keys(mCppObj);

        Set<Integer> set = new HashSet<>();
        if (keys != null) {
            for (int i : keys) {
                set.add(i);
            }
        }
        return set;
    }

    public long getPtr() {
        return mCppObj;
    }

    @Nullable
    public String getStr(int id) {
        // An absent key and a stored empty string both give null. Use hasStr to tell them apart.
        String val = getStrDef(id, "");
        return TextUtils.isEmpty(val) ? null : val;
    }

    @NonNull
    public String getStrDef(int id, @NonNull String defaultValue) {
        return get_string_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public TimeInstant getTimeInstant(int id) {
        // Instants are stored by putTimeInstant as int32 seconds since the TimeInstant reference,
        // so presence is checked in the int32 slot.
        if (!hasInt32(id))
            return null;

        long tSec = getUint32(id, 0);
        return TimeInstant.fromSecondsSinceRef(tSec);
    }

    @Nullable
    public TimePeriod getTimePeriod(int id) {
        if (!hasInt32(id))
            return null;

        long tSec = getUint32(id, 0);
        return TimePeriod.fromSeconds(tSec);
    }

    public int getUint16(int id, int defaultValue) {
        return get_uint16_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public Integer getUint16(int id) {
        // Unsigned reads share presence checks with their signed slots: uint16 with int16, uint8
        // with int8, uint32 with int32.
        if (!hasInt16(id))
            return null;

        return getUint16(id, 0);
    }

    @Nullable
    public Collection<Integer> getUint16List(int id) {
        byte[] val = getBytes(id);
        if (val == null)
            return null;

        Decoder decoder = new Decoder(val);
        // Values are packed two bytes each with no length prefix. For example, 6 bytes give 3
        // values, and an odd trailing byte is dropped by the division.
        return decoder.uint16_listNoLen(val.length / 2);
    }

    @Nullable
    public Integer getUint32(int id) {
        if (!hasInt32(id))
            return null;

        return getUint32(id, 0);
    }

    public int getUint32(int id, int defaultValue) {
        return get_uint32_def(mCppObj, id, defaultValue);
    }

    public int getUint8(int id, int defaultValue) {
        return get_uint8_def(mCppObj, id, defaultValue);
    }

    @Nullable
    public Integer getUint8(int id) {
        if (!hasInt8(id))
            return null;

        return getUint8(id, 0);
    }

    public int getUpdateTime(int id) {
        return get_update_time(mCppObj, id);
    }

    public boolean hasBool(int id) {
        return has_bool(mCppObj, id);
    }

    public boolean hasFloat(int id) {
        return has_float(mCppObj, id);
    }

    public boolean hasInt16(int id) {
        return has_int16(mCppObj, id);
    }

    public boolean hasInt32(int id) {
        return has_int32(mCppObj, id);
    }

    public boolean hasInt8(int id) {
        return has_int8(mCppObj, id);
    }

    public boolean hasStr(int id) {
        return has_string(mCppObj, id);
    }

    public boolean hasUpdateTime(int id) {
        return has_update_time(mCppObj, id);
    }

    public boolean isDirty() {
        return is_dirty(mCppObj);
    }

    public void setDirty(boolean dirty) {
        set_dirty(mCppObj, dirty);
    }

    public boolean putBool(int id, boolean value) {
        return put_bool(mCppObj, id, value);
    }

    public boolean putBytes(int id, @NonNull byte[] value) {
        return put_bytes(mCppObj, id, value, value.length);
    }

    public boolean putFloat(int id, float value) {
        return put_float(mCppObj, id, value);
    }

    public boolean putInt16(int id, int value) {
        return put_int16(mCppObj, id, value);
    }

    public boolean putInt32(int id, int value) {
        return put_int32(mCppObj, id, value);
    }

    public boolean putInt8(int id, int value) {
        return put_int8(mCppObj, id, value);
    }

    public boolean putStr(int id, @NonNull String value) {
        return put_string(mCppObj, id, value);
    }

    public void putTimeInstant(int id, @NonNull TimeInstant value) {
        // The cast keeps only the low 32 bits of the seconds value.
        putInt32(id, (int)value.asSecondsSinceRef());
    }

    public void putTimePeriod(int id, @NonNull TimePeriod value) {
        putInt32(id, (int)value.asSeconds());
    }

    public void putUint16List(int id, @NonNull Collection<Integer> value) {
        Encoder enc = new Encoder();
        // No length is stored, so getUint16List derives the count from the byte length. An empty
        // collection stores an empty array, which getBytes reports as absent.
        putBytes(id, enc.uint16_listNoLen(value).toByteArray());
    }

    public boolean putUpdateTime(int id, @NonNull TimeInstant updateTime) {
        // Update times are kept apart from values under the same id, as int seconds since the
        // reference.
        return put_update_time(mCppObj, id, (int)updateTime.asSecondsSinceRef());
    }

    //
    // CruxObject
    //

    @NonNull
    @Override
    protected Logger L() {
        return new Logger("CruxPrefs");
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native object created in the constructor, and only that one.
        destroy_cpp_obj(cppObj);
    }

    //
    // Private
    //

    private int getSecSinceRef() {
        return (int)TimeInstant.now().asSecondsSinceRef();
    }

    //
    // Private native
    //

    private native long create_cpp_obj(long cPrefs);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean get_bool_def(long cppObj, int id, boolean defaultValue);

    private native byte[] get_bytes(long cppObj, int id);

    private native float get_float_def(long cppObj, int id, float defaultValue);

    private native int get_int16_def(long cppObj, int id, int defaultValue);

    private native int get_int32_def(long cppObj, int id, int defaultValue);

    private native int get_int8_def(long cppObj, int id, int defaultValue);

    private native int[] get_keys(long cppObj);

    @NonNull
    private native String get_string_def(long cppObj, int id, String defaultValue);

    private native int get_uint16_def(long cppObj, int id, int defaultValue);

    private native int get_uint32_def(long cppObj, int id, int defaultValue);

    private native int get_uint8_def(long cppObj, int id, int defaultValue);

    private native int get_update_time(long cppObj, int id);

    private native boolean has_bool(long cppObj, int id);

    private native boolean has_float(long cppObj, int id);

    private native boolean has_int16(long cppObj, int id);

    private native boolean has_int32(long cppObj, int id);

    private native boolean has_int8(long cppObj, int id);

    private native boolean has_string(long cppObj, int id);

    private native boolean has_update_time(long cppObj, int id);

    private native boolean is_dirty(long cppObj);

    private native void set_dirty(long cppObj, boolean dirty);

    private native boolean put_bool(long cppObj, int id, boolean value);

    private native boolean put_bytes(long cppObj, int id, byte[] value, int len);

    private native boolean put_float(long cppObj, int id, float value);

    private native boolean put_int16(long cppObj, int id, int value);

    private native boolean put_int32(long cppObj, int id, int value);

    private native boolean put_int8(long cppObj, int id, int value);

    private native boolean put_string(long cppObj, int id, String value);

    private native boolean put_update_time(long cppObj, int id, int secs);

}
