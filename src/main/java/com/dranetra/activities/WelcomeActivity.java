/*
 * Shows a welcome screen with link-styled text and a done button. Tapping the text opens it as an
 * http address through an ACTION_VIEW intent. The done button moves on to the join-show screen and
 * finishes this activity.
 */
package com.dranetra.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;

public class WelcomeActivity extends BaseActivity {
    private static final String TAG = "WelcomeActivity";

    private TextView welcomeUrl;
    private Button doneButton;

    protected String getTag() {
        return TAG;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        
        welcomeUrl = (TextView) findViewById(R.id.welcome_url);
        // The underline flag is added to the paint flags, to make the text look like a link.
        welcomeUrl.setPaintFlags(welcomeUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        welcomeUrl.setClickable(true);
        welcomeUrl.setOnClickListener(urlOnClickListener);
        
        doneButton = (Button) findViewById(R.id.welcome_done_btn);
        doneButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                gotoJoinShowActivity();
            }
        });
        
    }

    private View.OnClickListener urlOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String url = welcomeUrl.getText().toString();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://" + url));
            startActivity(i);
        }
    };
    
    public void gotoJoinShowActivity() {
        ActivityNavigator.gotoJoinShowActivity(this, false, null);
        // Finishing after starting the join-show screen means going back from it does not return
        // to this welcome screen.
        finish();
    }
}
