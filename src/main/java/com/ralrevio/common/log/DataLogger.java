/*
 * Keeps a process-wide registry of named loggers that share one output folder. Each logger writes
 * its rows to folder/name.csv.gz. The static state holder sML serves as both the lock and the
 * store for the registry and folder. Each instance's ML does the same for its own writer. A logger
 * registered while logging is active opens its file at once. One registered earlier opens when
 * startAllLoggers runs. write silently drops rows whenever the logger has no open writer.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The DataLogger writes named, gzipped csv logs. To register a new logger with its columns:
 * <pre>
 myDataLogger = DataLogger.register("BLE", "status", "rssi");
 </pre>
 To start logging all registered loggers into a folder:
 <pre>
 DataLogger.startAllLoggers(folder);
 </pre>
 To stop the logging the following should be called:
 <pre>
 DataLogger.stopAllLoggers();
 </pre>
 To record an event:
 <pre>
 myDataLogger.write(new Object[]{System.currentTimeMillis(), "connected", "-54"});
 </pre>
 To unregister a logger:
 <pre>
 DataLogger.unregister(myDataLogger);
 </pre> */
public class DataLogger {

    private static final Logger sL = new Logger("DataLogger");

    /**
     * All reads and changes of loggerMap and outputFolder under the lock synchronize on this
     * object.
     */
    private static final StaticMustLock sML = new StaticMustLock();

    /**
     * Guards the writer, so write, startLogging and stopLogging for one logger never interleave.
     */
    private final MustLock ML = new MustLock();

    private final String mName;

    private final String[] mColumns;

    private final Logger L;

    private DataLogger(String name, String... columns) {
        mName = name;
        mColumns = columns;
        L = new Logger("DataLogger-" + mName);
    }

    /**
     * Only the first call after a stop takes effect. Later calls keep the existing folder and only
     * log whether the folder they passed matches it, compared with File.equals.
     */
    public static void startAllLoggers(File folder) {
        synchronized (sML) {
            if (sML.outputFolder == null) {
                sL.i("startAllLoggers", folder);
                sML.outputFolder = folder;
                for (DataLogger logger : sML.loggerMap.values()) {
                    logger.startLogging(folder);
                }
            } else {
                if (!folder.equals(sML.outputFolder)) {
                    sL.e("startAllLoggers already started at a different folder", sML.outputFolder);
                } else {
                    sL.i("startAllLoggers already started at", folder);
                }
            }
        }
    }

    public static void stopAllLoggers() {
        sL.i("stopAllLoggers");
        synchronized (sML) {
            for (DataLogger logger : sML.loggerMap.values()) {
                logger.stopLogging();
            }
            // Clearing the folder lets the next startAllLoggers choose a new folder and reopen
            // every logger.
            sML.outputFolder = null;
        }
    }

    @NonNull
    public static DataLogger register(String name, String... columns) {
        DataLogger existingLogger = sML.loggerMap.get(name);
        String searchName = name;
        int i = 1;
        // Each clash appends a further suffix to the last tried name
        while (existingLogger != null) {
            // If "BLE" and "BLE-1" are both taken, the names tried are "BLE-1" and then "BLE-1-2",
            // and the second is used.
            searchName = searchName + "-" + i++;
            existingLogger = sML.loggerMap.get(searchName);
        }
        name = searchName;
        DataLogger logger = new DataLogger(name, columns);
        sL.i("register", name, "as", logger);
        synchronized (sML) {
            sML.loggerMap.put(name, logger);
            if (sML.outputFolder != null) logger.startLogging(sML.outputFolder);
        }
        return logger;
    }

    /**
     * Does nothing if a writer is already open. Otherwise it opens folder/name.csv.gz, replacing
     * any existing file, and writes the column names as the first row.
     */
    private void startLogging(File folder) {
        synchronized (ML) {
            if (ML.writer != null) {
                L.i("startLogging already started");
                return;
            }
            L.i("startLogging");
            File gzipFile = new File(folder, mName + ".csv.gz");
            try {
                // If either stream constructor throws, ML.writer stays null and later write calls
                // drop their rows.
                OutputStream os = new FileOutputStream(gzipFile);
                os = new GZIPOutputStream(new BufferedOutputStream(os));
                ML.writer = new OutputStreamWriter(os);
                // The String array spreads into the varargs, so the columns "status" and "rssi"
                // become the row "status,rssi". With no columns, write logs an error and no header
                // is written.
                write(mColumns);
            } catch (FileNotFoundException e) {
                L.e("startLogging FileNotFoundException", e);
                e.printStackTrace();
            } catch (IOException e) {
                L.e("startLogging IOException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Flushes and closes separately, so a failed flush still attempts the close.
     */
    private void stopLogging() {
        synchronized (ML) {
            if (ML.writer == null) {
                L.i("stopLogging already stopped");
                return;
            }
            L.i("stopLogging");
            try {
                ML.writer.flush();
            } catch (IOException e) {
                L.e("stopLogging IOException (flush)", e);
                e.printStackTrace();
            }
            try {
                ML.writer.close();
            } catch (IOException e) {
                L.e("stopLogging IOException (close)", e);
                e.printStackTrace();
            }
            // The writer is cleared even if close failed, so startLogging can open a fresh file
            // later.
            ML.writer = null;
        }
    }

    /**
     * Joins the values with commas and ends the line with no trailing comma. Null values become
     * the text "null". For example, 1, "up" and null give "1,up,null\n". An empty call is logged
     * as an error and writes nothing.
     */
    public void write(Object... values) {
        synchronized (ML) {
            if (values.length == 0) {
                L.e("write invalid empty values");
                return;
            }

            if (ML.writer == null) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length - 1; i++) {
                sb.append(values[i]);
                sb.append(',');
            }
            sb.append(values[values.length - 1]).append("\n");
            try {
                ML.writer.write(sb.toString());
            } catch (IOException e) {
                L.e("write IOException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The logger is closed before it is removed, and the removal uses the name it was given at
     * register time, which may carry a suffix.
     */
    public static void unregister(DataLogger logger) {
        sL.i("unregister", logger);
        logger.stopLogging();
        synchronized (sML) {
            DataLogger removed = sML.loggerMap.remove(logger.mName);
            if (removed == null) sL.e("unregister", logger, "not found");
        }
    }

    @Override
    public String toString() {
        return "DataLogger [" + mName + ", cols=" + Arrays.toString(mColumns) +
               "]";
    }

    // *************************************************************
    // PRIVATE
    // *************************************************************

    private static class StaticMustLock {
        /**
         * Registered loggers keyed by their final, possibly suffixed, name.
         */
        final Map<String, DataLogger> loggerMap = new HashMap<String, DataLogger>();
        /**
         * Null while logging is stopped, otherwise the folder passed to startAllLoggers.
         */
        File outputFolder = null;
    }

    private static class MustLock {
        Writer writer = null;
    }
}
