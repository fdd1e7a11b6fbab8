/*
 * Stores a transfer state code for each workout in a preferences store keyed by app token and
 * workout number, and passes progress queries, start requests and retry requests on to a set of
 * registered providers. Reads go through the two-argument getTransferState, which turns the stored
 * int back into a state with fromCode. Writes go through setTransferState, which sends a local
 * broadcast only when mPrefs.putInt returns true. The provider set is reached only while holding
 * the lock object, and onStop empties it. Subclasses of Listener receive the state, progress and
 * completion broadcasts as typed callbacks decoded in onReceive.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Tracks the transfer state of workouts and forwards transfer requests to the registered providers.
 */
public class StdWorkoutTransferStateManager extends StdManager {
    
    private static final Logger L = new Logger("StdWorkoutTransferStateManager");
    
    /**
     * Each state has an int code, and that code is what gets persisted, so the codes must stay
     * stable and unique.
     */
    public enum StdWorkoutTransferState {
        
        INCOMPLETE(0), 
        COMPLETE(1), 
        FAILED(2);
        
        @NonNull
        public static final StdWorkoutTransferState[] VALUES = values();
        
        /**
         * The static block fills this map once, when the class loads. If two constants shared a
         * code, say both used 1, the second would find indexOfKey(1) >= 0 and class initialisation
         * would fail with an AssertionError.
         */
        @NonNull 
        private static SparseArray<StdWorkoutTransferState> CODE_LOOKUP = new SparseArray<>();
        static {
            for (StdWorkoutTransferState type : VALUES) {
                if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
                    throw new AssertionError("Non unique code " + type.code);
                }
                CODE_LOOKUP.put(type.code, type);
            }
        }
        
        /**
         * Returns null for any code not in the map, including the -1 that getTransferState passes
         * when nothing is stored for a workout.
         */
        @Nullable
        public static StdWorkoutTransferState fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
        
        private final int code;

        private StdWorkoutTransferState(int code) {
            this.code = code;
        }

        public boolean incomplete() {
            return this == INCOMPLETE;
        }

        public boolean complete() {
            return this == COMPLETE;
        }

