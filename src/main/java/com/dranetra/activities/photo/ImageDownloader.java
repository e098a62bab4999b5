package com.dranetra.activities.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds event images to ImageViews, looked up by event token. Bitmaps are kept in a 40-entry hard
 * cache that spills into a soft-reference cache. Both caches are emptied after 30 000 ms with no
 * download request.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";
	
	private OnDownloadListener listener;
	
	private static final int HARD_CACHE_CAPACITY = 40;
    private static final int DELAY_BEFORE_PURGE = 30 * 1000; // in milliseconds
    
    // Hard cache, with a fixed maximum capacity and a life duration
    protected final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
        private static final long serialVersionUID = -7190622541619388252L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Inserting the 41st entry moves the least recently used bitmap to the soft cache and
            // drops it here.
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    // Soft cache for bitmaps kicked out of hard cache
    private final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

    /**
     * The Handler binds to the looper of the thread that constructs this object, so the purge runs
     * on that thread.
     */
    private final Handler purgeHandler = new Handler();

    private final Runnable purger = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The
     * binding is immediate if the image is found in the cache and will be done asynchronously
     * otherwise. A null bitmap will be associated to the ImageView if an error occurs.
     * 
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public void download(Activity activity, boolean tryGetImageLocally, int position, String deviceId, String token, String eventId, ImageView imageView) {
        // Every request pushes the purge back a full 30 seconds.
        resetPurgeTimer();
        Bitmap bitmap = getBitmapFromCache(token);

        if (bitmap == null) {
            forceDownload(activity, tryGetImageLocally, position, deviceId, token, eventId, imageView);
        } else {
            // Setting the bitmap replaces any DownloadedDrawable on the view. A task still running
            // for this view then no longer matches in onPostExecute and will not overwrite this
            // image.
            cancelPotentialDownload(token, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    /*
     * Same as download but the image is always downloaded and the cache is not used.
     */
    protected void forceDownload(Activity activity, boolean tryGetImageLocally, int position, String deviceId, String token, String eventId, ImageView imageView) {
        // State sanity: url is guaranteed to never be null in DownloadedDrawable and cache keys.
        if (token == null) {
            // A null token clears the view and starts no task, so cache keys are never null.
            imageView.setImageDrawable(null);
            return;
        }

        // A view that is already downloading the same token gets no second task.
        if (cancelPotentialDownload(token, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(activity, imageView, tryGetImageLocally, position);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            // The placeholder must be attached before execute. onPostExecute binds only if the
            // view still holds this task's drawable.
            imageView.setImageDrawable(downloadedDrawable);
            // The parameter order deviceId, token, eventId matches the indices read in
            // doInBackground.
            task.execute(deviceId, token, eventId);
        }
    }

    /**
     * Clears the image cache used internally to improve performance. Note that for memory efficiency
     * reasons, the cache will automatically be cleared after a certain inactivity delay.
     */
    public void clearCache() {
        sHardBitmapCache.clear();
        sSoftBitmapCache.clear();
    }

    /**
     * Allow a new delay before the automatic cache clear is done.
     */
    private void resetPurgeTimer() {
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this image view. Returns false if the download in progress deals with the same
     * url. The download is not stopped in that case.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.token;
            // token is assigned only inside doInBackground, so a task that has not started yet has
            // null here and is always cancelled.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated with this imageView.
     *         null if there is no such task.
     */
    protected static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    protected class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private static final int IO_BUFFER_SIZE = 4 * 1024;
        
        private final boolean tryGetImageLocally;
        private String token;
        private final WeakReference<ImageView> imageViewReference;
        private final Activity activity;
        private final int position;
        private FrameLayout downloadLayout;

        public BitmapDownloaderTask(Activity activity, ImageView imageView, boolean tryGetImageLocally, int position) {
            this.tryGetImageLocally = tryGetImageLocally;
            this.position = position;
    		this.activity = activity;
            imageViewReference = new WeakReference<ImageView>(imageView);
            // The view's tag must be a FrameLayout or null, or this cast throws.
            downloadLayout = (FrameLayout) imageView.getTag();
        }

        /**
         * Actual download method.
         */
        @Override
        protected Bitmap doInBackground(String... parameters) {
        	try {
            	token = parameters[1];
            	// Any exception, including one from a null result, is logged and returns null.
            	// onPostExecute then treats null as a failure.
            	return NetworkClient.getEventImage(activity, tryGetImageLocally, parameters[0], parameters[1], parameters[2]).getBitmap();
            } catch (Exception e) {
            	LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
            	return null;
            }
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task neither caches nor shows its result.
            if (isCancelled()) {
                bitmap = null;
            }
            
            if (bitmap != null) {
                // Locked on the same map as getBitmapFromCache, because LinkedHashMap is not
                // thread-safe.
                synchronized (sHardBitmapCache) {
                    sHardBitmapCache.put(token, bitmap);
                }
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Only the last task started for this view may bind. If the view has been
                // collected, the lookup returns null and this is reported as a failure.
                if (this == bitmapDownloaderTask) {
                    imageView.setImageBitmap(bitmap);
                    if (listener != null && bitmap != null) {
	                	listener.onSuccess(downloadLayout, position);
                    } else if (listener != null) {
                    	listener.onFail(downloadLayout);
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

        public void copy(InputStream in, OutputStream out) throws IOException {
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
            }
        }
    }
    
    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     * 
     * <p>Contains a reference to the actual download task, so that a download task can be stopped
     * if a new binding is required, and makes sure that only the last started download process can
     * bind its result, independently of the download finish order.</p>
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.TRANSPARENT);
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Notified when a download succeeds or fails.
     */
    public interface OnDownloadListener {
		void onSuccess(FrameLayout imageContainer, int position);
		void onFail(FrameLayout imageContainer);
    }
    
    /**
     * Method to set listener
     */
    public void setOnDownloadListener(OnDownloadListener listener) {
    	this.listener = listener;
    }
    
    /**
     * The hard cache is checked first, then the soft cache. A soft hit is returned without being
     * put back into the hard cache.
     */
    private Bitmap getBitmapFromCache(String key) {
        synchronized (sHardBitmapCache) {
    	    // First try the hard reference cache
            final Bitmap previousBitmap = sHardBitmapCache.get(key);
            if (previousBitmap != null) {
                // Bitmap found in hard cache
                // Move element to the most recently used position, so that it is removed last
                sHardBitmapCache.remove(key);
                sHardBitmapCache.put(key, previousBitmap);
                return previousBitmap;
            }
	    }
	
	    // Then try the soft reference cache
	    SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(key);
	    if (bitmapReference != null) {
	        final Bitmap bitmap = bitmapReference.get();
	        if (bitmap != null) {
	            // Bitmap found in soft cache
	            return bitmap;
	        } else {
	            // Soft reference has been Garbage Collected
	            sSoftBitmapCache.remove(key);
	        }
	    }
	
	    return null;
	}
}
