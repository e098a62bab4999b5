package com.dranetra.activities.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Picture;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Loads a Picture's image into an ImageView, from its local file when that decodes, otherwise
 * through a background task. Only the most recently started task for a view may bind its result.
 */
public class PhotoImageDownloader {
    private static final String TAG = "PhotoImageDownloader";

    /**
     * Bitmaps are upscaled by this factor before display: a 100x80 decode is shown as 200x160,
     * with no filtering.
     */
    private static final int RESIZE_FACTOR = 2;

    private final DataBaseManager dataBaseManager;
    private final OnDownloadListener listener;

    public PhotoImageDownloader(DataBaseManager dataBaseManager, OnDownloadListener listener) {
        this.dataBaseManager = dataBaseManager;
        this.listener = listener;
    }

    public void download(Activity activity, String deviceId, String regenerateToken, Picture picture, ImageView imageView) {
        download(activity, deviceId, regenerateToken, picture, imageView, null);
    }

    /**
     * A non-null getPic() that fails to decode (missing or unreadable file) falls through to the
     * background path, as does a null one.
     */
    public void download(Activity activity, String deviceId, String regenerateToken, Picture picture, ImageView imageView, String absolutePath) {
        Bitmap bitmap = null;

        if (picture.getPic() != null) {
            bitmap = BitmapFactory.decodeFile(new File(picture.getPic()).getPath());
        }

        if (bitmap == null) {
            forceDownload(activity, deviceId, regenerateToken, picture, imageView, absolutePath);
        } else {
            // Cancels any task still pending on this view, so its work stops while the local
            // bitmap is shown.
            cancelPotentialDownload(String.valueOf(picture.getId()), imageView);
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * RESIZE_FACTOR, bitmap.getHeight() * RESIZE_FACTOR, false));
        }
    }

    /**
     * The caller must have set the ImageView's tag to a FrameLayout; the task casts it.
     */
    private void forceDownload(Activity activity, String deviceId, String regenerateToken, Picture picture, ImageView imageView, String absolutePath) {
        // When this returns false, a matching task is already running and no new one is started.
        if (cancelPotentialDownload(String.valueOf(picture.getId()), imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(activity, imageView, picture);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            // The placeholder must be set before execute so that getBitmapDownloaderTask can find
            // this task while it runs.
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(deviceId, regenerateToken, absolutePath);
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private static final int IO_BUFFER_SIZE = 4 * 1024;
        /**
         * Held weakly so a pending task does not keep a recycled or destroyed view alive; get()
         * may return null by onPostExecute.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Picture picture;
        private FrameLayout downloadLayout;
        private String pictureId;
        private Activity activity;

        public BitmapDownloaderTask(Activity activity, ImageView imageView, Picture picture) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            // Captured at creation and passed to the listener, so callbacks refer to the layout
            // bound when this task started.
            downloadLayout = (FrameLayout) imageView.getTag();
            this.picture = picture;
            // The picture's id names the download, also before it has a stored path, so binding
            // the same picture again keeps it.
            pictureId = String.valueOf(picture.getId());
            this.activity = activity;
        }

        /**
         * Actual download method.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            if (picture == null) {
                return (bitmap);
            }

            if (picture.getPic() != null) {
                bitmap = BitmapFactory.decodeFile(new File(picture.getPic()).getPath());
            }
            // A picture with no stored file, or one whose file is missing or unreadable, is
            // downloaded from the server.
            if (bitmap == null) {
                try {
                    // With no network the result is null, which onPostExecute reports as a
                    // failure.
                    if (!NetworkHelper.isNetworkReachable(activity)) {
                        return null;
                    }
                    // params[0] is the device id and params[1] the regenerate token, in the order
                    // forceDownload passes them.
                    picture = NetworkClient.getLeadImage(activity, params[0], params[1], picture);
                    if (picture.getBitmap() != null) {
                        // The fetched image is stored in the database before it is displayed.
                        dataBaseManager.updatePicture(picture);
                        bitmap = picture.getBitmap();
                    }
                } catch (Exception exception) {
                }
            }
            return bitmap;
        }

        public void copy(InputStream in, OutputStream out) throws IOException {
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
            }
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never binds its bitmap; it reports onFail instead.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                // If the view was collected, imageView is null, the lookup returns null and the
                // branch below reports onFail.
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask && bitmap != null) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * RESIZE_FACTOR, bitmap.getHeight() * RESIZE_FACTOR, false));
                    if (listener != null) {
                        listener.onSuccess(downloadLayout);
                    }
                } else {
                    if (listener != null) {
                        listener.onFail(downloadLayout);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onFail(downloadLayout);
                }
            }

        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this imageView. Returns false if the download in
     * progress deals with the same picture. The download is not stopped in that
     * case.
     */
    private static boolean cancelPotentialDownload(String pictureId, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapPictureId = bitmapDownloaderTask.pictureId;
            if ((bitmapPictureId == null) || (!bitmapPictureId.equals(pictureId))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated
     * with this imageView. null if there is no such task.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     * <p/>
     * <p>Contains a reference to the actual download task, so that a download task can be stopped if a new binding is required, and makes sure that only the last started download process can bind its result, independently of the download finish order.</p>
     */
    static class DownloadedDrawable extends ColorDrawable {
        /**
         * Weak, so the placeholder does not keep a finished or abandoned task alive; the getter
         * then returns null.
         */
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            // Transparent, so nothing is drawn while the download runs.
            super(Color.TRANSPARENT);
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Callbacks run on the UI thread from onPostExecute. The layout is the ImageView's tag when
     * the task was created.
     */
    public interface OnDownloadListener {
        void onSuccess(FrameLayout layout);

        void onFail(FrameLayout layout);
    }
}
