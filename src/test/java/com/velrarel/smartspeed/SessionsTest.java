/*
 * Covers the drill catalogue, recording a session into temporary files, merging and uploading
 * them, and reading sessions back, plus battery tests and combines. A session starts with
 * setCurrentSessionWithName, which sets _Current_sessionIndex. Each row sent afterwards lands in
 * _TEMPORARY as a file named by that index plus a suffix, and tempRow reads such a file as a
 * DataRow. mergeAndUpload moves the data into CURRENT_ folders and sends it in the background, so
 * the tests wait on the uploaded helper and the server's event store.
 */
package com.velrarel.smartspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.velrarel.smartspeed.host.StartExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The drill catalogue, recording, merging, uploading and reviewing sessions, battery tests and combines. */
public class SessionsTest extends StandInTestBase {

    private String startSession(String type, int gates, String combinedName) throws Exception {
        // The long overload also sets the device, unit and combine fields; the index it assigns is
        // returned as text because the temporary file names begin with it.
        storage.setCurrentSessionWithName("Morning " + type, gates, type, "Standard", 0, "CTRL-7", "Blue", "1004",
                gates, "Kilogram", "live-1", "Pixel", "14", "Android", "1.0.0", "Perth", "WA", "AU",
                "Normal", "11", "0x1234", "Centimetre", combinedName, "1000");
        return storage._Current_sessionIndex.get().toString();
    }

    private List<String> temporary() {
        return Arrays.asList(names(new File(Storage.homePath(), "_TEMPORARY")));
    }

    private DataRow tempRow(String name) throws Exception {
        return DataRow.parseFrom(Files.readAllBytes(new File(new File(Storage.homePath(), "_TEMPORARY"), name).toPath()));
    }

    private boolean uploaded(String type) {
        File folder = current(type);
        // A folder counts as uploaded only when it exists, holds a name containing _UL_, and has
        // no name starting with an underscore.
        return folder.exists() && Arrays.stream(folder.list()).anyMatch(name -> name.contains("_UL_"))
                && Arrays.stream(folder.list()).noneMatch(name -> name.startsWith("_"));
    }

    @Test
    public void theDrillCatalogueListsWhatWasDownloaded() throws Exception {
        signInAndDownload();
        List<List<String>> tapes = storage.getPacingTapes();
        List<String> tempo200 = tapes.stream().filter(t -> t.get(0).equals("Tempo 200")).findFirst().get();
        assertEquals(List.of("Tempo 200", "2", "2"), tempo200.subList(0, 3));
        assertTrue(tempo200.containsAll(List.of("Blue", "200", "30.0")));
        assertEquals(0, storage.getDataEntries().size());

        // Columns depend on form name and gate count. Three gates give Split 1, Split 2, Total and
        // Tag, while a 4-gate cut includes Split 3. The jumping test has Trial fourth, and FVP
        // Sprint starts with Height, Mass, Trial.
        assertEquals(List.of("Split 1", "Split 2", "Total", "Tag"),
                storage.getColumnsArrayWithProDrillFormName("3-gate one-way", 3, true).subList(0, 4));
        assertTrue(storage.getColumnsArrayWithProDrillFormName("4-gate cut", 4, true).contains("Split 3"));
        assertEquals("Trial", storage.getColumnsArrayWithProDrillFormName("Jumping test", 4, true).get(3));
        assertEquals(List.of("Height", "Mass", "Trial"), storage.getColumnsArrayWithProDrillFormName("FVP Sprint", 4, true).subList(0, 3));
    }

