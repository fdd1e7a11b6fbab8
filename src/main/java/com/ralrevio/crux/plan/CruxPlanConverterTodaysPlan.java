package com.ralrevio.crux.plan;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
  A converter for todays plan to a plan
 */
public class CruxPlanConverterTodaysPlan extends CruxObject {

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterTodaysPlan");

    @NonNull
    private final File mSummaryFile;

    @NonNull
    private final File mDetailsFile;

    @NonNull
    private final File mOutFile;

    /**
     * The input and output files are fixed at construction. The native converter is created after
     * they are stored.
     */
    public CruxPlanConverterTodaysPlan(@NonNull File summaryFile, @NonNull File detailsFile,
                                       @NonNull File outFile) {

        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        initCppObj(create_cpp_obj());
    }

    /**
     * Runs convertSync on the shared thread pool. onPostExecute only calls super, so the outcome
     * is not reported back. Use convertSync to get the result.
     */
    public void convertAsync() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            @NonNull
            protected Boolean doInBackground(Void... foo) {
                // Runs on a pool thread, so the native object must not be destroyed before this
                // finishes.
                return convertSync();
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return true if the plan was successfully generated
     */
    public boolean convertSync() {
        // All three files are passed as absolute paths.
        return convert(mCppObj,
                mSummaryFile.getAbsolutePath(),
                mDetailsFile.getAbsolutePath(),
                mOutFile.getAbsolutePath());
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // native 
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native boolean convert(long cppObj,
                                   @NonNull String summaryFilePath,
                                   @NonNull String detailsFilePath,
                                   @NonNull String outFilePath);
}
