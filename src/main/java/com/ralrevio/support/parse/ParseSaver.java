package com.ralrevio.support.parse;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.ralrevio.common.net.HostResolver;
import com.ralrevio.common.threading.ThreadChecker;

/**
 * Call Parse ParseObject save methods ensuring that HostResolver is called first.
 */
public class ParseSaver {

    /**
     * No-op callback used when the caller passes null, so the Parse call always gets a non-null
     * callback.
     */
    private static final SaveCallback SAVE_CALLBACK = new SaveCallback() {
        @Override
        public void done(ParseException e) {}
    };

    /**
     * No-op progress callback used when the caller passes null.
     */
    private static final ProgressCallback PROGRESS_CALLBACK = new ProgressCallback() {
        @Override
        public void done(Integer percentDone) {}
    };

    /**
     * Call Parse ParseObject.save()
     * Blocks until completed by running on a worker thread.
     */
    @WorkerThread
    public static void save(@NonNull ParseObject parseObject) throws ParseException {
        // save() below is a blocking network call, so this method must run off the main thread.
        ThreadChecker.assertWorker();

        // Ensure DNS has been resolved.
        HostResolver.resolveHost("parse.backend.example");

        // Runs only after resolveHost returns, so the lookup always comes before the request.
        // Failures reach the caller as ParseException.
        parseObject.save();
    }
    
    /**
     * Call Parse ParseFile.saveInBackground() asynchronously.
     * 
     * @param saveCallback SaveCallback to call when the ParseFile has been saved (may be null)
     * @param progressCallback ProgressCallback to monitor ParseFile save progress (may be null)
     */
    public static void saveInBackground(@NonNull final ParseFile parseFile, @Nullable SaveCallback saveCallback, @Nullable ProgressCallback progressCallback) {
        final SaveCallback fSaveCallback = saveCallback != null ? saveCallback : SAVE_CALLBACK;
        final ProgressCallback fProgressCallback = progressCallback != null ? progressCallback : PROGRESS_CALLBACK;
        
        // The file upload starts only from onComplete. If the listener is never called, nothing is
        // saved and neither callback fires.
        HostResolver.resolveHostSafe("parse.backend.example", new HostResolver.ResolveListener() {

            @Override
            public void onComplete() {
                parseFile.saveInBackground(fSaveCallback, fProgressCallback);
            }
        });
    }

    /**
     * Convenience method to save with no SaveCallback.
     */
    public static void saveInBackground(@NonNull ParseObject parseObject) {
        // A null callback becomes the no-op SAVE_CALLBACK, so save errors are dropped.
        saveInBackground(parseObject, null);
    }
    
    /**
     * Call Parse ParseObject.saveInBackground() asynchronously.
     * 
     * @param saveCallback Callback to call upon completion (may be null)
     */
    public static void saveInBackground(@NonNull final ParseObject parseObject, @Nullable SaveCallback saveCallback) {
        final SaveCallback fSaveCallback = saveCallback != null ? saveCallback : SAVE_CALLBACK;
        
        HostResolver.resolveHostSafe("parse.backend.example", new HostResolver.ResolveListener() {
            @Override
            public void onComplete() {
                parseObject.saveInBackground(fSaveCallback);
            }
        });
    }

    /**
     * Call Parse ParseObject.save() quietly.
     * Blocks until completed by running on a worker thread.
     * 
     * @return true iff successfully saved
     */
    @WorkerThread
    public static boolean saveQuiet(@NonNull ParseObject parseObject) {
        ThreadChecker.assertWorker();

        // Ensure DNS has been resolved.
        HostResolver.resolveHost("parse.backend.example");
        
        try {
            parseObject.save();
            return true;
        } catch (ParseException e) {
            // Failure is only printed. Callers see false, not the exception.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Call Parse ParseObject.pin() quietly.
     * Blocks until completed by running on a worker thread.
     * 
     * @return true iff successfully pinned
     */
    @WorkerThread
    public static boolean pinQuiet(@NonNull ParseObject parseObject, @Nullable String name) {
        ThreadChecker.assertWorker();

        // Ensure DNS has been resolved.
        HostResolver.resolveHost("parse.backend.example");
        
        try {
            // A null name pins with the default pin, otherwise under the given label.
            if (name != null) {
                parseObject.pin(name);
            } else {
                parseObject.pin();
            }
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