    @Test
    public void aOneWaySessionIsRecordedMergedUploadedAndReviewed() throws Exception {
        signInAndDownload();
        String index = startSession("One-way", 3, "");
        storage.updateConnectedDevice("SmartHub 2");
        // The [SID] placeholder in the message is replaced by the current session index, as the
        // expected string shows.
        assertEquals("[ENV,01,{G0012340" + index + "^x", storage.fillSCParametersWithMessage("[ENV,01,{G0012340[SID]^x"));
        storage.setHardwaresInfo("h,G1,1,2,3,Gate,4.1,x,h,G2,1,2,3,Gate,4.0,x");
        storage.setUserOptionsRow("U,0,Beep,On,Volume,5");
        storage.updateProtocolOptionsLogWithProtocolOptions(new JSONObject().put("Start delay", "3"));
        storage.setResultsRow("r,1,11,Alex,Smith,1,1.50,1.40,1.50,2.90,2.90,10,20,24.0,25.7,Valid");
        storage.setResultsRow("r,2,12,Jo,Brown,1,1.60,1.50,1.60,3.10,3.10,10,20,22.5,24.0,Valid");
        storage.setInSessionBattRow("b,G1,4.1");
        storage.setInSessionClockRow("c,G1,123");
        // The session gets a _SESSION file. The hardware string with two gate entries gives _H0
        // and _H1, and the two result rows give _D0 and _D1.
        for (String part : List.of("_SESSION", "_H0", "_H1", "_U0", "_D0", "_D1", "_A0", "_L0")) {
            assertTrue(part, temporary().contains(index + part));
        }
        assertEquals("Smith", storage.getValueWithDataRowWithKey(tempRow(index + "_D0"), "Family name"));
        assertEquals("1.40", storage.getValueWithDataRowWithKey(tempRow(index + "_D0"), "Split 2"));

        storage.mergeAndUpload();
        // mergeAndUpload returns before the uploads finish. The test waits until the session,
        // usage log and protocol options log folders all count as uploaded, then expects one
        // server event for each; the three-gate session is stored under "3-gate one-way".
        StartExample.waitFor(() -> uploaded("Sessions") && uploaded("UsageLog") && uploaded("ProtocolOptionsLog"));
        assertTrue(uploaded("Sessions") && uploaded("UsageLog") && uploaded("ProtocolOptionsLog"));
        assertEquals(1, server.events("3-gate one-way").size());
        assertEquals(1, server.events("Usage Log").size());
        assertEquals(1, server.events("Protocol Options Log").size());

        Map<String, String> session = storage.getSessionNames().get(0);
        assertEquals("Morning One-way", session.get("Name"));
        assertEquals("1", session.get("uploadStatus"));
        // Sessions are looked up by name, start date and start time joined by commas after the
        // command word.
        String key = session.get("Name") + "," + session.get("startDate") + "," + session.get("startTime");
        List<String> rows = storage.getSession("getSession," + key);
        assertTrue(rows.containsAll(List.of("Alex", "Smith", "Jo", "Brown", "2.90")));
        assertTrue(storage.getSessionForPro("getSessionForPro," + key).containsAll(List.of("Alex", "Jo", "3.10")));
    }

    @Test
    public void proDrillRowsLandInTheirTemporaryFiles() throws Exception {
        signIn();
        String index = startSession("Jumping test", 1, "Spring combine");
        // With false, the Pro row goes into the session's _D0 file; with true, the data-entry row
        // goes under _Current_dataEntryIndex instead.
        storage.setResultsRowForPro("r,1,11,Alex,Smith,72.9,0,72,1,1,0.20,0.50,30,2.5,1.2,3000,41,20,100,0.7,Valid,0", false);
        assertEquals("72", storage.getValueWithDataRowWithKey(tempRow(index + "_D0"), "Mass"));
        assertEquals("30", storage.getValueWithDataRowWithKey(tempRow(index + "_D0"), "Height"));

        String entries = storage._Current_dataEntryIndex.get().toString();
        storage.setResultsRowForPro("r,1,11,Alex,Smith,Sit and reach,Number,25,Valid", true);
        assertEquals("25", storage.getValueWithDataRowWithKey(tempRow(entries + "_D0"), "Entry value"));

        index = startSession("Data entry", 1, "");
        storage.setResultsRowForPro("r,1,11,Alex,Smith,Sit and reach,Number,25,Valid", false);
        // The 'D' argument selects the D files; a modify string with only four fields returns
        // false.
        assertTrue(storage.modifyStoredDataEntryWithInfo("m,1,Alex,Smith,Sit and reach,Number,27,Checked", 'D'));
        assertEquals("27", storage.getValueWithDataRowWithKey(tempRow(index + "_D0"), "Entry value"));
        assertFalse(storage.modifyStoredDataEntryWithInfo("m,1,Alex,Smith", 'D'));

        // a two-gate cut row whose tag is empty
        index = startSession("Cut", 2, "");
        // The trailing empty field is the tag; the row is still stored with Total 1.85.
        storage.setResultsRowForPro("r,1,11,Alex,Smith,1,Left,1.85,", false);
        assertEquals("1.85", storage.getValueWithDataRowWithKey(tempRow(index + "_D0"), "Total"));

        index = startSession("FVP Sprint", 2, "");
        // The FVP row lands in a _P file read by column names such as Pmax, and the CSV row in
        // _V0.
        storage.setFvpRow("f,1,Alex Smith,1,600,8.5,9.1,-0.9,1400,20,-8,45,1.2,9.0,ok,11");
        storage.setFvpCsvRow("t,0.0,0.1");
        assertEquals("1400", storage.getValueWithDataRowWithKey(tempRow(index + "_P0"), "Pmax"));
        assertTrue(temporary().contains(index + "_V0"));
    }

