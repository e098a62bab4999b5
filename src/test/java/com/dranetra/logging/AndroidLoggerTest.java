/*
 * Checks the rollover of the logger from LoggerFactory: when Log.txt in the app's external Log
 * folder is full, an append moves it to a backup slot and starts a fresh log holding only the new
 * line.
 */
package com.dranetra.logging;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    @Test
    public void fullLogMovesToFreeBackupSlotOrReplacesAllTen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File dir = new File(activity.getExternalFilesDir(null), "Log");
        dir.mkdirs();
        File log = new File(dir, "Log.txt");
        // Slot 0 is taken, so the full log has to go to slot 1, the first free one.
        new File(dir, "Log_Backup0.txt").createNewFile();
        fill(log);
        LoggerFactory.obtainLogger("Tag").appendLog(activity, "after");
        assertEquals(5242881L, new File(dir, "Log_Backup1.txt").length());
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").endsWith("] Tag, after\r\n"));

        // With slots 0 through 9 all present, the next rollover writes to slot 0, and slot 1 no
        // longer exists afterwards.
        for (int i = 2; i < 10; i++) {
            new File(dir, "Log_Backup" + i + ".txt").createNewFile();
        }
        fill(log);
        LoggerFactory.obtainLogger("Tag").appendLog(activity, "again");
        assertEquals(5242881L, new File(dir, "Log_Backup0.txt").length());
        assertFalse(new File(dir, "Log_Backup1.txt").exists());
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }

    private static void fill(File log) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // 5242881 bytes, one byte past 5 MiB; the backup lengths asserted above equal it,
            // showing that the whole log was moved.
            file.setLength(5242881L);
        }
    }
}
