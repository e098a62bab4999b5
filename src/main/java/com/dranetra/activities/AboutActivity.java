/*
 * Shows an about screen. onCreate logs the call, reads the has_joined_shows extra into a field,
 * inflates the about layout, sets up the action bar with an up button and then fills the views.
 * The version label joins the app name with the version name and version code. The underlined web
 * portal label opens the support URL string resource through whichever app handles ACTION_VIEW.
 * Pressing up closes the screen.
 */
package com.dranetra.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

public class AboutActivity extends DataBaseActivity {

    private static final String TAG = "AboutActivity";

    private boolean joinedShows;

    /**
     * Builds an implicit ACTION_VIEW intent from the support URL resource; startActivity throws
     * ActivityNotFoundException if no installed app can handle the URL.
     */
    private View.OnClickListener webPortalOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = getString(R.string.activity_about_expoleads_support_url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        // Read from the launching intent before super.onCreate; defaults to false when the extra
        // is absent.
        joinedShows = getIntent().getBooleanExtra("has_joined_shows", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        initActionBar();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home id arrives because initActionBar enables the up button; any other item is left
        // to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_about_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        TextView versionText = (TextView) findViewById(R.id.about_version);
        // For example, app name "App", version "2.1" and code 7 give "App V2.1.7".
        String version = getString(R.string.app_name) + " V" + MiscUtils.getAppVersion(this) + "." + MiscUtils.getAppVersionCode(this);
        versionText.setText(version);


        TextView webPortalText = (TextView)findViewById(R.id.web_portal);
        webPortalText.setText(R.string.activity_about_web_portal);
        // Replaces the paint flags with underline only, which makes the label look like a link
        // next to the plain support text.
        webPortalText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        webPortalText.setClickable(true);
        webPortalText.setOnClickListener(webPortalOnClickListener);

        TextView supportText = (TextView)findViewById(R.id.support);
        supportText.setText(R.string.activity_about_support);

    }
}
