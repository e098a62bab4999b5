package com.dranetra.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Registration;
import com.dranetra.entities.RocSettings;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.NfcTagReaderTask;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Badge scanning shared by the sessions and temperature screens: the camera scanner with the
 * show's symbologies, NFC taps while in front, and reading the badge id and fields from the scan.
 * Each scan's text goes to processScanData once the show's scanning checks permit it.
 */
public abstract class BadgeScanActivity extends DataBaseActivity {

    protected EventSettings eventSettings;
    protected RocSettings settings;

    private NfcAdapter nfcAdapter;

    private NfcTagReaderTask.Callback nfcTagReaderCallback = new NfcTagReaderTask.Callback() {
        @Override
        public void onSuccess(String tagData) {
            onNfcTagData(tagData);
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(BadgeScanActivity.this, R.string.toast_nfc_tag_read_failed, Toast.LENGTH_LONG).show();
        }
    };

    protected abstract void processScanData(String scanData);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static database may still belong to the show opened before this one.
        sessionsDb = new SessionsDatabase(this, IOUtils.getSessionsDbFile(this, currentEvent.getEventId()));
        // Read here too: a scan result can arrive before onResume when the activity is recreated.
        settings = sessionsDb.GetSettings();
        eventSettings = new EventSettings(dataBaseManager);
        registrationInfo = new Registration(dataBaseManager);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Called at the end of onResume, once the screen stays open.
     */
    protected void enableNfcForegroundDispatch() {
        if (nfcAdapter != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            // NfcTagReaderTask compares the tech name by reference, so the class name itself is passed.
            List<String> techList = Arrays.asList(tag.getTechList());
            for (Class<?> tech : new Class<?>[]{Ndef.class, NfcV.class, MifareUltralight.class, MifareClassic.class}) {
                if (techList.contains(tech.getName())) {
                    new NfcTagReaderTask(tech.getName(), nfcTagReaderCallback).execute(tag);
                    return;
                }
            }
            Toast.makeText(this, R.string.toast_nfc_tag_read_failed, Toast.LENGTH_LONG).show();
        }
    }

    protected void onNfcTagData(String tagData) {
        if (verifyScanningPermitted()) {
            processScanData(tagData);
        }
    }

    protected void startScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    private void openScanner() {
        ActivityNavigator.gotoScanActivity(this,
                eventSettings.getSymbologyCode39Enabled(), eventSettings.getSymbologyCode128Enabled(),
                eventSettings.getSymbologyDatamatrixEnabled(), eventSettings.getSymbologyAztecEnabled(),
                eventSettings.getSymbologyPDF417Enabled(), eventSettings.getSymbologyQREnabled());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityNavigator.REQUEST_CODE_SCAN) {
            byte[] result = data != null ? data.getByteArrayExtra("result") : null;
            if (resultCode == RESULT_OK && result != null && verifyScanningPermitted()) {
                processScanData(decodeScan(result));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Same decoding as the lead pages: decrypt when the show sets an encrypt char, otherwise UTF-8
     * or Windows-1252 by the badge encoding setting.
     */
    private String decodeScan(byte[] data) {
        if (eventSettings.getEncryptChar() > 0) {
            return MiscUtils.decryptLeadData(data, eventSettings.getEncryptionKey(), eventSettings.getEncryptChar(),
                    eventSettings.getPaddingChar(), eventSettings.getBadgeEncoding());
        } else if (eventSettings.getBadgeEncoding() == EventSettings.BADGE_ENCODING_UTF8) {
            return new String(data, Charset.forName("UTF-8"));
        }
        return new String(MiscUtils.convertWindows1252ToUTF8(data));
    }

    /**
     * Logs the scan and returns its badge id, cut to MAX_SCAN_CODE_LENGTH; empty when there is none.
     */
    protected String badgeIdFromScanData(String scanData) {
        LoggerFactory.obtainLogger(getTag()).appendLog(this, "Scanned Badge Data: " + scanData);
        String badgeId = MiscUtils.trimLeadingZeros(MiscUtils.leadIDFromScanData(scanData, eventSettings.getDelimiter(),
                eventSettings.getIdField(), eventSettings.getStartChar(), eventSettings.getEndChar(),
                eventSettings.getIgnoreChars(), eventSettings.getIdNumericOnly(), dataBaseManager));
        if (badgeId.length() > MAX_SCAN_CODE_LENGTH) {
            badgeId = badgeId.substring(0, MAX_SCAN_CODE_LENGTH);
        }
        return badgeId;
    }

    /**
     * A field's badge slot is a 1-based index into the split barcode; 0 means not on the badge.
     */
    protected Map<String, String> getBadgeFields(String barcodeData) {
        String[] fieldParts = MiscUtils.fieldsFromScanData(barcodeData, eventSettings.getDelimiter(),
                eventSettings.getStartChar(), eventSettings.getEndChar(), eventSettings.getIgnoreChars());
        Map<String, String> badgeData = new HashMap<String, String>();
        for (Field field : dataBaseManager.getAllFields()) {
            int badgeSlot = field.getBadgeField();
            if (badgeSlot > 0) {
                badgeData.put(field.getColumnName(), badgeSlot <= fieldParts.length ? fieldParts[badgeSlot - 1] : "");
            }
        }
        return badgeData;
    }
}
