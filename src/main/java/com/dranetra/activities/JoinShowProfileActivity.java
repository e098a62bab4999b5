/*
 * Collects a device nickname and acceptance of the terms before moving on to the join-result
 * screen, carrying along a database token received in the launching intent. onCreate reads that
 * token, then builds the action bar and the views, wiring listeners that keep the done button
 * enabled only while the terms checkbox is ticked. The done listener re-checks the checkbox,
 * validates the trimmed nickname through isDataValid, and only then hands the nickname and token
 * to ActivityNavigator; each failure shows an alert through DisplayError instead.
 */
package com.dranetra.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

public class JoinShowProfileActivity extends DataBaseActivity{

    private static final String TAG = "JoinShowProfileActivity";
    /**
     * Extra key the launching intent must use for the token; if it is absent, getStringExtra
     * yields null and that null is passed on unchanged.
     */
    public static final String INTENT_DATABASE_TOKEN = "database_token";

    @Override
    protected String getTag() {
        return TAG;
    }

    private LinearLayout joinShowProfileLayout;
    private EditText deviceNicknameEditText;
    private CheckBox termsCheckbox;
    private TextView termsTextView;
    private TextView privacyTextView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because every findViewById there looks up views
        // in this layout.
        setContentView(R.layout.join_show_profile_activity);
        // Read before any listener exists, so the token is in place by the time the done button
        // can forward it.
        dataBaseToken = getIntent().getStringExtra(INTENT_DATABASE_TOKEN);

        initActionBar();

        initViews();
    }

    private void initActionBar() {
        // Set the title.
        getSupportActionBar().setTitle(R.string.activity_join_show_profile_action_bar_title);

        // We won't display the "UP" icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    private void initViews() {
        joinShowProfileLayout = (LinearLayout)findViewById(R.id.join_show_profile_layout);
        deviceNicknameEditText = (EditText)findViewById(R.id.join_show_profile_device_nickname);

        termsCheckbox = (CheckBox)findViewById(R.id.join_show_profile_terms_checkbox);
        termsTextView = (TextView)findViewById(R.id.join_show_profile_terms_textview);
        privacyTextView = (TextView)findViewById(R.id.join_show_profile_privacy_textview);

        doneButton = (Button)findViewById(R.id.join_show_profile_done_btn);

        doneButton.setOnClickListener(doneButtonOnClickListener);

        // Add the default nickname.
        String nickname = getDefaultDeviceNickname();
        // The field is filled only with a non-empty default, so an empty default leaves the field
        // blank and the trimmed-empty check in isDataValid will reject it.
        if (!nickname.isEmpty()){
            deviceNicknameEditText.setText(nickname);
        }

        // Create the textView of the terms.
        String termsStringPart1 = getString(R.string.layout_join_show_profile_terms_text_part1) + " ";
        String termsStringPart2 = getString(R.string.layout_join_show_profile_terms_text_part2);
        String completeTermsString = termsStringPart1 + termsStringPart2;

        Spannable termsSpanText = new SpannableString(completeTermsString);
        // The span runs from the end of part 1 to the end of the full text, so only part 2 is
        // styled; e.g. a 10-character part 1 (space included) and a 5-character part 2 give the
        // range 10 to 15. Exclusive-exclusive keeps text typed at either edge outside the span.
        termsSpanText.setSpan(new StyleSpan(Typeface.NORMAL), termsStringPart1.length(), termsStringPart1.length() + termsStringPart2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpanText.setSpan(new UnderlineSpan(), termsStringPart1.length(), termsStringPart1.length() + termsStringPart2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(termsSpanText);

        // Create the textView of the privacy.
        String privacyStringPart1 = getString(R.string.layout_join_show_profile_privacy_text_part1) + " ";
        String privacyStringPart2 = getString(R.string.layout_join_show_profile_privacy_text_part2);
        String completePrivacyString = privacyStringPart1 + privacyStringPart2;

        Spannable privacySpanText = new SpannableString(completePrivacyString);
        // Same range arithmetic as the terms text: part 2 alone, which starts after the appended
        // space, is underlined.
        privacySpanText.setSpan(new StyleSpan(Typeface.NORMAL), privacyStringPart1.length(), privacyStringPart1.length() + privacyStringPart2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacySpanText.setSpan(new UnderlineSpan(), privacyStringPart1.length(), privacyStringPart1.length() + privacyStringPart2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyTextView.setText(privacySpanText);

        // Starts disabled to match the initially unticked checkbox; the checkbox listener below
        // then keeps the two in step on every tap.
        doneButton.setEnabled(false);
        termsCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (termsCheckbox.isChecked()) {
                    doneButton.setEnabled(true);
                } else {
                    doneButton.setEnabled(false);
                }
            }
        });

        // The whole text view reacts to a tap, not only the underlined part, opening the fixed
        // address in whatever app handles ACTION_VIEW.
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cdn.vendor.example/docs/terms.html"));
                startActivity(intent);
            }
        });

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cdn.vendor.example/docs/privacy.html"));
                startActivity(intent);
            }
        });
    }

    private void DisplayError(String errorTitle, String message) {
        // Shows a modal alert with the system alert icon and OK and Cancel labels; the remaining
        // arguments are passed exactly as shown.
        MiscUtils.AlertModule(this, errorTitle,
                message,
                android.R.drawable.ic_dialog_alert,
                1, getString(R.string.button_ok), getString(R.string.button_cancel),
                null, null);
    }

    private View.OnClickListener doneButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hide the software keyboard if the user touches this button.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the root layout's window token so the keyboard closes whichever field currently
            // has focus.
            imm.hideSoftInputFromWindow(joinShowProfileLayout.getWindowToken(), 0);

            // Checked again here even though the button is disabled while unticked, so the alert
            // path still covers a click that arrives in that state.
            if (!termsCheckbox.isChecked()) {
                DisplayError(getString(R.string.alert_title_join_show_profile_terms_error),
                        getString(R.string.alert_msg_join_show_profile_terms_error));
            } else if (isDataValid()){
                // Retrieve the data.
                String deviceNickname = deviceNicknameEditText.getText().toString().trim();

                // The nickname is trimmed again rather than reusing isDataValid's copy; the two
                // empty strings fill the first two parameters, and the database token is passed as
                // received.
                ActivityNavigator.gotoJoinShowResultActivity(JoinShowProfileActivity.this, "", "", deviceNickname, dataBaseToken);
            }
        }
    };

    private boolean isDataValid(){

        // nome del dispositivo.
        String deviceNickname = deviceNicknameEditText.getText().toString().trim();
        // Trimming first means a nickname of only spaces counts as empty. This method shows its
        // own alert, so callers just stop on false.
        if (deviceNickname.isEmpty()){
            DisplayError(getString(R.string.alert_title_registration_name_error),
                    getString(R.string.alert_msg_registration_name_error));
            return false;
        }

        return true;
    }

}
