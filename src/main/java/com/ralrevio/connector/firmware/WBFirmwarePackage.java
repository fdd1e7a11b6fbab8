/*
 * Loads a firmware package from a file for a chosen side. A file without a .zip name is parsed as
 * one image. In a zip, every .hex entry not marked for the other side is read as ASCII lines and
 * parsed into a WBFirmware. Each parsed image goes through add, which fills at most one encrypted
 * slot and one plain slot. An entry that fails to parse is logged and skipped, but an exception
 * while opening or reading the zip discards the whole result. The package comes back only if at
 * least one slot was filled.
 */
package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A firmware download for one side of an A/B device. The file is either a single hex image or a
 * zip of hex images; in a zip, an image whose name (before ".hex") ends in "a" or "b" belongs to
 * that side only, any other image to both. Each image is kept as the encrypted or the plain
 * firmware, as its own header says.
 */
public class WBFirmwarePackage {

    private static final Logger L = new Logger("WBFirmwarePackage");

    @Nullable
    private WBFirmware mFirmwareEncrypted;

    @Nullable
    private WBFirmware mFirmwarePlain;

    @Nullable
    public WBFirmware getFirmwareEncrypted() {
        return mFirmwareEncrypted;
    }

    @Nullable
    public WBFirmware getFirmwarePlain() {
        return mFirmwarePlain;
    }

    /**
     * Keeps the first image of each kind; later ones of the same kind are dropped, so zip entry
     * order decides which image wins.
     */
    private void add(@NonNull WBFirmware firmware) {
        if (firmware.isEncrypted()) {
            if (mFirmwareEncrypted == null) mFirmwareEncrypted = firmware;
        } else {
            if (mFirmwarePlain == null) mFirmwarePlain = firmware;
        }
    }

    /**
     * @return null when the file cannot be read or holds no image for the side.
     */
    @Nullable
    public static WBFirmwarePackage fromFile(@NonNull File file, boolean aSide) {
        final WBFirmwarePackage firmwarePackage = new WBFirmwarePackage();
        // A single image is taken whatever side it was made for; side filtering applies only to
        // zips.
        if (!file.getName().toLowerCase(Locale.US).endsWith(".zip")) {
            final WBFirmware firmware = WBFirmware.fromFile(file);
            if (firmware == null) return null;
            firmwarePackage.add(firmware);
            return firmwarePackage;
        }

        final String otherSide = aSide ? "b" : "a";
        // try-with-resources closes the zip on every path, including the early null return from
        // the catch.
        try (ZipFile zipFile = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // Drops any folder path and lowercases, so an entry named fw/MAIN_B.HEX is tested
                // as main_b.hex.
                final String name = new File(entry.getName()).getName().toLowerCase(Locale.US);
                if (entry.isDirectory() || !name.endsWith(".hex")) continue;
                final String base = name.substring(0, name.length() - 4);
                // Only the last letter of the base name is tested: with aSide true, main_b.hex is
                // skipped and main.hex is kept. Any base ending in b counts as side B.
                if (base.endsWith(otherSide)) {
                    L.v("fromFile skipping other side", name);
                    continue;
                }
                final List<String> lines = new ArrayList<>();
                // Reads the entry as ASCII and trims each line before parsing; the inner try
                // closes only this entry's stream.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.US_ASCII))) {
                    String line;
                    while ((line = reader.readLine()) != null) lines.add(line.trim());
                }
                final WBFirmware firmware = new WBFirmware();
                // A parse failure skips just this entry; the other entries are still tried.
                if (firmware.loadFromLineArray(lines)) {
                    firmwarePackage.add(firmware);
                } else {
                    L.e("fromFile parse FAILED", name);
                }
            }
        } catch (Exception e) {
            // Returns null even when some images had already been added.
            L.e("fromFile", file, e);
            return null;
        }

        // A zip with no usable image for this side, for example only other-side entries, is
        // treated as a failure.
        if (firmwarePackage.mFirmwareEncrypted == null && firmwarePackage.mFirmwarePlain == null) {
            L.e("fromFile no firmware for side", aSide ? "A" : "B");
            return null;
        }
        return firmwarePackage;
    }
}
