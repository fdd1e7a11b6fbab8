/*
 * Gives typed access to one set of prefs values by integer id, held in a Store found through a
 * long handle. The constructor resolves the handle to its Store once; every public getter,
 * has-check and put then goes through a private helper that ignores its handle argument and works
 * on that Store. Each stored type has its own map, so one id can hold a bool, an int16 and a
 * string at the same time, and the nullable getters ask the matching has-check first. Store also
 * keeps a dirty flag, set by any put that changes a value, and writes its contents to and reads
 * them from a big-endian byte stream.
 */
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

@SuppressWarnings({"WeakerAccess", "JNI"})
public class CruxPrefs extends CruxObject {

    // The handle must come from Store.register; an unknown handle is logged and gives a fresh
    // empty store that no other prefs object shares.
    public CruxPrefs(long cPrefs) {
        initCppObj(create_cpp_obj(cPrefs));
    }

    // Returns null rather than false when the id has no bool, so callers can tell an unset value
    // from a stored false.
    @Nullable
    public Boolean getBool(int id) {
        if (!hasBool(id))
            return null;

        return getBool(id, false);
    }

    public boolean getBool(int id, boolean defaultValue) {
        return get_bool_def(mCppObj, id, defaultValue);
    }

    // An empty stored array is reported as null, the same as a missing one.
    @Nullable
    public byte[] getBytes(int id) {
        byte[] val = get_bytes(mCppObj, id);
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

    // Signed read of the 16-bit map: a stored -1 comes back as -1 here, while getUint16 returns
    // 65535 for the same entry.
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

    // Ids from every type map except update times, merged and sorted by the store, so an id held
    // under two types appears once.
    @NonNull
    public Set<Integer> getKeys() {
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

    // Both a missing string and a stored empty string come back as null.
    @Nullable
    public String getStr(int id) {
        String val = getStrDef(id, "");
        return TextUtils.isEmpty(val) ? null : val;
    }

    @NonNull
    public String getStrDef(int id, @NonNull String defaultValue) {
        return get_string_def(mCppObj, id, defaultValue);
    }

    // Times are kept as whole seconds since the reference in the int32 map, so this shares ids
    // with getInt32 and putInt32.
    @Nullable
    public TimeInstant getTimeInstant(int id) {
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
        if (!hasInt16(id))
            return null;

        return getUint16(id, 0);
    }

    // Reads the bytes back as packed 16-bit entries with no length prefix; the count is the byte
    // length halved, so 6 bytes give 3 entries.
    @Nullable
    public Collection<Integer> getUint16List(int id) {
        byte[] val = getBytes(id);
        if (val == null)
            return null;

        Decoder decoder = new Decoder(val);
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

    // Gives 0 when no update time is stored for the id; use hasUpdateTime to tell that apart from
    // a stored 0.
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

    // Stored as an int32 in seconds since the reference, so any fraction of a second is not kept.
    public void putTimeInstant(int id, @NonNull TimeInstant value) {
        putInt32(id, (int)value.asSecondsSinceRef());
    }

    public void putTimePeriod(int id, @NonNull TimePeriod value) {
        putInt32(id, (int)value.asSeconds());
    }

    // Encodes the list as packed 16-bit values with no count, which getUint16List undoes by
    // dividing the byte length by two.
    public void putUint16List(int id, @NonNull Collection<Integer> value) {
        Encoder enc = new Encoder();
        putBytes(id, enc.uint16_listNoLen(value).toByteArray());
    }

    // Update times live in their own map, so setting one does not change the int32 value under the
    // same id.
    public boolean putUpdateTime(int id, @NonNull TimeInstant updateTime) {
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

    private long create_cpp_obj(long cPrefs) {
        // The object's handle is the store's registry key; the same key is returned below and
        // becomes this object's handle.
        mStore = Store.get(cPrefs);
        if (mStore == null) {
            L().e("create_cpp_obj no store for", cPrefs);
            mStore = new Store();
        }
        return cPrefs;
    }

    private void destroy_cpp_obj(long cppObj) {
        // The store belongs to the CruxBoltPrefs that registered it, which releases it.
    }

    private boolean get_bool_def(long cppObj, int id, boolean defaultValue) {
        Object val = mStore.get(Store.BOOL, id);
        return val != null ? (Boolean) val : defaultValue;
    }

    // Hands out a copy, so a caller changing the array cannot alter the stored bytes.
    private byte[] get_bytes(long cppObj, int id) {
        byte[] val = (byte[]) mStore.get(Store.BYTES, id);
        return val != null ? val.clone() : null;
    }

    private float get_float_def(long cppObj, int id, float defaultValue) {
        Object val = mStore.get(Store.FLOAT, id);
        return val != null ? (Float) val : defaultValue;
    }

    private int get_int16_def(long cppObj, int id, int defaultValue) {
        Object val = mStore.get(Store.INT16, id);
        // The map keeps the low 16 bits as 0..65535; casting through short sign-extends, so 65535
        // reads back as -1.
        return val != null ? (short) (int) (Integer) val : defaultValue;
    }

    private int get_int32_def(long cppObj, int id, int defaultValue) {
        Object val = mStore.get(Store.INT32, id);
        return val != null ? (Integer) val : defaultValue;
    }

    private int get_int8_def(long cppObj, int id, int defaultValue) {
        Object val = mStore.get(Store.INT8, id);
        return val != null ? (byte) (int) (Integer) val : defaultValue;
    }

    private int[] get_keys(long cppObj) {
        return mStore.getKeys();
    }

    @NonNull
    private String get_string_def(long cppObj, int id, String defaultValue) {
        Object val = mStore.get(Store.STRING, id);
        return val != null ? (String) val : defaultValue;
    }

    private int get_uint16_def(long cppObj, int id, int defaultValue) {
        Object val = mStore.get(Store.INT16, id);
        // Masking keeps the unsigned reading, so a stored 65535 stays 65535.
        return val != null ? (Integer) val & 0xFFFF : defaultValue;
    }

    private int get_uint32_def(long cppObj, int id, int defaultValue) {
        // The 32 bits come back as stored; callers read them as unsigned.
        return get_int32_def(cppObj, id, defaultValue);
    }

    private int get_uint8_def(long cppObj, int id, int defaultValue) {
        Object val = mStore.get(Store.INT8, id);
        // For example a put of -56 is stored as 200; this returns 200 while get_int8_def returns
        // -56.
        return val != null ? (Integer) val & 0xFF : defaultValue;
    }

    private int get_update_time(long cppObj, int id) {
        Object val = mStore.get(Store.UPDATE_TIME, id);
        return val != null ? (Integer) val : 0;
    }

    private boolean has_bool(long cppObj, int id) {
        return mStore.get(Store.BOOL, id) != null;
    }

    private boolean has_float(long cppObj, int id) {
        return mStore.get(Store.FLOAT, id) != null;
    }

    private boolean has_int16(long cppObj, int id) {
        return mStore.get(Store.INT16, id) != null;
    }

    private boolean has_int32(long cppObj, int id) {
        return mStore.get(Store.INT32, id) != null;
    }

    private boolean has_int8(long cppObj, int id) {
        return mStore.get(Store.INT8, id) != null;
    }

    private boolean has_string(long cppObj, int id) {
        return mStore.get(Store.STRING, id) != null;
    }

    private boolean has_update_time(long cppObj, int id) {
        return mStore.get(Store.UPDATE_TIME, id) != null;
    }

    private boolean is_dirty(long cppObj) {
        return mStore.isDirty();
    }

    private void set_dirty(long cppObj, boolean dirty) {
        mStore.setDirty(dirty);
    }

    private boolean put_bool(long cppObj, int id, boolean value) {
        return mStore.put(Store.BOOL, id, value);
    }

    private boolean put_bytes(long cppObj, int id, byte[] value, int len) {
        // Copies the first len bytes, so the caller's array can be reused after the put.
        return mStore.put(Store.BYTES, id, java.util.Arrays.copyOf(value, len));
    }

    private boolean put_float(long cppObj, int id, float value) {
        return mStore.put(Store.FLOAT, id, value);
    }

    private boolean put_int16(long cppObj, int id, int value) {
        // Kept in 16 bits: signed and unsigned reads then agree with the value sent.
        return mStore.put(Store.INT16, id, value & 0xFFFF);
    }

    private boolean put_int32(long cppObj, int id, int value) {
        return mStore.put(Store.INT32, id, value);
    }

    private boolean put_int8(long cppObj, int id, int value) {
        // Kept in 8 bits, matching the unsigned byte that decode reads back.
        return mStore.put(Store.INT8, id, value & 0xFF);
    }

    private boolean put_string(long cppObj, int id, String value) {
        return mStore.put(Store.STRING, id, value);
    }

    private boolean put_update_time(long cppObj, int id, int secs) {
        return mStore.put(Store.UPDATE_TIME, id, secs);
    }

    // The store this peer reads and writes, found by its handle at construction.
    @NonNull
    private Store mStore;

    /**
     * The values of one prefs set, one map per stored type (unsigned reads share the signed
     * maps), with update times kept apart under the same ids. A store is reached by its handle,
     * which its owner gets from register() and gives back through release().
     */
    public static class Store {

        /**
         * These codes index mValues and are also the type byte in the encoded stream, so changing
         * them breaks data already written.
         */
        static final int BOOL = 0;
        static final int INT8 = 1;
        static final int INT16 = 2;
        static final int INT32 = 3;
        static final int FLOAT = 4;
        static final int STRING = 5;
        static final int BYTES = 6;
        static final int UPDATE_TIME = 7;
        private static final int TYPE_COUNT = 8;

        @NonNull
        private static final android.util.LongSparseArray<Store> sStores = new android.util.LongSparseArray<>();
        /**
         * Starts at 1 and only grows, so handle 0 is never registered and a released handle is not
         * handed out again.
         */
        private static long sNextHandle = 1;

        @Nullable
        public static synchronized Store get(long handle) {
            return sStores.get(handle);
        }

        /**
         * The caller owns the handle and must pass it to release when done; until then the
         * registry keeps the store reachable.
         */
        public static synchronized long register(@NonNull Store store) {
            long handle = sNextHandle++;
            sStores.put(handle, store);
            return handle;
        }

        public static synchronized void release(long handle) {
            sStores.remove(handle);
        }

        @NonNull
        private final java.util.List<java.util.TreeMap<Integer, Object>> mValues = new java.util.ArrayList<>();
        private boolean mDirty;

        public Store() {
            for (int i = 0; i < TYPE_COUNT; i++) {
                mValues.add(new java.util.TreeMap<Integer, Object>());
            }
        }

        @Nullable
        synchronized Object get(int type, int id) {
            return mValues.get(type).get(id);
        }

        @NonNull
        synchronized int[] getKeys() {
            java.util.TreeSet<Integer> keys = new java.util.TreeSet<>();
            // Stops before UPDATE_TIME, the last type code, so ids that only have an update time
            // are left out.
            for (int type = 0; type < UPDATE_TIME; type++) {
                keys.addAll(mValues.get(type).keySet());
            }
            int[] result = new int[keys.size()];
            int i = 0;
            for (int key : keys) {
                result[i++] = key;
            }
            return result;
        }

        synchronized boolean isDirty() {
            return mDirty;
        }

        synchronized void setDirty(boolean dirty) {
            mDirty = dirty;
        }

        synchronized boolean put(int type, int id, @NonNull Object value) {
            Object old = mValues.get(type).put(id, value);
            // Byte arrays are compared by content, since equals on arrays compares identity; a
            // first put finds no old value and always marks the store dirty.
            if (!(old instanceof byte[] ? java.util.Arrays.equals((byte[]) old, (byte[]) value) : value.equals(old))) {
                mDirty = true;
            }
            // Always true, so the put methods' results cannot signal a failed write.
            return true;
        }

        /**
         * Writes the store as: u16 entry count, then per entry u8 type, s32 id and the value
         * (bool u8, int8 u8, int16 u16, int32 and update time s32, float 4 bytes, string and
         * bytes u16 length then the UTF-8 or raw bytes), all big-endian.
         */
        public synchronized void encode(@NonNull java.io.DataOutputStream out) throws java.io.IOException {
            int count = 0;
            for (java.util.TreeMap<Integer, Object> map : mValues) {
                count += map.size();
            }
            // Counts entries across all eight maps, update times included, because each one is
            // written as its own record.
            out.writeShort(count);
            // Types go out in ascending code order and ids ascending within each type, since every
            // map is a TreeMap, so equal contents always encode to the same bytes.
            for (int type = 0; type < TYPE_COUNT; type++) {
                for (java.util.Map.Entry<Integer, Object> entry : mValues.get(type).entrySet()) {
                    out.writeByte(type);
                    out.writeInt(entry.getKey());
                    Object value = entry.getValue();
                    switch (type) {
                        case BOOL:
                            out.writeBoolean((Boolean) value);
                            break;
                        case INT8:
                            out.writeByte((Integer) value);
                            break;
                        case INT16:
                            out.writeShort((Integer) value);
                            break;
                        case FLOAT:
                            out.writeFloat((Float) value);
                            break;
                        case STRING:
                            byte[] str = ((String) value).getBytes("UTF-8");
                            out.writeShort(str.length);
                            out.write(str);
                            break;
                        case BYTES:
                            out.writeShort(((byte[]) value).length);
                            out.write((byte[]) value);
                            break;
                        default: // INT32, UPDATE_TIME
                            out.writeInt((Integer) value);
                            break;
                    }
                }
            }
        }

        /**
         * Reads what encode wrote into this store. Throws on a short or unknown entry.
         */
        public synchronized void decode(@NonNull java.io.DataInputStream in) throws java.io.IOException {
            // Adds to what the store already holds instead of clearing it first, so an entry
            // missing from the stream keeps its current value.
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int type = in.readUnsignedByte();
                int id = in.readInt();
                Object value;
                switch (type) {
                    case BOOL:
                        value = in.readBoolean();
                        break;
                    case INT8:
                        // Read as unsigned, which matches the masked 0..255 and 0..65535 forms
                        // that put_int8 and put_int16 store.
                        value = in.readUnsignedByte();
                        break;
                    case INT16:
                        value = in.readUnsignedShort();
                        break;
                    case INT32:
                    case UPDATE_TIME:
                        value = in.readInt();
                        break;
                    case FLOAT:
                        value = in.readFloat();
                        break;
                    case STRING:
                        byte[] str = new byte[in.readUnsignedShort()];
                        in.readFully(str);
                        value = new String(str, "UTF-8");
                        break;
                    case BYTES:
                        byte[] bytes = new byte[in.readUnsignedShort()];
                        in.readFully(bytes);
                        value = bytes;
                        break;
                    default:
                        throw new java.io.IOException("unknown prefs type " + type);
                }
                // Goes through put, so any entry that is new or differs from the current one marks
                // the store dirty.
                put(type, id, value);
            }
        }
    }

}
