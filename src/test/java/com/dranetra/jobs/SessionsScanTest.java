/*
 * Runs attendee check-in and check-out at a sessions door, with the TestServer rule as the
 * backend. Badges come from the scan buttons through App.scan, or from NFC tags delivered to
 * onNewIntent with a proxy tag service that answers reads from a byte array. Each accepted scan is
 * checked three ways: the page's status text, a LEAD row whose _note joins sync state, direction,
 * room, session and a number with "^", and a "badge direction" row in the server's scans table.
 * Prompts open SessionsValidatePromptActivity, and App.returnResult hands the tapped button's
 * result back to the page before the next check.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.SessionsValidatePromptActivity;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.RocSettings;
import com.dranetra.utils.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionsScanTest {
    /**
     * Badge texts are id|first name|last name|company, and the status line shows first and last
     * name.
     */
    private static final String ANN = "100001|Ann|Lee|Northwind";
    private static final String BOB = "100002|Bob|Stone|Contoso";

    @Rule
    public TestServer server = new TestServer();

    /** H1: a badge from the scanner and one from an NFC tag are sent IN and kept as LEAD rows. */
    @Test
    public void scannerAndNfcTagScanAttendeesIn() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        App.scan(page, R.id.sessions_page_scan_in_btn, ANN);
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Ann Lee"));
        tapNfcTag(page, BOB);
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Bob Stone"));

        List<String> notes = notes(page);
        assertEquals(2, notes.size());
        // The last field shown is 1 for Ann and 2 for Bob, rising with each scan IN.
        assertTrue(notes.get(0), notes.get(0).startsWith("SYNCED^IN^Hall A^Opening keynote^1^"));
        assertTrue(notes.get(1), notes.get(1).startsWith("SYNCED^IN^Hall A^Opening keynote^2^"));
        assertEquals(Arrays.asList("100001 IN", "100002 IN"), serverScans());
        // Two people of a capacity of 50 gives 2 / 50 = 4%.
        assertEquals("Current Occupancy: 2 / 50 (4%)", App.text(page, R.id.sessions_page_occupancy_text));
        assertTrue(App.text(page, R.id.sessions_page_session_text).startsWith("Opening keynote\n"));
    }

    /**
     * H1: an Ultralight badge is read from its data pages (4 on) and a MIFARE Classic 4K one from the
     * blocks of all its sectors; an empty NDEF tag is reported as a failed read.
     */
    @Test
    public void ultralightAndClassic4kTagsScanInAndEmptyTagIsReported() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        // With 4 bytes per page, a READ of page 4 starts at 4 × 4 = 16, where BOB is copied.
        byte[] ultralight = new byte[64];
        System.arraycopy(BOB.getBytes(StandardCharsets.US_ASCII), 0, ultralight, 16, BOB.length());
        tapNfcTag(page, TagTechnology.MIFARE_ULTRALIGHT, (short) 0, ultralight, 4);
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Bob Stone"));
        // With 16 bytes per block, ANN at byte 16 sits in block 1 of the 4,096-byte memory.
        byte[] classic4k = new byte[4096];
        System.arraycopy(ANN.getBytes(StandardCharsets.US_ASCII), 0, classic4k, 16, ANN.length());
        tapNfcTag(page, TagTechnology.MIFARE_CLASSIC, (short) 0x18, classic4k, 16);
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Ann Lee"));
        assertEquals(Arrays.asList("100002 IN", "100001 IN"), serverScans());

        // A null badge gives a tag with no NDEF message; after the failure toast, the count of
        // stored rows is still 2.
        tapNfcTag(page, null);
        App.waitFor(() -> page.getString(R.string.toast_nfc_tag_read_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, notes(page).size());
    }

    /** H2: a second IN scan of the same badge opens the prompt; In confirms it and the page keeps it. */
    @Test
    public void duplicateEntryIsConfirmedOnThePrompt() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        App.scan(page, R.id.sessions_page_scan_in_btn, ANN);
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Ann Lee"));
        App.scan(page, R.id.sessions_page_scan_in_btn, ANN);
        SessionsValidatePromptActivity prompt = prompt(page);
        assertEquals("Duplicate entry scan.\nPlease confirm", App.text(prompt, R.id.sessions_validate_prompt_message_text));
        assertEquals("Ann Lee", App.text(prompt, R.id.sessions_validate_prompt_attendee_text));

        App.click(prompt, R.id.sessions_validate_prompt_in_btn);
        App.returnResult(page, prompt);
        List<String> notes = notes(page);
        assertEquals(2, notes.size());
        // After In on the prompt, a second LEAD row is stored, and the server receives a second IN
        // for 100001.
        assertTrue(notes.get(1), notes.get(1).startsWith("SYNCED^IN^Hall A^"));
        assertEquals(Arrays.asList("100001 IN", "100001 IN"), serverScans());
    }

    /** H1 rule: a badge the show does not know is reported and neither stored nor counted. */
    @Test
    public void unknownBadgeIsReportedAndNotStored() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        // Badge 999999 is not in the show's data, so the status names it and nothing is kept.
        App.scan(page, R.id.sessions_page_scan_in_btn, "999999|Nobody");
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("Scan failed: Badge 999999 not found"));
        assertEquals(Collections.emptyList(), notes(page));
        assertEquals(Collections.emptyList(), serverScans());
    }

    /**
     * H2 rules: exit before entry cancelled stores nothing; with access control on, a full room let
     * in is an override, and with it off a scan into the full room is stored with no prompt. Scan
     * out on a duplicate prompt sends OUT, with temperature checks on and in a full room too.
     */
    @Test
    public void exitBeforeEntryAndFullRoomArePrompted() {
        SessionsPageActivity hall = App.joinShow("a1b2c3d4", "Door 1");
        SessionsDatabase db = new SessionsDatabase(hall, IOUtils.getSessionsDbFile(hall, 1001));
        RocSettings settings = db.GetSettings();
        // The door is moved to room 2, Workshop Room, with access control on, and a new page is
        // started so it reads these settings.
        settings.setRoomId(2);
        settings.setRoomName("Workshop Room");
        settings.addScanMode(RocSettings.SCAN_MODE_ACCESS_CONTROL);
        db.UpdateSettings(settings);
        ActivityNavigator.gotoSessionsPageActivity(hall, App.token(hall), false);
        SessionsPageActivity page = App.next(hall);

        // This OUT comes before any IN for Ann.
        App.scan(page, R.id.sessions_page_scan_out_btn, ANN);
        SessionsValidatePromptActivity prompt = prompt(page);
        assertEquals("Exit scan prior to entry scan.\nPlease confirm", App.text(prompt, R.id.sessions_validate_prompt_message_text));
        App.click(prompt, R.id.sessions_validate_prompt_cancel_btn);
        App.returnResult(page, prompt);
        assertEquals("Scan cancelled.", App.text(page, R.id.sessions_page_status_text));
        assertEquals(Collections.emptyList(), notes(page));
        assertEquals(Collections.emptyList(), serverScans());

        // After Ann and Bob are in, the room is expected to be full, so the third badge gets the
        // full-room prompt.
        for (String badge : new String[]{ANN, BOB}) {
            App.scan(page, R.id.sessions_page_scan_in_btn, badge);
            // split takes a regex, so "\\|" matches a literal bar; for ANN, element 1 is "Ann".
            // The lambda may use badge because the loop variable is effectively final.
            App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).startsWith("IN: "
                    + badge.split("\\|")[1]));
        }
        App.scan(page, R.id.sessions_page_scan_in_btn, "100003|Cara|Diaz|Fabrikam");
        prompt = prompt(page);
        assertEquals("The room is currently full.\nPlease confirm.", App.text(prompt, R.id.sessions_validate_prompt_message_text));
        App.click(prompt, R.id.sessions_validate_prompt_in_btn);
        App.returnResult(page, prompt);
        List<String> notes = notes(page);
        // Letting Cara in stores IN OVR with an empty session field, and the number is 3.
        assertTrue(notes.get(2), notes.get(2).startsWith("SYNCED^IN OVR^Workshop Room^^3^"));

        settings.removeScanMode(RocSettings.SCAN_MODE_ACCESS_CONTROL);
        db.UpdateSettings(settings);
        // A new page built from the same intent reads the settings just changed.
        SessionsPageActivity open = App.start(SessionsPageActivity.class, page.getIntent());
        App.scan(open, R.id.sessions_page_scan_in_btn, "100004|David|Chen|Adatum");
        App.waitFor(() -> App.text(open, R.id.sessions_page_status_text).equals("IN: David Chen"));
        // No prompt was started although the room already holds three people.
        assertNull(shadowOf(open).getNextStartedActivity());
        notes = notes(page);
        assertTrue(notes.get(3), notes.get(3).startsWith("SYNCED^IN^Workshop Room^^4^"));

        settings.addScanMode(RocSettings.SCAN_MODE_TEMPERATURE);
        db.UpdateSettings(settings);
        // Each duplicate scan is answered with Scan out, first with temperature mode on and then
        // with access control on as well; the last two server rows must be OUT for Ann and then
        // Bob.
        scanOutOnDuplicatePrompt(App.start(SessionsPageActivity.class, page.getIntent()), ANN);
        settings.addScanMode(RocSettings.SCAN_MODE_ACCESS_CONTROL);
        db.UpdateSettings(settings);
        scanOutOnDuplicatePrompt(App.start(SessionsPageActivity.class, page.getIntent()), BOB);
        List<String> scans = serverScans();
        assertEquals(Arrays.asList("100001 OUT", "100002 OUT"), scans.subList(scans.size() - 2, scans.size()));
    }

    /** A test exhibitor scans up to 10 leads: the eleventh badge is refused with its warning and not stored. */
    @Test
    public void testExhibitorIsRefusedTheEleventhScan() {
        // Adds attendees 200004 to 200011 to the data for 1002; the scans below also use 200001 to
        // 200003, which these inserts do not add.
        for (int i = 4; i <= 11; i++) {
            server.execute("INSERT INTO attendees VALUES (1002, ?, ?, NULL)", String.valueOf(200000 + i),
                    "{\"FirstName\": \"Guest\", \"LastName\": \"" + i + "\"}");
        }
        SessionsPageActivity page = App.joinShow("c3d4e5f6", "Door 1");
        for (int i = 1; i <= 10; i++) {
            // A copy of i is needed because the lambda may only use effectively final locals; each
            // wait ends when the i-th row exists.
            int scans = i;
            App.scan(page, R.id.sessions_page_scan_in_btn, (200000 + i) + "|Guest|" + i);
            App.waitFor(() -> notes(page).size() == scans);
        }

        App.scan(page, R.id.sessions_page_scan_in_btn, "200011|Guest|11");
        // The eleventh scan leaves 10 rows both locally and on the server.
        assertEquals(page.getString(R.string.alert_msg_test_exhibitor_scanning_expired), App.message(App.dialog()));
        assertEquals(10, notes(page).size());
        assertEquals(10, server.queryLong("SELECT COUNT(*) FROM scans"));
    }

    /** H3: a scan made offline is kept UNSYNCED and re-sent by the next poll once online. */
    @Test
    public void scanMadeOfflineIsResentWhenOnline() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        App.waitFor(() -> App.text(page, R.id.sessions_page_occupancy_text).startsWith("Current Occupancy: 0 / 50"));
        ConnectivityManager connectivity = page.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be put back later; a null active network makes the
        // device look offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        App.scan(page, R.id.sessions_page_scan_in_btn, ANN);
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Ann Lee (not synced)"));
        assertEquals("Unsynced scans: 1", App.text(page, R.id.sessions_page_unsynced_text));
        assertTrue(notes(page).get(0).startsWith("UNSYNCED^IN^Hall A^"));
        assertEquals(Collections.emptyList(), serverScans());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // idleFor moves the main looper's clock on by a minute, running any delayed task due
        // within it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        App.waitFor(() -> notes(page).get(0).startsWith("SYNCED^IN^Hall A^"));
        assertEquals(Arrays.asList("100001 IN"), serverScans());
    }

    /** Scans a badge already in the room IN again and takes Scan out on the duplicate prompt. */
    private static void scanOutOnDuplicatePrompt(SessionsPageActivity page, String badge) {
        // The badge must already be IN, so the IN scan raises the duplicate prompt rather than
        // being stored.
        App.scan(page, R.id.sessions_page_scan_in_btn, badge);
        SessionsValidatePromptActivity prompt = prompt(page);
        assertEquals("Duplicate entry scan.\nPlease confirm", App.text(prompt, R.id.sessions_validate_prompt_message_text));
        App.click(prompt, R.id.sessions_validate_prompt_out_btn);
        App.returnResult(page, prompt);
    }

    /** Delivers an NDEF text tag the way the foreground dispatch does, through onNewIntent; null gives an empty tag. */
    private static void tapNfcTag(Activity page, String badge) {
        Bundle ndef = new Bundle();
        // Without EXTRA_NDEF_MSG the Ndef extras hold no message, which gives the empty tag.
        if (badge != null) {
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", badge)));
        }
        // The remaining extras are the ones an Ndef tech reads for maximum size, card state and
        // type: 256 bytes, read-only, type 2.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tapNfcTag(page, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, null, 0);
    }

    /** Delivers a MIFARE tag (NFC-A SAK sak) whose READ of page or block n gives the 16 bytes at n * unit of memory. */
    private static void tapNfcTag(Activity page, int tech, short sak, byte[] memory, int unit) {
        Bundle nfcA = new Bundle();
        // The SAK comes from the caller, and the ATQA is the same for every tag built here.
        nfcA.putShort(NfcA.EXTRA_SAK, sak);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        // The tech and extras arrays line up index by index, so the second tech gets an empty
        // bundle.
        tapNfcTag(page, new int[]{TagTechnology.NFC_A, tech}, new Bundle[]{nfcA, new Bundle()}, memory, unit);
    }

    /**
     * The connected technology is set to the last entry of techs, so callers list the tech to be
     * read last.
     */
    private static void tapNfcTag(Activity page, int[] techs, Bundle[] extras, byte[] memory, int unit) {
        // transceive answers from memory using the command bytes in its second argument; boolean
        // methods answer true, int and long ones 0, and others null, because a null for a
        // primitive result would throw NullPointerException on unboxing.
        INfcTag reader = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getName().equals("transceive")
                        ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1], memory, unit))
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == long.class ? Long.valueOf(0) : null);
        Tag tag = new Tag(new byte[]{4, 1, 2, 3, 4, 5, 6}, techs, extras, 0, 0, reader);
        // Robolectric's connect() only flags the tech object; the device's also marks the tag connected to it.
        tag.setConnectedTechnology(techs[techs.length - 1]);
        // The tag reaches the page through onNewIntent as ACTION_TAG_DISCOVERED with the tag in
        // EXTRA_TAG.
        new Instrumentation().callActivityOnNewIntent(page,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        App.idle();
    }

    /** A READ (0x30) answers 16 bytes of memory; any other command, such as an authentication, succeeds with none. */
    private static byte[] answer(byte[] command, byte[] memory, int unit) {
        // & 0xff turns the signed byte into 0 to 255. A READ of page 4 with unit 4 gives 16 and
        // returns bytes 16 to 31. copyOfRange pads with zeros past the end, so Ultralight page 13
        // (52 to 67) gets 4 zero bytes, and a start past 64 would throw.
        int at = (command[1] & 0xff) * unit;
        return command[0] == 0x30 ? Arrays.copyOfRange(memory, at, at + 16) : new byte[0];
    }

    private static SessionsValidatePromptActivity prompt(Activity page) {
        // The wait ends once the page has queued the prompt activity.
        App.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        return App.next(page);
    }

    private static List<String> notes(Activity page) {
        // The rows are read from the database of the show whose token the page holds, in order of
        // insertion.
        return App.query(IOUtils.getDbFile(page, App.token(page)), "SELECT _note FROM LEAD ORDER BY _id");
    }

    private List<String> serverScans() {
        // Each row reads "badge direction", such as "100001 IN", in the server's id order.
        return server.query("SELECT badge || ' ' || direction FROM scans ORDER BY id");
    }
}
