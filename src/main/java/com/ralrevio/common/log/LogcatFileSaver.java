/*
 * Runs a logcat child process that writes the device log to a timestamped text file. It keeps the
 * run's parameters in the static sData, with the LogcatFileSaver class lock guarding it. While a
 * run is active, a Poller checks the file. If the file was deleted, the run stops. If the file has
 * grown past the limit, restart stops the process and starts a new one on a fresh file with the
 * same folder, prefix and limit. start must succeed before the poller does anything useful, and
 * stop destroys the process.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.threading.Poller;

import java.io.File;
import java.io.IOException;

/**
 * Simple utility that writes the current logcat to a txt file.
 */
public class LogcatFileSaver {
    @NonNull
    private static final Logger L = new Logger("LogcatFileSaver");

    @NonNull
    private static Poller sPoller = new Poller(60000, "LogcatFileSaver") {
        @Override
        protected void onPoll() {
            // Holding the class lock while calling stop or restart works because Java monitors are
            // reentrant, so their own synchronized blocks proceed.
            synchronized (LogcatFileSaver.class) {
                if (sData != null) {
                    if (!sData.file.isFile()) {
                        L.e("onPoll file gone, stopping", sData.file);
                        LogcatFileSaver.stop();
                    } else {
                        // Size is measured in decimal megabytes. A 5,500,000-byte file reads as
                        // 5.5, which exceeds a maxMb of 5 and triggers a rollover.
                        final double megabytes = sData.file.length() / 1000000d;
                        if (megabytes > sData.maxMb) {
                            L.i("onPoll maxFileSize reached, rollover log");
                            restart();
                        } else {
                            L.i("onPoll", megabytes, "of", sData.maxMb, "mb");
                        }
                    }
                } else {
                    L.e("onPoll unexpected poll while no data");
                    sPoller.stop();
                }
            }
        }
    };

    private static Data sData;

    /**
     * Copies the parameters under the lock, then stops and starts again. The new file gets a new
     * timestamp, and false is returned if nothing was running or the new start failed.
     */
    public static boolean restart() {

        final Data savedData;
        synchronized (LogcatFileSaver.class) {
            savedData = sData;
        }

        if (savedData == null) {
            L.e("restart cannot restart when stopped");
            return false;
        }

        stop();
        return start(savedData.folder, savedData.logFilePrefix, savedData.maxMb);
    }

    /**
     * Starts saving the logs to disk.
     *
     * @param folder        folder in which the log file is created
     * @param logFilePrefix prefix of the log file name
     * @param maxMb         size in megabytes above which the log is rolled over
     * @return true if started the file logger
     */
    public static boolean start(File folder, String logFilePrefix, int maxMb) {
        if (folder == null) throw new IllegalArgumentException("folder is null");
        if (logFilePrefix == null) throw new IllegalArgumentException("logFilePrefix is null");
        // A maxMb of zero is accepted, and it makes any non-empty file roll over at the next poll.
        if (maxMb < 0) throw new IllegalArgumentException("maxMb must be positive");

        if (!folder.isDirectory()) {
            L.e("start folder does not exists", folder);
            return false;
        }

        synchronized (LogcatFileSaver.class) {
            if (sData != null) {
                L.e("start already running");
                return false;
            }

            // The name is the prefix, a dot, the current time formatted as yyyyMMdd.HHmmss, and
            // ".txt".
            final String logFileName = logFilePrefix + "." + TimeInstant.now().format("yyyyMMdd.HHmmss") + ".txt";
            final File file = new File(folder, logFileName);

            try {
                // The path is passed as a single argument so spaces in it are not split
                final Process process = Runtime.getRuntime().exec(
                        new String[]{"logcat", "-v", "threadtime", "-f", file.getAbsolutePath()});

                if (process != null) {
                    // sData is set before the poller restarts, because onPoll stops the poller
                    // whenever it finds sData null.
                    sData = new Data(folder, logFilePrefix, maxMb, process, file);
                    sPoller.restart();
                    L.i("start", file);
                    return true;
                } else {
                    L.e("start Runtime.getRuntime().exec() returned null");
                    return false;
                }
            } catch (IOException e) {
                L.e("start IOException", e);
                e.printStackTrace();
                return false;
            }
        }
    }

    public static void stop() {
        synchronized (LogcatFileSaver.class) {
            if (sData != null) {
                // Destroying the process ends the logcat writer, and the file already written
                // stays in the folder.
                sData.process.destroy();
                sData = null;
                sPoller.stop();
                L.i("stop");
            } else {
                L.e("stop already stopped");
            }
        }
    }

    //**********************************************************************************
    // Nested Types
    //**********************************************************************************

    private static class Data {
        /**
         * Holds the start parameters together with the running process and its file, which is
         * everything restart and onPoll need.
         */
        @NonNull
        final File folder;
        @NonNull
        final String logFilePrefix;
        final int maxMb;
        @NonNull
        final Process process;
        @NonNull
        final File file;

        public Data(@NonNull File folder, @NonNull String logFilePrefix,
                    int maxMb, @NonNull Process process, @NonNull File file) {
            this.folder = folder;
            this.logFilePrefix = logFilePrefix;
            this.maxMb = maxMb;
            this.process = process;
            this.file = file;

        }

        @Override
        public String toString() {
            return "Data [folder=" + folder + ", logFilePrefix=" + logFilePrefix + ", maxMb=" + maxMb
                    + ", file=" + file + "]";
        }
    }
}
