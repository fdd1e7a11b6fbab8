/*
 * Downloads the account's segment goal times from the Strava segment_targets endpoint into a
 * private "strava" file and decodes that file into a map from segment id to goal time in seconds.
 * fetchSync must run on a worker thread. It gets the access token, deletes any previous download,
 * downloads with that token in an Authorization header, and only then decodes. decode streams the
 * file with JsonReader, so nested objects must be opened and closed in the same order they appear.
 * getGoalEffortTimeSec then reads from the finished, immutable-by-API map.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.JsonReader;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.util.net.Downloader;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class StravaSegmentTargets {

    @NonNull
    private final static Logger L = new Logger("StravaSegmentTargets");

    @NonNull
    private final Map<String, Integer> mGoalEffortTimesBySegmentId;

    private StravaSegmentTargets(@NonNull Map<String, Integer> goalEffortTimesBySegmentId) {
        mGoalEffortTimesBySegmentId = goalEffortTimesBySegmentId;
    }

    @Nullable
    public Integer getGoalEffortTimeSec(@NonNull String segmentId) {
        // Returns null when the download had no usable target for this segment.
        return mGoalEffortTimesBySegmentId.get(segmentId);
    }

    @Nullable
    @WorkerThread
    public static StravaSegmentTargets fetchSync(@NonNull Context context) {
        // Throws on the main thread, because this method performs blocking file and network I/O.
        ThreadChecker.assertWorker();

        StravaSegmentTargets segmentTargets = null;

        String accessToken = new StravaClient(context).getAccessToken();

        // Each failure branch (no token, no folder, old file not deletable, failed download) logs
        // and leaves segmentTargets null, so null means nothing usable was fetched.
        if (accessToken == null) {
            L.e("fetchSync no accessToken");
        } else {
            String urlStr = getUrlStr();

            File folder = StdFileManager.get().getPrivateFolder("strava");

            if (folder == null) {
                L.e("fetchSync FS error");
            } else {
                File destFile = new File(folder, "segment_targets.json");

                // The old file is removed first so that a failed download cannot leave a previous
                // response to be decoded as if it were new; if the delete fails, nothing is
                // downloaded.
                if (destFile.isFile() && !destFile.delete()) {
                    L.e("fetchSync delete FAILED", destFile);
                } else {

                    Downloader.DownloadResult result = Downloader.downloadSync(urlStr, destFile, null,
                            new Downloader.DownloadCallback() {
                                @Override
                                protected void onPreConnect(@NonNull HttpURLConnection connection) {
                                    // onPreConnect runs before the connection opens, so the token
                                    // header is attached to the request itself.
                                    connection.setRequestProperty("Authorization", "access_token " + accessToken);
                                }
                            });

                    if (!result.success()) {
                        L.e("fetchSync downloadSync", result);
                    } else {

                        segmentTargets = decode(destFile);
                    }
                }
            }
        }

        return segmentTargets;
    }

    @NonNull
    private static StravaSegmentTargets decode(@NonNull File file) {
        Map<String, Integer> segmentTargets = new HashMap<>();

        JsonReader jr = null;

        try {
            jr = new JsonReader(new FileReader(file));

            jr.beginObject();

            while (jr.hasNext()) {
                String name = jr.nextName();

                if (name != null) {
                    // Only the "targets" key (matched case-insensitively, like every key here) is
                    // read; other top-level values are skipped whole. Expected shape:
                    // {"targets":[{"segment_id":"42","segment":{"goal_time":300}}]}, which yields
                    // 42 mapped to 300.
                    if (name.equalsIgnoreCase("targets")) {
                        jr.beginArray();

                        while (jr.hasNext()) {
                            String segmentId = null;
                            // -1 marks "no goal time read", so a row whose goal_time is absent,
                            // unreadable or actually -1 is treated the same way and dropped.
                            int goalEffortTimeSec = -1;

                            jr.beginObject();

                            while (jr.hasNext()) {
                                String name2 = jr.nextName();

                                if (name2 != null) {
                                    if (name2.equalsIgnoreCase("segment_id")) {
                                        segmentId = JsonHelper.readNextString(jr);
                                        L.v("decode segmentId", segmentId);
                                    } else if (name2.equalsIgnoreCase("segment")) {

                                        // goal_time lives inside the nested "segment" object, so
                                        // that object is opened, searched and closed before the
                                        // outer row continues.
                                        jr.beginObject();

                                        while (jr.hasNext()) {

                                            String name3 = jr.nextName();

                                            if (name3 != null) {
                                                if (name3.equalsIgnoreCase("goal_time")) {
                                                    goalEffortTimeSec = JsonHelper.readNextInt(jr, -1);
                                                    L.v("decode goalEffortTimeSec", goalEffortTimeSec);
                                                } else {
                                                    jr.skipValue();
                                                }
                                            }
                                        }

                                        jr.endObject();
                                    } else {
                                        jr.skipValue();
                                    }
                                }
                            }

                            // A row is kept only when it has both a segment id and a goal time. A
                            // repeated segment id overwrites the earlier value in the map.
                            if (segmentId == null || goalEffortTimeSec == -1) {
                                L.e("decode not found", segmentId, goalEffortTimeSec);
                            } else {
                                L.i("decode segmentId=" + segmentId, "goalEffortTimeSec=" + goalEffortTimeSec);
                                segmentTargets.put(segmentId, goalEffortTimeSec);
                            }

                            // Closing each row object after its fields are read keeps the reader
                            // on the next array element; skipping this would make the next
                            // beginObject fail.
                            jr.endObject();
                        }

                        jr.endArray();
                    } else {
                        jr.skipValue();
                    }
                }

            }
            jr.endObject();
        } catch (FileNotFoundException e) {
            L.e("decode FileNotFoundException", e);
            e.printStackTrace();
        } catch (IOException e) {
            L.e("decode IOException", e);
            e.printStackTrace();
        } finally {
            // The reader is closed whether or not decoding succeeded, and any error from close is
            // ignored, so it cannot hide the result already built.
            if (jr != null) {
                try {
                    jr.close();
                } catch (IOException e) {
                }
            }
        }

        return new StravaSegmentTargets(segmentTargets);
    }

    private static String getUrlStr() {
        final Uri uri = Uri.parse("https://www.strava.com/api/v3/segment_targets");
        final Uri.Builder builder = uri.buildUpon();
        // The query parameters are fixed constants; only the access token, sent in a header,
        // varies between calls.
        builder.appendQueryParameter("latlng", "[0.0,-0.0]");
        builder.appendQueryParameter("activity_type", "1");
        return builder.build().toString();
    }
}
