/*
 * Shows the screen where a user activates an event by typing or scanning a registration code. On
 * create it reads a flag from the launching intent, builds a navigation drawer whose entries
 * depend on that flag, and wires the code field and the two buttons. Typed codes, and codes taken
 * from a scanned "ELMCMD]" barcode returned through onActivityResult, all go through
 * processActivation, which validates the code and starts an EventActivationTask with the device id
 * and the code. The task's callback either saves the event and moves to the new event profile
 * screen, or shows an alert chosen by the kind of error. Scanning is gated by a camera permission
 * check that may finish in onRequestPermissionsResult.
 */
package com.dranetra.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.DrawerMenuItemAdapter;
import com.dranetra.entities.CommandProc;
import com.dranetra.entities.DrawerMenuItem;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.EventActivationTask;
import com.dranetra.utils.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class NewEventActivity extends DataBaseActivity {
	private final static String TAG = "NewEventActivity";

	/**
	 * Intent extra key for the joined-shows flag; a missing extra reads as false, giving the short
	 * drawer.
	 */
	public static final String INTENT_HAS_JOINED_SHOWS = "has_joined_shows";
	/**
	 * Set once in onCreate and read by both initActionBar and the drawer click listener, so the
	 * list built and the position mapping always agree.
	 */
	private boolean joinedShows;

	private EditText codeText;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;
	private ArrayList<DrawerMenuItem> mDrawerMenuItemList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_event_activity);
		
		Intent intent = getIntent();
		// Must be read before initActionBar, because the drawer contents are chosen from this
		// flag.
		joinedShows = intent.getBooleanExtra(INTENT_HAS_JOINED_SHOWS, false);
		
		initActionBar();
		initViews();
	}
	
	private void initActionBar() {
		// The click listener matches on list indexes, so reordering these items means updating
		// DrawerItemOnClickListener. Full list indexes: 0 header, 1 new event, 2 all shows, 3
		// current show, 4 about, 5 header, 6 search, 7 email leads, 8 qualifiers, 9 survey, 10
		// sync, 11 settings.
		mDrawerMenuItemList = new ArrayList<DrawerMenuItem>();
		// Add menu items based on whether the user has joined shows.
		if (joinedShows) {
			mDrawerMenuItemList.add(new DrawerMenuItem(
					getString(R.string.nav_drawer_header_navigation)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_new_dark, getString(R.string.nav_drawer_item_new_event)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_storage, getString(R.string.nav_drawer_item_all_shows)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_send_now, getString(R.string.nav_drawer_item_current_show)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_about, getString(R.string.nav_drawer_item_about)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					getString(R.string.nav_drawer_header_show_options)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_search_dark, getString(R.string.nav_drawer_item_search)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_email_dark, getString(R.string.nav_drawer_item_email_leads)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_labels_dark, getString(R.string.nav_drawer_item_edit_qualifiers)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_help_dark, getString(R.string.nav_drawer_item_edit_survey)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_import_export_dark, getString(R.string.nav_drawer_item_sync)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_settings_dark, getString(R.string.nav_drawer_item_settings)));
		}
		else {
			// Short list indexes: 0 header, 1 about, 2 header, 3 email debug log.
			mDrawerMenuItemList.add(new DrawerMenuItem(
					getString(R.string.nav_drawer_header_navigation)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_about, getString(R.string.nav_drawer_item_about)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					getString(R.string.nav_drawer_header_support)));
			mDrawerMenuItemList.add(new DrawerMenuItem(
					R.drawable.ic_action_email_dark, getString(R.string.nav_drawer_item_email_debug_log)));
		}
		
		DrawerMenuItemAdapter drawerAdapter = new DrawerMenuItemAdapter(this, mDrawerMenuItemList);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.new_event_drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.new_event_left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_light, 
				GravityCompat.START);
		// Set the adapter for the list view
		mDrawerList.setAdapter(drawerAdapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemOnClickListener());

		// Set the action bar title
		getSupportActionBar().setTitle(R.string.activity_new_event_action_bar_title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawer Specific stuff
		mDrawerToggle = new ActionBarDrawerToggle(
				this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.string.drawer_open_cd, /* "open drawer" description for accessibility */
				R.string.drawer_closed_cd /* "close drawer" description for accessibility */
				) {
			// Both drawer callbacks rebuild the options menu so it can match the drawer being open
			// or closed.
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};
		// Registering the toggle as the listener keeps the action bar's drawer icon in step with
		// the drawer and runs the overrides above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	private class DrawerItemOnClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// The drawer is closed first on every tap, whichever branch follows.
			mDrawerLayout.closeDrawer(mDrawerList);
			if (joinedShows) {
				// Without a database token only All shows and About navigate. Because the two
				// position tests are not chained, position 2 opens home and also falls into the
				// else that unchecks it; position 4 opens About; any other position is only
				// unchecked.
				if (dataBaseToken == null || dataBaseToken.equals(""))
				{
					if(position == 2)  ActivityNavigator.gotoHomeActivity(getCurrentActivity(), dataBaseToken);
					
					if(position == 4)  ActivityNavigator.gotoAboutActivity(getCurrentActivity(), true, dataBaseToken);
					else mDrawerList.setItemChecked(position, false);
	            	return;
				}

				// Position 1 is the New event entry for this screen, so it is only unchecked;
				// positions 0 and 5 are headers and have no branch.
				if (position == 1) {
					mDrawerList.setItemChecked(position, false);
				}
				else if(position == 2) ActivityNavigator.gotoHomeActivity(getCurrentActivity(), dataBaseToken);
				else if (position == 3) 
					ActivityNavigator.gotoEnterEventActivity(getCurrentActivity(), dataBaseToken);
				else if (position == 4) 
					ActivityNavigator.gotoAboutActivity(getCurrentActivity(), true, dataBaseToken);
				else if (position == 6) 
					ActivityNavigator.gotoSearchLeadsActivity(getCurrentActivity(), dataBaseToken);
				else if (position == 7) {
					// Email leads works on currentEvent and dataBaseManager rather than opening
					// another screen.
					EmailLeads(currentEvent, dataBaseManager);
				}
				else if (position == 8)
					ActivityNavigator.gotoEditQualifiersActivity(getCurrentActivity(), dataBaseToken);
				else if (position == 9)
					ActivityNavigator.gotoEditSurveyActivity(getCurrentActivity(), dataBaseToken);
				else if (position == 10)
					ActivityNavigator.gotoSyncDatabaseActivity(getCurrentActivity(), dataBaseToken);
            	else if (position == 11)
            		ActivityNavigator.gotoShowSettingsActivity(getCurrentActivity(), dataBaseToken);
			}
			else {
				// In the short list positions 0 and 2 are headers, so only 1 (About, with no
				// token) and 3 (debug log email) act.
				if (position == 1) ActivityNavigator.gotoAboutActivity(getCurrentActivity(), false, null);
				else if (position == 3) MiscUtils.EmailDebugLog(getCurrentActivity());
			}
		}
	}

	private void initViews() {
		codeText = (EditText) findViewById(R.id.layout_new_event_activation_code);
		codeText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView view, int action, KeyEvent event) {
				// The keyboard's action key runs the same validation as the enter button, then
				// hides the keyboard; returning true consumes the action.
				String code = view.getText().toString();
				processActivation(code);
				
				InputMethodManager inputManager;
				inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				return true;
			}});
		
		Button codeButton = (Button) findViewById(R.id.layout_new_event_enter_code_btn);
		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeText.getText().toString();
				processActivation(code);
			}});
		
		Button scanButton = (Button) findViewById(R.id.layout_new_event_scan_code_btn);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner opens here only when permission is already held; otherwise it is
				// opened later from onRequestPermissionsResult once the user grants it.
				if(CheckCameraPermission())
					ActivityNavigator.gotoScanActivity(getCurrentActivity(), true, true, true, true, true, true);
			}});
	}
	
	/**
	 * Returns true only when the camera permission is already granted. Otherwise it either shows a
	 * rationale dialog whose OK starts the request, or requests at once, and returns false in both
	 * cases.
	 */
	private boolean CheckCameraPermission() {
	    int permissionCheck = ContextCompat.checkSelfPermission(this,
	    		Manifest.permission.CAMERA);
	    if (permissionCheck == PackageManager.PERMISSION_GRANTED)
	        return true;

	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	    	Manifest.permission.CAMERA))
	    {
	    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	    	// Not cancelable, so the dialog ends only through OK or Cancel.
	    	alertBuilder.setCancelable(false);
	    	alertBuilder.setMessage(getCurrentActivity().getString(R.string.alert_msg_camera_permission_required));
	    	alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        // The same request code is checked in
	    	        // onRequestPermissionsResult.
	    	        ActivityCompat.requestPermissions(getCurrentActivity(),
	    	            	new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
	    	        }
	    	    });
	    	// Cancel does nothing: no request is made and the scanner is not opened.
	    	alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    }
	    	    });
	    	alertBuilder.show();
	    }
	    else {
	    	ActivityCompat.requestPermissions(this,
	            	new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
	    }
	    return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// Only the first result is checked because exactly one permission is requested under this
		// code.
		if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) 
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				ActivityNavigator.gotoScanActivity(getCurrentActivity(), true, true, true, true, true, true);
	}
	
	// Receives the result of the scan activity.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results for any other request code are ignored.
	    if (requestCode == ActivityNavigator.REQUEST_CODE_SCAN) {
	    	// Process the data for a possible ELM command barcode.
	    	byte [] bytes = null;
	    	// A null intent or a missing "result" extra leaves bytes null, so nothing happens.
	    	if (data != null)
	    		bytes = data.getByteArrayExtra("result");
	    	if(resultCode == RESULT_OK && bytes != null) {
	    		LoggerFactory.obtainLogger(TAG).d("onActivityResult# Code = " + bytes.toString());
	    		String input = null;
				try {
					input = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Fallback conversion turns each byte into one char without decoding.
					char[] charArray = new char[bytes.length];
		            for (int i = 0; i < bytes.length; i++) {
		                charArray[i] = (char) bytes[i];
		            }
		            input = new String(charArray);
				}

				// Only text starting with the "ELMCMD]" prefix is treated as a command barcode;
				// its fields are split on ']' by CommandProc.
				if (input.startsWith("ELMCMD]")) {
					String regCode = "";
					CommandProc cmdProc = new CommandProc();
					cmdProc.processCmdBarcode(input, ']');
					regCode = cmdProc.getRegCode();
					
					String dfltFName = cmdProc.getDefaultProfileFirstName();
					String dfltLName = cmdProc.getDefaultProfileLastName();
					// The nickname is saved only when both first and last names are non-empty,
					// joined with one space.
					if (!dfltFName.equals("") && !dfltLName.equals(""))
						saveDefaultDeviceNickname(dfltFName + " " + dfltLName);
	
					// The scanned code is shown in the field and then goes through the same
					// validation as a typed code.
					codeText.setText(regCode);
					processActivation(regCode);
				}
				else {
					// Any other scanned text shows a command barcode error and activates nothing.
					MiscUtils.AlertModule(this, 
							getString(R.string.alert_title_command_barcode_error),
							getString(R.string.alert_msg_command_barcode_error), 
							-1, 1, 
							getString(R.string.button_ok), 
							"", null, null);
				}		    		
	    	}
	    }
	}

	private void processActivation(String code) {
		// This test runs before trimming, so input of only spaces passes it, trims to "", and then
		// fails the length check instead.
		if(code.equals("")) {
			MiscUtils.AlertModule(this, 
					getString(R.string.alert_title_reg_code_empty),
					getString(R.string.alert_msg_reg_code_empty), 
					-1, 1, 
					getString(R.string.button_ok), 
					"", null, null);
			return;
		}

		// Check that the registration code is the correct length.
		code = code.toLowerCase(Locale.getDefault()).trim();
		// Accepted lengths: exactly 8 characters, or the single demo code "0". For example,
		// "abc12" has length 5 and is rejected here.
		if(code.length() != 8 && !code.equals("0")) {
			MiscUtils.AlertModule(this, 
					getString(R.string.alert_title_reg_code_length_invalid),
					getString(R.string.alert_msg_reg_code_length_invalid), 
					-1, 1, 
					getString(R.string.button_ok), 
					"", null, null);
			return;
		}
		
		// Convert letter 'l'(el) to 1 and 'o' to 0.
		code = code.replace('l', '1');
		code = code.replace('o', '0');

		// Now verify that the registration code is following the Hex protocol(0-F)
		boolean isHex = true;
		// Stops at the first character outside 0-9 and a-f; for example, "abcdefgh" fails at 'g'.
		for (int i = 0; i < code.length(); i++) {
			if((code.charAt(i) < '0' || code.charAt(i) > '9') 
					&& (code.charAt(i) < 'a' || code.charAt(i) > 'f')) {
				isHex = false;
				break;
			}
		}
		if (!isHex) {
			MiscUtils.AlertModule(this, 
					getString(R.string.alert_title_reg_code_not_hex),
					getString(R.string.alert_msg_reg_code_not_hex), 
					-1, 1, 
					getString(R.string.button_ok), 
					"", null, null);
			return;
		}

		// A Demo show is activated when the user enters "0".
		if (code.equals("0")) {
			MiscUtils.AlertModule(this, 
					getString(R.string.alert_title_demo_show_warning),
					getString(R.string.alert_msg_demo_show_warning), 
					-1, 2, 
					getString(R.string.button_ok),
					getString(R.string.button_cancel), 
					activateDemoEventOnClickListener, null);
			return;
		}

		// Parameters are the unique device id followed by the validated code; the result comes
		// back through eventActivationTaskCallback.
		new EventActivationTask(this, eventActivationTaskCallback, true)
			.execute(new String[]{getUniqueDeviceId(), code});
		return;
	}
	
	/**
	 * Runs the demo activation with the fixed code "0" and closes the confirmation dialog.
	 */
	private DialogInterface.OnClickListener activateDemoEventOnClickListener = 
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			new EventActivationTask(NewEventActivity.this, eventActivationTaskCallback, true)
			.execute(new String[]{getUniqueDeviceId(), "0"});
			dialog.dismiss();
		}};

	private EventActivationTask.Callback eventActivationTaskCallback = 
			new EventActivationTask.Callback() {
		
		@Override
		public void onSuccess(Event event) {
			// The event is saved before leaving; finish() then takes this screen off the back
			// stack so Back does not return to code entry.
			saveEvent(event);

			ActivityNavigator.gotoNewEventProfileActivity(getCurrentActivity(), event.getToken());
			finish();
		}
		
		@Override
		public void onError(Exception e) {
			// Any exception that is not a ServerAccessException shows the general connection error
			// and skips the error-code switch.
			if (!(e instanceof ServerAccessException)) {
				MiscUtils.AlertModule(getCurrentActivity(), 
						getCurrentActivity().getString(R.string.alert_title_connection_error_general),
						getCurrentActivity().getString(R.string.alert_msg_connection_error_general), 
						-1, 1, 
						getCurrentActivity().getString(R.string.button_ok), 
						"", null, null);
				return;
			}

			// The 403 case reports an invalid code, the 409 case a code already used, and every
			// other server error code the general connection error.
			switch((((ServerAccessException)e).getErrorCode())) {
			case SERVER_ERROR_CODE_403:
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_reg_code_invalid),
						getCurrentActivity().getString(R.string.alert_msg_reg_code_invalid), 
						-1, 1, 
						getString(R.string.button_ok), 
						"", null, null);
				break;
			case SERVER_ERROR_CODE_409:
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_reg_code_used),
						getCurrentActivity().getString(R.string.alert_msg_reg_code_used), 
						-1, 1, 
						getString(R.string.button_ok), 
						"", null, null);
				break;
			default:
				MiscUtils.AlertModule(getCurrentActivity(), 
						getString(R.string.alert_title_connection_error_general),
						getCurrentActivity().getString(R.string.alert_msg_connection_error_general), 
						-1, 1, 
						getString(R.string.button_ok), 
						"", null, null);
				break;
			}
		}};
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The drawer toggle is synced after super.onPostCreate so its icon reflects the drawer
		// state restored by then.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The toggle handles taps on the home button to open or close the drawer; any other item
		// goes to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getTag() {
		// Returns the same tag this class uses for its log calls.
		return TAG;
	}
}
