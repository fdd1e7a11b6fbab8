/*
 * An abstract share site for sites that take FIT file uploads through uploadFitFile rather than
 * the general workout upload path. The inherited checkExportAndUpload is made final, so subclasses
 * cannot restore that path.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;

/**
 * An abstract ShareSite that supports uploading FIT files.
 */
public abstract class ShareSiteFit extends ShareSite {

    public ShareSiteFit(@NonNull Context context) {
        super(context);
    }

    @Override
    @UiThread
    public final void checkExportAndUpload(@NonNull StdWorkout workout, @NonNull File exportFolder, @Nullable UploadListener listener) {
        // Any call here is treated as misuse: it goes to Logger.assert_, and a non-null listener
        // is told the upload failed with SITE_NOT_SUPPORT_UPLOADS.
        Logger.assert_("Should be calling uploadFitFile()");

        if (listener != null) {
            listener.onUploadFailed(
                    workout.getStdWorkoutId(),
                    getShareSiteType(),
                    ShareSiteUploadError.SITE_NOT_SUPPORT_UPLOADS);
        }
    }

    @UiThread
    protected abstract void uploadFitFile(@NonNull StdFitFile fitFile, @Nullable UploadListener listener);
}