    @Test
    public void theBasicSessionGroupsRowsByAthleteAndTrial() throws Exception {
        signIn();
        storage.setCurrentSessionWithName("Quick", 2, "One-way", "Standard", 0, "CTRL-7", "Blue", "1004");
        String index = storage._Current_sessionIndex.get().toString();
        storage.setResultsRow("r,1,11,Alex,Smith,1,1.50");
        storage.setResultsRow("r,2,12,Jo,Brown,1,1.60");
        storage.setResultsRow("r,3,11,Alex,Smith,2,1.45");
        // The source letter D and target letter S are grouped by given name, family name and
        // trial. Three rows give three groups (Alex trial 1, Jo trial 1, Alex trial 2), hence _S0
        // to _S2 and no _S3.
        assertTrue(storage.mergeTemporarySubsessionsWithIndex(index, 'D', 'S', "Given name", "Family name", "Trial", false));
        assertTrue(temporary().containsAll(List.of(index + "_S0", index + "_S1", index + "_S2")));
        assertFalse(temporary().contains(index + "_S3"));
    }

    @Test
    public void aBatteryTestIsMergedIntoOneEventAndUploaded() throws Exception {
        signIn();
        // Fields after the command word are read as name and value pairs, and Name comes back
        // later as "Test 1"; a lone name is refused.
        assertFalse(storage.setCurrentBatteryTest("setCurrentBatteryTest,Name"));
        assertTrue(storage.setCurrentBatteryTest("setCurrentBatteryTest,Name,Test 1,Team,Blue"));
        storage.setBatteryTestHardwareInfo("b,G1,S1,F1,N1,R1,Gate,4.1");
        storage.setBatteryTestRow("1,4.1,4.0");
        storage.setClockTestRow("1,100,101");
        storage.setBatteryTestFeedback("All good");

        storage.mergeAndUpload();
        // The battery test is merged into one event, so its folder holds one file. It goes to its
        // own endpoint, never to the session tests endpoint, and the Battery value comes back with
        // a V suffix.
        StartExample.waitFor(() -> uploaded("Battery test") && server.count("POST /app/smartspeedapp/batterytest") == 1);
        assertTrue(uploaded("Battery test"));
        assertEquals(1, current("Battery test").list().length);
        assertTrue(server.requests.contains("POST /app/smartspeedapp/batterytest"));
        OutgoingEvent test = server.events("Battery test").get(0);
        assertEquals("Test 1", storage.getValueWithEventWithKey(test, "Name"));
        assertEquals("4.1V", storage.getValueWithEventWithKey(test, "Battery"));
        assertFalse(server.requests.contains("POST /app/smartspeedapp/tests"));
    }

    @Test
    public void combinesAreCreatedAndDownloaded() throws Exception {
        storage.SetValdUserIdentification(StartExample.coach(558), StartExample.TOKEN);
        storage.initUserLogin();
        // A name, team and two stations give code 0, and no stations gives 1; stations are read
        // back joined by newlines with a trailing newline.
        assertEquals(0, storage.createCombine("createCombine,Autumn combine,Blue,Sprint,Jump").getCodeReturn());
        assertEquals(1, storage.createCombine("createCombine,Bad,Blue").getCodeReturn());
        StartExample.waitFor(() -> server.events("My combines").size() == 2);
        assertEquals(2, server.events("My combines").size());
        Map<String, String> combine = storage.getCombines().get(0);
        assertEquals("Autumn combine", combine.get("Name"));
        assertEquals("Sprint\nJump\n", combine.get("Stations"));

        // downloadCombines returns true before the files arrive, so the test waits until
        // CURRENT_Combines holds two files.
        assertTrue(storage.downloadCombines());
        StartExample.waitFor(() -> current("Combines").list().length == 2);
        assertEquals(2, storage.getCombines().size());
    }
}
