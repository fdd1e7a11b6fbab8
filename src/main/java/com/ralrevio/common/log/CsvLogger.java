/*
 * Writes comma-separated rows to a file, optionally compressed with GZIPOutputStream. The Builder
 * collects the column keys, opens the output and writes the header row before handing the writer
 * and the same key list to a CsvLogger. Callers then fill cells with setCell and call newLine,
 * which writes one row and blanks every cell for the next one. Write and close errors are printed
 * rather than thrown, so a failed row is lost silently.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Utility to write rows of values to a Csv file.
 */
public class CsvLogger {

    @NonNull
    private final Writer writer;
    @NonNull
    private final List<Object> cellValues = new ArrayList<>();
    @NonNull
    private final List<Object> columnHeaders;

    /**
     * Pre-filling one empty string per column lets setCell replace by index; without it, set on
     * the empty list would throw IndexOutOfBoundsException. For three columns the first row starts
     * as "", "", "".
     */
    private CsvLogger(@NonNull Writer writer, @NonNull List<Object> columnHeaders) {
        this.writer = writer;
        this.columnHeaders = columnHeaders;

        final int n = columnHeaders.size();
        for (int i = 0; i < n; i++) cellValues.add("");
    }

    /**
     * Flush and close the log file.
     */
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write line to the csv and reset all cell values
     */
    public void newLine() {
        try {
            // Cells never set since the last row are written as empty strings.
            writeCsvLine(writer, cellValues);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The reset runs even when the write failed, so a failed row is not retried on the next
        // call.
        resetValues();
    }

    /**
     * Set the given cell value.
     */
    public void setCell(Object column, Object value) {
        // The lookup uses equals on the header keys, so a column added twice can only ever receive
        // values at its first position.
        int index = columnHeaders.indexOf(column);
        if (index == -1) throw new IllegalArgumentException("Column not found " + column);

        // A null value is stored as an empty cell rather than the text "null".
        String cellValue = value != null ? value.toString() : "";
        cellValues.set(index, cellValue);
    }

    //*************************************************************************************
    // Internals
    //*************************************************************************************

    /**
     * Clear all cell values.
     */
    private void resetValues() {
        final int n = cellValues.size();
        for (int i = 0; i < n; i++) cellValues.set(i, "");
    }

    /**
     * Every value is followed by a comma, including the last one, so the values "a" and "b"
     * produce the line "a,b,\n". The header row is written the same way.
     */
    private static void writeCsvLine(@NonNull Writer writer,
                                     @NonNull List<Object> values) throws IOException {

        for (Object value : values) {
            writer.write(value.toString());
            writer.write(",");
        }
        writer.write("\n");
    }

    //*************************************************************************************
    // Nested Types
    //*************************************************************************************

    public static class Builder {

        @NonNull
        private final File file;
        private final boolean zip;
        @NonNull
        private final List<Object> columnHeaders = new ArrayList<>();

        public Builder(@NonNull File file, boolean zip) {
            this.file = file;
            this.zip = zip;
        }

        /**
         * Specify a column
         */
        public Builder addColumn(Object column) {
            columnHeaders.add(column);
            return this;
        }

        /**
         * Builds the Logger. The header row is also written to the log.
         */
        @NonNull
        public CsvLogger build() throws IOException {
            final Writer writer;
            OutputStream os;
            if (zip) {
                // The compressed output goes to the given path with ".zip" appended, so "log.csv"
                // becomes "log.csv.zip".
                File zipFile = new File(file.getAbsolutePath() + ".zip");
                os = new FileOutputStream(zipFile);
                os = new GZIPOutputStream(new BufferedOutputStream(os));
            } else {
                os = new FileOutputStream(file);
            }

            // The writer uses the platform default charset.
            writer = new OutputStreamWriter(os);

            // Write headers
            writeCsvLine(writer, columnHeaders);
            return new CsvLogger(writer, columnHeaders);
        }
    }
}
