/*
 * Installs bundled plan files from the app's "plans/" assets into the local plan folders for both
 * the BUILT_IN_TESTS and SKY types. sync resolves five target files and aborts on any null; if all
 * already exist as files it returns true, and otherwise it clears both folders and copies each
 * asset. It reports itself authenticated, syncs on startup and needs no network.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StdPlanProviderBuiltInTests extends StdPlanProvider {

    @NonNull
    private static final Logger L = new Logger("StdPlanProviderBuiltInTests");

    public StdPlanProviderBuiltInTests(@NonNull Context c) {
        super(c, CruxPlanProviderType.BUILT_IN_TESTS);
    }

    @Override
    public int deleteAllLocal() {
        // This overrides the base method so both folders are cleared, since sync writes into both.
        final StdFileManager fsm = StdFileManager.get();
        int count = 0;

        final File dir0 = fsm.getPlansFolder(CruxPlanProviderType.BUILT_IN_TESTS);
        if (dir0 != null) {
            count += FileHelper.deleteFolder(dir0);
        }

        final File dir1 = fsm.getPlansFolder(CruxPlanProviderType.SKY);
        if (dir1 != null) {
            count += FileHelper.deleteFolder(dir1);
        }

        return count;
    }

    @Override
    public int getNameId() {
        return R.string.TESTS;
    }

    @Override
    public boolean sync() {
        L.w("sync TODO deleting");
        deleteAllLocal();

        final StdFileManager fsm = StdFileManager.get();

        final File plan0 = fsm.getPlanFile(CruxPlanProviderType.BUILT_IN_TESTS, "Wahoo_8min_FTP.v1.plan");
        final File plan1 = fsm.getPlanFile(CruxPlanProviderType.BUILT_IN_TESTS, "Wahoo_20min_FTP.v1.plan");
        final File plan2 = fsm.getPlanFile(CruxPlanProviderType.SKY, "Sky_Climbing.v1.plan");
        final File plan3 = fsm.getPlanFile(CruxPlanProviderType.SKY, "Sky_Sprinting.v1.plan");
        final File plan4 = fsm.getPlanFile(CruxPlanProviderType.SKY, "Sky_Mixed.v1.plan");

        final File[] plans = {plan0, plan1, plan2, plan3, plan4};

        boolean exists = true;
        for (File f : plans) {
            // A null path from the file manager is treated as a file system error and ends sync
            // before anything is copied.
            if (f == null) {
                L.e("sync FS error");
                return false;
            }
            // exists stays true only if every one of the five paths is a regular file.
            exists &= f.isFile();
        }

        if (exists) {
            return true;
        }

        // DELETE EXISTING FILES

        deleteAllLocal();

        // COPY EACH ASSET TO FS

        for (File f : plans) {
            // Copy failures are only logged inside copyAssetToFs, so sync still returns true.
            copyAssetToFs(f);
        }

        return true;
    }

    private void copyAssetToFs(@NonNull File plan) {
        // The parent folder is created if needed; a mkdirs failure is logged, but the copy is
        // still attempted.
        final File dir = plan.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                L.e("copyAssetToFs mkdirs FAILED", dir);
            }
        }

        final AssetManager am = getContext().getAssets();
        if (am == null) {
            L.e("copyAssetToFs no assets", plan);
            return;
        }

        try {
            final String plan_name = plan.getName();
            // The asset name is the target file's name under "plans/", for example
            // "plans/Sky_Climbing.v1.plan". AssetManager.open throws IOException for a missing
            // asset, which is caught below.
            final InputStream inf = am.open("plans/" + plan_name);
            if (inf == null) {
                L.e("copyAssetToFs failed to open asset", plan_name);
                return;
            }

            final FileHelper.Result result = FileHelper.copy(inf, plan);
            // The log level depends on whether the copy succeeded.
            L.de(result.success(), "copyAssetToFs", plan, result);
        } catch (IOException e) {
            L.e("copyAssetToFs IOException", e, plan);
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isSyncOnStartup() {
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public String toString() {
        return "StdPlanProviderBuiltInTests []";
    }
}
