/*
 * Lets a user join a show by typing an activation code or scanning a barcode, and offers a
 * navigation drawer whose entries depend on whether shows were already joined. onCreate reads the
 * joined flag from the launching intent before building the drawer, so the menu list and the click
 * handler agree on what each position means. Typed codes pass a live length check that enables the
 * submit button, then validateActivation normalizes and checks them before handing off to the join
 * result screen. Scanned barcodes arrive in onActivityResult and go to that screen directly.
 * Camera access is checked at runtime before the scan screen opens, and a granted request opens it
 * from the permission callback.
 */
package com.dranetra.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.DrawerMenuItemAdapter;
import com.dranetra.entities.DrawerMenuItem;
import com.dranetra.entities.Event;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JoinShowActivity extends DataBaseActivity
{
	private static final String TAG = "JoinShowActivity";

	//Intent fields
	public static final String INTENT_HAS_JOINED_SHOWS = "has_joined_shows";

	//Navigation drawer declarations
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ArrayList<DrawerMenuItem> mDrawerMenuItemList;

	private List<Event> localEventList;
	/**
	 * Set once in onCreate from INTENT_HAS_JOINED_SHOWS, and false when the extra is absent. Both
	 * initActionBar and DrawerItemOnClickListener branch on it, so the menu built and the
	 * positions handled always come from the same value.
	 */
	private boolean joinedShows;

	//Current shows declarations
	private String activatedEventToken;

	//Xml layout field declarations
	private LinearLayout joinShowLayout;
	private Button helpButton;
	private EditText activationCodeEditText;
	private Button activationCodeButton;
	private TextView scanBarcodeText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_show_activity);

		// Must be read before initActionBar, which chooses the drawer entries from this flag.
		joinedShows = getIntent().getBooleanExtra(INTENT_HAS_JOINED_SHOWS, false);

		initActionBar();
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state;
		// mDrawerToggle is created in initActionBar during onCreate, so it exists by now.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Lets the toggle consume the home button press to open or close the drawer; other items
		// fall through to the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Initialize action bar
	 *
	 *
	 */
	private void initActionBar()
	{
		// The list index of each entry is the position DrawerItemOnClickListener switches on, and
		// headers take up an index too. With joined shows, indexes 0 and 5 are headers and the
		// items sit at 1 to 4 and 6 to 9; without, 0 and 2 are headers and the items sit at 1 and
		// 3. Reordering entries here needs the same change in the listener.
		mDrawerMenuItemList = new ArrayList<>();
		if(joinedShows) {
			//The user has joined shows
			mDrawerMenuItemList.add(new DrawerMenuItem(getString(R.string.nav_drawer_header_navigation)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_new_dark, getString(R.string.nav_drawer_item_new_event)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_storage, getString(R.string.nav_drawer_item_all_shows)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_send_now, getString(R.string.nav_drawer_item_current_show)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_about, getString(R.string.nav_drawer_item_about)));
			mDrawerMenuItemList.add(new DrawerMenuItem(getString(R.string.nav_drawer_header_show_options)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_search_dark, getString(R.string.nav_drawer_item_search)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_email_dark, getString(R.string.nav_drawer_item_email_leads)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_import_export_dark, getString(R.string.nav_drawer_item_sync)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_settings_dark, getString(R.string.nav_drawer_item_settings)));
		} else {
			//The user hasn't joined any shows yet
			mDrawerMenuItemList.add(new DrawerMenuItem(getString(R.string.nav_drawer_header_navigation)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_about, getString(R.string.nav_drawer_item_about)));
			mDrawerMenuItemList.add(new DrawerMenuItem(getString(R.string.nav_drawer_header_support)));
			mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_email_dark, getString(R.string.nav_drawer_item_email_debug_log)));
		}

		DrawerMenuItemAdapter menuItemAdapter = new DrawerMenuItemAdapter(this, mDrawerMenuItemList);

		//Initialize drawer layout objects
		mDrawerLayout = (DrawerLayout) findViewById(R.id.join_show_drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.join_show_left_drawer);

		//Set drawer layout shadows
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_light, GravityCompat.START);

		//Set the adapter for the list view and add onItemClickListener
		mDrawerList.setAdapter(menuItemAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemOnClickListener());

		getSupportActionBar().setTitle(R.string.activity_join_show_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Both callbacks ask for the options menu to be rebuilt once the drawer settles fully open
		// or fully closed.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open_cd, R.string.drawer_closed_cd) {
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view)
			{
				JoinShowActivity.this.supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView)
			{
				JoinShowActivity.this.supportInvalidateOptionsMenu();
			}
		};

		// Registering the toggle lets it receive the drawer's slide and open or close events,
		// which drive the indicator and the callbacks above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Maps a tapped drawer position to a screen, using the indexes laid out in initActionBar;
	 * header positions match no branch.
	 */
	private class DrawerItemOnClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The drawer closes on every tap, including headers and positions that lead nowhere.
			mDrawerLayout.closeDrawer(mDrawerList);

			if(joinedShows) {
				// A non-empty dataBaseToken is required for the event-related entries; each target
				// screen receives the token.
				if((dataBaseToken != null) && (!dataBaseToken.equals(""))) {
					if (position == 1) {
						//New Event
						mDrawerList.setItemChecked(position, false);
					} else if (position == 2) {
						//All Shows
						ActivityNavigator.gotoHomeActivity(getCurrentActivity(), dataBaseToken);
					} else if (position == 3) {
						//Current Show
						if (!sessionsDb.GetSettings().getTemperatureRecordingMode()) {
							// With temperature recording mode off in the stored settings, Current
							// Show opens the sessions page; with it on, the else branch opens
							// temperature recording instead.
							ActivityNavigator.gotoSessionsPageActivity(getCurrentActivity(), dataBaseToken, false);
						} else {
							ActivityNavigator.gotoRecordTemperatureActivity(getCurrentActivity(), dataBaseToken);
						}
					} else if (position == 4) {
						//About Page
						ActivityNavigator.gotoAboutActivity(getCurrentActivity(), true, dataBaseToken);
					} else if (position == 6) {
						//Search Leads page
						ActivityNavigator.gotoSearchLeadsActivity(getCurrentActivity(), dataBaseToken);
					} else if (position == 7) {
						//Email leads
						EmailLeads(currentEvent, dataBaseManager);
					} else if (position == 8) {
						//Sync Database
						ActivityNavigator.gotoSyncDatabaseActivity(getCurrentActivity(), dataBaseToken);
					} else if (position == 9) {
						//Settings
						ActivityNavigator.gotoShowSettingsActivity(getCurrentActivity(), dataBaseToken);
					}
				} else {
					// There is no event, don't allow navigation to event-related activities.
					if (position == 2) {
						//All Shows
						ActivityNavigator.gotoHomeActivity(getCurrentActivity(), dataBaseToken);
					}
					// Without a token, any position other than About has its checked state
					// cleared.
					if (position == 4) {
						//About Page
						ActivityNavigator.gotoAboutActivity(getCurrentActivity(), true, dataBaseToken);
					} else {
						mDrawerList.setItemChecked(position, false);
					}
				}
			} else {
				//The user hasn't joined shows, restrict navigation options to About and Debug Log retrieval
				if(position == 1) {
					//About
					ActivityNavigator.gotoAboutActivity(getCurrentActivity(), false, null);
				} else if(position == 3) {
					//Email Debug Log
					MiscUtils.EmailDebugLog(getCurrentActivity());
				}
			}
		}
	}

	/**
	 * Initialize views and their listeners
	 *
	 */
	private void initViews()
	{
		// These lookups need the join_show_activity layout, so initViews must run after
		// setContentView.
		joinShowLayout = (LinearLayout)findViewById(R.id.join_show_layout);
		helpButton = (Button)findViewById(R.id.join_show_help_btn);
		activationCodeEditText = (EditText)findViewById(R.id.join_show_activation_code_edittext);
		activationCodeButton = (Button)findViewById(R.id.join_show_activation_code_btn);
		scanBarcodeText = (TextView)findViewById(R.id.join_show_scan_barcode_text);

		helpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ActivityNavigator.gotoJoinHelpActivity(getCurrentActivity(), dataBaseToken);
			}
		});

		activationCodeEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String activationCode = s.toString();
				// Enables the button only for exactly 8 characters or the single "0": "ab12cd34"
				// enables it, "ab12cd3" disables it. Length is counted before any trimming here,
				// unlike in validateActivation.
				if ((activationCode.length() == 8) || (activationCode.equals("0"))) //Require 8 characters or the demo event
					activationCodeButton.setEnabled(true);
				else
					activationCodeButton.setEnabled(false);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		// The keyboard action submits the raw text the same way as the button, even while the
		// button is disabled, so validateActivation has to handle empty and wrong-length input
		// itself.
		activationCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before validation shows a dialog or opens the next
				// screen.
				inputMethodManager.hideSoftInputFromWindow(joinShowLayout.getWindowToken(), 0);

				String activationCode = v.getText().toString();
				validateActivation(activationCode);
				// Returning true marks the editor action as handled.
				return true;
			}
		});
		activationCodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(joinShowLayout.getWindowToken(), 0);

				String activationCode = activationCodeEditText.getText().toString();
				validateActivation(activationCode);
			}
		});
		scanBarcodeText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only allow to open scan activity if permission is granted to use the camera.
				// Otherwise we can't scan barcodes for the user.
				if (CheckCameraPermission()) {
					// Reached only when the permission is already granted; otherwise
					// CheckCameraPermission starts a request and onRequestPermissionsResult opens
					// the scan screen on a grant.
					ActivityNavigator.gotoScanActivity(getCurrentActivity(), true, true, true, true, true, true);
				}
			}
		});

		//Disable button initially
		activationCodeButton.setEnabled(false);
	}

	/**
	 * Alert dialog method for validation errors
	 *
	 * @param title    - title of the dialog
	 * @param message  - message of the dialog
	 */
	private void DisplayError(String title, String message)
	{
		//Construct the alert module and display
		MiscUtils.AlertModule(this, title, message, android.R.drawable.ic_dialog_alert, 1,
				getString(R.string.button_ok), getString(R.string.button_cancel), null, null);
	}

	/**
	 * Integrates runtime camera permission checks
	 *
	 * @return true if permission is already granted, false if not
	 */
	private boolean CheckCameraPermission() {
		// Returns true only when CAMERA is already granted. Otherwise it either shows a
		// non-cancelable rationale dialog whose OK button issues the request, or requests
		// directly, and returns false in both cases; the answer arrives later in
		// onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST_CODE.
		boolean permissionGranted = false;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(getCurrentActivity().getString(R.string.alert_msg_camera_permission_required));

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});

				builder.show();
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
						CAMERA_PERMISSION_REQUEST_CODE);
			}

		} else {
			permissionGranted = true;
		}

		return permissionGranted;
	}

	/**
	 * Callback for ActivityCompat runtime permission request. If user allows camera permission this method will open scan activity
	 *
	 * @param requestCode  - RequestCode set in previous invocation of ActivityCompat requestPermission method
	 * @param permissions  - List of permissions that were prompted from the user
	 * @param grantResults - List of returned values for requested permissions
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Opens the scan screen only for this request code with a granted first result; an
		// interrupted request delivers empty arrays, which the length check skips.
		if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			ActivityNavigator.gotoScanActivity(getCurrentActivity(), true, true, true, true, true, true);
		}
	}

	/**
	 * Activity result handler
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == ActivityNavigator.REQUEST_CODE_SCAN) {
			// data can be null when the scan screen returns without an intent, so the "result"
			// bytes are read only when one exists.
			byte[] bytes = data != null ? data.getByteArrayExtra("result") : null;
            if (resultCode == RESULT_OK && bytes != null) {
				LoggerFactory.obtainLogger(TAG).d("onActivityResult# Code = " + bytes.toString());
				String barcode;
				try {
					// UTF-8 is a charset every Java platform must support, so the per-byte
					// fallback in the catch is not expected to run.
					barcode = new String(bytes, "UTF-8");
				} catch(UnsupportedEncodingException e) {
					//Fall back to mapping each byte to a char
					char[] barcodeChars = new char[bytes.length];
		            for(int i = 0; i < bytes.length; i++) {
		                barcodeChars[i] = (char)bytes[i];
		            }
					barcode = new String(barcodeChars);
				}
                // Scanned codes go to the result screen in the third argument with an empty
                // activation code, without passing through validateActivation.
                ActivityNavigator.gotoJoinShowResultActivity(this, "", barcode, "", null);
            }
		}
	}

	/**
	 * Validate the activation code
	 *
	 * @param activationCode  - the entered activation code
	 */
	private void validateActivation(String activationCode)
	{
		//Check to make sure the registration code was entered
		if(!activationCode.equals("")) {
			// Emptiness is tested before trimming, so input of only spaces passes that test, trims
			// to empty and then fails the length check instead. Lowercasing first lets uppercase
			// hex letters pass the range test below.
			activationCode = activationCode.toLowerCase(Locale.getDefault()).trim();
			if ((activationCode.length() == 8) || (activationCode.equals("0"))) { //Require 8 characters or the demo event
				// Maps the lookalike letters l and o to 1 and 0: "ab1ocdel" becomes "ab10cde1",
				// which is valid hex. The single letter "o" never gets here, because it is not "0"
				// when the length check runs.
				activationCode = activationCode.replace('l', '1').replace('o', '0');
				boolean isHex = true;
				// Any character outside 0-9 and a-f stops the scan and rejects the code;
				// "ab10cdeg" fails at the final 'g'.
				for (int i = 0; i < activationCode.length(); i++) {
					char currentChar = activationCode.charAt(i);
					boolean isDigit = ((currentChar >= '0') && (currentChar <= '9'));
					boolean isLetter = ((currentChar >= 'a') && (currentChar <= 'f'));
					if (!isDigit && !isLetter) {
						isHex = false;
						break;
					}
				}
				if (isHex) {
					// The code "0" shows a warning dialog first, and only its positive button goes
					// on to the result screen with "0".
					if(activationCode.equals("0")) {
						//Demo event
						MiscUtils.AlertModule(this,
								getString(R.string.alert_title_demo_show_warning),
								getString(R.string.alert_msg_demo_show_warning),
								-1,
								2,
								getString(R.string.button_ok),
								getString(R.string.button_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityNavigator.gotoJoinShowResultActivity(getCurrentActivity(), "0", "", "", null);
										dialog.dismiss();
									}
								},
								null);
					} else {
						// Passes the normalized, lowercased code as the second argument.
						ActivityNavigator.gotoJoinShowResultActivity(this, activationCode, "", "", null);
					}
				} else {
					//Invalid registration code
					DisplayError(getString(R.string.alert_title_reg_code_not_hex), getString(R.string.alert_msg_reg_code_not_hex));
				}
			} else {
				//Invalid registration code
				DisplayError(getString(R.string.alert_title_reg_code_length_invalid), getString(R.string.alert_msg_reg_code_length_invalid));
			}
		} else {
			//Empty Activation Code
			DisplayError(getString(R.string.alert_title_reg_code_empty), getString(R.string.alert_msg_reg_code_empty));
		}
	}

	@Override
	protected String getTag()
	{
		// Overrides the base class hook with this screen's TAG.
		return TAG;
	}
}
