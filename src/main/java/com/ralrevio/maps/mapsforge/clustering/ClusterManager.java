/*
 * Wraps a clustering algorithm so items can be changed from any thread while clusters are computed
 * in the background and handed to a listener. Item changes take the write side of one read-write
 * lock and the background computation takes its read side, so an edit waits for a running
 * computation and the reverse. Each cluster() call cancels the previous task and starts a new one
 * with the current zoom level. Results reach the listener through onPostExecute on the main
 * thread.
 */
package com.ralrevio.maps.mapsforge.clustering;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.maps.mapsforge.clustering.algo.Algorithm;
import com.ralrevio.maps.mapsforge.clustering.algo.QuadTreeAlgorithm;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClusterManager<T extends ClusterItem> {
    @NonNull
    private final ReadWriteLock mAlgorithmLock;
    @NonNull
    private Algorithm<T> mAlgorithm;
    /**
     * Read only when cluster() starts a task, so a new value has no effect until the next
     * cluster() call.
     */
    private byte mZoomLevel;

    @NonNull
    private final ReadWriteLock mClusterTaskLock;
    @NonNull
    private ClusterTask mClusterTask;

    private final Listener mListener;

    public ClusterManager(Listener listener) {
        mAlgorithmLock = new ReentrantReadWriteLock();
        mZoomLevel = 1;
        mClusterTaskLock = new ReentrantReadWriteLock();
        mAlgorithm = new QuadTreeAlgorithm<>();
        // An unstarted task, so the first cluster() call has something to cancel.
        mClusterTask = new ClusterTask();
        mListener = listener;
    }

    public void clearItems() {
        mAlgorithmLock.writeLock().lock();
        try {
            mAlgorithm.clearItems();
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
    }

    public void addItems(Collection<T> items) {
        mAlgorithmLock.writeLock().lock();
        try {
            mAlgorithm.addItems(items);
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
    }

    public void addItem(T item) {
        mAlgorithmLock.writeLock().lock();
        try {
            mAlgorithm.addItem(item);
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
    }

    public void removeItem(T item) {
        mAlgorithmLock.writeLock().lock();
        try {
            mAlgorithm.removeItem(item);
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
    }

    public byte getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoomLevel(byte zoomLevel) {
        mZoomLevel = zoomLevel;
    }

    public void cluster() {
        mClusterTaskLock.writeLock().lock();
        try {
            // A cancelled task never calls onPostExecute, so a superseded run that is still
            // computing delivers nothing.
            mClusterTask.cancel(true);
            mClusterTask = new ClusterTask();
            if (Build.VERSION.SDK_INT < 11) {
                mClusterTask.execute(mZoomLevel);
            } else {
                // The thread pool runs the task in parallel instead of queuing it behind other
                // AsyncTasks on the serial default executor.
                mClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mZoomLevel);
            }
        } finally {
            mClusterTaskLock.writeLock().unlock();
        }
    }

    private class ClusterTask extends AsyncTask<Byte, Void, Set<? extends Cluster<T>>> {
        @Override
        protected Set<? extends Cluster<T>> doInBackground(Byte... zoomLevel) {
            mAlgorithmLock.readLock().lock();
            try {
                return mAlgorithm.getClusters(zoomLevel[0]);
            } finally {
                mAlgorithmLock.readLock().unlock();
            }
        }

        @Override
        protected void onPostExecute(Set<? extends Cluster<T>> clusters) {
            mListener.onClustersChanged(clusters);
        }
    }

    public interface Listener<T extends ClusterItem> {
        void onClustersChanged(Set<? extends Cluster<T>> clusters);
    }


}
