/*
 * Checks the file and archive helpers against a TemporaryFolder, which is created fresh for each
 * test. They cover writing and reading text, the results that move reports, GZip and zip round
 * trips, unzipping an entry into a folder that has no entry of its own, and the JSON path queries
 * and parsing in JsonHelper and JsonObjectOrArray.
 */
package com.ralrevio.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.codecs.GZipHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aStringWrittenToAFileReadsBackWithItsLineEnd() throws Exception {
        // The folder "sub" does not exist yet, so mkdirsForFile has to create it and returns true.
        File file = new File(tmp.getRoot(), "sub/a.txt");
        assertTrue(FileHelper.mkdirsForFile(file));
        assertEquals(FileHelper.Result.SUCCESS, FileHelper.writeString(file, "abc"));
        // The text was written without a line end, yet it reads back as "abc\n".
        assertEquals("abc\n", FileHelper.readString(file));
        assertEquals(1, FileHelper.listFiles(file.getParentFile()).size());
    }

    @Test
    public void moveRefusesToOverwriteAndKeepsBothFiles() throws Exception {
        File src = tmp.newFile("src");
        File dst = tmp.newFile("dst");
        // Both files exist, so move will not overwrite and gives IO_ERROR, leaving the source in
        // place.
        assertEquals(FileHelper.Result.IO_ERROR, FileHelper.move(src, dst));
        assertTrue(src.exists());
        // A source that does not exist gives FILE_NOT_FOUND.
        assertEquals(FileHelper.Result.FILE_NOT_FOUND, FileHelper.move(new File(tmp.getRoot(), "none"), new File(tmp.getRoot(), "x")));
    }

    @Test
    public void gzipAndZipKeepTheBytes() throws Exception {
        byte[] raw = "ride data ride data ride data".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(raw, GZipHelper.decompress(GZipHelper.compress(raw)));

        File in = tmp.newFile("log.txt");
        FileHelper.writeString(in, "line");
        File zip = new File(tmp.getRoot(), "out.zip");
        // The entry is named by the file name alone, without its folder.
        assertTrue(ZipHelper.zipFiles(new File[]{in}, zip));
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = zis.getNextEntry();
            assertEquals("log.txt", entry.getName());
            // readBytes on the ZipInputStream reads the current entry, which holds the "line\n"
            // that writeString stored.
            assertEquals("line\n", new String(FileHelper.readBytes(zis), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void jsonQueryFollowsAPathAndFallsBackToTheDefault() throws Exception {
        JSONObject json = new JSONObject("{\"a\":{\"b\":{\"c\":42}},\"s\":\"x\"}");
        // A path separated by colons steps into nested objects. If a step is missing, the default
        // -1 is returned.
        assertEquals(42, JsonHelper.queryInt(json, "a:b:c", -1));
        assertEquals(-1, JsonHelper.queryInt(json, "a:b:missing", -1));
        assertEquals("x", JsonHelper.queryString(json, "s", "d"));
    }

    @Test
    public void unzipCreatesTheFolderOfAnEntryWithoutAFolderEntry() throws Exception {
        File zip = new File(tmp.getRoot(), "nested.zip");
        // The archive has only the entry "prefs/a.txt" and no separate "prefs/" entry.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("prefs/a.txt"));
            zos.write("line".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        // unzipFile returns the output folder, and the file inside it can be read, so the missing
        // folder "prefs" was created.
        File out = ZipHelper.unzipFile(zip, new File(tmp.getRoot(), "unzipped"));
        assertNotNull(out);
        assertEquals("line", new String(FileHelper.readBytes(new File(out, "prefs/a.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void jsonArraySpanningLinesIsReadAsAnArray() {
        // Newlines and indents around the brackets still let the text be read as an array, here
        // with one element.
        JsonObjectOrArray json = JsonObjectOrArray.create("[\n  {\"a\": 1}\n]");
        assertNotNull(json);
        assertEquals(1, json.getJSONArray().length());
    }
}
