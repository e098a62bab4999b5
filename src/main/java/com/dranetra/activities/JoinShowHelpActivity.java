/*
 * Shows help on joining a show: three hint texts are filled in with the app's name, and tapping
 * the web portal text opens a support URL through an implicit ACTION_VIEW intent. The up button
 * simply finishes the screen, so the back stack decides where the user returns.
 */
package com.dranetra.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;

public class JoinShowHelpActivity extends DataBaseActivity
{
	private static final String TAG = "JoinShowHelpActivity";

	//Xml layout field declarations
	private TextView activationCodeHintText;
	private TextView activationBarcodeHintText;
	private TextView activationAccountHintText;
	private TextView activationAccountWebPortalUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_show_help_activity);

		initActionBar();
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home finishes this activity instead of starting a parent, returning to whichever screen
		// launched it.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			default: {
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Initialize action bar
	 *
	 */
	private void initActionBar()
	{
		getSupportActionBar().setTitle(R.string.activity_join_show_help_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Initialize views
	 *
	 */
	private void initViews()
	{
		activationCodeHintText = (TextView)findViewById(R.id.join_show_help_activation_code_hint);
		activationBarcodeHintText = (TextView)findViewById(R.id.join_show_help_activation_barcode_hint);
		activationAccountHintText = (TextView)findViewById(R.id.join_show_help_activation_account_hint);
		activationAccountWebPortalUrl = (TextView)findViewById(R.id.join_show_help_activation_account_web_portal_url);

		// Each hint resource is a format string with a placeholder filled by app_name;
		// String.format uses the default locale and ignores an argument the format does not
		// reference.
		String appName = getString(R.string.app_name);
		activationCodeHintText.setText(String.format(getString(R.string.layout_join_show_help_activation_code_hint1_text), appName));
		activationBarcodeHintText.setText(String.format(getString(R.string.layout_join_show_help_activation_barcode_hint1_text), appName));
		activationAccountHintText.setText(String.format(getString(R.string.layout_join_show_help_activation_account_hint1_text), appName));

		activationAccountWebPortalUrl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// startActivity throws ActivityNotFoundException when no installed app can handle
				// the view intent for this URL.
				String url = getString(R.string.activity_about_expoleads_support_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}

	@Override
	protected String getTag()
	{
		// Overrides the base class hook with this screen's TAG.
		return TAG;
	}
}
