package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Exposes only static calls and never creates a native object, so onDestroyCppObj has nothing to
 * free.
 */
public class CruxPlanConverterErgMrc extends CruxObject{

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterErgMrc");

    @NonNull
    public static CruxPlanErgMrcConversionResult  convertToPlan(@NonNull File infile, @NonNull File outFile) {
        int cpp = convert_to_plan(infile.getAbsolutePath(), outFile.getAbsolutePath());

        // A native return code that matches no result is reported as FILE_ERROR.
        return CruxPlanErgMrcConversionResult.fromCode(cpp, CruxPlanErgMrcConversionResult.FILE_ERROR);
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

    /**
     * Checks to see if it is an Erg or Mrc format file
     *
     * @param infile is the file to check
     * @return true if it is an ERG/MRC file
     */
    public static boolean isFormat(@NonNull File infile) {
        // The native check receives the absolute path.
        return is_format(infile.getAbsolutePath());
    }

    //
    // native 
    //

    private static native int convert_to_plan(@NonNull String infilePath, 
                                              @NonNull String outfilePath);


    private static native boolean is_format(@NonNull String inFile);

}
