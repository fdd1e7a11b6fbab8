/*
 * Wraps java.util.zip for three jobs: extracting zip archives into a folder, expanding a single
 * gzip file, and building zip archives from a list of files or from a folder tree. The
 * single-argument unzipFile derives a target folder and hands off to the two-argument version,
 * which does the extraction. The asynchronous zipFiles overloads run the synchronous array version
 * on AsyncTask's thread pool and report through Listener. zipFolder either stores a lone file or
 * walks a directory with zipSubFolder. Failures are reported by return value (null, false, -1 or
 * 0) rather than by thrown exceptions.
 */
package com.ralrevio.common.io;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helper for common zip operations.
 */
public class ZipHelper {

    private static final Logger LOG = new Logger("ZipHelper");

    /**
     * High-level method to unzip the contents of a zip file. The method is synchronous and should not be called on the
     * main thread.
     * <p/>
     * The unzipped files will go into a folder with the same name as the zipfile (the .zip extension is removed and "_unzip" is appended).
     * <p/>
     * For example, suppose we call the method with "/storage/emulated/0/Maps/Vienna.zip" then the unzipped files would
     * go in the "/storage/emulated/0/Maps/Vienna_unzip" folder.
     *
     * @return NULL if unable to unzip
     * returns the folder the zip has been unzipped into
     */
    @Nullable
    public static File unzipFile(@NonNull File zipFile) {
        // A missing input is rejected here, before any target folder name is derived or the
        // two-argument overload is reached.
        if (!zipFile.exists()) {
            LOG.e("unzipFile input file doesn't exist", zipFile);
            return null;
        }

        String absoluteZipFileName = zipFile.getAbsolutePath();

        // The pattern is anchored and case-sensitive, so "/sd/Maps/Vienna.zip" becomes
        // "/sd/Maps/Vienna_unzip", while "data.ZIP" keeps its extension and becomes
        // "data.ZIP_unzip".
        String unzipFolderName = absoluteZipFileName.replaceAll("\\.zip$", "") + "_unzip";
        File unzipFolder = new File(unzipFolderName);
        // An existing directory of that name is allowed here, because the two-argument overload
        // deletes it and recreates it empty. A plain file with the same name is refused instead.
        if (unzipFolder.isFile()) {
            LOG.e("unzipFile output directory already exists as a file");
            return null;
        }
        // Returns null on any extraction failure, otherwise the same unzipFolder object.
        return unzipFile(zipFile, unzipFolder);
    }

