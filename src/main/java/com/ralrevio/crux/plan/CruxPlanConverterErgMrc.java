/*
 * Converts ERG/MRC text workouts into plan files. isFormat sniffs the start of a file for a course
 * data section. convertToPlan passes the paths to convert_to_plan, which parses the header and the
 * data rows, builds one stream of intervals in a CruxPlanEditor, and saves it. The resulting int
 * code is then mapped back to a CruxPlanErgMrcConversionResult. Both entry points are static, and
 * the logger is shared.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterErgMrc extends CruxObject{

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterErgMrc");

    /**
     * A code that matches no result is reported as FILE_ERROR.
     */
    @NonNull
    public static CruxPlanErgMrcConversionResult  convertToPlan(@NonNull File infile, @NonNull File outFile) {
        int code = convert_to_plan(infile.getAbsolutePath(), outFile.getAbsolutePath());

        return CruxPlanErgMrcConversionResult.fromCode(code, CruxPlanErgMrcConversionResult.FILE_ERROR);
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    /**
     * No native object is created for this class, so there is nothing to release.
     */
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
        return is_format(infile.getAbsolutePath());
    }

    //
    // native 
    //

    /**
     * An ERG or MRC file is text: a [COURSE HEADER] with "KEY = value" lines (DESCRIPTION,
     * FILE NAME) and a "MINUTES WATTS" or "MINUTES PERCENT" units line, then [COURSE DATA] rows of
     * "minutes value". Each stretch between two rows at different minutes becomes an interval of
     * that length, targeting the two rows' values as PWR_LO/HI (watts) or PERCENT_FTP_LO/HI.
     */
    private static int convert_to_plan(@NonNull String infilePath,
                                       @NonNull String outfilePath) {
        java.util.List<String> lines;
        try {
            // ISO-8859-1 maps every byte to a character, so any file decodes without a
            // malformed-input error.
            lines = java.nio.file.Files.readAllLines(new File(infilePath).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            L.e("convert_to_plan", infilePath, e);
            return CruxPlanErgMrcConversionResult.FILE_ERROR.getCode();
        }
        String name = null;
        String description = null;
        Boolean percent = null;
        String section = "";
        java.util.List<double[]> rows = new java.util.ArrayList<>();
        for (String line : lines) {
            String text = line.trim();
            String upper = text.toUpperCase(java.util.Locale.US);
            // Any bracketed line switches the section. Sections are compared upper-cased, so
            // [Course Data] also matches.
            if (upper.startsWith("[")) {
                section = upper;
            } else if (section.equals("[COURSE HEADER]")) {
                int eq = text.indexOf('=');
                // The key is the upper-cased text before '='. A line with no '=' keeps its whole
                // upper-cased text, which is how the units line "MINUTES WATTS" is found.
                String key = eq > 0 ? upper.substring(0, eq).trim() : upper;
                if (key.equals("DESCRIPTION"))
                    description = text.substring(eq + 1).trim();
                else if (key.equals("FILE NAME"))
                    name = text.substring(eq + 1).trim();
                else if (eq < 0 && upper.startsWith("MINUTES"))
                    percent = upper.contains("PERCENT") ? Boolean.TRUE : upper.contains("WATTS") ? Boolean.FALSE : null;
            } else if (section.equals("[COURSE DATA]")) {
                // Only the first two whitespace-separated numbers count. Extra columns are
                // ignored, and rows that do not parse are logged and skipped.
                String[] cells = text.split("\\s+");
                try {
                    if (cells.length >= 2)
                        rows.add(new double[]{Double.parseDouble(cells[0]), Double.parseDouble(cells[1])});
                } catch (NumberFormatException e) {
                    L.w("convert_to_plan bad row", line);
                }
            }
        }
        // Each interval spans two rows, so at least two rows and known units are required;
        // otherwise the result is NOT_A_PLAN.
        if (percent == null || rows.size() < 2) {
            L.e("convert_to_plan no units or data", infilePath);
            return CruxPlanErgMrcConversionResult.NOT_A_PLAN.getCode();
        }

        com.ralrevio.crux.plan.editor.CruxPlanEditor editor = new com.ralrevio.crux.plan.editor.CruxPlanEditor();
        // With no file name in the header, the file's name minus its last extension is used, so
        // "sweet.spot.erg" gives "sweet.spot".
        editor.setName(name != null && !name.isEmpty() ? name : new File(infilePath).getName().replaceAll("\\.[^.]*$", ""));
        editor.setDescription(description);
        com.ralrevio.crux.plan.editor.CruxPlanStreamEditor stream = editor.addStream();
        CruxPlanActionType lo = percent ? CruxPlanActionType.PERCENT_FTP_LO : CruxPlanActionType.PWR_LO;
        CruxPlanActionType hi = percent ? CruxPlanActionType.PERCENT_FTP_HI : CruxPlanActionType.PWR_HI;
        for (int i = 0; i + 1 < rows.size(); i++) {
            double[] from = rows.get(i);
            double[] to = rows.get(i + 1);
            // Rows at the same minute form a step, not a stretch. For (5,200),(5,250),(10,250),
            // the first pair is skipped and the second gives a flat 250 target for 300 s.
            if (to[0] <= from[0])
                continue;
            com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor interval = stream != null ? stream.addInterval() : null;
            if (interval == null)
                return CruxPlanErgMrcConversionResult.MEMORY_ALLOCATION_FAILED.getCode();
            // Minutes become seconds. Rows (0,100),(5,200) give a 300 s interval with lo 100 and
            // hi 200, whichever row is higher.
            interval.setDurationSec((to[0] - from[0]) * 60);
            interval.setActionValue(lo, Math.min(from[1], to[1]));
            interval.setActionValue(hi, Math.max(from[1], to[1]));
        }
        // Success depends only on the save; a failed write reports FILE_ERROR.
        return (editor.save(outfilePath) ? CruxPlanErgMrcConversionResult.SUCCESS : CruxPlanErgMrcConversionResult.FILE_ERROR).getCode();
    }


    /**
     * True for a readable file whose first 64 KB hold a [COURSE DATA] section.
     */
    private static boolean is_format(@NonNull String inFile) {
        // Only the first 64 KB are checked, so a data section further in is not detected.
        byte[] head = new byte[64 * 1024];
        int len = 0;
        try (java.io.InputStream in = new java.io.FileInputStream(inFile)) {
            // n starts at 0, so the first pass adds nothing. A read of -1 ends the loop before it
            // can be added to len.
            for (int n = 0; n >= 0 && len < head.length; n = in.read(head, len, head.length - len)) {
                len += n;
            }
        } catch (java.io.IOException e) {
            // Unreadable or missing files are reported as not this format.
            return false;
        }
        return new String(head, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1)
                .toUpperCase(java.util.Locale.US).contains("[COURSE DATA]");
    }

}
