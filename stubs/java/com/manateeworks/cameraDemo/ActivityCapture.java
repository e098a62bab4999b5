package com.manateeworks.cameraDemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.Charset;

/**
 * Stand-in for the Manatee Works barcode scanner library's ActivityCapture, which is not
 * available to this build. It decodes nothing and ignores the symbology extras: the barcode text
 * arrives in the start intent's "scan_text" extra or is typed into a text box, and it is returned
 * as the byte[] extra "result" with RESULT_OK, as the app's callers read it. Back returns
 * RESULT_CANCELED.
 */
public class ActivityCapture extends Activity {

    public static final String EXTRA_SCAN_TEXT = "scan_text";
    public static final String EXTRA_RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String scanText = getIntent().getStringExtra(EXTRA_SCAN_TEXT);
        if (scanText != null) {
            returnScan(scanText);
            return;
        }

        final EditText scanTextEditText = new EditText(this);
        scanTextEditText.setSingleLine(true);
        scanTextEditText.setHint("Barcode text");

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = scanTextEditText.getText().toString();
                if (!text.isEmpty()) {
                    returnScan(text);
                }
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scanTextEditText);
        layout.addView(okButton);
        setContentView(layout);
    }

    private void returnScan(String text) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text.getBytes(Charset.forName("UTF-8")));
        setResult(RESULT_OK, data);
        finish();
    }
}
