/*
 * Base for Java objects whose state sits behind a native handle. Subclasses hand that handle to
 * initCppObj when they are built and release it in onDestroyCppObj, which finalize calls when the
 * collector reclaims the object. Results of requests come back through the public add and put
 * methods: each value is filed under a request id and a key in a CruxResponse, a string-keyed map.
 * Add appends the value to a per-key CruxResponseArray, while put replaces whatever the key held.
 * getCruxResponse hands a finished response back once and forgets it, and a static counter tracks
 * how many instances are alive.
 */
package com.ralrevio.crux;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.PairNonNull;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for all CruxObjects. An object's state is maintained on the C++ side and the actual
 * object is abstracted from the java code.
 *
 */
@SuppressWarnings({"DanglingJavadoc", "JniMissingFunction"})
public abstract class CruxObject {
    
    // Counts live instances: the constructor increments it and finalize decrements it, so an
    // object stays counted until the collector actually finalizes it, not when it becomes
    // unreachable.
    @NonNull
    private static LogCounter sAllocCounter = new LogCounter("CruxObject",10);
    
     /**
     * Handle of the object's state: a Cpp object for the classes that still have native code.
     */
    protected long mCppObj;

    // Seeded at 1 and read only through incrementAndGet, so request ids handed out by one object
    // start at 2.
    @NonNull
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);

    protected CruxObject() {
        // Runs for every subclass construction; the matching decrement happens only in finalize.
        sAllocCounter.increment();
    }

    // Receives the handle stored by initCppObj during finalize; if initCppObj was never called it
    // receives 0, the field's default.
    protected abstract void onDestroyCppObj(long cppObj);
    @NonNull protected abstract Logger L();

    protected void initCppObj(long cppObj) {
        // Subclasses call this from their constructor with the handle returned by native creation,
        // and the same value is later passed to onDestroyCppObj.
        this.mCppObj = cppObj;
    }

    protected int nextRequestId() {
        // incrementAndGet returns the new value, so successive calls give 2, 3, 4 and so on, and
        // concurrent callers on the same object never get the same id.
        return mNextRequestId.incrementAndGet();
    }

    //**********************************************************************************************
    // Call In APIs - Add/Put C++ function call responses into java responses
    //**********************************************************************************************

    public int addCruxResponseBoolean(int requestId, @Nullable String key, boolean value) {
        // The primitive is boxed here (boolean to Boolean, int to Integer and so on), which is
        // what the instanceof checks in the typed getters later match on.
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseDouble(int requestId, @Nullable String key, double value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseInteger(int requestId, @Nullable String key, int value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseLong(int requestId, @Nullable String key, long value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseString(int requestId, @Nullable String key, @NonNull String value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseBoolean(int requestId, @Nullable String key, boolean value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble(int requestId, @Nullable String key, double value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble2(int requestId, @Nullable String key, double value1, double value2) {
        // Both values are stored as one PairNonNull under the key; CruxResponse has no typed
        // getter for it, so readers must use get and cast.
        return putCruxResponseValue(requestId, key, new PairNonNull<Double,Double>(value1,value2));
    }

    public int putCruxResponseInteger(int requestId, @Nullable String key, int value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseLong(int requestId, @Nullable String key, long value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseString(int requestId, @Nullable String key, @NonNull String value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseBytes(int requestId, @Nullable String key, @NonNull byte[] value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseVoid(int requestId, @Nullable String key) {
        // A fresh Object is stored only so the key exists; every typed getter returns null for it,
        // so a reader checks for the key with containsKey.
        return putCruxResponseValue(requestId, key, new Object());
    }

    protected int addCruxResponseValue(int requestId, @Nullable String key, @NonNull Object value) {
        // A null key is filed under the empty string, so null and "" refer to the same entry.
        // Every path returns 0.
        if (key == null)
            key = "";
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        // The first value that arrives for a request id creates that id's response.
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }
        Object obj = cruxResponse.get(key);
        // The first add for a key creates the array, so a key filled only by add always holds a
        // CruxResponseArray.
        if (obj == null) {
            CruxResponseArray cruxResponseArray = new CruxResponseArray();
            cruxResponse.put(key, cruxResponseArray);
            cruxResponseArray.add(value);
        } else if (obj instanceof CruxResponseArray) {
            CruxResponseArray cruxResponseArray = (CruxResponseArray) obj;
            cruxResponseArray.add(value);
        } else {
            // The key holds a scalar from an earlier put. It is logged and replaced by a new
            // array, and the scalar is lost: put "x"=5 then add "x"=6 leaves "x" as [6].
            L().e("addCruxResponseValue key",key,"exists but is not an Array");
            CruxResponseArray cruxResponseArray = new CruxResponseArray();
            cruxResponse.put(key, cruxResponseArray);
            cruxResponseArray.add(value);
        }
        return 0;
    } 

    protected int putCruxResponseValue(int requestId, @Nullable String key, @NonNull Object value) {
        // A put replaces whatever the key held, including an array built up by earlier adds, and
        // also returns 0 in every case.
        if (key == null)
            key = "";
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }
        cruxResponse.put(key, value);
        return 0;
    }

    //**********************************************************************************************
    // Crux Responses
    //**********************************************************************************************

    public class CruxResponse extends HashMap<String, Object> {

        /**
         * Instances are created only by addCruxResponseValue and putCruxResponseValue when a
         * request id gets its first value.
         */
        protected CruxResponse() {
        }

        /**
         * Each typed getter returns null both for a missing key and for a value of another type.
         * For example, getInteger on a value stored by putCruxResponseLong gives null, because a
         * Long is not an Integer.
         */
        @Nullable
        public CruxResponseArray getArray(@NonNull String key) {
            Object value = get(key);
            if (value instanceof CruxResponseArray)
                return (CruxResponseArray) value;
            return null;
        }

        @Nullable
        public Boolean getBoolean(@NonNull String key) {
            Object value = get(key);
            if (value instanceof Boolean)
                return (Boolean) value;
            return null;
        }

        @Nullable
        public Double getDouble(@NonNull String key) {
            Object value = get(key);
            if (value instanceof Double)
                return (Double) value;
            return null;
        }

        @Nullable
        public Integer getInteger(@NonNull String key) {
            Object value = get(key);
            if (value instanceof Integer)
                return (Integer) value;
            return null;
        }

        /**
         * Same type test as getInteger(String), but a missing or non-Integer value yields
         * defaultValue instead of null.
         */
        public int getInteger(@NonNull String key, int defaultValue) {
            Object value = get(key);
            if (value instanceof Integer)
                return (Integer) value;
            return defaultValue;
        }

        @Nullable
        public String getString(@NonNull String key) {
            Object value = get(key);
            if (value instanceof String)
                return (String) value;
            return null;
        }

    }

    // Holds the values appended by add for one key, in arrival order.
    public class CruxResponseArray extends Array<Object> {

        protected CruxResponseArray() {
        }

        @NonNull
        public byte[] asByteArray() {
            // Each element is read as an Integer, and anything else becomes 0. The cast keeps only
            // the low 8 bits, so 300 becomes 44 and 255 becomes -1.
            int size = size();
            byte result[] = new byte[size];
            for (int i = 0; i < size; i++) {
                Integer value = getInteger(i);
                result[i] = (byte) (value != null ? value : 0);
            }
            return result;
        }

        @Nullable
        public Boolean getBoolean(int i) {
            Object value = get(i);
            if (value instanceof Boolean)
                return (Boolean) value;
            return null;
        }

        /**
         * Falls back to defaultValue when the element is not a Double, e.g. one stored as an
         * Integer.
         */
        public double getDouble(int i, double defaultValue) {
            Double value = getDouble(i);
            return value != null ? value : defaultValue;
        }

        @Nullable
        public Double getDouble(int i) {
            Object value = get(i);
            if (value instanceof Double)
                return (Double) value;
            return null;
        }

        @Nullable
        public Integer getInteger(int i) {
            Object value = get(i);
            if (value instanceof Integer)
                return (Integer) value;
            return null;
        }

        @Nullable
        public String getString(int i) {
            Object value = get(i);
            if (value instanceof String)
                return (String) value;
            return null;
        }
    }

    protected class CruxResponseMap extends SparseArray<CruxResponse> {
    }

    // Pending responses keyed by request id; an entry stays here from its first add or put until
    // getCruxResponse removes it.
    @NonNull
    private final CruxResponseMap mCruxResponseMap = new CruxResponseMap();

    @Nullable
    protected CruxResponse getCruxResponse(int requestId) {
        // Reading is one-shot: the entry is removed after it is returned, so a second call for the
        // same id logs a warning and returns null.
        CruxResponse ret = mCruxResponseMap.get(requestId);
        if (ret == null) {
            L().w("getCruxResponseValue no CruxResponse for requestId", requestId);
            return null;
        }
        mCruxResponseMap.remove(requestId);
        return ret;
    }

    /**
     * This gets called when the java wrapper gets destroyed due to garbage collection. We use
     * this callback to notify to cpp land to destroy its object. 
     *
     * @see java.lang.Object#finalize ()
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs super.finalize first, then releases the native handle, then lowers the
        // live-instance count.
        super.finalize();
        onDestroyCppObj(mCppObj);
        sAllocCounter.decrement();

    }

}
