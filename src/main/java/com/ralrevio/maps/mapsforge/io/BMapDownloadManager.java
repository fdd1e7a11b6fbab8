/*
 * Coordinates downloading of tile packs using one queue-manager thread and several download
 * threads. The queue manager takes one pack at a time and records a Status for it. It walks the
 * pack's tile sets and child packs and puts a job into a small shared job queue for each tile that
 * is not already present for the current map pack version. Download threads drain that queue and
 * report back through an observer. The observer forwards per-tile events to the Parent, writes
 * version marker files and counts the tile against the current Status. When the remaining count
 * reaches zero, the pack-complete callback is posted to the main thread. start() leaves every
 * thread paused until proceed().
 */
package com.ralrevio.maps.mapsforge.io;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.ralrevio.boltcommon.maps.BMapTileCoordinate;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.boltcommon.maps.BMapTileSet;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.maps.mapsforge.tile.BMapTileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.util.PausableThread;

public class BMapDownloadManager {

    @NonNull
    private static final Logger L = new Logger("BMapDownloadManager");

    /**
     * Upper bound on download threads; the actual count is the smaller of this and the remote
     * store's parallel request limit.
     */
    private static final int DOWNLOAD_THREADS_MAX = 8;

    @NonNull
    private final BMapTileStore mLocalTileStore;

