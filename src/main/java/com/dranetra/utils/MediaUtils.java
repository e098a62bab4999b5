/*
 * Prepares camera photos and decodes images for display. The camera flow shares one fixed temp
 * file: getTempPhotoFile returns its path for the capture, and checkLastImageFile later shrinks
 * that image with getImageThumb, writes it as a timestamped JPEG named by getName and deletes the
 * temp. getLastImageURI takes the media store's last image instead, and the other helpers decode
 * files with IOUtils sample sizes or load placeholder icons.
 */
package com.dranetra.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MediaUtils {
    private static final String TAG = MediaUtils.class.getSimpleName();
    private static final String PHOTO_PATTERN = "IMG_%s.jpg";
    public static final String CURR_PHOTO = "photo.jpg";
    public static final long TIME_PERIOD = 60 * 1000; //1min

    /**
     * Target length of the longest side that checkLastImageFile passes to getImageThumb.
     */
    private static final int MAX_SIDE_SIZE = 640;
    /**
     * Timestamp part of generated names: 12 digits with one-second resolution, so names made
     * within the same second are equal.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMddyyHHmmss");


    /**
     * inSampleSize comes from IOUtils.getCompressFactorForHq, and BitmapFactory rounds it down to
     * a power of two, so 6 decodes at 1/4 and 14 at 1/8 of each side.
     */
    public static Bitmap getBitmapHq(String imagePath) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = IOUtils.getCompressFactorForHq(imagePath);
        return BitmapFactory.decodeFile(imagePath, o);
    }

    // Returns the path of the newest image in the media store if it was modified within TIME_PERIOD.
    public static String getLastImageURI(Activity activity) {
        String lastImagePath = null;
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, null);


        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // The query gives no sort order, so the last row is whichever the provider returns last;
        // an empty result returns null.
        if (!cursor.moveToLast()) {
            cursor.close();
            return null;
        }

        lastImagePath = cursor.getString(column_index_data);
        cursor.close();
        if (lastImagePath == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // abs also accepts timestamps slightly ahead of the clock; a file that no longer exists
        // has lastModified 0 and falls outside the window.
        if (Math.abs(new File(lastImagePath).lastModified() - now) < TIME_PERIOD) {
            return lastImagePath;
        }
        return null;
    }


    /**
     * Moves the fixed temp photo into a timestamped JPEG, shrunk via getImageThumb, then deletes
     * the temp. Returns null when there is no temp photo, and throws an IOException when it is
     * empty or cannot be decoded.
     */
    public static String checkLastImageFile(Context context) throws IOException {
        LoggerFactory.obtainLogger(TAG).d("checkLastImageFile# started");
        File srcFile = getTempPhotoFile(context);


        if (srcFile.exists()) {
            // The destination name comes from getName, so it is a timestamp with one-second
            // resolution.
            File photoFile = new File(IOUtils.getAppPicturesDirectory(context), getName());

            Bitmap bmp = getImageThumb(srcFile.getPath(), MAX_SIDE_SIZE);
            if (bmp == null) {
                throw new IOException("Cannot decode " + srcFile.getPath());
            }
            // The JPEG is built fully in memory before the file is opened, and the temp photo is
            // deleted only after the write has finished.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            FileOutputStream out = new FileOutputStream(photoFile);
            out.write(bos.toByteArray());
            out.flush();
            out.close();
            srcFile.delete();
            LoggerFactory.obtainLogger(TAG).d("checkLastImageFile# finished");
            return photoFile.getAbsolutePath();
        }
        LoggerFactory.obtainLogger(TAG).d("checkLastImageFile# finished");
        return null;
    }

    public static String getName(){
        return getName(null);
    }

    /**
     * fileNameAdder goes after the timestamp and before .jpg, so the adder _b gives IMG_<12
     * digits>_b.jpg.
     */
    public static String getName(String fileNameAdder){
        String name = DATE_FORMAT.format(Calendar.getInstance().getTime());

        return String.format(PHOTO_PATTERN, (fileNameAdder != null) ? (name + fileNameAdder) : (name));
    }

    /**
     * Always the same photo.jpg in the app pictures directory, so each capture overwrites the
     * previous temp; the media-scanner request is sent on every call, even before the file exists.
     */
    public static File getTempPhotoFile(Context context) {
        File photoFile = new File(IOUtils.getAppPicturesDirectory(context), CURR_PHOTO);
        // Let the media scanner pick up the file.
        MediaScannerConnection.scanFile(context,
                new String[]{photoFile.getPath()}, null,
                null);
        return photoFile;
    }

    /**
     * Two-pass decode: the bounds pass reads only the dimensions, then the sample size is the
     * longest side divided by width, e.g. 3264 x 2448 with width 640 gives 5, which BitmapFactory
     * rounds down to 4 for 816 x 612; an image smaller than width gives 0, which is treated as 1.
     */
    private static Bitmap getImageThumb(String dataPath, int width) {
        Bitmap bitmap = null;
        File imageFile = new File(dataPath);

        // check size
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), bmpFactoryOptions);

        int scale = 1;
        // outWidth and outHeight stay -1 when the file cannot be decoded, and the method then
        // returns null.
        if (bmpFactoryOptions.outWidth != -1 && bmpFactoryOptions.outHeight != -1) {
            int imageSide = bmpFactoryOptions.outHeight > bmpFactoryOptions.outWidth ?
                    bmpFactoryOptions.outHeight : bmpFactoryOptions.outWidth;
            scale = imageSide / width;

            bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inSampleSize = scale;
            // load the scaled-down image
            bitmap = BitmapFactory.decodeFile(imageFile.getPath(), bmpFactoryOptions);
        }
        return bitmap;
    }

    /**
     * Placeholder icons for unsupported or damaged files, decoded from resources anew on each
     * call.
     */
    public static Bitmap getNotSupportFileThumb(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_icon);
    }

    public static Bitmap getDamagedFileThumb(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_icon);
    }
}
