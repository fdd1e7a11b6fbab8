/*
 * Downloads per-sample data streams for an activity or route from the Strava v3 API into a private
 * JSON file, one file per source and id, and replays that file value by value to a callback. The
 * static helpers map a source and id to one path through createFile, and fetch, load, loadOrFetch
 * and delete all use that path, so a fetched file is what later loads find. A StravaStream
 * instance holds only the file, and loop reopens and streams it on each call rather than keeping
 * parsed data. The blocking fetch, load and loadOrFetch call ThreadChecker.assertWorker first,
 * while the callback overloads run them on the AsyncTask thread pool and report on the main
 * thread.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.JsonReader;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.util.net.Downloader;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class StravaStream {

    @NonNull
    private static final Logger L = new Logger("StravaStream");

    public interface StravaStreamCallback {

        void onComplete(@Nullable StravaStream stravaStream);
    }

    /**
     * Receives each sample of a stream with its position; returning true stops the whole loop, not
     * just the current stream.
     */
    public interface StravaStreamLoopCallback {

        /**
         * @return cancel loop?
         */
        boolean onValue(@NonNull StravaStreamType stravaStreamType, int idx, @NonNull Object value);
    }

    /**
     * Stream kinds whose key is used both in the request URL and to match the type field of each
     * downloaded object; the kind decides how loop reads each data element.
     */
    public enum StravaStreamType {
        TIME("time"),
        LOCATIONS("latlng"),
        DISTANCE("distance"),
        ALTITUDE("altitude"),
        VELOCITY_SMOOTH("velocity_smooth"),
        HEARTRATE("heartrate"),
        CADENCE("cadence"),
        WATTS("watts"),
        TEMP("temp"),
        MOVING("moving"),
        GRADE_SMOOTH("grade_smooth");

        /**
         * Cached once so lookups and the full-activity request reuse one array; it is in
         * declaration order, which fixes the order of keys in the activity URL.
         */
        @NonNull
        public static final StravaStreamType[] VALUES = values();

        @NonNull
        private final String key;

        StravaStreamType(@NonNull String key) {
            this.key = key;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        public boolean isAltitude() {
            return this == ALTITUDE;
        }

        public boolean isLocation() {
            return this == LOCATIONS;
        }

        @NonNull
        public static StravaStreamType fromKey(@NonNull String key,
                                               @NonNull StravaStreamType defaultStreamType) {
            // Falls back to the given default when the key matches no constant.
            StravaStreamType result = fromKey(key);
            return result == null ? defaultStreamType : result;
        }

        @Nullable
        public static StravaStreamType fromKey(@NonNull String key) {
            // Linear scan with an exact, case-sensitive match, so "latlng" gives LOCATIONS while
            // "LatLng" gives null.
            for (StravaStreamType stravaStreamType : VALUES) {
                if (stravaStreamType.key.equals(key)) {
                    return stravaStreamType;
                }
            }
            return null;
        }

        @NonNull
        private static String getStreamTypesStr(@NonNull StravaStreamType... stravaStreamTypes) {
            // Each key is appended with a trailing comma and the regex then drops the last one, so
            // LOCATIONS, ALTITUDE, DISTANCE becomes "latlng,altitude,distance"; with no arguments
            // the result is empty.
            String str = "";

            for (StravaStreamType stravaStreamType : stravaStreamTypes) {
                str += stravaStreamType.getKey() + ",";
            }
            return str.replaceAll(",$", "");
        }
    }

    public enum StravaStreamSource {
        ACTIVITY,
        ROUTE;

        @NonNull
        public String getKey() {
            // This segment is used both in the API URL and in the local folder path, so activity
            // and route files with the same id are kept apart.
            switch (this) {
                case ACTIVITY:
                    return "activities";
                case ROUTE:
                    return "routes";
            }
            // Reached only if a constant has no case in the switch above; the method still has to
            // return a value.
            Logger.assert_(this);
            return "unrecognized";
        }

    }

    /**
     * The downloaded stream JSON, which loop reads as an array of objects that each carry a type
     * and a data array.
     */
    @NonNull
    private final File mFile;

    private StravaStream(@NonNull File file) {
        mFile = file;
    }

    /**
     * Loop over the <CODE>StravaStreamType</CODE>s in this <CODE>StravaStream</CODE>.
     * Stops when {@link StravaStreamLoopCallback#onValue(StravaStreamType, int, Object)}
     * returns true or an Exception occurs.
     *
     * @return false in all cases
     */
    public boolean loop(@NonNull StravaStreamLoopCallback cb) {
        JsonReader reader = null;

        try {
            reader = new JsonReader(new FileReader(mFile));

            // The file is read in one streaming pass over the top-level array, so a long stream is
            // never held in memory whole.
            reader.beginArray();
            while (reader.hasNext()) {
                L.v("loop new stream");
                reader.beginObject();
                // Reset for each object, because a type applies only to the data inside the same
                // object.
                StravaStreamType stravaStreamType = null;
                while (reader.hasNext()) {
                    final String name = reader.nextName();

                    L.v("loop json elemnt found", name);

                    if (name == null) {
                        L.e("loop no name");
                        continue;
                    }

                    if (name.equals("type")) {

                        final String jsonType = JsonHelper.readNextString(reader);
                        if (jsonType != null) {
                            stravaStreamType = StravaStreamType.fromKey(jsonType);
                        }

                        L.v("loop type", jsonType, stravaStreamType);

                        // An unknown type key aborts the whole loop through the exception, so
                        // streams after it are never reached.
                        if (stravaStreamType == null) {
                            throw new JSONException("unrecognized type " + jsonType);
                        }
                        continue;
                    }

                    if (name.equals("data")) {

                        // Within an object the type field must come before data, because data is
                        // decoded as it is read; data first fails here.
                        if (stravaStreamType == null) {
                            throw new JSONException("data with no type");
                        }

                        reader.beginArray();
                        // idx restarts at 0 for each stream and counts its samples.
                        int idx = 0;
                        while (reader.hasNext()) {
                            boolean cancel = false;
                            // Element shape per type: integers, [lat, lng] pairs passed as a
                            // double[2], doubles, or booleans, with 0 or false passed to
                            // JsonHelper as the fallback value.
                            switch (stravaStreamType) {
                                case TIME:
                                case HEARTRATE:
                                case CADENCE:
                                case WATTS:
                                case TEMP:
                                    cancel = cb.onValue(stravaStreamType, idx++, JsonHelper.readNextInt(reader, 0));
                                    break;
                                case LOCATIONS:
                                    double lat, lng;
                                    reader.beginArray();
                                    lat = JsonHelper.readNextDouble(reader, 0);
                                    lng = JsonHelper.readNextDouble(reader, 0);
                                    reader.endArray();
                                    cancel = cb.onValue(stravaStreamType, idx++, new double[]{lat, lng});
                                    break;
                                case ALTITUDE:
                                case VELOCITY_SMOOTH:
                                case DISTANCE:
                                case GRADE_SMOOTH:
                                    cancel = cb.onValue(stravaStreamType, idx++, JsonHelper.readNextDouble(reader, 0));
                                    break;
                                case MOVING:
                                    cancel = cb.onValue(stravaStreamType, idx++, JsonHelper.readNextBoolean(reader, false));
                                    break;
                            }
                            if (cancel) {
                                // Cancellation is carried out by throwing, so the catch below
                                // handles it like a parse failure: it is logged as an error and
                                // the method still returns false.
                                throw new JSONException("loop canceled");
                            }
                        }
                        reader.endArray();

                        continue;
                    }

                    // Any other field is consumed as a string and logged, which keeps the reader
                    // positioned on the next name.
                    L.v("loop", name, JsonHelper.readNextString(reader));
                }
                reader.endObject();
            }
            reader.endArray();
            return false;

        } catch (Exception e) {
            // Every failure, including I/O errors, bad JSON and cancellation, ends here; callbacks
            // already made are not undone.
            L.e("loop Exception", e);
            e.printStackTrace();
            return false;

        } finally {

            // Closing in finally releases the file handle on every path; a close failure is
            // ignored because the result is already decided.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Static Helpers
    // ///////////////////////////////////////////////////////////////////////

    public static boolean delete(@NonNull StravaStreamSource stravaStreamSource,
                                 @NonNull String id) {

        // Same path as fetch and load use.
        File file = createFile(stravaStreamSource, id);

        if (file == null) {
            L.e("delete FS error", stravaStreamSource, id);
            return false;
        }

        // A file that does not exist is treated as already deleted, so the method returns true.
        if (file.isFile()) {
            if (!file.delete()) {
                L.e("delete delete FAILED", file);
                return false;
            }
        }

        L.i("delete OK", stravaStreamSource, id);
        return true;
    }

    @Nullable
    @WorkerThread
    public static StravaStream fetch(@NonNull final Context context,
                                     @NonNull final StravaStreamSource stravaStreamSource,
                                     @NonNull final String id) {
        ThreadChecker.assertWorker();

        // Each check returns null before the cached file is touched; only after all pass is the
        // old copy removed.
        if (!NetworkChecker.isNetworkAvailable(context)) {
            L.e("fetchSync no network", stravaStreamSource, id);
            return null;
        }

        // A null token means no Strava authorization is stored, so there is nothing to request
        // with.
        final String accessToken = new ShareSiteDataStore(context).getAccessToken(ShareSiteType.STRAVA);
        if (accessToken == null) {
            L.e("fetchSync not authorized", stravaStreamSource, id);
            return null;
        }

        final File file = createFile(stravaStreamSource, id);
        if (file == null) {
            L.e("fetchSync FS error", stravaStreamSource, id);
            return null;
        }

        // Any previous copy is deleted before downloading so the target path starts empty; if
        // deletion fails the fetch stops instead of writing over it.
        if (file.isFile()) {
            if (!file.delete()) {
                L.e("fetchSync delete FAILED", file);
                return null;
            }
        }

        // Activities request every stream type in VALUES order; routes request only location,
        // altitude and distance.
        String types = "";
        switch (stravaStreamSource) {
            case ACTIVITY:
                types = StravaStreamType.getStreamTypesStr(StravaStreamType.VALUES);
                break;
            case ROUTE:
                types = StravaStreamType.getStreamTypesStr(
                        StravaStreamType.LOCATIONS,
                        StravaStreamType.ALTITUDE,
                        StravaStreamType.DISTANCE
                );
                break;
        }

        String url = "https://www.strava.com/api/v3/" +
                stravaStreamSource.getKey() + "/" +
                id + "/streams/" +
                types;

        L.i("fetchSync downloading", url);

        final Downloader.DownloadResult result = Downloader.downloadSync(url, file, null, new Downloader.DownloadCallback() {

            @Override
            protected void onPreConnect(@NonNull HttpURLConnection httpURLConnection) {
                // Added in onPreConnect so the token header is on the request before the
                // connection opens.
                httpURLConnection.setRequestProperty("Authorization", "access_token " + accessToken);
            }
        });

        // Only a successful download yields a StravaStream; the file is not parsed here, so bad
        // content shows up only when loop runs.
        if (!result.success()) {
            L.e("fetchSync downloadSync", result);
            return null;
        }

        L.i("fetchSync downloadSync OK");
        return new StravaStream(file);
    }

    public static void fetch(@NonNull final Context context,
                             @NonNull final StravaStreamSource stravaStreamSource,
                             @NonNull final String id,
                             @NonNull final StravaStreamCallback callback) {

        // Runs the blocking fetch on the shared thread pool; onPostExecute hands the result, null
        // on any failure, to the callback on the main thread.
        new AsyncTask<Void, Void, StravaStream>() {

            @Override
            protected @Nullable StravaStream doInBackground(Void... params) {
                return fetch(context, stravaStreamSource, id);
            }

            @Override
            protected void onPostExecute(@Nullable StravaStream result) {
                callback.onComplete(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    public static File getStravaStreamsFolder(@NonNull StravaStreamSource stravaStreamSource) {
        // The folder comes from the source key, for example /strava/streams/routes, and null is
        // passed on when the file manager cannot provide it.
        return StdFileManager.get().getPrivateFolder("/strava/streams/" + stravaStreamSource.getKey());
    }

    @Nullable
    @WorkerThread
    public static StravaStream load(@NonNull Context context,
                                    @NonNull StravaStreamSource stravaStreamSource,
                                    @NonNull String id) {
        ThreadChecker.assertWorker();

        File file = createFile(stravaStreamSource, id);

        if (file == null) {
            L.e("load FS error", stravaStreamSource, id);
            return null;
        }

        // Returns a handle only if the cached file exists; no network is used and the content is
        // not checked.
        if (file.isFile()) {
            L.i("load file found", file);
            return new StravaStream(file);
        } else {
            return null;
        }
    }

    public static void loadOrFetch(@NonNull final Context context,
                                   @NonNull final StravaStreamSource stravaStreamSource,
                                   @NonNull final String id,
                                   @NonNull final StravaStreamCallback callback) {

        // Same threading as the async fetch, but the cached file is tried first.
        new AsyncTask<Void, Void, StravaStream>() {

            @Override
            protected @Nullable StravaStream doInBackground(Void... params) {
                return loadOrFetch(context, stravaStreamSource, id);
            }

            @Override
            protected void onPostExecute(@Nullable StravaStream result) {
                callback.onComplete(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    @WorkerThread
    public static StravaStream loadOrFetch(@NonNull final Context context,
                                           @NonNull final StravaStreamSource stravaStreamSource,
                                           @NonNull final String id) {

        ThreadChecker.assertWorker();

        // A file from an earlier fetch is reused as is, so the data is refreshed only by calling
        // fetch directly.
        StravaStream stravaStream = load(context, stravaStreamSource, id);

        if (stravaStream != null) {
            L.i("loadOrFetch load complete", stravaStreamSource, id);
            return stravaStream;
        }

        L.i("loadOrFetchSync file not found, fetching", stravaStreamSource, id);

        return fetch(context, stravaStreamSource, id);
    }

    @Nullable
    private static File createFile(@NonNull StravaStreamSource stravaStreamSource,
                                   @NonNull String id) {
        File folder = getStravaStreamsFolder(stravaStreamSource);
        if (folder == null) {
            L.e("createFile FS error");
            return null;
        }
        // The file name is the id as given plus .json, inside the source folder.
        return new File(folder, id + ".json");
    }
}