    /**
     * Expands an inputGZIPFile
     */
    public static boolean expandGZIPFile(@NonNull File inputGZIPFile, @NonNull File outFile) {
        // A path with no parent component, such as a bare relative name, cannot be expanded by
        // this method and yields false.
        File outFileDirectory = outFile.getParentFile();
        if (outFileDirectory == null) {
            LOG.e("expandGZIPFile getParentFile FAILED for", outFile);
            return false;
        }

        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // separates a real failure from a folder that was already there.
        if (!outFileDirectory.mkdirs() && !outFileDirectory.isDirectory()) {
            LOG.e("Failed to create outfile directory", outFile);
            return false;
        }

        GZIPInputStream is = null;
        FileOutputStream os = null;
        boolean result = true;

        // Any exception from opening or reading the gzip stream, including a corrupt header, lands
        // in the catch and leaves result false.
        try {
            is = new GZIPInputStream(new FileInputStream(inputGZIPFile));
            os = new FileOutputStream(outFile);
            byte[] buf = new byte[1024 * 8];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

        } catch (Exception e) {
            LOG.e("Failed to unzip map file", e.getStackTrace());
            result = false;
        } finally {
            FileHelper.closeQuietly(is);
            FileHelper.closeQuietly(os);
        }
        // On failure a partially written outFile is removed, so callers see either a complete file
        // or none at all.
        if (!result) {
            if (outFile.exists()) {
                boolean deleteResult = outFile.delete();
                if (!deleteResult) {
                    LOG.e(" - Failed to delete outFile");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the uncompressed size stored in the last 4 bytes (little-endian) of a gzip file.
     */
    public static long getGZIPFileSize(File f) {
        RandomAccessFile raf = null;
        // Stays 0 when any step below throws, for example when a file shorter than 4 bytes makes
        // seek receive a negative offset; 0 is returned in that case.
        int size = 0;
        try {
            raf = new RandomAccessFile(f, "r");
            long originalSize = raf.length();
            // The gzip trailer ends with the uncompressed length as a 4-byte little-endian value,
            // so the first byte read is the least significant.
            raf.seek(originalSize - 4);
            int b4 = raf.read();
            int b3 = raf.read();
            int b2 = raf.read();
            int b1 = raf.read();
            // Each byte is in 0..255, so the shifted parts never overlap and the additions act
            // like OR. For example, trailing bytes 0x10 0x27 0x00 0x00 give b4=0x10 and b3=0x27,
            // so size = 0x2710 = 10000.
            size = ((b1 << 24) | (b2 << 16) + (b3 << 8) + b4);
            raf.close();
        } catch (Exception e) {
            LOG.e("Failed to read the uncompressed size", e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    LOG.e("Failed to close file when reading uncompressed size", e);
                }
            }
        }
        return size;
    }

    /**
     * Unzips a zip file into the given directory.
     * <p/>
     * The method is synchronous and should not be called on the main thread.
     *
     * @param zipFile   file to unzip
     * @param unzipDir  directory to unzip the zip file into
     * @return NULL on error otherwise the given directory (unzipDir)
     */
    @WorkerThread
    @Nullable
    public static File unzipFile(@NonNull File zipFile, @NonNull File unzipDir) {
        // Extraction is blocking disk I/O, so the call is asserted to be on a worker thread before
        // any work starts.
        ThreadChecker.assertWorker();

        // Clearing the target first means the result holds only this archive's entries, with no
        // leftovers from an earlier extraction. A failed mkdirs is only logged; later writes into
        // the folder fail on their own and take the IOException path.
        FileHelper.deleteFolder(unzipDir);
        boolean mkdirs = unzipDir.mkdirs();
        if (!mkdirs) {
            LOG.e("unzipFile mkdirs FAILED", unzipDir);
        }

        // This check runs after the target has already been cleared, so a missing input still
        // wipes the previous extraction before the empty folder is removed.
        if (!zipFile.exists()) {
            LOG.e("unzipFile input file doesn't exist", zipFile);
            boolean delete = unzipDir.delete();
            if (!delete) {
                LOG.e("unzipFile delete FAILED", unzipDir);
            }
            return null;
        }

        // Entry names from the archive are appended to this absolute prefix to form each output
        // path.
        String unzipFolderName = unzipDir.getAbsolutePath() + "/";

        final int kReadChunkSize = 1024;

        ZipInputStream zipInStream = null;
        try {
            // Open input stream of zip file
            FileInputStream fIn = new FileInputStream(zipFile);
            zipInStream = new ZipInputStream(new BufferedInputStream(fIn));
            // Open output stream for writing the extracted file
            ZipEntry ze;
            while ((ze = zipInStream.getNextEntry()) != null) {
                String zeName = ze.getName();

                // Reject entries that would be written outside the target directory
                File entryFile = new File(unzipFolderName + zeName);
                // Canonical paths resolve "..", so an entry such as "../x" escapes the target and
                // aborts the whole extraction. Comparing against the target plus a separator stops
                // sibling folders from passing. With target /sd/out, an entry resolving to
                // /sd/outside/x fails because its path does not start with "/sd/out/".
                if (!entryFile.getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("unzipFile entry outside target directory: " + zeName);
                }

                // Directory entries are only created here; no bytes are read for them.
                if (ze.isDirectory()) {
                    File outDir = new File(unzipFolderName + zeName);
                    boolean unzipMkdirs = outDir.mkdirs();
                    if (!unzipMkdirs) {
                        LOG.e("unzipFile mkdirs", outDir);
                    }
                } else {
                    // Archives may list a file before its directory entry, or leave the directory
                    // entry out, so the parent is created here as needed. mkdirs returning false
                    // is harmless when the parent already exists.
                    File entryParent = entryFile.getParentFile();
                    if (entryParent != null && !entryParent.mkdirs() && !entryParent.isDirectory()) {
                        LOG.e("unzipFile mkdirs", entryParent);
                    }
                    FileOutputStream newFileOutStream = new FileOutputStream(unzipFolderName + zeName);
                    byte buf[] = new byte[kReadChunkSize];
                    int numBytesRead;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the end
                    // of the archive, so this loop copies exactly one file.
                    while ((numBytesRead = zipInStream.read(buf)) != -1) {
                        newFileOutStream.write(buf, 0, numBytesRead);
                    }
                    try {
                        newFileOutStream.close();
                    } catch (IOException e) {
                        LOG.e("unzipFile IOException (close newFileOutStream)", e.getMessage());
                        e.printStackTrace();
                    }
                    zipInStream.closeEntry();
                }
            }
            // Success
            return unzipDir;
        } catch (IOException e) {
            // A rejected entry or a read/write error ends here. Deletion of the target directory
            // is attempted and null is returned after the finally block.
            e.printStackTrace();
            boolean delete = unzipDir.delete();
            if (!delete) {
                LOG.e("unzipFile delete FAILED", unzipDir);
            }
        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.close();
                } catch (IOException e) {
                    LOG.e("unzipFile IOException (close zipInStream)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Failed
        return null;
    }

    /**
     * Called with the finished zip file on success or with null on failure. Because it is invoked
     * from onPostExecute, it runs on the main thread.
     */
    public interface Listener {
        void onZipComplete(@Nullable File zipFile);
    }

    /**
     * Asynchronously adds the files specified to a zip file named outZipFile.
     */
    @SuppressLint("StaticFieldLeak")
    public static void zipFiles(@NonNull final File[] inFiles,
                                @NonNull final File outZipFile,
                                @Nullable final Listener listener) {
        // Work is submitted to THREAD_POOL_EXECUTOR rather than the serial default, so several zip
        // jobs can run at once. Callers must not point two of them at the same outZipFile.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                return zipFiles(inFiles, outZipFile);
            }

            @Override
            protected void onPostExecute(@NonNull Boolean success) {
                // With a null listener the zip is still written, but the outcome is not reported
                // anywhere.
                if (listener != null) {
                    if (success) {
                        listener.onZipComplete(outZipFile);
                    } else {
                        listener.onZipComplete(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asynchronously adds the files specified to a zip file named outZipFile.
     */
    @SuppressLint("StaticFieldLeak")
    public static void zipFiles(@NonNull final Collection<File> inFiles,
                                @NonNull final File outZipFile,
                                @Nullable final Listener listener) {
        // Same flow as the array overload; the collection is converted to an array inside the
        // background call, so it should not be modified until the listener fires.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                return zipFiles(inFiles, outZipFile);
            }

            @Override
            protected void onPostExecute(@NonNull Boolean success) {
                if (listener != null) {
                    if (success) {
                        listener.onZipComplete(outZipFile);
                    } else {
                        listener.onZipComplete(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronously adds the files specified to a zip file named outZipFile.
     */
    public static boolean zipFiles(@NonNull final Collection<File> inFiles,
                                   @NonNull final File outZipFile) {
        // Copies the collection into an array so that one implementation handles both input forms.
        return zipFiles(inFiles.toArray(new File[inFiles.size()]), outZipFile);
    }

    /**
     * Synchronously adds the files specified to a zip file named outZipFile.
     */
    public static boolean zipFiles(@NonNull final File[] inFiles, @NonNull final File outZipFile) {

        FileInputStream fis = null;
        ZipOutputStream zos = null;

        try {
            FileOutputStream fos = new FileOutputStream(outZipFile);
            zos = new ZipOutputStream(fos);

            LOG.i("zipFiles zipping", inFiles.length, "files");

            // Files are written in array order. Each entry uses only the file's simple name, so
            // directory structure is flattened. Two inputs with the same name from different
            // folders cause ZipOutputStream to throw a ZipException for the duplicate entry, which
            // ends the method with false.
            for (File inFile : inFiles) {
                LOG.i("zipFiles zipping", inFile);

                byte[] buf = new byte[1024];
                int bytesRead;
                fis = new FileInputStream(inFile);

                ZipEntry ze = new ZipEntry(inFile.getName());
                zos.putNextEntry(ze);
                while ((bytesRead = fis.read(buf)) > 0) {
                    zos.write(buf, 0, bytesRead);
                }
                zos.closeEntry();
                // Each input is closed as soon as it is copied, so only the current file is held
                // open. The finally block handles the one left open when an exception interrupts
                // the copy.
                fis.close();

                LOG.i("zipFiles zip done", inFile);
            }

            // The value is fixed before the finally block runs, so an error while closing zos is
            // only logged and the method still reports true.
            return true;

        } catch (IOException e) {
            LOG.e("zipFiles IOException", e.getMessage());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOG.e("zipFiles IOException closing fis", e.getMessage());
                    e.printStackTrace();
                }
            }
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    LOG.e("zipFiles IOException closing zos", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Synchronously zips the files/subfolders within the given folder.
     */
    public static int zipFolder(@NonNull final File inFolder, @NonNull final File outZipFile) {
        return zipFolder(inFolder, outZipFile, null);
    }

    /**
     * Synchronously zips the files/subfolders within the given folder.
     */
    public static int zipFolder(@NonNull final File inFolder,
                                @NonNull final File outZipFile,
                                @Nullable FileFilter filter) {
        // Returns the number of files stored, or -1 on any exception or when a directory has no
        // parent path.
        final int kBuffer = 2048;
        String zipFileName = outZipFile.getPath();
        String folderName = inFolder.getPath();
        File inFile = new File(folderName);
        int totalItemZipped = 0;

        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));

            // A plain file is stored as a single entry named after its last path component, and
            // the count is 1.
            if (!inFile.isDirectory()) {
                byte data[] = new byte[kBuffer];
                FileInputStream fi = new FileInputStream(folderName);
                origin = new BufferedInputStream(fi, kBuffer);
                String lastFolderName = getLastPathComponent(folderName);
                ZipEntry entry = new ZipEntry(lastFolderName);
                zipOut.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, kBuffer)) != -1) {
                    zipOut.write(data, 0, count);
                }
                origin.close();
                totalItemZipped = 1;
            } else {
                String parent = inFile.getParent();
                if (parent == null) {
                    LOG.e("zipFolder getParent FAILED for", inFile);
                    return -1;
                }
                // Entry names keep the folder's own name by cutting only the parent's path. For
                // inFolder "/sd/logs", the parent "/sd" has length 3, so "/sd/logs/a.txt" becomes
                // the entry "/logs/a.txt".
                int prefixLength = parent.length();
                totalItemZipped = zipSubFolder(zipOut, inFile, filter, prefixLength);
            }
            zipOut.close();
        } catch (Exception e) {
            LOG.e("zipFolder Exception", e);
            e.printStackTrace();
            return -1;
        }

        return totalItemZipped;
    }

    /**
     * Returns the FileName which is the last path component of a given file
     */
    private static String getLastPathComponent(@NonNull String fullFileName) {
        // String.split drops trailing empty strings, so both "a/b/c.txt" and "a/b/" yield their
        // final non-empty segment, "c.txt" and "b".
        String[] segments = fullFileName.split("/");
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    /**
     * Recursively adds every regular file under folder and returns how many were stored. Empty
     * directories produce no entries. IOExceptions while writing propagate to zipFolder, which
     * turns them into -1.
     */
    private static int zipSubFolder(@NonNull final ZipOutputStream zos,
                                    @NonNull final File folder,
                                    @Nullable final FileFilter filter,
                                    final int trimLength) throws IOException {
        final int kBuffer = 2048;

        LOG.v("zipSubFolder zipping folder", folder);

        int fileZipped = 0;

        File[] files;
        // The filter is applied at every level and to directories too, so a filter that rejects a
        // directory skips its whole subtree.
        if (filter != null) {
            files = folder.listFiles(filter);
        } else {
            files = folder.listFiles();
        }
        // listFiles returns null when folder is not a directory or cannot be read, so that branch
        // adds nothing to the count.
        if (files == null) {
            LOG.v("zipSubFolder listFiles() returned null", folder);
            return 0;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                fileZipped += zipSubFolder(zos, file, filter, trimLength);
            } else {
                LOG.v("zipSubFolder zipping file", file);

                byte buf[] = new byte[kBuffer];
                int len;
                String name = file.getPath();
                // trimLength comes from the top folder's parent, so every nested path shares that
                // prefix and the substring keeps the top folder name at the start of each entry.
                String entryName = name.substring(trimLength);
                FileInputStream in;
                try {
                    in = new FileInputStream(name);
                } catch (Exception e) {
                    LOG.e("zipSubFolder Exception", e);
                    in = null;
                }
                // A file that cannot be opened is logged and skipped without counting, so the
                // returned total can be smaller than the number of files listed.
                if (in != null) {
                    BufferedInputStream origin = new BufferedInputStream(in, kBuffer);
                    ZipEntry entry = new ZipEntry(entryName);
                    zos.putNextEntry(entry);
                    while ((len = origin.read(buf, 0, kBuffer)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    origin.close();
                    fileZipped++;
                }
            }
        }
        LOG.v("zipSubFolder folder complete", folder);
        return fileZipped;
    }

}