        public boolean failed() {
            return this == FAILED;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Interface for transfer provider.
     */
    public static interface StdWorkoutTransferStateProvider {

        /**
         * @return true if provider is currently transferring.
         */
        public boolean isTransferInProgress();

        /**
         * @return progress value between 0 and 100 (unknown = -1)
         */
        public int getTransferProgress(@NonNull StdWorkoutId stdWorkoutId);

        /**
         * Initiate transfer of all workouts.
         * 
         * @return true if actually did something
         */
        public boolean startTransfer();

        /**
         * Retry transfer of specific workout.
         */
        public void retryTransfer(@NonNull StdWorkoutId stdWorkoutId);
    }
    
    /**
     * Created lazily from StdApp on the first call and cached after that; the method is
     * synchronized, so concurrent first calls get a single instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdWorkoutTransferStateManager sInstance;

    @NonNull
    public static synchronized StdWorkoutTransferStateManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdWorkoutTransferStateManager.class);
        }
        return sInstance;
    }

    /**
     * Holds the provider set; every read or change of providers synchronizes on this object.
     */
    private static class MustLock {
        @NonNull
        final Set<StdWorkoutTransferStateProvider> providers = new HashSet<>();
    }
    
    @NonNull
    private final MustLock lock = new MustLock();
    
    /**
     * Holds one int state code per workout, under keys built by toKey, for example "abc-7".
     */
    @NonNull
    private final Prefs mPrefs;

    public StdWorkoutTransferStateManager(@NonNull Context context) {
        super(context);
        mPrefs = new Prefs(context, "StdWorkoutTransferStateManager");
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
    }

    /**
     * Removes every provider when the manager stops, so providers must register again before they
     * take part in later calls.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        synchronized(lock) { 
            lock.providers.clear();
        }
    }
    
    /**
     * Removes every stored state, so afterwards getTransferState returns null or the given
     * default, and isTransferred returns false, for any workout.
     */
    public void clearTransferStates() {
        L.i("clearTransferStates");
        mPrefs.clearAll();
    }
    
    /**
     * Takes the highest value any provider reports and starts from -1, so an empty provider set
     * gives -1. For example, reports of -1, 40 and 75 give 75.
     */
    public int getTransferProgress(@NonNull StdWorkoutId stdWorkoutId) {
        synchronized(lock) {
            int progress = -1;
            for (StdWorkoutTransferStateProvider provider : lock.providers) {
                progress = Math.max(progress, provider.getTransferProgress(stdWorkoutId));
            }
            return progress;
        }
    }
    
    @NonNull
    public StdWorkoutTransferState getTransferState(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutTransferState defState) {
        StdWorkoutTransferState transferState = getTransferState(stdWorkoutId.getAppToken(), stdWorkoutId.getWorkoutNum());
        
        return transferState == null ? defState : transferState;
    }
    
    @Nullable
    public StdWorkoutTransferState getTransferState(@NonNull StdWorkoutId stdWorkoutId) {
        return getTransferState(stdWorkoutId.getAppToken(), stdWorkoutId.getWorkoutNum());
    }
    
    @NonNull
    public StdWorkoutTransferState getTransferState(@NonNull String appToken, int workoutNum, @NonNull StdWorkoutTransferState defState) {
        StdWorkoutTransferState transferState = getTransferState(appToken, workoutNum);
        
        return transferState == null ? defState : transferState;
    }

    /**
     * A missing key reads as -1, which fromCode maps to null, so null here means no state was ever
     * recorded for the workout.
     */
    @Nullable
    public StdWorkoutTransferState getTransferState(@NonNull String appToken, int workoutNum) {
        return StdWorkoutTransferState.fromCode(mPrefs.getInt(toKey(appToken, workoutNum), -1));
    }
    
    /**
     * Returns true at the first provider that reports a transfer in progress, and false when no
     * providers are registered.
     */
    public boolean isTransferInProgress() {
        synchronized(lock) {
            for (StdWorkoutTransferStateProvider provider : lock.providers) {
                if (provider.isTransferInProgress()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True for any recorded state, INCOMPLETE and FAILED included, not just COMPLETE.
     */
    public boolean isTransferred(@NonNull StdWorkoutId stdWorkoutId) {
        return getTransferState(stdWorkoutId) != null;
    }
    
    /**
     * Because the right side of |= is always evaluated, every provider receives startTransfer even
     * after one has returned true; the result is true if any provider returned true.
     */
    public boolean startTransfer() {
        boolean ret = false;
        L.i("startTransfer");
        synchronized(lock) {
            for (StdWorkoutTransferStateProvider provider : lock.providers) {
                ret |= provider.startTransfer();
            }
            return ret;
        }
    }
    
    /**
     * The steps run in this order: remove the first stored FIT file that matches the workout (when
     * both the folder and the file exist), record INCOMPLETE, which also broadcasts the change,
     * and then ask each provider to retry.
     */
    public void retryTransfer(@NonNull StdWorkoutId stdWorkoutId) {
        L.i("retryTransfer", stdWorkoutId);
        
        File fitFolder = StdFileManager.get().getFitFolder();
        
        if (fitFolder != null) {
            StdFitFile stdFitFile = StdFitFile.queryFirst(fitFolder, stdWorkoutId);
            
            if (stdFitFile != null) {
                File file = stdFitFile.getFile();
                // A failed delete is only logged; the retry still goes ahead.
                boolean delete = file.delete();
                L.ie(delete, "retryTransfer delete", file, ToString.ok(delete));
            }
        }
        
        setTransferState(stdWorkoutId, StdWorkoutTransferState.INCOMPLETE);
        
        synchronized(lock) {
            for (StdWorkoutTransferStateProvider provider : lock.providers) {
                provider.retryTransfer(stdWorkoutId);
            }
        }
    }
    
    /**
     * Progress and completion are not stored; they are only broadcast to Listener instances.
     */
    public void setTransferProgress(@NonNull StdWorkoutId stdWorkoutId, int progress) {
        Listener.notifyTransferProgressChanged(getContext(), stdWorkoutId, progress);
    }
    
    public void setTransferComplete(@NonNull StdWorkoutId stdWorkoutId, boolean finished) {
        Listener.notifyTransferPartComplete(getContext(), stdWorkoutId, finished);
    }
    
    public void setTransferState(@NonNull String appToken, int workoutNum, @NonNull StdWorkoutTransferState transferState) {
        setTransferState(new StdWorkoutId(appToken, workoutNum), transferState);
    }
    
    /**
     * The broadcast depends on the return value of putInt, so listeners hear of a state only when
     * the store reports that the write succeeded.
     */
    public void setTransferState(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutTransferState transferState) {
        L.i("setTransferState", stdWorkoutId, transferState);
        
        if (mPrefs.putInt(toKey(stdWorkoutId), transferState.getCode())) {
            Listener.notifyTransferStateChanged(getContext(), stdWorkoutId, transferState);
        }
    }
    
    /**
     * Register a transferProgress provider.
     * 
     * @param provider
     */
    public void registerProvider(@NonNull StdWorkoutTransferStateProvider provider) {
        // Providers are kept in a HashSet, so registering the same provider twice keeps one entry.
        L.i("registerProvider", provider);
        
        synchronized (lock) {
            lock.providers.add(provider);
        }
    }

    public void unregisterProvider(@NonNull StdWorkoutTransferStateProvider provider) {
        L.i("unregisterProvider", provider);
        synchronized (lock) {
            lock.providers.remove(provider);

        }
    }

    @NonNull
    private static String toKey(@NonNull StdWorkoutId stdWorkoutId) {
        return toKey(stdWorkoutId.getAppToken(), stdWorkoutId.getWorkoutNum());
    }

    /**
     * Joins the token and the number with a dash, for example "abc" and 7 give "abc-7".
     */
    @NonNull
    private static String toKey(@NonNull String appToken, int workoutNum) {
        return appToken + "-" + workoutNum;
    }

    /**
     * Subclasses override only the three protected hooks; populateFilter and onReceive are final,
     * so the set of actions and the way extras are decoded cannot change.
     */
    public static class Listener extends LocalIntentListener {
        
        private static final String PREFIX = "StdWorkoutTransferStateManager.";
        
        private static final String TRANSFER_STATE_CHANGED = PREFIX + "TRANSFER_STATE_CHANGED"; // StdWorkoutId, StdWorkoutTransferState
        
        private static void notifyTransferStateChanged(@NonNull Context context, @NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutTransferState transferState) {
            Intent in = new Intent(TRANSFER_STATE_CHANGED);
            stdWorkoutId.populateIntent(in, "stdWorkoutId");
            in.putExtra("state", transferState);
            sendLocalBroadcast(context, in);
        }

        private static final String TRANSFER_PROGRESS_CHANGED = PREFIX + "TRANSFER_PROGRESS_CHANGED"; // StdWorkoutId, int progress

        private static void notifyTransferProgressChanged(@NonNull Context context, @NonNull StdWorkoutId stdWorkoutId, int progress) {
            Intent in = new Intent(TRANSFER_PROGRESS_CHANGED);
            stdWorkoutId.populateIntent(in, "stdWorkoutId");
            in.putExtra("progressPercent", progress);
            sendLocalBroadcast(context, in);
        }

        private static final String TRANSFER_COMPLETE = PREFIX + "TRANSFER_COMPLETE"; // StdWorkoutId, boolean finished

        private static void notifyTransferPartComplete(@NonNull Context context, @NonNull StdWorkoutId stdWorkoutId, boolean finished) {
            Intent in = new Intent(TRANSFER_COMPLETE);
            stdWorkoutId.populateIntent(in, "stdWorkoutId");
            in.putExtra("isComplete", finished);
            sendLocalBroadcast(context, in);
        }
        
        protected void onTransferStateChanged(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutTransferState transferState) {
        }
        
        protected void onTransferProgressChanged(@NonNull StdWorkoutId stdWorkoutId, int progress) {
        }
        
        protected void onTransferComplete(@NonNull StdWorkoutId stdWorkoutId, boolean finished) {
        }
        
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(TRANSFER_STATE_CHANGED);
            filter.addAction(TRANSFER_PROGRESS_CHANGED);
            filter.addAction(TRANSFER_COMPLETE);
        }
        
        /**
         * A state broadcast is dropped when its id or state extra is missing. A progress broadcast
         * is dropped when its extra is missing or is exactly -1, so setTransferProgress(id, -1)
         * never reaches onTransferProgressChanged. A completion broadcast without the flag is
         * delivered with finished set to false.
         */
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            StdWorkoutId stdWorkoutId;
            
            switch (action) {
            case TRANSFER_STATE_CHANGED:
                stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
                StdWorkoutTransferState transferState = (StdWorkoutTransferState)intent.getSerializableExtra("state");
                if (stdWorkoutId != null && transferState != null) {
                    onTransferStateChanged(stdWorkoutId, transferState);
                }
                break;
            case TRANSFER_PROGRESS_CHANGED:
                stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
                int progress = intent.getIntExtra("progressPercent", -1);
                if (stdWorkoutId != null && progress != -1) {
                    onTransferProgressChanged(stdWorkoutId, progress);
                }
                break;
            case TRANSFER_COMPLETE:
                stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
                if (stdWorkoutId != null) {
                    boolean finished = intent.getBooleanExtra("isComplete", false);
                    onTransferComplete(stdWorkoutId, finished);
                }
                break;
            }
        }
    }
    
}
