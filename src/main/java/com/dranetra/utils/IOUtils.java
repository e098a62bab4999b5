/*
 * Resolves and creates the app's storage locations on Android: the app-specific external files
 * directory with its Temp and Log subfolders, per-event folders keyed by event id,
 * secondary-storage counterparts and the pictures directory. Database and attendee-picture helpers
 * build fixed paths under those folders, and several of them create directories or empty files as
 * a side effect, even when they only check whether something exists. Size helpers turn a file's
 * byte length into a BitmapFactory sample size. Stream helpers copy bytes and close resources
 * quietly, and makeUniqueFilename picks a bracket-numbered name that does not clash with files on
 * disk or in a supplied list.
 */
package com.dranetra.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import com.dranetra.logging.LoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IOUtils {

    private static final String TAG = "IOUtils";
    /**
     * Subfolder names placed under both the primary app directory and the secondary-storage
     * directory.
     */
    private static final String TEMP_DIR = "Temp";
    private static final String LOG_DIR = "Log";
    public static final String DB_NAME = "test.db";
    public static final String ACTIVE_IMAGE_FILE_NAME = "active_event_image.cache";
    /**
     * Relative to the shared external storage root and used only by getOldAppDirectory, so it lies
     * outside the app-specific directory that getAppDirectory returns.
     */
    private static final String EXT_DIR = "Android/data/com.dranetra";
    private static final String SLESH = "/";

    /**
     * Buffer length for copyFile; copy uses the larger BUFFER_SIZE instead.
     */
    private static final int BUFF_SIZE = 1024;

    /**
     * Byte-length divisors for the sample-size helpers: getCompressFactorForHq divides by 300000
     * and getCompressFactorForPreview by 20000.
     */
    private static final int MAX_HQ_FILE_SIZE = 300000;
    private static final int MAX_PREVIEW_FILE_SIZE = 20000;
    private static final int BUFFER_SIZE = 50000;


    /**
     * Context.getExternalFilesDir can return null when shared storage is not available; the Temp,
     * Log, event, database and images paths all build on this result.
     */
    public static File getAppDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * mkdirs runs on every call and its result is ignored, so the returned directory may still be
     * missing if creation failed.
     */
    public static File getAppTempDirectory(Context context) {
        File workingDir = new File(getAppDirectory(context), TEMP_DIR);
        workingDir.mkdirs();
        return workingDir;
    }

    public static File getAppLogDirectory(Context context) {
        File workingDir = new File(getAppDirectory(context), LOG_DIR);
        workingDir.mkdirs();
        return workingDir;
    }

    public static File getAppPicturesDirectory(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Resolves against the shared storage root rather than the app's own directory, and creates
     * the folder on each call.
     */
    public static File getOldAppDirectory() {
        File workingDir = new File(Environment.getExternalStorageDirectory(), EXT_DIR);
        workingDir.mkdirs();
        return workingDir;
    }


    /**
     * The folder is named by the decimal event id, e.g. event 42 maps to <app dir>/42; it is
     * created here, so callers that only check for existence also create it.
     */
    public static File getEventDirectory(Context context, int eventId) {
        File eventDir = new File(getAppDirectory(context), String.valueOf(eventId));

        if (!eventDir.exists()) {
            eventDir.mkdirs();
        }
        return eventDir;
    }

    public static File getExtStorageFile(Context context) {
        //first ext storage
        File extDir = null;
        // getExternalFilesDirs puts primary storage at index 0 and secondary volumes after it,
        // with null for volumes that are not available; only index 1 is considered, so a
        // single-volume device yields null.
        File[] files = context.getExternalFilesDirs(null);
        if (files.length > 1 && files[1] != null) {
            extDir = files[1];
        }
        return extDir;
    }

    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only the fully mounted state counts; a read-only mount and every other state return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

    		// external storage is mounted
    		mExternalStorageAvailable = true;
    	} else {
    	
    		// external storage is not available
    		mExternalStorageAvailable = false;
    	}
        return mExternalStorageAvailable;
    }


    public static File getAppExtDirectory(Context context) {
        return getExtStorageFile(context);
    }

    /**
     * Null, as getExtStorageFile, when there is no secondary storage.
     */
    public static File getAppExtTempDirectory(Context context) {
        if (getExtStorageFile(context) == null) {
            return null;
        }
        File workingDir = new File(getExtStorageFile(context), TEMP_DIR);
        workingDir.mkdirs();
        return workingDir;
    }

    /**
     * Null, as getExtStorageFile, when there is no secondary storage.
     */
    public static File getAppExtLogDirectory(Context context) {
        if (getExtStorageFile(context) == null) {
            return null;
        }
        File workingDir = new File(getExtStorageFile(context), LOG_DIR);
        workingDir.mkdirs();
        return workingDir;
    }

    /**
     * Copies until end of stream in 1024-byte chunks; neither stream is flushed or closed here, so
     * the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFF_SIZE];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static File getTempDbFile(Context context, String attendeesDbName) {
        // A missing file is created empty in the Temp folder and handed to the media scanner; an
        // existing file is returned as is, and a creation failure is only logged, so the returned
        // File may not exist.
        File destDbFile = new File(getAppTempDirectory(context), attendeesDbName);
        if (!destDbFile.exists()) {
            try {
                destDbFile.getParentFile().mkdirs();
                destDbFile.createNewFile();
                MediaScannerConnection.scanFile(context,
                        new String[]{destDbFile.getPath()}, null, null);
            } catch (IOException e) {
                LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
            }
        }

        return destDbFile;
    }

    /**
     * Re-encodes the given image bytes as a quality-100 JPEG at <event
     * dir>/attendeePictures/<code>.jpg, overwriting any earlier picture for that code.
     */
    public static void saveAttendeePicture(Context context, int eventId, String attendeeCode, byte[] data) {
        File eventDir = getEventDirectory(context, eventId);
        File attendeePicturesDir = new File(eventDir, "attendeePictures");
        File attendeePictureFile = new File(attendeePicturesDir, String.format("%s.jpg", attendeeCode));
        if (!attendeePicturesDir.exists()) {
            attendeePicturesDir.mkdirs();
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The stream is closed by try-with-resources; any failure, including the
        // NullPointerException from compress when the bytes cannot be decoded and bmp is null, is
        // caught below without logging, so the caller gets no signal.
        try (FileOutputStream out = new FileOutputStream(attendeePictureFile)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same path as saveAttendeePicture; getEventDirectory has already tried to create
     * the event folder, so the first check passes whenever that succeeded.
     */
    public static boolean isExistsAttendeePicture(Context context, int eventId, String attendeeCode) {
        File eventDir = getEventDirectory(context, eventId);

        if (eventDir.exists()) {
            File attendeePicturesDir = new File(eventDir, "attendeePictures");
            if (attendeePicturesDir.exists()) {
                File attendeePictureFile = new File(attendeePicturesDir, String.format("%s.jpg", attendeeCode));
                return attendeePictureFile.exists();
            }
        }
        return false;
    }

    /**
     * Returns null when the picture file is missing, and BitmapFactory also yields null for a file
     * it cannot decode.
     */
    public static Bitmap getAttendeePicture(Context context, int eventId, String attendeeCode) {
        File eventDir = getEventDirectory(context, eventId);

        if (eventDir.exists()) {
            File attendeePicturesDir = new File(eventDir, "attendeePictures");
            if (attendeePicturesDir.exists()) {
                File attendeePictureFile = new File(attendeePicturesDir, String.format("%s.jpg", attendeeCode));
                if (attendeePictureFile.exists()) {
                    return BitmapFactory.decodeFile(attendeePictureFile.getPath());
                }
            }

        }
        return null;
    }

    /**
     * Only builds the path; the database file itself is not created here, unlike in getDbFile.
     */
    public static File getSessionsDbFile(Context context, int eventId) {
        File eventDir = IOUtils.getEventDirectory(context, eventId);
        return new File(eventDir, "sessionsDb.sqlite");
    }

    public static boolean isExistsSessionsDbFile(Context context, int eventId) {
        File eventDir = IOUtils.getEventDirectory(context, eventId);
        File sessionsDbFile = new File(eventDir, "sessionsDb.sqlite");
        return sessionsDbFile.exists();
    }


    /**
     * A missing file is created empty directly in the app directory, without the media-scanner
     * step that getTempDbFile performs.
     */
    public static File getDbFile(Context context, String dbName) {
        File destDbFile = new File(getAppDirectory(context), dbName);
        if (!destDbFile.exists()) {
            try {
                destDbFile.getParentFile().mkdirs();
                destDbFile.createNewFile();
            } catch (IOException e) {
                LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
            }
        }

        return destDbFile;
    }

    public static boolean isExistDbFile(Context context, String dbName) {
        return new File(getAppDirectory(context), dbName).exists();
    }


    public static void safeCursorClose(Cursor cursor) {
        if (cursor != null) cursor.close();
    }


    /**
     * Divides the file length by 20000 with a floor of 20: 1,000,000 bytes gives 50, while 200,000
     * bytes gives 10 and is raised to 20; a missing file has length 0 and also yields 20.
     */
    public static int getCompressFactorForPreview(String imagePath) {
        int size = 20;
        try {
            size = (int) (new File(imagePath).length() / MAX_PREVIEW_FILE_SIZE);
            if (size <= 20) {
                size = 20;
            }
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Starts from 14 for files of at least 3 MiB and from 6 otherwise, then takes length / 300000
     * if that is larger: 6,000,000 bytes gives max(14, 20) = 20, and 1,000,000 bytes gives max(6,
     * 3) = 6.
     */
    public static int getCompressFactorForHq(String imagePath) {
        int size = isBigFile(imagePath) ? 14 : 6;
        try {
            int factor = (int) (new File(imagePath).length() / MAX_HQ_FILE_SIZE);
            if (factor > size) {
                size = factor;
            }
        } catch (Exception e) {
        }
        return size;
    }


    /**
     * The threshold is 3 * 0x100000 = 3,145,728 bytes; a missing file reports length 0 and counts
     * as small, and the initial true survives only if length() throws.
     */
    public static boolean isBigFile(String imagePath) {
        boolean isBig = true;
        try {
            isBig = (new File(imagePath).length() < 3 * 0x100000) ? false : true;
        } catch (Exception e) {
        }
        return isBig;
    }


    /**
     * Null is ignored and an IOException from close is dropped, so this can be called from finally
     * blocks without masking another exception.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Uses a 50000-byte buffer and stops at the first read that returns 0 or -1; both streams stay
     * open for the caller.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] byteBuffer = new byte[BUFFER_SIZE];
        int bytesRead = 0;
        while ((bytesRead = in.read(byteBuffer)) > 0) {
            out.write(byteBuffer, 0, bytesRead);
        }
    }

    /**
     * Tries a rename first; when it fails, for example across file systems, the bytes are copied
     * instead and the source file stays in place.
     */
    public static void renameOrCopy(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            FileInputStream fin = null;
            FileOutputStream fout = null;
            try {
                fin = new FileInputStream(from);
                fout = new FileOutputStream(to);
                IOUtils.copy(fin, fout);
            } finally {
                // Closed in finally so that a failed copy does not leave the file handles open.
                if (fin != null) fin.close();
                if (fout != null) fout.close();
            }
        } else {
            from.delete();
        }
    }

    /**
     * Group 1 is the lazy base name, group 2 the digits of an optional [n] counter and group 3 the
     * last extension from the final dot: photo[3].jpg gives photo, 3 and .jpg, and archive.tar.gz
     * gives archive.tar, no counter and .gz.
     */
    private static final String FILE_CUTTER_REGEXP = "^(.*?)(?:\\[(\\d+)\\])?(\\.[^\\.]+)?$";
    private static final int FILE_NAME_START_INDEX = 1;
    /**
     * Builds base[n]ext, e.g. photo, 4 and .jpg become photo[4].jpg.
     */
    private static final String FILE_NAME_RESOURCE = "%s[%d]%s";
    /**
     * \Q and \E quote the base and extension so that dots in them match literally; both patterns
     * accept the base alone or followed by any [digits] counter.
     */
    private static final String FILE_FINDER_REGEXP_RESOURCE = "^\\Q%s\\E(\\[\\d+\\])?(\\Q%s\\E)$";
    private static final String FILE_WITHOUT_EXTENSION_FINDER_REGEXP_RESOURCE = "^\\Q%s\\E(\\[\\d+\\])?$";


    /**
     * Returns preFix itself when no name in parentFolder or attendeeImagesOnDir shares its base
     * and extension, and otherwise the base with one more than the highest counter found.
     */
    public static File makeUniqueFilename(File parentFolder, final String preFix, List<String> attendeeImagesOnDir) {

        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        String num = null;

        Pattern pattern = Pattern.compile(FILE_CUTTER_REGEXP);
        Matcher matcher = pattern.matcher(preFix);
        if (matcher.find()) {
            final String label = matcher.group(FILE_NAME_START_INDEX);
            final String filenameEnd = matcher.group(FILE_NAME_START_INDEX + 2);
            final Pattern filenameFilter = Pattern.compile(null != filenameEnd ?
                            String.format(FILE_FINDER_REGEXP_RESOURCE, label, filenameEnd) :
                            String.format(FILE_WITHOUT_EXTENSION_FINDER_REGEXP_RESOURCE, label)
            );

            String[] files = parentFolder.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    Matcher filter = filenameFilter.matcher(filename);
                    return filter.matches();
                }
            });

            List<String> filesWithName;
            // Entries of attendeeImagesOnDir are cut to the part after the last slash and merged
            // with the directory listing; a name present in both is counted twice, which does not
            // change the maximum.
            if (attendeeImagesOnDir != null) {
                if (files != null) {
                    filesWithName = new ArrayList<String>(Arrays.asList(files));
                } else {
                    filesWithName = new ArrayList<String>();
                }
                for (String relativePath : attendeeImagesOnDir) {
                    String filename = relativePath.substring(relativePath.lastIndexOf(SLESH) + 1);
                    if (filenameFilter.matcher(filename).matches()) {
                        filesWithName.add(filename);
                    }
                }
                files = filesWithName.toArray(new String[]{});
            }

            // Example: for preFix photo.jpg with photo.jpg and photo[2].jpg present, maxNum
            // becomes 2 and the result is photo[3].jpg; with only photo.jpg present, no counter is
            // found and the result is photo[1].jpg.
            if (files != null && files.length > 0) {
                String origFileName = files[0];
                int maxNum = 0;
                for (int i = 0; i < files.length; i++) {
                    matcher = pattern.matcher(files[i]);
                    if (matcher.find()) {
                        String counter = matcher.group(2);
                        int tempNum = TextUtils.isEmpty(counter) ? 0 : Integer.parseInt(counter);

                        if (tempNum > maxNum) {
                            origFileName = files[i];
                            maxNum = tempNum;
                        }
                    }
                }
                matcher = pattern.matcher(origFileName);
                if (matcher.find()) {
                    // When maxNum is still 0, origFileName is either counterless or named with
                    // [0], and both branches then give 1.
                    int newNum = TextUtils.isEmpty(matcher.group(2)) ? 1 : maxNum + 1;
                    num = String.format(FILE_NAME_RESOURCE, null == label ? "" : label, newNum,
                            null == filenameEnd ? "" : filenameEnd);
                }
            }
        }
        return new File(parentFolder, !TextUtils.isEmpty(num) ? num : preFix);
    }

    /**
     * Scans the images folder for an exact name match instead of opening the path directly;
     * returns null when the folder or the entry is missing or the file cannot be decoded.
     */
    public static Bitmap findEventImageOnFileSystem(Context context, String fileName) {
        File imagesDir = new File(getAppDirectory(context), "images");
        LoggerFactory.obtainLogger(TAG).d("findEventImageOnFileSystem# imageDir = " + imagesDir.getPath());
        if (imagesDir.exists() && imagesDir.isDirectory()) {
            for (String entry : imagesDir.list()) {
                if (entry.equals(fileName)) {
                    return BitmapFactory.decodeFile(imagesDir.getAbsolutePath() + SLESH + entry);
                }
            }
        }

        return null;
    }
}
