package com.ralrevio.maps.mapsforge.io;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.util.concurrent.ArrayBlockingQueue;

import org.mapsforge.map.util.PausableThread;

/**
 * BMapDownloadThread is responsible for taking a BMapDownloadJob off the queue and downloading it
 * with a BMapDownloader.
 */
public abstract class BMapDownloadThread extends PausableThread {

    private static final Logger L = new Logger("BMapDownloadThread");

    /**
     * Parent interface for download thread signals.
     */
    public interface Parent {

        /**
         * Called from the download thread once the download for the given job is started.
         */
        void onDownloadStarted(@NonNull BMapDownloadJob downloadJob);

        /**
         * Called from the download thread once the download for the given job is complete.
         */
        void onDownloadComplete(@NonNull BMapDownloadJob downloadJob);

        /**
         * Called from the download thread if the download for the given job fails for any reason.
         */
        void onDownloadFailed(@NonNull BMapDownloadJob downloadJob);

    }

    @NonNull
    private final ArrayBlockingQueue<BMapDownloadJob> mJobQueue;

    private final @NonNull Parent mParent;

    abstract protected int getMapPackVersion();

    BMapDownloadThread(@NonNull ArrayBlockingQueue<BMapDownloadJob> jobQueue, @NonNull Parent parent) {
        mJobQueue = jobQueue;
        mParent = parent;
    }

    @Override
    protected void doWork() throws InterruptedException {
        // Blocks until a job is available. Threads share the queue, so each job is taken by
        // exactly one thread.
        BMapDownloadJob downloadJob = mJobQueue.take();

        if (downloadJob == null) {
            L.e("doWork downloadJob is null");
            return;
        }

        L.v("doWork", downloadJob);

        // Started is reported before the existence check. Every taken job gets started, followed
        // by exactly one complete or failed.
        mParent.onDownloadStarted(downloadJob);

        // Check if file exists after taking from the queue
        if (!downloadJob.tileFileExists(getMapPackVersion())) {

            try {
                BMapDownloader downloader = new BMapDownloader(downloadJob);
                downloader.downloadSync();
                mParent.onDownloadComplete(downloadJob);
            } catch (Exception e) {
                L.v("doWork Exception", e);
                mParent.onDownloadFailed(downloadJob);
            }

        } else {
            L.v("doWork File already exists", downloadJob);
            mParent.onDownloadComplete(downloadJob);
        }

        // Throttle to yield to other threads between downloads
        Thread.sleep(100);
    }

    @Override
    protected ThreadPriority getThreadPriority() {
        return ThreadPriority.BELOW_NORMAL;
    }

    @Override
    protected boolean hasWork() {
        // The thread always reports work; it waits only inside take().
        return true;
    }
}
