package com.ralrevio.common.io;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.RequiresPermission;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.Convert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Useful helpers for accessing file system.
 * <p>
 * For internal memory see {@code getFilesDir()} and {@code getCacheDir()}.
 * <p>
 * For external memory see {@link Environment#getExternalStorageDirectory()}.
 */
public class FileHelper {

    private static final Logger L = new Logger("FileHelper");

    /**
     * Helper to close a {@link Closeable} and eat any exception thrown.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        try {
            // Only IOException is swallowed; a null closeable is ignored.
            if (closeable != null) closeable.close();

        } catch (IOException e) {
            L.w(e.getMessage(), e);

        }
    }

    /**
     * Copy the given src file (or directory) to the given dst file (or directory).
     * <p>
     * An existing dst file will be overwritten.
     */
    @NonNull
    public static Result copy(@NonNull File src, @NonNull File dst) {
        L.i("copy", src, dst);

        // A missing src is not a directory and goes to copyFile(), which reports FILE_NOT_FOUND.
        if (src.isDirectory()) {
            return copyDirectory(src, dst);

        } else {
            return copyFile(src, dst);

        }
    }

    /**
     * Copy the given {@link InputStream} to the given dst file.
     */
    @NonNull
    public static Result copy(@NonNull InputStream inputStream, @NonNull File dst) {
        L.i("copy inputStream", dst);

        Result result;

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(dst);

            StreamHelper.pipe(inputStream, fileOutputStream);

            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("copyFile FileNotFoundException", e);
            e.printStackTrace();

            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("copyFile IOException", e);
            e.printStackTrace();

            result = Result.IO_ERROR;

        } finally {
            // The input stream is always closed here, on success and on failure, so callers must
            // not use it after this call. copyFile() relies on this to close its FileInputStream.
            try {
                inputStream.close();

            } catch (IOException e) {
                L.e("copyFile IOException (close in)", e);
                e.printStackTrace();
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();

                } catch (IOException e) {
                    L.i("copyFile IOException (close out)", e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Copy the given src directory to a dst directory.
     * <p>
     * The dst directory will be created.
     * <p>
     * Files will be overwritten.
     */
    @NonNull
    public static Result copyDirectory(@NonNull File src, @NonNull File dst) {
        L.i("copyDirectory", src, dst);

        if (!src.isDirectory()) {
            L.e("copyDirectory failed src is not directory", src);
            return Result.FILE_NOT_FOUND;
        }

        if (!dst.exists()) {
            // mkdir() creates only the last level, so the parent of dst must already exist.
            boolean mkdir = dst.mkdir();

            if (!mkdir) {
                L.e("copyDirectory failed to create dst direction", dst);
                return Result.IO_ERROR;
            }

        }

        String[] children = src.list();

        for (String child : children) {
            Result result;

            File srcChild = new File(src, child);
            File dstChild = new File(dst, child);

            // This goes through copy() so that subdirectories recurse into copyDirectory(). The
            // first failure stops the loop, and children already copied stay in dst.
            result = copy(srcChild, dstChild);

            if (result != Result.SUCCESS) {
                L.e("copyDirectory failed to copy src", src);
                return result;
            }

        }

        return Result.SUCCESS;
    }

    /**
     * Copy the given src file to a dst file.
     * <p>
     * An existing dst file will be overwritten.
     */
    @NonNull
    public static Result copyFile(@NonNull File src, @NonNull File dst) {
        L.i("copyFile", src, dst);

        try {
            FileInputStream fileInputStream = new FileInputStream(src);

            Result result = copy(fileInputStream, dst);

            return result;

        } catch (FileNotFoundException e) {
            L.e("copyFile FileNotFoundException", e);
            e.printStackTrace();

            return Result.FILE_NOT_FOUND;
        }
    }

    /**
     * Equivalent to deleteFolder(folder, true).
     */
    public static int deleteFolder(@Nullable File folder) {
        return deleteFolder(folder, true);
    }

    /**
     * Recursively delete folder, leaves the folder if deleteSelf is false.
     *
     * @return the number of deleted files and folders
     */
    public static int deleteFolder(@Nullable File folder, boolean deleteSelf) {
        int filesDeleted = 0;

        if (folder == null) {
            L.w("deleteFolder null folder");
        } else {
            File[] filesInDirectory = folder.listFiles();

            if (filesInDirectory != null) {
                for (File fileInDirectory : filesInDirectory) {
                    if (fileInDirectory.isDirectory()) {
                        // Nested folders are always removed along with their contents; deleteSelf
                        // only decides whether the top folder itself survives.
                        int files = deleteFolder(fileInDirectory);
                        filesDeleted += files;
                    } else {
                        boolean success = fileInDirectory.delete();
                        if (success) {
                            ++filesDeleted;
                        } else {
                            L.e("deleteFolder delete failed", fileInDirectory);
                        }
                    }
                }
            }

            if (deleteSelf) {
                boolean success = folder.delete();
                if (success) {
                    // The count includes folders. For example, a folder holding two files, deleted
                    // with deleteSelf true, returns 3.
                    ++filesDeleted;
                } else {
                    L.e("deleteFolder delete failed", folder);
                }
            }
        }

        return filesDeleted;
    }

    /**
     * Delete files older then a given period.
     */
    public static void deleteOldFiles(@Nullable File topFolder, @NonNull final TimePeriod deleteOlderThen) {
        if (topFolder == null) {
            L.e("deleteOldFiles folder null");
            return;
        }

        if (!topFolder.isDirectory()) {
            L.e("deleteOldFiles not directory", topFolder);
            return;
        }

        listFilesRecursive(topFolder, new ListFilesRecursiveListener() {
            @Override
            public void onFile(@NonNull File file) {
                String reason = null;

                TimeInstant lastModified = TimeInstant.fromMs(file.lastModified());
                String lastModStr = lastModified.format("yyyyMMdd.HHmm");

                // Files dated in the future are deleted as well as files older than the period.
                // Only files are removed; directories, even when left empty, are kept because
                // onDir() does nothing.
                if (lastModified.isInFuture()) {
                    reason = "FUTURE";

                } else if (lastModified.getAge().compare(deleteOlderThen) > 0) {
                    reason = "OLD";
                }

                if (reason != null) {
                    if (file.delete()) {
                        L.i("deleteOldFiles DELETE OK ", file, "last mod", lastModStr, reason);

                    } else {
                        L.e("deleteOldFiles DELETE NOK", file, "last mod", lastModStr, reason);
                    }

                } else {
                    L.v("deleteOldFiles LEAVING   ", file, "last mod", lastModStr);

                }
            }

            @Override
            public void onDir(@NonNull File dir) {
            }
        });
    }

    /**
     * Get the available bytes (aka free space) on the file system that includes the given file.
     *
     * @return -1 if unknown
     */
    public static long getAvailableBytes(@NonNull File file) {
        long blockSize;
        long availableBlocks;
        try {
            StatFs stat = new StatFs(file.getPath());

            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();

        } catch (Exception e) {
            L.e("getAvailableBytes Exception", e);
            e.printStackTrace();
            // -1 tells "unknown" apart from a genuinely full file system, which returns 0.
            return -1;
        }

        // The free space is reported in whole blocks. For example, 1000 available blocks of 4096
        // bytes give 4,096,000.
        return availableBlocks * blockSize;
    }

    /**
     * Return a File {@code sub} on a {@code type} external storage.
     * <p>
     * Return null if the external storage is unavailable.
     * <p>
     * This file may or may not exist.
     * <p>
     * Requires WRITE_EXTERNAL_STORAGE permission.
     * <p>
     * e.g. getExternalStorageFile(Environment.DIRECTORY_DOWNLOADS, "sub/path/filename.txt")
     */
    @Nullable
    @RequiresPermission(anyOf = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    public static File getExternalStorageFile(@NonNull String type, @NonNull String sub) {
        File folder = getExternalStorageFolder(type);

        if (folder != null) {
            return new File(folder, sub);

        } else {
            return null;

        }
    }

    /**
     * Return the "best" folder to use for saving files.
     * 
     * Return null folder if the external storage is unavailable.
     * <p>
     * This folder may or may not exist. If the folder does not exist attempt to
     * create the folder.
     * <p>
     * Requires WRITE_EXTERNAL_STORAGE permission.
     * 
     * @see Environment#getExternalStoragePublicDirectory(String)
     */
    @Nullable
    @RequiresPermission(anyOf = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    public static File getExternalStorageFolder(@NonNull String type) {
        return getExternalStorageFolder(type, true);
    }

    /**
     * REturn external storage folder
     * @param mkDir Should mkDirs be called on the folder
     */
    @Nullable
    @RequiresPermission(anyOf = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    public static File getExternalStorageFolder(@NonNull String type, boolean mkDir) {
        String state;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            L.e("getExternalStorageFolder getExternalStorageState Exception", e);
            e.printStackTrace();
            return null;
        }

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            File folder = Environment.getExternalStoragePublicDirectory(type);

            // With mkDir false the returned folder may not exist yet.
            if ((mkDir) && (!folder.exists())) {

                boolean mkdirs = folder.mkdirs();

                // A folder that cannot be created is reported as null, the same as unavailable
                // storage.
                if (!mkdirs) {
                    L.e("getExternalStorageFolder folder.mkdirs() FAILED");
                    return null;
                }
            }

            return folder;

        }  else {
            L.e("getExternalStorageFolder external storage not available");
            return null;
        }
    }

    public static long getFileSize(File file) {
        // A null or missing file counts as 0 bytes, the same as an empty file.
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        List<File> dirs = new LinkedList<File>();
        dirs.add(file);

        long result = 0;

        while (!dirs.isEmpty()) {
            File dir = dirs.remove(0);

            if (!dir.exists())
                continue;

            File[] listFiles = dir.listFiles();

            if (listFiles == null || listFiles.length == 0) {
                continue;
            }

            for (File child : listFiles) {
                // A child directory adds its own length() as well as the sizes of its contents,
                // which are queued for later passes. The queue keeps the walk iterative instead of
                // recursive.
                result += child.length();

                if (child.isDirectory())
                    dirs.add(child);
            }
        }

        return result;
    }

    /**
     * KiloByte, MegaByte, etc.
     * <p>
     * This does not use the techincally correct KibiByte, MebiByte, etc names.
     */
    public static String getReadableFileSize(@NonNull File file) {
        long size = getFileSize(file);
        return getReadableSize(size);
    }

    @NonNull
    public static String getReadableSize(long size) {
        // Zero and negative sizes both read as "0 B"; this also keeps log10 away from values that
        // are not positive.
        if (size <= 0) return "0 B";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // The number of whole 1024 steps picks the unit. For example, 1536 gives
        // log10(1536)/log10(1024) ≈ 1.06, so digitGroups is 1, 1536/1024 = 1.5, and the result is
        // "1.5 kB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,###.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Returns a real path from a provider URI.
     * @return string or null
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @RequiresPermission(anyOf = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    })
    public static String getRealPathFromURI_API19(final @NonNull Context context, final @NonNull Uri uri) {
        final String authority = uri.getAuthority();

        if (DocumentsContract.isDocumentUri(context, uri)) {// DocumentProvider
            if ("com.android.externalstorage.documents".equals(authority)) { // ExternalStorageProvider

                final String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) {
                    L.e("getRealPathFromURI_API19 externalstorage no docId", uri);
                    return null;
                }

                final String[] split = docId.split(":");
                // A primary document id looks like "primary:Download/a.txt" and resolves to the
                // external storage directory plus "/Download/a.txt". Ids for any other volume
                // return null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    L.e("getRealPathFromURI_API19 externalstorage typ not primary", uri);
                    return null;
                }

            } else if ("com.android.providers.downloads.documents".equals(authority)) { // DownloadsProvider

                final String idStr = DocumentsContract.getDocumentId(uri);
                if (idStr == null) {
                    L.e("getRealPathFromURI_API19 downloads no idStr", uri);
                    return null;
                }

                final Long id = Convert.toLong(idStr);
                if (id == null) {
                    L.e("getRealPathFromURI_API19 downloads id not a long", idStr, uri);
                    return null;
                }

                // Download document ids must be numeric; the number becomes the row id in the
                // public downloads table.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                if (contentUri == null) {
                    L.e("getRealPathFromURI_API19 downloads no contentUri", uri);
                    return null;
                }

                return getDataColumn(context, contentUri, null, null);

            } else if ("com.android.providers.media.documents".equals(authority)) { // MediaProvider

                final String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) {
                    L.e("getRealPathFromURI_API19 media no docId", uri);
                    return null;
                }

                // A media document id looks like "image:42": the part before the colon picks the
                // MediaStore table and the part after it is matched against _id.
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                if (contentUri == null) {
                    L.e("getRealPathFromURI_API19 unrecognized type", type, uri);
                    return null;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };

                return getDataColumn(context, contentUri, selection, selectionArgs);

            } else {
                L.e("getRealPathFromURI_API19 unrecognized authority", authority, uri);
                return null;

            }

        } else {
            final String scheme = uri.getScheme();
            if ("content".equalsIgnoreCase(scheme)) {
                if ("com.google.android.apps.photos.content".equals(authority)) {
                    // For this authority the last path segment is returned as the path without any
                    // query.
                    return uri.getLastPathSegment();

                } else {
                    // Any other content URI is resolved by asking its provider for the _data
                    // column.
                    return getDataColumn(context, uri, null, null);

                }

            } else if ("file".equalsIgnoreCase(scheme)) {
                return uri.getPath();

            } else {
                L.e("getRealPathFromURI_API19 unrecognized scheme", scheme, uri);
                return null;

            }

        }
    }

    @NonNull
    public static File[] getStackTraceFiles(@NonNull Context context) {
        File dir = context.getFilesDir();

        if ((dir == null) || (!dir.isDirectory())) {
            L.e("getStackTraceFiles not a dir", dir);
            // Never returns null; a missing files dir or a failed listing both give an empty
            // array.
            return new File[0];
        }

        File[] children = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches any name ending in "stacktrace", with or without an extension separator
                // before it.
                return (name != null) && (name.endsWith("stacktrace"));
            }
        });

        if (children == null) {
            L.e("getStackTraceFiles listFiles returned null");
            return new File[0];
        }

        return children;
    }

    public static boolean isFile(@NonNull String filePath) {
        try {
            File file = new File(filePath);
            // isFile() is false for directories and for missing paths.
            return file.isFile();

        } catch (Exception e) {
            return false;

        }
    }

    @SuppressLint("SdCardPath")
    public static boolean isSdRootFileExists(@NonNull String path) {
        try {
            String s = "/sdcard/" + path;
            File file = new File(s);
            // Only regular files count; a directory at this path gives false.
            return file.isFile();

        } catch (Exception e) {
            return false;

        }
    }

    @NonNull
    public static List<File> listFiles(@NonNull File dir) {
        File[] files = dir.listFiles();
        // listFiles() returns null for a non-directory or an I/O error; both become an empty list
        // so callers can iterate without checks.
        if (files == null) {
            return new Array<File>();
        } else {
            return new Array<File>(files);
        }
    }

    @NonNull
    public static List<File> listFiles(@NonNull File dir, @NonNull FileFilter filter) {
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return new Array<File>();
        } else {
            return new Array<File>(files);
        }
    }

    /**
     * Interface definition for a callback to be invoked with listFilesRecursive().
     */
    public interface ListFilesRecursiveListener {
        /**
         * Called when a file has been found.
         */
        public void onFile(@NonNull File file);

        /**
         * Called when a dir has been found.
         */
        public void onDir(@NonNull File dir);
    }

    /**
     * List files inside a directory.
     */
    public static void listFilesRecursive(@NonNull File dir, @NonNull ListFilesRecursiveListener listener) {
        listFilesRecursive(dir, Integer.MAX_VALUE, listener);
    }

    /**
     * List files inside a directory.
     * <p>
     * Traverse a maximum of depth directories deep.
     */
    public static void listFilesRecursive(@NonNull File dir, int depth, @NonNull ListFilesRecursiveListener listener) {
        // Depth counts levels of listing: depth 1 reports only the direct children of dir and
        // never descends, because the recursive call then gets depth 0 and returns at once. A
        // negative depth never reaches 0 and so acts as unlimited.
        if (depth == 0) {
            return;
        }

        if (!dir.isDirectory()) {
            L.e("listFilesRecursive not a directory", dir);
            return;
        }

        File[] files = dir.listFiles();

        if (files == null) {
            return; // dont send onDir()
        }

        for (File file : files) {
            if (file.isDirectory()) {
                listener.onDir(file);

                // The listener may have deleted or replaced the directory in onDir(), so it is
                // checked again before descending.
                if (file.isDirectory()) { // listener may have deleted file
                    listFilesRecursive(file, depth - 1, listener);
                }

            } else if (file.isFile()) {
                listener.onFile(file);
            }
        }
    }

    /**
     * Make the directory structure as neccesary for this file. e.g., if the file is A/B/C, then A/B will be made.
     */
    public static boolean mkdirsForFile(@NonNull File file) {
        try {
            File parent = file.getParentFile();

            // A bare name such as "a.txt" has no parent and returns false.
            if (parent == null) {
                L.e("mkdirsForFile parentFile null", file);
                return false;
            }

            // An existing parent directory counts as success without calling mkdirs().
            if (parent.isDirectory()) {
                return true;
            }

            if (!parent.mkdirs()) {
                L.e("mkdirsForFile mkdirs FAILED", file);
                return false;
            }

            return true;

        } catch (Exception e) {
            L.e("mkdirsForFile Exception", e);
            return false;
        }
    }

    /**
     * Move the src file to a dst file.
     * <p>
     * Overwrite is not allowed, return IO_ERROR.
     * <p>
     * Src files will be deleted.
     */
    @NonNull
    public static Result move(@NonNull File src, @NonNull File dst) {
        if (!src.isFile()) {
            L.e("move src not a file", src);
            return Result.FILE_NOT_FOUND;
        }

        // Checked before renaming because renameTo() may replace an existing destination on some
        // file systems, and the copy fallback would overwrite it.
        if (dst.exists()) {
            L.e("move dest exists", dst);
            return Result.IO_ERROR;
        }

        boolean renamed = src.renameTo(dst);

        if (renamed) {
            return Result.SUCCESS;

        } else {
            // renameTo() can fail, for example across file systems, so the file is copied instead
            // and the source deleted afterwards. If that delete fails it is only logged: the
            // result stays SUCCESS and src is left in place.
            Result result = copy(src, dst);

            if (result.success()) {
                boolean deleted = src.delete();

                if (!deleted) {
                    L.e("move failed to delete src", src);
                }
            }

            return result;

        }
    }

    /**
     * Read bytes from a file.
     */
    @Nullable
    public static byte[] readBytes(@NonNull File file) {
        InputStream inputStream = null;
        byte[] bytes = null;

        try {
            inputStream = new FileInputStream(file);
            // The buffer is sized from the file length at the time of the call, so a file changing
            // during the read is not accounted for.
            bytes = new byte[(int)file.length()];

            if (inputStream.read(bytes) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }

        } catch (IOException e) {
            L.e("readBytes", file, e.getMessage());
            e.printStackTrace();

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException e) {
            }

        }

        // Null only when the file cannot be opened and the buffer was never allocated.
        return bytes;
    }

    /**
     * Read bytes from a {@link InputStream}
     *
     * @param inputStream InputStream to read from, can not be null
     */
    @Nullable
    public static byte[] readBytes(@NonNull InputStream inputStream) {
        byte[] bytes = null;

        try {
            File tmp = File.createTempFile("FileHelper", ".tmp");
            // The stream is copied through a temporary file, and copy() closes the stream either
            // way.
            Result result = copy(inputStream, tmp);

            if (result.success()) {
                bytes = readBytes(tmp);
            }

            if (!tmp.delete()) {
                L.w("readBytes failed to delete tmp", tmp);
            }

        } catch (IOException e) {
            L.e("readBytes", e.getMessage());
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Interface definition for a callback to be invoked with readLines().
     */
    public interface LineListener {
        /**
         * Line {@code line} was read.
         */
        public void onLineRead(int lineNumber, @NonNull String line);
    }

    /**
     * Read ASCII text from the given file to listener.
     * <p>
     * Listener called from this thread.
     */
    @NonNull
    public static Result readLines(@NonNull File file, @NonNull LineListener listener) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);

            return readLines(fileInputStream, listener);

        } catch (FileNotFoundException e) {
            L.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        }

    }

    /**
     * Read ASCII text from the given inputStream to listener.
     * <p>
     * Listener called from this thread.
     */
    @NonNull
    public static Result readLines(@NonNull InputStream inputStream, @NonNull LineListener listener) {
        Result result;

        BufferedReader br = null;

        try {
            // InputStreamReader uses the platform default charset. Closing br in the finally block
            // also closes the caller's inputStream.
            br = new BufferedReader(new InputStreamReader(inputStream));

            // Line numbers passed to the listener start at 0.
            int lineNumber = 0;
            String line = br.readLine();

            while (line != null) {
                listener.onLineRead(lineNumber, line);

                line = br.readLine();
                ++lineNumber;
            }

            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("readLines IOException", e);
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    L.w("readLines IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Read lines of ASCII text from the given file into the list {@code lines}.
     */
    @NonNull
    public static Result readLines(@NonNull File file, @NonNull final List<String> lines) {
        return readLines(file, new LineListener() {
            @Override
            public void onLineRead(int lineNumber, @NonNull String line) {
                // Lines are appended to what the list already holds; it is not cleared first.
                lines.add(line);
            }
        });
    }

    /**
     * Read a string from a file using UTF-8.
     */
    @Nullable
    public static String readString(@NonNull File file) {
        String str;

        byte[] bytes = readBytes(file);

        if (bytes == null) {
            str = null;

        } else {
            try {
                // Every Java platform is required to support UTF-8, so the catch below is only a
                // formality.
                str = new String(bytes, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                L.e("readString UnsupportedEncodingException", e);
                e.printStackTrace();

                str = null;
            }

        }

        return str;
    }

    /**
     * Interface definition for a callback to be invoked with writeLines().
     */
    public interface LineWriter {
        /**
         * Return the line at {@code lineNumber}
         * 
         * @return a line or null if finished
         */
        public String getLine(int lineNumber);
    }

    /**
     * Write ASCII text to the given file.
     * <p>
     * An existing file will be overwritten.
     * 
     * @return the result
     */
    public static Result writeLines(@NonNull File file, @NonNull LineWriter writer) {
        L.i("writeLines", file);

        Result result;
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(file));

            int lineNumber = 0;
            String line;

            // getLine() is asked for 0, 1, 2 and so on, and the first null ends the file. A writer
            // that never returns null never finishes.
            while ((line = writer.getLine(lineNumber++)) != null) {
                // Every line, including the last, ends with "\n". getBytes() uses the platform
                // default charset.
                out.write((line + "\n").getBytes());
            }

            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.w("writeLines (close)", e.getMessage());
                    e.printStackTrace();
                    result = Result.IO_ERROR;
                }
            }
        }

        return result;
    }

    /**
     * Write lines of ASCII text to the given file.
     * <p>
     * An existing file will be overwritten.
     * 
     * @return the result
     */
    @NonNull
    public static Result writeLines(@NonNull File file, @NonNull List<String> lines) {
        L.i("writeLines", file, "array with length", lines.size());

        Result result;
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(file));

            for (String line : lines) {
                out.write((line + "\n").getBytes());
            }

            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.w("writeLines (close)", e.getMessage());
                    e.printStackTrace();
                    result = Result.IO_ERROR;
                }
            }
        }

        return result;
    }

    /**
     * Write lines of ASCII text to a file on the external storage.
     * <p>
     * An existing file will be overwritten.
     * <p>
     * Requires WRITE_EXTERNAL_STORAGE permission.
     * 
     * @param type a type from {@link Environment} e.g. {@link Environment#DIRECTORY_DOWNLOADS} etc.
     * @param sub a path related to the type e.g. "sub/path/filename.txt"
     * @return the result
     */
    @NonNull
    @RequiresPermission(anyOf = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    public static Result writeLinesToExternalStorageFile(@NonNull String type, @NonNull String sub,
            @NonNull List<String> lines) {
        L.i("writeLinesToExternalStorageFile", type, sub, "array with length", lines.size());

        // Only the type folder is created. Directories named inside sub must already exist,
        // otherwise FileOutputStream fails and the result is FILE_NOT_FOUND.
        File file = getExternalStorageFile(type, sub);

        if (file != null) {
            return writeLines(file, lines);

        } else {
            // FILE_NOT_FOUND also covers unmounted external storage and a type folder that could
            // not be created.
            return Result.FILE_NOT_FOUND;
        }
    }

    /**
     * Write a string to a file on the external storage.
     * <p>
     * An existing file will be overwritten.
     * <p>
     * Requires WRITE_EXTERNAL_STORAGE permission.
     * 
     * @param type a type from {@link Environment} e.g. {@link Environment#DIRECTORY_DOWNLOADS} etc.
     * @param sub a path related to the type e.g. "sub/path/filename.txt"
     * @return the result
     */
    @RequiresPermission(anyOf = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    public static Result writeLinesToExternalStorageFile(@NonNull String type, @NonNull String sub,
            @NonNull String string) {
        L.i("writeLinesToExternalStorageFile", type, sub, "string with length", string.length());

        List<String> lines = new ArrayList<>();
        lines.add(string);

        return writeLinesToExternalStorageFile(type, sub, lines);
    }

    /**
     * Write a string to the given file.
     * <p>
     * An existing file will be overwritten.
     * 
     * @return the result
     */
    public static Result writeString(@NonNull File file, @NonNull String string) {
        // Because writeLines() ends each line with "\n", the string "abc" is stored as 4 bytes,
        // "abc\n".
        List<String> lines = new ArrayList<String>();
        lines.add(string);

        return writeLines(file, lines);
    }

    public enum Result {
        FILE_NOT_FOUND,
        IO_ERROR,
        SUCCESS;

        /**
         * Only SUCCESS counts; FILE_NOT_FOUND and IO_ERROR are both failures.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    // PRIVATE

    @Nullable
    private static String getDataColumn(@NonNull Context context, @NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        // Only the _data column is requested, and this column holds the file path.
        final String[] projection = { column };

        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                L.e("getDataColumn no contentResolver");
                return null;
            }

            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            // Only the first matching row is read. No row, a missing provider or any exception all
            // give null.
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }

        } catch (Exception e) {
            L.e("getDataColumn Exception", e);
            e.printStackTrace();

        } finally {
            // The cursor is closed on every path, including the early return inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