    /**
     * Its methods are called on download threads, not the main thread, so the Parent's per-tile
     * callbacks also arrive there.
     */
    @NonNull
    private final BMapDownloadThread.Parent mDownloadThreadObserver = new BMapDownloadThread.Parent() {

        @Override
        public void onDownloadStarted(@NonNull BMapDownloadJob downloadJob) {
            L.d("<< BMapDownloadThread onDownloadStarted", downloadJob);
            mParent.onDownloadStarted(downloadJob.getTile(), downloadJob.getTilePackId());
        }

        @Override
        public void onDownloadComplete(@NonNull BMapDownloadJob downloadJob) {
            L.d("<< BMapDownloadThread onDownloadComplete", downloadJob);

            long tilePackId = downloadJob.getTilePackId();
            mParent.onDownloadComplete(downloadJob.getTile(), tilePackId);
            // The tile is counted toward the current pack before its version marker file is
            // written below.
            mQueueManager.onDownloadThreadFinished(tilePackId, true);

            // If successful, mark the file with the current map version
            File destinationFile = downloadJob.getDestinationFile();
            final String name = destinationFile.getName();
            File parentFile = destinationFile.getParentFile();
            if (parentFile == null) {
                L.e("onDownloadComplete no parent", destinationFile);
                return;
            }

            // First, purge any other map version markers on this file
            final String fileName = name + "\\..*";
            File[] versionMarkers = parentFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename != null ? filename.matches(fileName) : false;
                }
            });
            if (versionMarkers != null) {
                for (File vm : versionMarkers) {
                    if (!vm.delete()) {
                        L.e("onDownloadComplete delete FAILED", vm);
                    }
                }
            }

            // Then add the current version marker
            int mapPackVersion = mParent.getMapPackVersion();
            // Example: tile file 12.map with version 4 gets the marker 12.map.4, which is what
            // BMapDownloadJob.tileFileExists(4) looks for.
            String s = String.format(Locale.US, "%s.%d", name, mapPackVersion);
            try {
                // Creating and closing the stream leaves an empty file; only its name carries
                // information.
                FileOutputStream fos = new FileOutputStream(new File(parentFile, s));
                fos.close();
            } catch (IOException e) {
                L.e("onDownloadComplete IOException", e);
            }
        }

        @Override
        public void onDownloadFailed(@NonNull BMapDownloadJob downloadJob) {
            L.d("<< BMapDownloadThread onDownloadFailed", downloadJob);

            long tilePackId = downloadJob.getTilePackId();
            mParent.onDownloadFailed(downloadJob.getTile(), tilePackId);
            // A failed tile still decrements the remaining count and is counted as failed, so the
            // pack can still reach zero remaining.
            mQueueManager.onDownloadThreadFinished(tilePackId, false);
        }

    };

    @NonNull
    private final Parent mParent;

    @NonNull
    private final BMapTileStore mRemoteTileStore;

    /**
     * Progress of the pack currently being fed. mQueueSize is its tile count, mRemaining counts
     * down as tiles finish, and mFailed counts failures. A fresh Status has a null mTilePack and
     * zero counts, which means no pack is active.
     */
    private static class Status {

        BMapTilePack mTilePack;

        long mQueueSize;

        long mRemaining;

        long mFailed;

        synchronized long getCompleted() {
            // Example: 10 tiles with 3 remaining and 2 failed gives 5 completed.
            return mQueueSize - mRemaining - mFailed;
        }

    }

    /**
     * A QueueManager takes tile packs off the tile pack queue and feeds their tiles into the job queue.
     */
    private class QueueManager extends PausableThread {

        /**
         * Sized to the download thread count. put() therefore blocks the queue manager once that
         * many jobs are waiting, which limits how far ahead tiles are queued.
         */
        @NonNull
        final ArrayBlockingQueue<BMapDownloadJob> mJobQueue;

        @NonNull
        final Handler mMainHandler = new Handler(Looper.getMainLooper());

        /**
         * Set by dequeueTilePack to stop feeding the current pack. It is checked before each tile
         * and cleared whenever the status is reset.
         */
        @NonNull
        final AtomicBoolean mShouldCancelJobQueue = new AtomicBoolean(false);

        @NonNull
        Status mCurrentTilePackStatus = new Status();

        final ArrayBlockingQueue<BMapTilePack> mTilePackQueue;

        QueueManager(int jobQueueCapacity, int tilePackQueueCapacity) {
            mJobQueue = new ArrayBlockingQueue<>(jobQueueCapacity);
            mTilePackQueue = new ArrayBlockingQueue<>(tilePackQueueCapacity);
        }

        @Override
        protected void doWork() throws InterruptedException {
            // take() blocks until a pack is queued. PausableThread calls doWork only while
            // hasWork() is true, which here means no pack is active and at least one is queued.
            final BMapTilePack tilePack = mTilePackQueue.take();

            if (tilePack == null) {
                L.e("doWork no tile pack");
                return;
            }

            L.v("doWork", tilePack);

            // A pack taken while pausing or after an interrupt is put back on the queue so it is
            // not lost.
            if (isInterrupted() || isPausing()) {
                L.v("doWork - interrupted, re-queue tile pack");
                queueTilePack(tilePack);
                return;
            }

            // The Status is replaced under the lock because download threads decrement it in
            // onDownloadThreadFinished. With a zero-tile pack, mRemaining starts at 0 and hasWork
            // allows the next pack at once.
            synchronized (this) {
                Status status = new Status();
                status.mTilePack = tilePack;
                status.mQueueSize = tilePack.getTileCount();
                status.mRemaining = status.mQueueSize;
                mShouldCancelJobQueue.set(false);
                mCurrentTilePackStatus = status;
            }

            // Posted to the main looper because the Parent contract says tile pack callbacks
            // arrive on the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mParent.onDownloadTilePackStarted(tilePack);
                }
            });

            // Process the whole tilepack, synchronously
            if (!downloadTilePackJobs(tilePack)) {
                L.v("doWork - download interrupted", tilePack);
                // If download interrupted, add tilepack back to queue
                if (isPausing() || isInterrupted()) {
                    L.v("doWork - interrupted, re-queue tile pack");
                    queueTilePack(tilePack);
                    cancelJobQueue();
                }
            }

            // Handles a cancel that stopped the loop or arrived after the last tile was queued.
            // Resetting the status makes completions still arriving for this pack be ignored
            // through the id check in onDownloadThreadFinished.
            if (mShouldCancelJobQueue.get()) {
                cancelJobQueue();
            }

            L.v("doWork - end");
        }

        @Override
        protected ThreadPriority getThreadPriority() {
            return ThreadPriority.BELOW_NORMAL;
        }

        @Override
        protected synchronized boolean hasWork() {
            // Only one pack is fed at a time. The next pack waits until the current pack's last
            // tile is reported, whether that report comes from a download thread or from this
            // thread.
            return mCurrentTilePackStatus.mRemaining == 0 && mTilePackQueue.size() > 0;
        }

        /**
         * Clears the cancel flag and resets the status of the current tile pack.
         */
        synchronized void cancelJobQueue() {
            L.v("cancelJobQueue");
            mShouldCancelJobQueue.set(false);
            mCurrentTilePackStatus = new Status();
        }

        synchronized void dequeueTilePack(@NonNull BMapTilePack tilePack) {
            // For the pack currently being fed, only the cancel flag is set. The feeding loop sees
            // it before its next tile, and doWork then resets the status.
            if (mCurrentTilePackStatus.mTilePack != null && mCurrentTilePackStatus.mTilePack.getId() == tilePack.getId()) {
                L.v("dequeueTilePack cancel current download", tilePack);
                mShouldCancelJobQueue.set(true);
            }

            if (isTilePackQueued(tilePack)) {
                L.v("dequeueTilePack removing", tilePack);
                mTilePackQueue.remove(tilePack);
                // Wakes the thread waiting on this monitor so hasWork() is evaluated again.
                notify();
            } else {
                L.v("dequeueTilePack no found", tilePack);
            }
        }

        /**
         * Synchronously process downloads in the background thread. Interruptible.
         *
         * @return true if all tilesets were successfully queued OR if already on disk.
         */
        boolean downloadTilePackJobs(@NonNull BMapTilePack tilePack) {
            ReadOnlyArray<BMapTileSet> tileSets = tilePack.getTileSets();
            for (int i = 0, length = tileSets.size(); i < length; i++) {
                // Top-level tile sets are handled first, then every tile set of each child pack.
                // All jobs carry this pack's id, so every completion counts against this pack's
                // status.
                if (!downloadTileSetJobs(tileSets.getNonNull(i), tilePack.getId())) {
                    return false;
                }
            }

            ReadOnlyArray<BMapTilePack> packs = tilePack.getChildren();
            for (int i = 0, length = packs.size(); i < length; i++) {
                for (BMapTileSet childTileSet : packs.getNonNull(i).getAllTileSets()) {
                    if (!downloadTileSetJobs(childTileSet, tilePack.getId())) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Synchronously process tile set downloads
         *
         * @return true if all tiles within this tileset were handled, false if interrupted, paused or cancelled
         */
        boolean downloadTileSetJobs(@NonNull BMapTileSet tileSet, long tilePackId) {
            byte zoom = tileSet.getZoom();
            for (BMapTileCoordinate tileXY : tileSet.getTileCoordinates()) {

                if (isInterrupted() || isPausing() || mShouldCancelJobQueue.get()) {
                    return false;
                }

                // 256 is the tile size in pixels given to the mapsforge Tile.
                Tile tile = new Tile(tileXY.getX(), tileXY.getY(), zoom, 256);

                try {

                    BMapDownloadJob job = createJob(tile, tilePackId);

                    // Tiles already present for the current version are counted as successes at
                    // once, without creating a download.
                    if (!job.tileFileExists(mParent.getMapPackVersion())) {
                        L.v("downloadTileSetJobs queuing", job);
                        // Blocks while the job queue is full; an interrupt during the wait lands
                        // in the catch below.
                        mJobQueue.put(job);
                    } else {
                        L.v("downloadTileSetJobs already downloaded", job);
                        onDownloadThreadFinished(tilePackId, true);
                    }
                } catch (MalformedURLException | InterruptedException e) {
                    L.e("downloadTileSetJobs Exception", e);
                    e.printStackTrace();
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt flag, because the blocking call clears it when it
                        // throws. isInterrupted() then stays true for doWork and the thread loop.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    // A tile whose URL cannot be built counts as a failed tile, so the pack can
                    // still reach zero remaining.
                    onDownloadThreadFinished(tilePackId, false);
                }
            }
            return true;
        }

        @NonNull
        synchronized Status getCurrentTilePackStatus() {
            return mCurrentTilePackStatus;
        }

        @NonNull
        ArrayBlockingQueue<BMapDownloadJob> getJobQueue() {
            return mJobQueue;
        }

        @NonNull
        synchronized Set<BMapTilePack> getTilePacks() {
            // Returns a new set holding the queued packs plus the active pack, which take() has
            // already removed from the queue.
            Set<BMapTilePack> tilePacks = new HashSet<>(mTilePackQueue);
            if (mCurrentTilePackStatus.mTilePack != null) {
                tilePacks.add(mCurrentTilePackStatus.mTilePack);
            }
            return tilePacks;
        }

        synchronized boolean hasDownloadsPending() {
            long tilesRemaining = mCurrentTilePackStatus.mRemaining;
            if (tilesRemaining > 0) {
                L.v("hasDownloadsPending tilesRemaining", tilesRemaining);
                return true;
            }

            int tasksRemaining = mTilePackQueue.size();
            if (tasksRemaining > 0) {
                L.v("hasDownloadsPending tasksRemaining", tasksRemaining);
                return true;
            }

            return false;
        }

        synchronized boolean isTilePackQueued(@NonNull BMapTilePack pack) {
            return mTilePackQueue.contains(pack);
        }

        /**
         * Can be called from any BMapDownloadThread on success or failure of a download.
         */
        synchronized void onDownloadThreadFinished(long tilePackId, final boolean success) {
            L.de(success, "onDownloadThreadFinished", tilePackId, success);

            Status status = mCurrentTilePackStatus;
            // Completions belonging to a pack that was cancelled, re-queued or already finished
            // are ignored, because its Status has been replaced.
            if (status.mTilePack == null || tilePackId != status.mTilePack.getId()) {
                L.v("onDownloadThreadFinished tileId mismatch, ignore");
                return;
            }

            status.mRemaining--;
            if (!success) {
                status.mFailed++;
            }
            // The success flag passed on reflects only this last tile's result, not mFailed.
            if (status.mRemaining == 0) {
                final BMapTilePack tilePack = status.mTilePack;
                mCurrentTilePackStatus = new Status();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mParent.onDownloadTilePackComplete(tilePack, success);
                    }
                });
            }
            // Lets the queue manager recheck hasWork(), for example to start the next pack once
            // this one has reached zero.
            notify();
        }

        /**
         * Queue a tile pack to be downloaded. Downloading of the tile pack is performed
         * asynchronously in the QueueManager thread.
         *
         * @param tilePack                to queue
         * @return if successfully added to the queue
         */
        synchronized boolean queueTilePack(@NonNull BMapTilePack tilePack) {
            if (isTilePackQueued(tilePack)) {
                L.v("queueTilePack already queued", tilePack);
                return true;
            }
            L.v("queueTilePack", tilePack);
            try {
                // add() throws IllegalStateException when the 200-slot pack queue is full; that
                // case is reported as false.
                mTilePackQueue.add(tilePack);
                notify();
                return true;
            } catch (Exception e) {
                L.e("queueTilePack - Failed to queue tile pack, queue is full", e);
                return false;
            }
        }

    }

    /**
     * Parent interface for download manager signals.
     */
    public interface Parent {

        /**
         * Get the current map pack version to assist in maintaining local cache.
         */
        int getMapPackVersion();

        /**
         * Called from a download thread once the download for the given Tile is started.
         */
        void onDownloadStarted(@NonNull Tile tile, long tilePackId);

        /**
         * Called from a download thread once the download for the given Tile is complete.
         */
        void onDownloadComplete(@NonNull Tile tile, long tilePackId);

        /**
         * Called from a download thread if the download for the given Tile fails for any reason.
         */
        void onDownloadFailed(@NonNull Tile tile, long tilePackId);

        /**
         * Called from the main thread once the download for the given tilePack is started.
         */
        void onDownloadTilePackStarted(@NonNull BMapTilePack tilePack);

        /**
         * Called from the main thread once the download for the given tilePack is complete.
         * @param tilePack that completed downloading
         * @param completedSuccessfully whether the last tile of the pack was handled successfully
         */
        void onDownloadTilePackComplete(@NonNull BMapTilePack tilePack, boolean completedSuccessfully);

    }

    @NonNull
    private final QueueManager mQueueManager;

    @NonNull
    private BMapDownloadThread[] mDownloadThreads;

    /**
     * Constructor
     *
     * @param localTileStore for downloads.
     */
    public BMapDownloadManager(@NonNull BMapTileStore localTileStore, @NonNull Parent parent) {
        mLocalTileStore = localTileStore;
        mParent = parent;
        // Remote store whose template path embeds the map pack version, which is read from the
        // Parent inside getTemplatePath.
        mRemoteTileStore = new BMapTileStore(8, 8, 1, null) {
            @NonNull
            @Override
            protected String getTemplatePath() {
                return String.format(Locale.US, "%s/%d/tiles/{z}/{x}/{y}.map.gz", "https://tiles.example/map-packs", mParent.getMapPackVersion());
            }
        };

        int threadCount = Math.min(mRemoteTileStore.getParallelRequestsLimit(), DOWNLOAD_THREADS_MAX);
        mDownloadThreads = new BMapDownloadThread[threadCount];

        // The job queue holds as many jobs as there are download threads; the tile pack queue
        // holds up to 200 packs.
        mQueueManager = new QueueManager(threadCount, 200);

        for (int i = 0; i < threadCount; i++) {
            // All threads share the one job queue and observer. Each asks the Parent for the
            // version when checking whether a tile already exists.
            BMapDownloadThread downloadThread = new BMapDownloadThread(mQueueManager.getJobQueue(), mDownloadThreadObserver) {
                @Override
                protected int getMapPackVersion() {
                    return mParent.getMapPackVersion();
                }
            };
            mDownloadThreads[i] = downloadThread;
        }
    }

    /**
     * Cancels the downloading of a tile pack.
     */
    public void cancelDownloadTilePack(@NonNull BMapTilePack tilePack) {
        L.v("cancelDownloadTilePack", tilePack);
        mQueueManager.dequeueTilePack(tilePack);
    }

    /**
     * Queue a tile pack to be downloaded, unless it is currently downloading.
     */
    public void downloadTilePack(@NonNull BMapTilePack tilePack) {
        // A pack that is currently being fed is not queued again; a duplicate in the queue is
        // handled inside queueTilePack.
        if (isTilePackDownloading(tilePack.getId())) {
            L.i("downloadTilePack already downloading", tilePack);
            return;
        }
        L.i("downloadTilePack", tilePack);
        mQueueManager.queueTilePack(tilePack);
    }

    /**
     * @return the number of tiles of the current tile pack that have been completed without failure.
     */
    public long getCurrentCompletedTileCount() {
        // Completed excludes both failed and remaining tiles. Once a pack finishes, its status is
        // reset, so this returns 0.
        return mQueueManager.getCurrentTilePackStatus().getCompleted();
    }

    /**
     * Returns the total size of all queued tile packs minus the bytes already stored locally.
     */
    @WorkerThread
    public long getDownloadImpactBytes() {
        // Checks the local file of every tile in every queued and active pack, so it must not run
        // on the main thread.
        ThreadChecker.assertWorker();
        long ret = 0;
        long local = 0;
        for (BMapTilePack tilePack : mQueueManager.getTilePacks()) {
            ret += tilePack.getSize();
            for (BMapTileSet tileSet : tilePack.getAllTileSets()) {
                for (BMapTileCoordinate tileCoord : tileSet.getTileCoordinates()) {
                    File localFile = mLocalTileStore.getTileFile(tileCoord, tileSet.getZoom());
                    // Example: packs whose sizes sum to 50,000,000, with 20,000,000 bytes of their
                    // tiles already on disk, return 30,000,000.
                    if (localFile.isFile()) local += localFile.length();
                }
            }
        }
        return ret - local;
    }

    /**
     * @return the local file storage for this download manager.
     */
    @NonNull
    public BMapTileStore getLocalTileStore() {
        return mLocalTileStore;
    }

    @NonNull
    public BMapTileStore getRemoteTileStore() {
        return mRemoteTileStore;
    }

    public boolean hasDownloadsQueued() {
        return mQueueManager.hasDownloadsPending();
    }

    public boolean isTilePackDownloading(long tilePackId) {
        final Status status = mQueueManager.getCurrentTilePackStatus();
        if (status.mTilePack == null)
            return false;
        if (status.mTilePack.getId() != tilePackId)
            return false;
        // A pack that is being cancelled reports as not downloading, so downloadTilePack will
        // queue it again.
        if (mQueueManager.mShouldCancelJobQueue.get())
            return false;
        return status.mRemaining > 0;
    }

    public boolean isTilePackQueued(@NonNull BMapTilePack pack) {
        return mQueueManager.isTilePackQueued(pack);
    }

    /**
     * Pause any worker threads, leaving any queued tiles in place. Resume with proceed().
     */
    public void pause() {
        L.d("pause");
        for (BMapDownloadThread jobThread : mDownloadThreads) {
            jobThread.pause();
        }

        mQueueManager.pause();
    }

    /**
     * Proceeds with any previously paused download threads.
     */
    public void proceed() {
        L.d("proceed");
        for (BMapDownloadThread jobThread : mDownloadThreads) {
            jobThread.proceed();
        }

        mQueueManager.proceed();
    }

    /**
     * Start the downloader job threads in paused mode.
     */
    public void start() {
        L.d("start");
        for (BMapDownloadThread jobThread : mDownloadThreads) {
            jobThread.start();
            // Each thread is paused right after it starts, so nothing is taken from either queue
            // until proceed() is called.
            jobThread.pause();
        }

        mQueueManager.start();
        mQueueManager.pause();
    }

    /**
     * Stops any worker threads.
     */
    public void stop() {
        L.d("stop");
        for (BMapDownloadThread jobThread : mDownloadThreads) {
            // Interrupting lets threads blocked in take() or put() leave their wait.
            jobThread.interrupt();
        }

        mQueueManager.interrupt();
    }

    @NonNull
    private BMapDownloadJob createJob(@NonNull Tile tile, long tilePackId) throws MalformedURLException {
        return new BMapDownloadJob(tile, mRemoteTileStore, mLocalTileStore, tilePackId);
    }

}
