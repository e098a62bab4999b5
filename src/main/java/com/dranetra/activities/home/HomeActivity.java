/*
 * Shows the device's events in a tappable list, with a "no shows" text in place of the list when
 * there are none, and a contractor logo that opens the contractor's web page when tapped. The list
 * is rebuilt from getEventList and sortEvents on creation and again on every restart, so returning
 * to this screen picks up changes. The logo and its URL are kept on the ETApplication object.
 * initViews either starts a download task whose callback stores them, or fills them from a cached
 * image file or the bundled logo, and each path ends by showing the application's current logo.
 */
package com.dranetra.activities.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.activities.EventsListActivity;
import com.dranetra.adapters.ShowGalleryAdapter;
import com.dranetra.entities.Event;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.ContractorLogoDownloaderTask;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends EventsListActivity {
	private final static String TAG = "HomeActivity";
	
	private	TextView noEventsText;
	private	ListView showGallery;
	private ImageView contractorLogo;
	/**
	 * Starts as an empty list so the adapter built in initViews has a list to wrap before the
	 * events are loaded.
	 */
	private List<Event> eventList = new ArrayList<Event>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		initActionBar();
		initViews();
        // initViews must run first, since updateEventListView uses the adapter and the empty-state
        // text view that it sets up.
        eventList = getEventList();
		eventList = sortEvents(eventList);
		updateEventListView(eventList);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		eventList = getEventList();
		eventList = sortEvents(eventList);
		updateEventListView(eventList);
		// Reapplies the logo held by the application, which the download callback may have
		// replaced while this screen was stopped.
		contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause ();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// The up arrow in the action bar closes this screen instead of navigating to a
				// parent.
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_home_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	private void initViews() {
		noEventsText = (TextView) findViewById(R.id.layout_home_no_shows);
		showGallery = (ListView) findViewById(R.id.layout_home_shows_gallery);
		showGallery.setOnItemClickListener(new ShowGalleryOnClickListener());
		adapter = new ShowGalleryAdapter(this, eventList, additionalDataBaseHelper);
		showGallery.setAdapter(adapter);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.layout_home_progress);
		contractorLogo = (ImageView) findViewById(R.id.layout_home_contractor_logo);
		contractorLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = ((ETApplication) getApplication()).getContractorUrl();
				LoggerFactory.obtainLogger(TAG).d("eventLogo.onClick# url = " + url);				
				// A null or empty URL makes the tap do nothing.
				if (url != null && !url.equals("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});
		// Downloads only while a network is reachable and the loaded flag is still false;
		// otherwise no request is made and the logo comes from local sources.
		if (NetworkHelper.isNetworkReachable(this) && 
				!((ETApplication) getApplication()).getContractorLogoLoaded()) {
			// The task receives the device id and the string "2" and reports through
			// contractorLogoDownloaderTaskCallback, which updates the ImageView when the task
			// finishes.
			new ContractorLogoDownloaderTask(
					this, 
					progressBar, 
					contractorLogoDownloaderTaskCallback)
					.execute(
							getUniqueDeviceId(), 
							String.valueOf(2));
		} else {
			// Falls back to a previously cached image file; if none exists, the bundled logo is
			// used instead.
			Bitmap contractorLogoBitmap = IOUtils.findEventImageOnFileSystem(this, "active_event_image.cache");
			if (contractorLogoBitmap != null) {
				((ETApplication) getApplication()).
						setContractorLogo(new BitmapDrawable(getResources(), contractorLogoBitmap));
				((ETApplication) getApplication()).
						setContractorUrl(((ETApplication) getApplication()).getContractorUrl());
			} else {
				((ETApplication) getApplication()).
						setContractorLogo(getResources().getDrawable(R.drawable.logo));
			}
			contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
		}
	}
	
	@Override
	protected void updateEventListView(List<Event> eventList) {
		adapter.clear();
		// A null or empty list leaves the adapter cleared and shows the empty-state text;
		// otherwise each event is added in the given order and the text is hidden.
		if (eventList == null || eventList.isEmpty()) {
			noEventsText.setVisibility(View.VISIBLE);
		} else {
			for (Event event : eventList) {
				adapter.add(event);
			}
			noEventsText.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Event On Click Listeners
	 */
	private class ShowGalleryOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // The tapped position is recorded in the inherited field after the sessions screen is
            // started for that event.
            Event event = adapter.getItem(position);
            gotoSessionsActivity(event, false);
            HomeActivity.this.position = position;
		}
	};
	
	/*
	 * Contractor Download Task Callback
	 */
	private ContractorLogoDownloaderTask.Callback contractorLogoDownloaderTaskCallback = new ContractorLogoDownloaderTask.Callback() {
		@Override
		public void onSuccess(ETApplication.BitmapHelper result) {
			// Only a non-null result stores its bitmap, URL and the loaded flag; a null result
			// keeps the flag false, so the next initViews with a network tries the download again.
			if (result != null) {
				((ETApplication) getApplication()).
						setContractorLogo(new BitmapDrawable(getCurrentActivity().getResources(), result.getBitmap()));
				((ETApplication) getApplication()).
						setContractorUrl(result.getUrl());
				((ETApplication) getApplication()).
						setContractorLogoLoaded(true);
			} else {
				((ETApplication) getApplication()).
						setContractorLogo(getResources().getDrawable(R.drawable.logo));
			}
			contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
		}

		// A failed download shows the bundled logo and leaves the loaded flag unchanged, so a
		// later initViews may retry.
		@Override
		public void onError(Exception e) {
			((ETApplication) getApplication()).setContractorLogo(getResources().getDrawable(R.drawable.logo));
			contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
		}
	};
	
	@Override
	protected String getTag() {
		return TAG;
	}
}
