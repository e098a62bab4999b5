/*
 * Shows events in a gallery with the name, a coloured past, current or future status, a date
 * range, an optional device nickname from the database, and a logo loaded through an
 * ImageDownloader. Each bind passes the downloader a fromDB flag that is false only when the
 * network is reachable and the event is marked for image reload. The downloader reports back
 * through a listener that hides the progress view and hides or shows the no-logo text. On success
 * the listener clears the event's reload mark both on the event and through the activity, so later
 * binds pass fromDB as true.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.activities.BaseActivity;
import com.dranetra.activities.photo.ImageDownloader;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.entities.Event;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

public class ShowGalleryAdapter extends ArrayAdapter<Event> {

    /**
     * Day-only pattern used for the start date when start and end share both month and year.
     */
    private static final String EVENT_LIST_DATE_PARTIAL_FORMAT_PATTER = "dd";
    private static final String EVENT_LIST_DATE_FULL_FORMAT_PATTER = "dd MMM yyyy";
    private BaseActivity activity;
    private List<Event> eventList;
    private AdditionalDataBaseHelper dbHelper;
    /**
     * Created per adapter and wired to this adapter's listener, so download results come back to
     * the callbacks below.
     */
    private ImageDownloader downloader;

    public ShowGalleryAdapter(BaseActivity activity, List<Event> eventList, AdditionalDataBaseHelper dbHelper) {
        super(activity, R.layout.show_gallery_item, eventList);
        this.activity = activity;
        this.eventList = eventList;
        this.dbHelper = dbHelper;
        this.downloader = new ImageDownloader();
        this.downloader.setOnDownloadListener(imageDownloaderOnDownloadListener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.show_gallery_item, parent, false);
            viewHelper = new ViewHelper();

            viewHelper.eventImage = (ImageView) convertView.findViewById(R.id.show_gallery_logo);
            // The image view carries a reference to its surrounding download layout as its tag,
            // and the image view is what gets passed to the downloader.
            viewHelper.eventImage.setTag(convertView.findViewById(R.id.show_gallery_download_layout));
            viewHelper.eventName = (TextView) convertView.findViewById(R.id.show_gallery_show_name);
            viewHelper.eventStatus = (TextView) convertView.findViewById(R.id.show_gallery_show_status);
            viewHelper.eventDate = (TextView) convertView.findViewById(R.id.show_gallery_show_dates);
            viewHelper.eventProfileName = (TextView) convertView.findViewById(R.id.show_gallery_profile);
            convertView.setTag(viewHelper);
        } else {
            viewHelper = (ViewHelper) convertView.getTag();
        }
        // Items are read from the constructor's list directly, and the nickname is looked up by
        // the event's token on every bind.
        Event event = eventList.get(position);
        String nickname = dbHelper.getDeviceNickname(event.getToken());
        if (event != null) {
            viewHelper.eventName.setText(event.getName());

            // Status text and colour follow the event type: past is dark grey, current is green
            // and future is orange.
            if (event.getType() == Event.Type.PAST) {
                viewHelper.eventStatus.setText(R.string.adapter_show_gallery_event_past);
                viewHelper.eventStatus.setTextColor(activity.getResources().getColor(R.color.ColorGrayDark));
            } else if (event.getType() == Event.Type.CURRENT) {
                viewHelper.eventStatus.setText(R.string.adapter_show_gallery_event_current);
                viewHelper.eventStatus.setTextColor(activity.getResources().getColor(R.color.ColorGreen));
            } else if (event.getType() == Event.Type.FUTURE) {
                viewHelper.eventStatus.setText(R.string.adapter_show_gallery_event_future);
                viewHelper.eventStatus.setTextColor(activity.getResources().getColor(R.color.ColorOrange));
            }
            viewHelper.eventDate.setText(getEventDatesText(event));

            // A null nickname leaves the profile text as it was.
            if (nickname != null) {
                viewHelper.eventProfileName.setText(nickname);
            }
            // Loading defaults to the database; only a reachable network together with the reload
            // mark switches it, e.g. when offline with reload set, true is still passed.
            boolean fromDB = true;
            if (NetworkHelper.isNetworkReachable(activity) && event.isReloadImage()) {
                fromDB = false;
            }
            // The position is passed along so the success callback can find the same event again
            // through getItem.
            downloader.download(activity, fromDB, position, activity.getUniqueDeviceId(), event.getToken(),
                    String.valueOf(1), viewHelper.eventImage);
        }
        return convertView;
    }

    /**
     * Both callbacks hide the progress view. Success also hides the no-logo text and clears the
     * reload mark by event token. Failure shows the no-logo text and leaves the mark set, so a
     * later bind with the network reachable asks for the network again.
     */
    private ImageDownloader.OnDownloadListener imageDownloaderOnDownloadListener = new ImageDownloader.OnDownloadListener() {
        @Override
        public void onSuccess(FrameLayout layout, int position) {
            layout.findViewById(R.id.show_gallery_download_progress).setVisibility(View.GONE);
            layout.findViewById(R.id.show_gallery_no_logo_text).setVisibility(View.GONE);
            Event event = getItem(position);
            event.setReloadImage(false);
            activity.updateReloadImage(event.getToken(), false);
        }

        @Override
        public void onFail(FrameLayout layout) {
            layout.findViewById(R.id.show_gallery_download_progress).setVisibility(View.GONE);
            layout.findViewById(R.id.show_gallery_no_logo_text).setVisibility(View.VISIBLE);
        }
    };

    /**
     * When start and end fall in the same month of the same year, the start shows only its day,
     * as in "03 - 05 Mar 2024". Otherwise both dates are shown in full.
     */
    private String getEventDatesText(Event event) {
        StringBuilder sb = new StringBuilder();

        // Both month and year are compared, e.g. 28 Dec 2023 to 02 Jan 2024 prints both dates in
        // full.
        if (event.getStartDate().getMonth() == event.getEndDate().getMonth()
                && event.getStartDate().getYear() == event.getEndDate().getYear()) {
            sb.append(DateUtils.format(event.getStartDate(), EVENT_LIST_DATE_PARTIAL_FORMAT_PATTER));
        } else {
            sb.append(DateUtils.format(event.getStartDate(), EVENT_LIST_DATE_FULL_FORMAT_PATTER));
        }

        sb.append(" - ")
                .append(DateUtils.format(event.getEndDate(), EVENT_LIST_DATE_FULL_FORMAT_PATTER));

        return sb.toString();
    }

    /**
     * Static holder for the row's child views, cached at inflation.
     */
    private static class ViewHelper {
        ImageView eventImage;
        TextView eventName;
        TextView eventStatus;
        TextView eventDate;
        TextView eventProfileName;
    }
}
