/*
 * Falls back to the host file system's sizes when Robolectric has no stats registered for a path,
 * by registering them briefly and re-running the parent's restat.
 */
package com.ralrevio.bolt.launch;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The host's part: the device's storage has the room it has, where Robolectric's StatFs reports 0 bytes for a path
 * no test registered. Such a path reads the blocks of the machine's file system that holds it. Registered for every
 * test and the start command in robolectric.properties.
 */
@Implements(StatFs.class)
public class ShadowDeviceStatFs extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        super.restat(path);
        // Stats that Robolectric already has for the path are kept as they are.
        if (getBlockCountLong() > 0) {
            return;
        }
        File dir = new File(path).getAbsoluteFile();
        // A path that does not exist yet reads from its nearest existing ancestor, walking up as
        // far as the root.
        while (dir.getParentFile() != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        // The stats are registered only long enough for the second restat to read them, then
        // unregistered, so the path is not left registered afterwards.
        registerStats(path, blocks(dir.getTotalSpace()), blocks(dir.getFreeSpace()), blocks(dir.getUsableSpace()));
        super.restat(path);
        unregisterStats(path);
    }

    private static int blocks(long bytes) {
        // Divides bytes by BLOCK_SIZE and caps the result at Integer.MAX_VALUE, so a large disk
        // cannot overflow the int count.
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
