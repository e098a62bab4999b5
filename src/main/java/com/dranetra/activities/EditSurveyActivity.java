/*
 * Lists survey question tags, visible ones first and then hidden ones, lets the user hide or show
 * each after a confirmation dialog, and opens the new-survey screen from a text link or a menu
 * item. The list and the pending hide and unhide lists are rebuilt in onResume, so coming back
 * from the new-survey screen reloads them from the database. Leaving runs the same export, unhide,
 * hide chain as the qualifier screen. Here a failure at any step shows a connection-error alert,
 * and the screen finishes only when that alert's OK is pressed.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.EditSurveyItemAdapter;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.ExportTagsTask;
import com.dranetra.tasks.HideTagsTask;
import com.dranetra.tasks.UnhideTagsTask;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class EditSurveyActivity extends DataBaseActivity {

	private static final String TAG = "EditSurveyActivity";
	
	private EditSurveyItemAdapter adapter;

	private TextView addSurveyQuestionText;

	private ListView surveyList;
	
	private List<Tag> unhiddenSurveys;
	private List<Tag> hiddenSurveys;
	private List<Tag> currentSurveys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger("EditSurveyActivity").appendLog(this, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_survey_activity);

		initActionBar();
	}
	
	/**
	 * initViews runs on every resume, not only once, so survey questions added elsewhere appear on
	 * return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		initViews();
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(
				R.string.activity_edit_survey_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	private void initViews() {

		List<Tag> visibleTags = DataBaseActivity.dataBaseManager.getSurveys(false);
		List<Tag> hiddenTags = DataBaseActivity.dataBaseManager.getSurveys(true);
		
		// Recreates all three lists, so pending toggles start empty each time the screen resumes.
		currentSurveys = new ArrayList<Tag>();
		hiddenSurveys = new ArrayList<Tag>();
		this.unhiddenSurveys = new ArrayList<Tag>();
		
		// Visible surveys are appended before hidden ones, which fixes the row order.
		for (Tag tag : visibleTags)
			currentSurveys.add(tag);
		
		for (Tag tag : hiddenTags)
			currentSurveys.add(tag);
		
    	// The adapter gets the same currentSurveys instance that the toggle callback changes.
    	adapter = new EditSurveyItemAdapter(this, currentSurveys, editSurveyItemCallback);
		surveyList = (ListView) findViewById(R.id.edit_survey_list);
		surveyList.setAdapter(adapter);
		
		addSurveyQuestionText = (TextView) findViewById(R.id.edit_survey_add_survey_text);

		/* Move to survey item for adding new ***/
		addSurveyQuestionText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivityNavigator.gotoNewSurveyActivity(getCurrentActivity(), dataBaseToken);
			}
		});

	}
	
	/**
	 * Cancel has no listener, so only OK changes anything. OK flips the hidden flag on the shared
	 * Tag and moves it between the pending lists.
	 */
	private EditSurveyItemAdapter.Callback editSurveyItemCallback = new EditSurveyItemAdapter.Callback() {
		
		@Override
		public void onHideUnHideSurvey(final Tag tag) {
			if (tag.getIsHidden()) {
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_display_survey_question),
						getString(R.string.alert_msg_display_survey_question),
						-1,
						2,
						getString(R.string.button_ok),
						getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int survIdx = currentSurveys.indexOf(tag);
								tag.setIsHidden(false);
								currentSurveys.set(survIdx, tag);
								unhiddenSurveys.add(tag);
								hiddenSurveys.remove(tag);
				    			adapter.notifyDataSetChanged();
							}
						}, null);
			} else 
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_hide_survey_question),
						getString(R.string.alert_msg_hide_survey_question),
						-1,
						2,
						getString(R.string.button_ok),
						getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int survIdx = currentSurveys.indexOf(tag);
								tag.setIsHidden(true);
				    			currentSurveys.set(survIdx, tag);
								unhiddenSurveys.remove(tag);
								hiddenSurveys.add(tag);
				    			adapter.notifyDataSetChanged();
							}
						}, null);
		}

	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();

		switch (itemId) {
		// The toolbar item leads to the same new-survey screen as the text link.
		case R.id.action_edit_survey_new: {
			ActivityNavigator.gotoNewSurveyActivity(getCurrentActivity(), dataBaseToken);
			return true;
		}

		case android.R.id.home: {
			doBack();
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Leaving runs export, then unhide, then hide. Any error skips the remaining steps and tells
	 * the user that the changes were not sent; OK then finishes the screen.
	 */
	private void doBack(){
		
        // Send the changes (hidden tags) up to the server
		ExportTagsTask task = new ExportTagsTask(
				getCurrentActivity(), dataBaseManager,
				DataBaseActivity.dataBaseManager.getUnsyncedTags(),
				exportTagsTaskCallback, true);
		// The device id and event token are passed to each task in the chain.
		task.execute(getUniqueDeviceId(), getEvent().getToken());
	}

	/**
	 * super is not called, so only the chain's finish, or the error alert's OK, closes the screen.
	 */
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	/**
	 * Success starts the unhide step with unhiddenSurveys, and an error stops the chain and shows
	 * the alert.
	 */
	private ExportTagsTask.Callback exportTagsTaskCallback = new ExportTagsTask.Callback() {
		
		@Override
		public void onSuccess(List<Tag> tags) {
			UnhideTagsTask task = new UnhideTagsTask(
					getCurrentActivity(), dataBaseManager,
					unhiddenSurveys, unhideTagsTaskCallback);
			task.execute(getUniqueDeviceId(), getEvent().getToken());
		}

		@Override
		public void onError(Exception e) {
			showChangesNotSent();
		}
	
	};
	
	private UnhideTagsTask.Callback unhideTagsTaskCallback = new UnhideTagsTask.Callback() {
		
		@Override
		public void onSuccess(List<Tag> tags) {
			HideTagsTask task = new HideTagsTask(
					getCurrentActivity(), dataBaseManager,
					hiddenSurveys, hideTagsTaskCallback);
			task.execute(getUniqueDeviceId(), getEvent().getToken());
		}

		@Override
		public void onError(Exception e) {
			showChangesNotSent();
		}
	};

	/**
	 * Success after hiding is the only path that finishes without showing the alert.
	 */
	private HideTagsTask.Callback hideTagsTaskCallback = new HideTagsTask.Callback() {
		
		@Override
		public void onSuccess(List<Tag> tags) {
			finish();
		}
		
		@Override
		public void onError(Exception e) {
			showChangesNotSent();
		}
	};
	
	/**
	 * Shared by every error path, so the screen closes only after the user acknowledges the alert.
	 */
	private DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Shows a one-button alert with an empty second label and no second listener.
	 */
	private void showChangesNotSent() {
		MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general),
				getString(R.string.alert_msg_connection_error_general), -1, 1,
				getString(R.string.button_ok), "", finishOnClickListener, null);
	}

	@Override
	protected String getTag() {
		return TAG;
	}


}
