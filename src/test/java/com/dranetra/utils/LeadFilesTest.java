/*
 * Tests the two lead CSV files that MiscUtils writes into the app log directory, over a show
 * database downloaded from the TestServer rule. Setup sets the device zone to Tokyo, activates the
 * show's code for a test device, imports its database and attaches a DataBaseManager to it. lead
 * builds Lead objects from that manager's view fields, so setup has to run first. The leads file
 * is dated in the zone passed to it, while the lead log follows the device zone, so the two tests
 * expect different clock times for the same scans.
 */
package com.dranetra.utils;

import android.app.Activity;

import com.dranetra.ETApplication;
import com.dranetra.TestServer;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Event;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.network.NetworkClient;
import com.dranetra.tasks.GetDataBaseTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The lead CSV files, over the database of the seed show "Spring Tech Expo" from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeadFilesTest {
    private static final String DEVICE = "Aleadfiles1";
    private static final String TAIL = "\"Notes\",\"Qualifiers\",\"Surveys\",\"Documents\",\"Tote Bags\"";

    @Rule
    public TestServer server = new TestServer();

    /**
     * Saved before setup changes it and restored after each test, because the default zone is
     * JVM-wide.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private Activity activity;
    private Event show;
    private DataBaseManager dbm;

    @Before
    public void downloadShowDatabase() throws Exception {
        // Tokyo differs from the show's Montreal zone, so a time in the device zone can be told
        // apart from one in the show zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        show = NetworkClient.activateEvent(activity, DEVICE, "a1b2c3d4");
        // The size listener callbacks do nothing; the test only needs the downloaded database
        // file.
        NetworkClient.importDataBase(activity, DEVICE, show.getToken(), 0, new GetDataBaseTask.OnDownloadSizeListener() {
            public void onUpdateSize(int size) {
            }

            public void onUpdateMaxSize(int size) {
            }

            public void onUpdateMessage(String message) {
            }
        }, new GetDataBaseTask(null, null, show.getKey(), null, 0, false, false));
        dbm = new DataBaseManager();
        // Attaches the downloaded temp database file for the show's token, opened with the show's
        // key.
        dbm.attach(activity, IOUtils.getTempDbFile(activity, show.getToken()), show.getKey());
    }

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** BaseActivity e-mails the file at Log/ValidateFileName("Leads_<show>.csv"), dated in the show's zone. */
    @Test
    public void leadsFileHoldsEveryLeadWhereItIsEmailed() throws Exception {
        dbm.saveLead(lead("100001", "Ann", "Northwind, \"East\"", "2024-07-01T14:05:09Z"));
        dbm.saveLead(lead("100002", "Bob", "Contoso", "2024-07-01T15:00:00Z"));

        // The slash in the show name becomes an underscore in the file name while the space stays;
        // the company's embedded quotes are doubled, and fields holding commas stay inside their
        // quotes.
        assertTrue(MiscUtils.LeadsFileCreate(activity, "Spring/Tech Expo", dbm, new Registration(dbm), "America/Montreal"));
        // Scan dates are in the show zone passed above: 14:05:09Z is 10:05:09 AM and 15:00:00Z is
        // 11:00:00 AM at UTC-4.
        assertEquals(Arrays.asList(
                "\"Scan Code\",\"Scan Date\",\"BadgeID\",\"FirstName\",\"LastName\",\"Company\",\"Title\",\"Email\","
                        + "\"Phone\",\"City\"," + TAIL,
                "\"100001\",\"07/01/2024 10:05:09 AM\",\"100001\",\"Ann\",\"Lee\",\"Northwind, \"\"East\"\"\",\"CTO\","
                        + "\"ann@example.com\",\"514-555-0101\",\"Montreal\",\"Call, Tuesday\",\"\",\"\",\"\",\"\"",
                "\"100002\",\"07/01/2024 11:00:00 AM\",\"100002\",\"Bob\",\"Lee\",\"Contoso\",\"CTO\","
                        + "\"ann@example.com\",\"514-555-0101\",\"Montreal\",\"Call, Tuesday\",\"\",\"\",\"\",\"\""),
                lines(new File(IOUtils.getAppLogDirectory(activity), "Leads_Spring_Tech Expo.csv")));

        // For a consignment exhibitor the header stops after LastName and goes straight to the
        // trailing columns.
        assertTrue(MiscUtils.LeadsFileCreate(activity, "Spring Tech Expo", dbm, consignmentExhibitor(), "America/Montreal"));
        assertEquals("\"Scan Code\",\"Scan Date\",\"BadgeID\",\"FirstName\",\"LastName\"," + TAIL,
                lines(new File(IOUtils.getAppLogDirectory(activity), "Leads_Spring Tech Expo.csv")).get(0));
    }

    /** The debug upload attaches Log/Leads_Log_<show>.csv: one header, then a row per saved lead. */
    @Test
    public void leadLogGetsARowPerSaveUnderOneHeader() throws Exception {
        AdditionalDataBaseHelper helper = ((ETApplication) activity.getApplication()).getAdditionalDataBaseHelper();
        helper.saveEvent(show);
        helper.saveDeviceNickname("Booth 12", show.getToken());
        // These static setters set shared MiscUtils values before the appends; the device id set
        // here shows up in each row, next to the nickname saved above.
        MiscUtils.SetEventName("Spring Tech Expo");
        MiscUtils.SetEventToken(show.getToken());
        MiscUtils.SetDeviceID(DEVICE);
        MiscUtils.SetConsignmentExhibitor(false);

        MiscUtils.LeadLogAppend(lead("100001", "Ann", "Northwind", "2024-07-01T14:05:09Z"), activity, helper);
        MiscUtils.LeadLogAppend(lead("100002", "Bob", "Contoso", "2024-07-01T15:00:00Z"), activity, helper);

        List<String> lines = lines(new File(IOUtils.getAppLogDirectory(activity), "Leads_Log_Spring Tech Expo.csv"));
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("\"Saved\",\"Device ID\",\"Device Nickname\",\"Scan Code\","));
        // Dated in the device zone: 14:05:09Z is 11:05:09 PM in Tokyo, and 15:00:00Z rolls over to
        // midnight of the next day.
        assertTrue(lines.get(1), lines.get(1).contains("\",\"" + DEVICE + "\",\"Booth 12\",\"100001\",\"07/01/2024 11:05:09 PM\","));
        assertTrue(lines.get(2), lines.get(2).contains("\",\"" + DEVICE + "\",\"Booth 12\",\"100002\",\"07/02/2024 12:00:00 AM\","));
    }

    private Lead lead(String badge, String firstName, String company, String scanned) {
        Map<String, String> fields = new HashMap<String, String>();
        String[] values = {"BadgeID", badge, "FirstName", firstName, "LastName", "Lee", "Company", company, "Title", "CTO",
                "Email", "ann@example.com", "Phone", "514-555-0101", "City", "Montreal"};
        for (int i = 0; i < values.length; i += 2) {
            fields.put(values[i], values[i + 1]);
        }
        // Needs dbm attached, because the view field lists come from the downloaded database.
        Lead lead = new Lead(badge, fields, dbm.getBaseViewFields(), dbm.getExtendedViewFields());
        lead.setScanTimeStamp(Instant.parse(scanned).toEpochMilli());
        // The note holds a comma, so it appears in the CSV as one quoted field.
        lead.setNote("Call, Tuesday");
        return lead;
    }

    private Registration consignmentExhibitor() {
        // Only getRegistrationInfo is overridden, returning consignment_exhibitor as 1, so the
        // Registration treats this show as consignment.
        return new Registration(new DataBaseManager() {
            @Override
            public Map<String, String> getRegistrationInfo() {
                Map<String, String> info = new HashMap<String, String>();
                info.put("consignment_exhibitor", "1");
                return info;
            }
        });
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }
}
