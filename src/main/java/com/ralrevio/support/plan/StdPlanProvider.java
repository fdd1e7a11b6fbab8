/*
 * Base class for plan sources, each tied to one CruxPlanProviderType, holding the application
 * context and that type for subclasses. It supplies a default deleteAllLocal that clears the plan
 * folder for its type, and subclasses implement the rest of StdSyncProvider.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.net.StdSyncProvider;

import java.io.File;

public abstract class StdPlanProvider implements StdSyncProvider {

    @NonNull
    private final Context mContext;
    @NonNull
    private final CruxPlanProviderType mProviderType;

    protected StdPlanProvider(@NonNull Context c, @NonNull CruxPlanProviderType pt) {
        mContext = c;
        mProviderType = pt;
    }

    @NonNull
    public CruxPlanProviderType getProviderType() {
        return mProviderType;
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @Override
    public int deleteAllLocal() {
        // The folder is looked up by this provider's type. A null folder counts as 0 items
        // deleted; otherwise the count from FileHelper.deleteFolder is returned.
        final File plans_folder = StdFileManager.get().getPlansFolder(getProviderType());
        if (plans_folder == null) return 0;
        return FileHelper.deleteFolder(plans_folder);
    }
}
