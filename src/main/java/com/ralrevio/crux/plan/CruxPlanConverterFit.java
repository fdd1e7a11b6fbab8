package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Converts .fit files in to .plan files
 *
 */
public class CruxPlanConverterFit extends CruxObject{

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterFit");

    /**
     * Static conversion with no native object. Absolute paths are passed to native code.
     */
    @NonNull
    public static CruxPlanFitConversionResult  convertToPlan(@NonNull File infile, @NonNull File outFile) {
        int cpp = convert_to_plan(infile.getAbsolutePath(), outFile.getAbsolutePath());

        // A native return code that matches no result is reported as FILE_ERROR.
        return CruxPlanFitConversionResult.fromCode(cpp, CruxPlanFitConversionResult.FILE_ERROR);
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
        // Do nothing
    }

    //
    // native
    //

    private static native int convert_to_plan(@NonNull String infilePath,
                                              @NonNull String outfilePath);

}
