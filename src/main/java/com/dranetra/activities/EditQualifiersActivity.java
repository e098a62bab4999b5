/*
 * Lists every qualifier tag, visible ones first and then hidden ones, and lets the user hide or
 * show each one after a confirmation dialog, and add new ones when the registration allows custom
 * qualifiers. New qualifiers are saved to the database at once. Hide and show toggles only change
 * the Tag objects and two pending lists. Leaving by back or up runs a chain: export unsynced tags,
 * then unhide the pending unhidden list, then hide the pending hidden list. Each step starts from
 * the previous step's success callback, and any error finishes the screen at once, skipping the
 * steps after it.
 */
package com.dranetra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.adapters.EditQualifiersItemAdapter;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.ExportTagsTask;
import com.dranetra.tasks.HideTagsTask;
import com.dranetra.tasks.UnhideTagsTask;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class EditQualifiersActivity extends DataBaseActivity{

	private static final String TAG = "EditQualifiersActivity";
	
	private EditQualifiersItemAdapter adapter;

	private RelativeLayout editQualifiersLayout;
	
	private TextView newQualifierText; 
	private EditText qualifierText;
	private Button newQualifierBtn;
	private ListView qualifiersList;
	
	/**
	 * Both pending lists start empty in initViews, so they hold only the toggles made on this
	 * screen.
	 */
	private List<Tag> unhiddenQualifiers;
	private List<Tag> hiddenQualifiers;
	private List<Tag> currentQualifiers;
	
	
	/**
	 * Reacts to every editor action whatever its actionId, and returns true so the action is
	 * consumed.
	 */
	private TextView.OnEditorActionListener qualifierTextOnEditorActionListener =
			new TextView.OnEditorActionListener() {
				
	    @Override
	    public boolean onEditorAction(TextView v, int actionId,
	            KeyEvent event) {

	        saveNewQualifier();

	        // Closes the soft keyboard through the edited view's window token once the qualifier
	        // is saved.
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(
	                Context.INPUT_METHOD_SERVICE);

	        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        return true;
	    }
	};
	
	private View.OnClickListener newQualifierBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			saveNewQualifier();
		}
	};
	

	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger("EditQualifiersActivity").appendLog(this, "onCreate Start");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_qualifiers_activity);
		
		initActionBar();
		initViews();

	}

	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_edit_qualifiers_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	private void initViews() {
		List<Tag> visibleTags = DataBaseActivity.dataBaseManager.getQualifiers(false);
		List<Tag> hiddenTags = DataBaseActivity.dataBaseManager.getQualifiers(true);
		
		// The adapter gets this exact list instance, so later add and set calls on it show up
		// after notifyDataSetChanged.
		currentQualifiers = new ArrayList<Tag>();
		hiddenQualifiers = new ArrayList<Tag>();
		this.unhiddenQualifiers = new ArrayList<Tag>();
		
		// Visible tags are appended before hidden ones, which fixes the order of the rows.
		for (Tag tag : visibleTags)
			currentQualifiers.add(tag);
		
		for (Tag tag : hiddenTags)
			currentQualifiers.add(tag);
		
		editQualifiersLayout = (RelativeLayout) findViewById(R.id.edit_qualifiers_layout);		
		
        newQualifierText = (TextView) findViewById(R.id.edit_qualifiers_new_qualifier_txt);
		qualifierText = (EditText) findViewById(R.id.edit_qualifiers_new_qualifier);
		qualifierText.setOnEditorActionListener(this.qualifierTextOnEditorActionListener);		

		newQualifierBtn = (Button) findViewById(R.id.edit_qualifiers_new_qualifier_btn);
		newQualifierBtn.setOnClickListener(this.newQualifierBtnOnClickListener);
		
    	adapter = new EditQualifiersItemAdapter(this, currentQualifiers, editQualifiersItemAdapterCallback);
		qualifiersList = (ListView) findViewById(R.id.edit_qualifiers_list);
		qualifiersList.setAdapter(adapter);
		
		// If custom qualifiers are not allowed, hide all the add qualifier controls
		Registration registration = new Registration(DataBaseActivity.dataBaseManager);
		// Without the custom-qualifiers right, the label, input and button become INVISIBLE, so
		// they still take up layout space.
		if (!registration.getCustomQualifiers())
			newQualifierText.setVisibility(View.INVISIBLE);

		if (!registration.getCustomQualifiers())
			qualifierText.setVisibility(View.INVISIBLE);

		if (!registration.getCustomQualifiers())
			newQualifierBtn.setVisibility(View.INVISIBLE);
		
		
	}
	
	/**
	 * Trims the input first. Text over 250 characters gets a one-button alert and is not saved,
	 * and text that is empty after trimming is ignored. For example, "  Late  " is saved as
	 * "Late".
	 */
	private void saveNewQualifier() {

		String qualifierTxt = qualifierText.getText().toString().trim();
		
		if (qualifierTxt.length() > 250)
			MiscUtils.AlertModule(this, getString(R.string.alert_title_qualifier_too_long),
			 		getString(R.string.alert_msg_qualifier_too_long),
			 		-1,
			 		1,
			 		getString(R.string.button_ok),
			 		"",
			 		null, 
			 		null);
		else if (!qualifierTxt.equals("")) {
			// The button is unclickable while the save runs, and saveTag makes it clickable again
			// at its end.
			newQualifierBtn.setClickable(false);
			saveTag(new Tag(-1L, -1, Tag.QUALIFIER, qualifierTxt, -1, 0));
		}
	}
	
	/**
	 * Writes the tag to the database, appends it after all existing rows (hidden ones included),
	 * refreshes the list and clears the input.
	 */
	private void saveTag(Tag t){
		
		LoggerFactory.obtainLogger("EditQualifiersActivity").appendLog(this, "Adding New Qualifier; tag: " + t.toString());
		
		dataBaseManager.saveTag(t);
		currentQualifiers.add(t);
		adapter.notifyDataSetChanged();
		qualifierText.setText("");
		newQualifierBtn.setClickable(true);
	}
	
	/**
	 * Asks for confirmation before any change, and Cancel has no listener, so it changes nothing.
	 * On OK the same Tag object has its hidden flag flipped and is moved between the pending
	 * lists.
	 */
	private EditQualifiersItemAdapter.Callback editQualifiersItemAdapterCallback = new EditQualifiersItemAdapter.Callback() {
		
		@Override
		public void onHideUnHideQualifier(final Tag tag) {
			if (tag.getIsHidden()) {
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_display_qualifier),
						getString(R.string.alert_msg_display_qualifier),
						-1,
						2,
						getString(R.string.button_ok),
						getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int qualifierIndex = currentQualifiers.indexOf(tag);
								tag.setIsHidden(false);
								// Stores the same object back at its own position, then the
								// adapter is told to redraw.
								currentQualifiers.set(qualifierIndex, tag);
								unhiddenQualifiers.add(tag);
								hiddenQualifiers.remove(tag);
				    			adapter.notifyDataSetChanged();
							}
						}, null);
			} else 
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_hide_qualifier),
						getString(R.string.alert_msg_hide_qualifier),
						-1,
						2,
						getString(R.string.button_ok),
						getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int qualifierIndex = currentQualifiers.indexOf(tag);
								tag.setIsHidden(true);
				    			currentQualifiers.set(qualifierIndex, tag);
								unhiddenQualifiers.remove(tag);
								hiddenQualifiers.add(tag);
				    			adapter.notifyDataSetChanged();
							}
						}, null);
		}

	};
	
	
	
	/**
	 * The up arrow goes through doBack, so it uploads changes exactly as the back key does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        final int itemId = item.getItemId();

        switch(itemId) {
                case android.R.id.home: {
                	doBack();
                    return true;
                }
                
                default: {
                        return super.onOptionsItemSelected(item);
                }
        }
	}

	
	/**
	 * super is not called, so the screen only closes when the upload chain calls finish.
	 */
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	private void doBack(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
		
        // Hides the keyboard from the layout's window before the upload starts.
        inputManager.hideSoftInputFromWindow(editQualifiersLayout.getWindowToken(), 0);		
		
        // Send the changes (hidden tags) up to the server
		ExportTagsTask task = new ExportTagsTask(
				getCurrentActivity(), dataBaseManager,
				DataBaseActivity.dataBaseManager.getUnsyncedTags(),
				exportTagsTaskCallback, true);
		// Every task in the chain gets the device id and the event token as its execute
		// parameters.
		task.execute(getUniqueDeviceId(), getEvent().getToken());
	}

	/**
	 * Success moves on to unhiding, and an error finishes without the unhide and hide steps.
	 */
	private ExportTagsTask.Callback exportTagsTaskCallback = new ExportTagsTask.Callback() {
		
		@Override
		public void onSuccess(List<Tag> tags) {
			UnhideTagsTask task = new UnhideTagsTask(
					getCurrentActivity(), dataBaseManager,
					unhiddenQualifiers, unhideTagsTaskCallback);
			task.execute(getUniqueDeviceId(), getEvent().getToken());
		}

		@Override
		public void onError(Exception e) {
			finish();
		}
			
	};
	
	private UnhideTagsTask.Callback unhideTagsTaskCallback = new UnhideTagsTask.Callback() {
		
		@Override
		public void onSuccess(List<Tag> tags) {
			HideTagsTask task = new HideTagsTask(
					getCurrentActivity(), dataBaseManager,
					hiddenQualifiers, hideTagsTaskCallback);
			task.execute(getUniqueDeviceId(), getEvent().getToken());
		}

		@Override
		public void onError(Exception e) {
			finish();
		}
	};

	/**
	 * Last step of the chain, which closes the screen whether the hide upload succeeds or fails.
	 */
	private HideTagsTask.Callback hideTagsTaskCallback = new HideTagsTask.Callback() {
		
		@Override
		public void onSuccess(List<Tag> tags) {
			finish();
		}
		
		@Override
		public void onError(Exception e) {
			finish();
		}
	};

	@Override
	protected String getTag() {
		return TAG;
	}

}
