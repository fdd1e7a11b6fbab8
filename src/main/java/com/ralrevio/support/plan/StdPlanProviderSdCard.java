/*
 * Imports plan files from a user-visible plans folder on the SD card into the app's SD_FOLDER plan
 * folder. sync, which must run on a worker thread, first converts erg/mrc and fit files there into
 * sibling ".plan" files. It then copies every ".plan" file from that folder into the app folder,
 * replacing files of the same name. It does not sync on startup and needs no network.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.plan.CruxPlanConverterErgMrc;
import com.ralrevio.crux.plan.CruxPlanConverterFit;
import com.ralrevio.crux.plan.CruxPlanErgMrcConversionResult;
import com.ralrevio.crux.plan.CruxPlanFitConversionResult;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.FileFilter;

public class StdPlanProviderSdCard extends StdPlanProvider {

    @NonNull
    private static final Logger L = new Logger("StdPlanProviderSdCard");

    public StdPlanProviderSdCard(@NonNull Context c) {
        super(c, CruxPlanProviderType.SD_FOLDER);
    }

    @Override
    public int getNameId() {
        return R.string.SD_CARD;
    }

    @WorkerThread
    @Override
    public boolean sync() {
        // The file conversion and copying below are blocking work, hence the worker-thread check.
        ThreadChecker.assertWorker();

        final StdFileManager fsm = StdFileManager.get();

        // outf_dir is the SD source folder and inf_dir is the app's target folder.
        final File outf_dir = fsm.getPlansSdFolder();
        final File inf_dir = fsm.getPlansFolder(CruxPlanProviderType.SD_FOLDER);
        if (outf_dir == null || inf_dir == null) {
            L.e("sync FS error");
            return false;
        }

        // convert all erg, mrc and fit files on sdcard to plan files

        final File[] conv_fs = FileHelper.listFiles(outf_dir).toArray(new File[0]);
        for (File from_f : conv_fs) {

            final String from_f_name = from_f.getName();

            if (from_f_name.endsWith(".plan")) {
                continue;
            }

            // The target sits beside the source with ".plan" appended, for example ride.erg
            // becomes ride.erg.plan.
            final File to_f = new File(from_f.getAbsolutePath() + ".plan");

            // An existing target counts as already converted, so a file is reconverted only after
            // its ".plan" file is deleted.
            if (to_f.isFile()) {
                // Already converted
                continue;
            }

            // erg/mrc is chosen by CruxPlanConverterErgMrc.isFormat and fit only by the ".fit"
            // extension. Results are only logged, so a failed conversion does not stop the loop.
            if (CruxPlanConverterErgMrc.isFormat(from_f)) {
                L.v("sync convert erg/mrc to plan");
                final CruxPlanErgMrcConversionResult result = CruxPlanConverterErgMrc.convertToPlan(from_f, to_f);
                L.ve(result.success(), "sync convert erg/mrc to plan", result);
            }
            if (from_f_name.endsWith(".fit")) {
                L.v("sync convert fit to plan");
                final CruxPlanFitConversionResult result = CruxPlanConverterFit.convertToPlan(from_f, to_f);
                L.ve(result.success(), "sync convert fit to plan", result);
            }
        }

        // copy all plan files on sdcard to data folder

        final File[] plan_fs = FileHelper.listFiles(outf_dir, new FileFilter() {
            @Override
            public boolean accept(@NonNull File f) {
                return f.getName().endsWith(".plan");
            }
        }).toArray(new File[0]);

        for (File from_f : plan_fs) {

            final File to_f = new File(inf_dir, from_f.getName());

            // An existing target is deleted first; if that fails, the file is skipped and the old
            // copy stays.
            if (to_f.isFile() && !to_f.delete()) {
                L.e("sync delete FAILED", to_f);
                continue;
            }

            L.i("sync copying", from_f, to_f);

            // The copy result is not checked, so sync returns true even if copies fail.
            FileHelper.copy(from_f, to_f);
        }

        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isSyncOnStartup() {
        // This source is synced only when a sync is requested, not at startup.
        return false;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public String toString() {
        return "StdPlanProviderSdCard []";
    }
}
