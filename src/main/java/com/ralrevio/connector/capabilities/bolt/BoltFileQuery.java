/*
 * Describes a filter over a local folder tree and runs it, either on the calling thread through
 * querySync or on AsyncTask's thread pool through queryAsync. The base path and whether files and
 * folders qualify are fixed at construction; the other settings come from chained setters that
 * change this instance and return it. querySync walks the tree with FileHelper up to maxDepth and
 * sends each visited folder and file through matches. Each match becomes a BoltFileInfo. copy
 * reuses every setting under another base path.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.file.BFileGetInfosCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BoltFileQuery {

    @NonNull
    private static final Logger L = new Logger("BoltFileQuery");

    /**
     * Receives the result of queryAsync. The list is empty, not null, when the base path is not a
     * folder or nothing matched.
     */
    public interface QueryCallback {
        void onComplete(@NonNull List<BoltFile.BoltFileInfo> files);
    }

    @NonNull
    private final String baseFolderPath;

    private final boolean includeFiles;
    private final boolean includeFolders;

    /**
     * Walk depth passed to FileHelper.listFilesRecursive. The maxDepth setter accepts only 1 to
     * 255, so the value stays in that range.
     */
    private int maxDepth = 1;

    /**
     * Only stored, copied and reported through isReturnZipped and toString; the walk in querySync
     * does not read it.
     */
    private boolean returnZipped;

    @Nullable
    private String nameMatch;

    @Nullable
    private String nameContains;

    @Nullable
    private String nameRegex;

    /**
     * When true, fromFile is asked to include an MD5 in each BoltFileInfo it builds.
     */
    private boolean returnMd5;

    @Nullable
    private TimeInstant updatedAfter;

    public BoltFileQuery(@NonNull String baseFolderPath, boolean includeFiles,
                         boolean includeFolders) {
        this.baseFolderPath = baseFolderPath;
        this.includeFiles = includeFiles;
        this.includeFolders = includeFolders;
    }

    @NonNull
    public BoltFileQuery copy(@NonNull String baseFolderPath) {
        // Every setting except the base path is carried over, including the two constructor flags,
        // so one configured query can be rerun against several folders. The filter strings and
        // updatedAfter are shared by reference.
        BoltFileQuery clone = new BoltFileQuery(baseFolderPath,
                includeFiles,
                includeFolders);

        clone.maxDepth = maxDepth;
        clone.nameMatch = nameMatch;
        clone.nameContains = nameContains;
        clone.nameRegex = nameRegex;
        clone.returnMd5 = returnMd5;

        clone.returnZipped = returnZipped;

        clone.updatedAfter = updatedAfter;

        return clone;
    }

    @NonNull
    public String getBaseFolderPath() {
        return baseFolderPath;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    @Nullable
    public String getNameContains() {
        return nameContains;
    }

    @Nullable
    public String getNameMatch() {
        return nameMatch;
    }

    @Nullable
    public String getNameRegex() {
        return nameRegex;
    }

    @Nullable
    public TimeInstant getUpdatedAfter() {
        return updatedAfter;
    }

    public boolean isIncludeFiles() {
        return includeFiles;
    }

    public boolean isIncludeFolders() {
        return includeFolders;
    }

    public boolean isReturnMd5() {
        return returnMd5;
    }

    public boolean isReturnZipped() {
        return returnZipped;
    }

    public boolean matches(@NonNull File file) {
        // Filters are combined with AND in a fixed order, and the first failing one returns false.
        // A null filter is skipped. A missing path never matches. Example: with nameContains "18"
        // and nameRegex ".*\\.dat", "18000000.dat" passes, but "18000000.fit" fails the regex.
        if (!file.exists()) {
            return false;
        }

        if (!includeFolders && file.isDirectory()) {
            return false;
        }

        if (!includeFiles && file.isFile()) {
            return false;
        }

        String fileName = file.getName();

        // Compared with String.equals, so the match is exact and case-sensitive.
        if (nameMatch != null && !fileName.equals(nameMatch)) {
            return false;
        }

        if (nameContains != null && !fileName.contains(nameContains)) {
            return false;
        }

        // String.matches requires the whole name to match. A bare "dat" matches only a file named
        // exactly "dat", while ".*\\.dat" matches the extension.
        if (nameRegex != null && !fileName.matches(nameRegex)) {
            return false;
        }

        // The bound is inclusive: a file whose lastModified equals updatedAfter.asMs() still
        // matches.
        return updatedAfter == null || file.lastModified() >= updatedAfter.asMs();
    }

    @NonNull
    public BoltFileQuery maxDepth(int maxDepth) {
        // An out-of-range value is handed to Logger.assert_ and the previous depth is kept, so the
        // call still returns this for chaining.
        if (maxDepth < 1 || maxDepth > 255) {
            Logger.assert_(maxDepth);
        } else {
            this.maxDepth = maxDepth;
        }
        return this;
    }

    @NonNull
    public BoltFileQuery nameContains(@Nullable String nameContains) {
        this.nameContains = nameContains;
        return this;
    }

    /**
     * Specific file name matching - e.g. "18000000.dat".
     * For file type matching use {@link #nameRegex}.
     *
     * @param nameMatch Specific name of the file to match.
     */
    @NonNull
    public BoltFileQuery nameMatch(@Nullable String nameMatch) {
        this.nameMatch = nameMatch;
        return this;
    }

    @NonNull
    public BoltFileQuery nameRegex(@Nullable String nameRegex) {
        this.nameRegex = nameRegex;
        return this;
    }

    /**
     * Asynchronously performs the query
     *
     * @param callback invoked on the UI thread once the query has completed
     */

    @SuppressLint("StaticFieldLeak")
    public void queryAsync(@NonNull final QueryCallback callback) {
        // querySync runs on AsyncTask.THREAD_POOL_EXECUTOR, so several queries may run at once.
        // The settings are read when the background work runs, so finish configuring before
        // calling this.
        L.i(">> AsyncTask executeOnExecutor in queryAsync");
        //Creating an asynchronous task
        new AsyncTask<Void, Void, List<BoltFile.BoltFileInfo>>() {

            /*
             * This is running in background thread
             * NON UI Thread
             * */
            @Override
            @NonNull
            protected List<BoltFile.BoltFileInfo> doInBackground(Void... voids) {
                L.i("<< AsyncTask doInBackground in queryAsync");
                List<BoltFile.BoltFileInfo> files = querySync();
                return files;
            }

            /*
             * This is running in a UI THREAD
             * It is called after doInBackground is complete
             * In the argument you are getting the value returned by doInBackground
             * */
            @Override
            protected void onPostExecute(@NonNull List<BoltFile.BoltFileInfo> files) {
                L.i("<< AsyncTask onPostExecute in queryAsync");
                callback.onComplete(files);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Synchronously performs the query
     */
    @NonNull
    public List<BoltFile.BoltFileInfo> querySync() {
        // Results keep the order in which the walker reports folders and files; nothing is sorted
        // here.
        final List<BoltFile.BoltFileInfo> files = new ArrayList<>();
        File baseFolder = new File(baseFolderPath);

        // A missing path or a plain file is logged and returns an empty list rather than throwing.
        if (baseFolder.isDirectory()) {
            FileHelper.listFilesRecursive(baseFolder, maxDepth, new FileHelper.ListFilesRecursiveListener() {
                @Override
                public void onDir(@NonNull File dir) {
                    // Folders also go through matches, so they are added only when includeFolders
                    // is set and every name and time filter passes.
                    if (matches(dir)) {
                        files.add(BFileGetInfosCodec.BoltFileInfoImplem.fromFile(dir, returnMd5));
                    }
                }

                @Override
                public void onFile(@NonNull File file) {
                    if (matches(file)) {
                        files.add(BFileGetInfosCodec.BoltFileInfoImplem.fromFile(file, returnMd5));
                    }
                }
            });
        } else {
            L.e("querySync baseFolderPath is not a folder", baseFolderPath);
        }

        return files;
    }

    @NonNull
    public BoltFileQuery returnMd5() {
        // Only sets the flag; unlike returnZipped it takes no argument, and
        // BoltFolderTransfer.twoWayMd5 calls it on the query it receives.
        this.returnMd5 = true;
        return this;
    }

    @NonNull
    public BoltFileQuery returnZipped(boolean returnZipped) {
        this.returnZipped = returnZipped;
        return this;
    }

    @Override
    public String toString() {
        return
                "BoltFileQuery [ base="
                        + baseFolderPath
                        + (includeFiles ? " files" : " no-files")
                        + (includeFolders ? " folders" : " no-folders")
                        + (returnMd5 ? " md5" : " no-md5")
                        + (returnZipped ? " zip" : " no-zip")

                        + " depth="
                        + maxDepth

                        + " match="
                        + nameMatch

                        + " contains="
                        + nameContains

                        + " regex="
                        + nameRegex

                        + "]";
    }

    @NonNull
    public BoltFileQuery updatedAfter(TimeInstant updatedAfter) {
        // Passing null removes the time filter, because matches skips the check when updatedAfter
        // is null.
        this.updatedAfter = updatedAfter;
        return this;
    }

    //
    // Static helpers
    //

    @NonNull
    public static BoltFileQuery files(@NonNull String baseFolderPath) {
        // Shortcuts for the constructor's two flags: files only here, both in filesAndFolders,
        // folders only in folders.
        return new BoltFileQuery(baseFolderPath, true, false);
    }

    @NonNull
    public static BoltFileQuery filesAndFolders(@NonNull String baseFolderPath) {
        return new BoltFileQuery(baseFolderPath, true, true);
    }

    @NonNull
    public static BoltFileQuery folders(@NonNull String baseFolderPath) {
        return new BoltFileQuery(baseFolderPath, false, true);
    }
}
