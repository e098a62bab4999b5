/*
 * Shows Picture items, handing each row's ImageView to a PhotoImageDownloader that decodes the
 * image from its stored file or fetches it in the background. Two view tags link the pieces. The
 * row's tag holds its ImageView, and the ImageView's tag holds the download FrameLayout. The
 * download task later passes that FrameLayout back to the listener, which switches the progress,
 * photo and no-photo views.
 */
package com.dranetra.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranetra.R;
import com.dranetra.activities.photo.PhotoImageDownloader;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Picture;

import java.util.List;

public class PhotoGalleryAdapter extends ArrayAdapter<Picture> {

    private Activity activity;
    private String deviceId;
    private String oldAuthToken;
    private DataBaseManager dbManager;

    private PhotoImageDownloader downloader;

    /**
     * These callbacks run only when a background download task finishes. A picture decoded from
     * its stored file is set directly and neither callback runs, so the visibilities stay as the
     * row already had them.
     */
    private PhotoImageDownloader.OnDownloadListener photoImageDownloaderOnDownloadListener = new PhotoImageDownloader.OnDownloadListener() {
        @Override
        public void onSuccess(FrameLayout frameLayout) {
            frameLayout.findViewById(R.id.photo_gallery_download_progress).setVisibility(View.GONE);
            frameLayout.findViewById(R.id.photo_gallery_photo).setVisibility(View.VISIBLE);
        }

        @Override
        public void onFail(FrameLayout frameLayout) {
            frameLayout.findViewById(R.id.photo_gallery_download_progress).setVisibility(View.GONE);
            frameLayout.findViewById(R.id.photo_gallery_photo).setVisibility(View.GONE);
            frameLayout.findViewById(R.id.photo_gallery_no_photo_text).setVisibility(View.VISIBLE);
        }
    };

    public PhotoGalleryAdapter(Activity activity, DataBaseManager dbManager, String deviceId, String oldAuthToken, List<Picture> photos) {
        super(activity, R.layout.photo_gallery_item, photos);
        this.activity = activity;
        this.dbManager = dbManager;
        this.deviceId = deviceId;
        this.oldAuthToken = oldAuthToken;

        downloader = new PhotoImageDownloader(dbManager, photoImageDownloaderOnDownloadListener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.photo_gallery_item, parent, false);
            imageView = (ImageView) convertView.findViewById(R.id.photo_gallery_photo);
            // The download task's constructor reads this FrameLayout and hands it to onSuccess or
            // onFail, so it must be set before download is called.
            imageView.setTag(convertView.findViewById(R.id.photo_gallery_download_layout));
            convertView.setTag(imageView);
        } else {
            imageView = (ImageView) convertView.getTag();
        }
        // deviceId and oldAuthToken become the task's first two parameters for the network fetch.
        // Passing the recycled ImageView lets the downloader cancel a pending task that is loading
        // a different picture into it.
        downloader.download(activity, deviceId, oldAuthToken, getItem(position), imageView);
        return convertView;
    }
}
