/*
 * Abstract base for screens that collect an email and a name. onCreate inflates the
 * share_show_with_activity layout and then calls initViews. A subclass that overrides initViews
 * must call it through, or emailText and nameText stay null.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.dranetra.R;

public abstract class AccountActivity extends DataBaseActivity {

    protected EditText emailText;
    protected EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_show_with_activity);
        initViews();
    }

    protected void initViews() {
        emailText = (EditText) findViewById(R.id.share_show_email);
        nameText = (EditText) findViewById(R.id.share_show_name);
    }
}
