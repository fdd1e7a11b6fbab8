/*
 * Reads a FIT file and hands its position fixes to subclass hooks, one record per timestamp.
 * parse_all decodes each message and reports its number through putCruxResponseInteger and its
 * latitude and longitude through putCruxResponseDouble2. For messages 20 and 65280,
 * onRecordMesgValue gathers these values into the pending CruxRecordMesgImplem held in
 * mRecordMesg. That record goes to onRecordMesg, then to onLocation if it has a valid position;
 * this happens when its timestamp or the message number changes, and once more when parsing ends.
 * parseAsync runs the same work as parseSync on a background thread, one run at a time.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDataType;

/**
 * A simple wrapper for the native fit parsing functionality.
 */
public class CruxFitParser extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxFitParser");

    /**
     * Record being filled for the current timestamp, or null between flushes; only
     * onRecordMesgValue sets it and only notifyRecordMesg clears it.
     */
    private CruxRecordMesgImplem mRecordMesg;

    /** FitParser's MesgNum */
    private int mIncomingMesgNum;

    /**
     * Request id passed to putCruxResponseInteger to announce the number of the message whose
     * fields follow.
     */
    static final int INCOMING_MESG_NUM = 0;

    @NonNull
    private final String mPath;

    /**
     * Running background parse, or null when idle; parseAsync uses it to refuse a second run until
     * onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Boolean> mTask;

    public CruxFitParser(@NonNull String path, @NonNull CruxFitParserOptions options) {
        L.v("CruxFitParser", path, options);

        mPath = path;
        // create_cpp_obj keeps the path and option code for parse_all, and the handle it returns
        // goes to initCppObj.
        initCppObj(create_cpp_obj(path, options.getCode()));
    }

    @NonNull
    public String getPath() {
        return mPath;
    }

    /**
     * While mTask is set, a further call only logs an error, and its callback is never invoked.
     * onPostExecute runs on the main thread and clears mTask before the callback, so the callback
     * may start a new parse.
     */
    @SuppressLint("StaticFieldLeak")
    public void parseAsync(@NonNull final CruxFitParserCallback callback) {
        if (mTask == null) {
            mTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                @NonNull
                protected Boolean doInBackground(Void... params) {
                    return parseSync();
                }

                @Override
                protected void onPostExecute(@NonNull final Boolean result) {
                    mTask = null;
                    callback.onComplete(result);
                }
            };
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            L.e("parseAsync busy");
        }
    }

    /**
     * The final flush delivers the last pending record, which no later timestamp or message change
     * would otherwise send; the result is parse_all's.
     */
    public boolean parseSync() {
        final boolean done = parse_all(mCppObj);
        flushMesgs();
        return done;
    }

    // CruxObject IMPLEM

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    public int putCruxResponseDouble2(int code, @Nullable String key,
            double secs, double value) {
        // Only messages 20 and 65280 are handled, and the record counts as active only for 20.
        // The key is ignored and 0 is always returned.
        if (mIncomingMesgNum == com.garmin.fit.MesgNum.RECORD || mIncomingMesgNum == 65280) {
            final CruxDataType type = CruxDataType.fromCode(code);
            if (type == null) {
                L.e("putCruxResponseDouble2 invalid CruxDataType", code);
                return 0;
            }

            // Only message 20 marks the record active, so a record built from 65280 is still
            // passed on, but with isActive false.
            onRecordMesgValue((long) secs, type, value, mIncomingMesgNum == com.garmin.fit.MesgNum.RECORD);
        }
        return 0;
    }

    @Override
    public int putCruxResponseInteger(int requestId, @Nullable String key,
            int value) {
        switch (requestId) {
            case INCOMING_MESG_NUM:
                // Only a change of number flushes. Consecutive messages of one number keep merging
                // by timestamp, while a switch keeps values of different message numbers out of
                // one record.
                if (mIncomingMesgNum != value) {
                    mIncomingMesgNum = value;
                    flushMesgs();
                }
                break;
            default:
                L.e("putCruxResponseInteger unexpected requestId", requestId);
        }
        return 0;
    }

    /**
     * Subclass hook, called with each finished record before onLocation; empty here.
     */
    protected void onRecordMesg(@NonNull CruxRecordMesgImplem implem) {
    }

    /**
     * Subclass hook, called with time in ms since epoch and degrees when a finished record has
     * both coordinates and a latitude strictly between -90 and 90.
     */
    protected void onLocation(long timeMs, double lat, double lng) {
    };

    private void flushMesgs() {
        notifyRecordMesg();
    }

    private void notifyRecordMesg() {
        if (mRecordMesg == null) {
            // noop
        } else {
            onRecordMesg(mRecordMesg);

            final Integer intLat = mRecordMesg.getPositionLat();
            final Integer intLng = mRecordMesg.getPositionLong();
            // A record with only one coordinate still reaches onRecordMesg but yields no location.
            if (intLat != null && intLng != null) {
                final double lat = Angle.semi_to_deg(intLat);
                final double lng = Angle.semi_to_deg(intLng);
                // Only latitude is range-checked, and exactly 90 or -90 counts as junk too;
                // longitude passes unchecked.
                if ((lat < 90) && (lat > -90)) {
                    onLocation(mRecordMesg.getTimeMs(), lat, lng);
                } else {
                    L.e("onRecordMesgValue junk lat", lat, lng);
                }
            }
            // Cleared after both hooks so the next value starts a fresh record.
            mRecordMesg = null;
        }
    }

    private void onRecordMesgValue(long secs, @NonNull CruxDataType type,
            double value, boolean mesgInProgress) {
        final long timeMs = CruxFitUtils.toTimeMs(secs);
        // Values share a record only when their seconds convert to the same time. For example, two
        // fixes at second 100 merge, with later values overwriting earlier ones, while a fix at
        // 101 flushes the record for 100.
        if (mRecordMesg == null || mRecordMesg.getTimeMs() != timeMs) {
            // Time of new RecordMesg has started so notify the previous one (if there is one)
            notifyRecordMesg();
            mRecordMesg = new CruxRecordMesgImplem(timeMs, mesgInProgress);
        }

        switch (type) {
            case LAT:
                // The value came from an Integer semicircle count, so casting back to int is
                // exact.
                mRecordMesg.setPositionLat((int) value);
                break;
            case LON:
                mRecordMesg.setPositionLong((int) value);
                break;
            default:
                break;
        }
    }

    // JNI

    // The file and the option code given to the constructor.
    private String mParsePath;
    private int mParseOptions;

    private long create_cpp_obj(String path, int code) {
        mParsePath = path;
        mParseOptions = code;
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    /**
     * Decodes the whole file. Each message's number goes in as INCOMING_MESG_NUM, then each of
     * its latitude and longitude (fields 0 and 1, in semicircles) as a value of that CruxDataType
     * at its timestamp (field 253, FIT seconds). Messages 20 and 65280 lay these fields out alike.
     * DEFAULT first checks the file's header and CRC and gives up if they fail; SKIP_HEADER reads
     * without that check, so a file still being written is read as far as it goes.
     */
    private boolean parse_all(long cppObj) {
        try {
            // Any option code other than SKIP_HEADER's runs the integrity check. That check
            // consumes its own stream, so the file is opened again below for decoding.
            if (mParseOptions != CruxFitParserOptions.SKIP_HEADER.getCode()) {
                try (java.io.InputStream in = new java.io.FileInputStream(mParsePath)) {
                    if (!new com.garmin.fit.Decode().checkFileIntegrity(in)) {
                        L.e("parse_all integrity check FAILED", mParsePath);
                        return false;
                    }
                }
            }
            try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(mParsePath))) {
                return new com.garmin.fit.Decode().read(in, new com.garmin.fit.MesgListener() {
                    @Override
                    public void onMesg(com.garmin.fit.Mesg mesg) {
                        // The number is reported before the timestamp check, so even a message
                        // without a timestamp can flush the pending record.
                        putCruxResponseInteger(INCOMING_MESG_NUM, null, mesg.getNum());
                        Long secs = mesg.getFieldLongValue(com.garmin.fit.RecordMesg.TimestampFieldNum);
                        // Fields without a timestamp cannot be placed in a record, so they are
                        // dropped.
                        if (secs == null)
                            return;
                        Integer lat = mesg.getFieldIntegerValue(com.garmin.fit.RecordMesg.PositionLatFieldNum);
                        Integer lon = mesg.getFieldIntegerValue(com.garmin.fit.RecordMesg.PositionLongFieldNum);
                        if (lat != null)
                            putCruxResponseDouble2(CruxDataType.LAT.getCode(), null, secs, lat);
                        if (lon != null)
                            putCruxResponseDouble2(CruxDataType.LON.getCode(), null, secs, lon);
                    }
                });
            }
        } catch (java.io.IOException | com.garmin.fit.FitRuntimeException e) {
            // Read and decode errors end the parse with false; values already gathered stay
            // pending until parseSync flushes them.
            L.e("parse_all", mParsePath, e);
            return false;
        }
    }

    public interface CruxFitParserCallback {
        void onComplete(boolean success);
    }
}
