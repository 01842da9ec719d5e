package com.velrarel.smartspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.velrarel.smartspeed.host.Device;
import com.velrarel.smartspeed.host.StartExample;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cordova.bluetooth.BluetoothWrapper;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Vald sign-in and resume, first-run setup, download, sync and sign-out against the stand-in. */
public class ValdSyncTest extends StandInTestBase {

    /**
     * Keeps the second space-separated word of each BluetoothWrapper log message that starts with
     * "uiUpdate ", in log order and with repeats, so "uiUpdate 36 ..." gives "36".
     */
    private List<String> uiFunctions() {
        return ShadowLog.getLogsForTag("BluetoothWrapper").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("uiUpdate ")).map(msg -> msg.split(" ")[1]).collect(Collectors.toList());
    }

    /**
     * Parses each file in the current Teams folder as an OutgoingEvent and returns the name of the
     * first whose Name value equals teamName, or null when none matches.
     */
    private String teamFile(String teamName) throws Exception {
        for (String name : names(current("Teams"))) {
            OutgoingEvent team = OutgoingEvent.parseFrom(Files.readAllBytes(new File(current("Teams"), name).toPath()));
            if (storage.getValueWithEventWithKey(team, "Name").equals(teamName)) {
                return name;
            }
        }
        return null;
    }

    @Test
    public void valdSignInResumesAndReadsRoles() throws Exception {
        // Coach 538 with the shared token signs in; the home folder name is that user's e-mail
        // without its '@'.
        storage.SetValdUserIdentification(StartExample.coach(538), StartExample.TOKEN);
        UserLoginReturn login = storage.checkUserLogin();
        assertEquals(0, login.getCodeReturn());
        assertEquals("coach@club.example", login.getUser().getUsername());
        assertEquals(new File(context.getFilesDir(), "coachclub.example"), Storage.homePath());
        assertEquals("PRO", storage.verifyGroupsAndRoles().getRole());

        // The token is accepted by the stand-in, which answers 401 to any other.
        storage.downloadRequired();
        // The wait lets the download write both team files before they are counted.
        StartExample.waitFor(() -> current("Teams").exists() && current("Teams").list().length == 2);
        assertEquals(2, current("Teams").list().length);

        // A second app on the same context reports code 1 until LoadExistingValdDetails reads the
        // saved details, after which user 42 is known; this order matters. Going offline then
        // turns the code into 7.
        StorageDrill restarted = Device.startApp(context);
        assertEquals(1, restarted.checkUserLogin().getCodeReturn());
        restarted.LoadExistingValdDetails();
        assertEquals(42, restarted.checkUserLogin().getUser().getUserId());
        restarted.SetOffline(true);
        assertEquals(7, restarted.checkUserLogin().getCodeReturn());

        // Coaches 535 and 558 give the PT role and combine access, so the role read follows
        // whichever user was identified last.
        storage.SetValdUserIdentification(StartExample.coach(535), StartExample.TOKEN);
        assertEquals("PT", storage.verifyGroupsAndRoles().getRole());
        storage.SetValdUserIdentification(StartExample.coach(558), StartExample.TOKEN);
        assertTrue(storage.verifyGroupsAndRoles().getAthlonCombineEnabled());
    }

    @Test
    public void firstRunSetsUpThePresetTeamAndDefaultOptions() throws Exception {
        signIn();
        // Signing in without a download leaves one preset team whose player count is the string
        // "40", and default options.
        List<Map<String, Object>> teams = storage.getTeams();
        assertEquals(1, teams.size());
        assertEquals("Preset team", teams.get(0).get("Name"));
        assertEquals("40", teams.get(0).get("playerCount"));
        Map<String, String> options = storage.getUserOptions();
        assertEquals("dd/MM/yyyy", options.get("Date_format"));
        assertEquals("DEFAULT_ID", options.get("Controller"));
    }

    @Test
    public void firstLoginDownloadsEverything() throws Exception {
        signInAndDownload();
        // After the download only the server's Blue and Red remain, so the preset team is gone;
        // the names are sorted so that their order does not matter.
        assertEquals(List.of("Blue", "Red"), storage.getTeams().stream().map(t -> (String) t.get("Name")).sorted().collect(Collectors.toList()));
        // The downloaded options replace the DEFAULT_ID controller.
        assertEquals("CTRL-7", storage.getUserOptions().get("Controller"));
        List<Map<String, String>> drills = storage.getDrillsSub();
        assertEquals(2, drills.size());
        Map<String, String> sprint = drills.stream().filter(d -> "30 m sprint".equals(d.get("Drill_name"))).findFirst().get();
        // The drill keeps its script as text, while its layout is a path to a downloaded file.
        assertEquals("one-way script", sprint.get("_Script"));
        assertTrue(new File(sprint.get("_Layout")).exists());
        assertEquals(2, storage.getPacingTapes().size());
        List<String> ui = uiFunctions();
        // Each of these UI updates must have been sent; 56 appears only in the combine-role
        // redownload below.
        for (String function : List.of("36", "37", "34", "40", "31")) {
            assertTrue(function, ui.contains(function));
        }
        assertFalse(ui.contains("56"));
    }

    @Test
    public void redownloadTakesCombinesForTheCombineRole() throws Exception {
        // Coach 558 has combine access, so the redownload also fetches combines and adds UI update
        // 56.
        storage.SetValdUserIdentification(StartExample.coach(558), StartExample.TOKEN);
        storage.initUserLogin();
        assertTrue(storage.redownloadData());
        assertTrue(uiFunctions().containsAll(List.of("34", "37", "56", "40", "31")));
        StartExample.waitFor(() -> current("Combines").exists() && current("Teams").list().length == 2);
        assertEquals("Spring combine", storage.getCombines().get(0).get("Name"));
        assertEquals(2, storage.getTeams().size());
    }

    @Test
    public void syncUploadsEditedTeamsAndThenTakesTheServersTeams() throws Exception {
        signInAndDownload();
        String blue = teamFile("Blue");
        // Adding a player returns code 10 and creates an underscore-prefixed copy of Blue's file;
        // the home-state pass below ends with the plain name again.
        assertEquals(10, storage.addPlayer("addPlayer,Blue,Ann,Lee,A17,Female,01/02/2003,62,171,0,x").getCodeReturn());
        assertTrue(new File(current("Teams"), "_" + blue).exists());

        // In the session state the timer pass leaves the edited file in place; only after the
        // switch to home does it upload.
        BluetoothWrapper.uiState = "session";
        storage.activateSyncTimerTask(true);
        storage._syncTimerTask.run();
        assertTrue(new File(current("Teams"), "_" + blue).exists());

        BluetoothWrapper.uiState = "home";
        storage._syncTimerTask.run();
        assertTrue(new File(current("Teams"), blue).exists());
        // Once the edited team is uploaded, the server's Blue event holds four rows.
        OutgoingEvent onServer = server.events("Teams").stream().filter(e -> storage.getValueWithEventWithKey(e, "Name").equals("Blue")).findFirst().get();
        assertEquals(4, onServer.getRowsCount());
        // A successful pass writes Current_LastSyncEpoch, so the last sync date no longer reads as
        // never synchronised.
        File epoch = new File(current("Options"), "Current_LastSyncEpoch");
        assertTrue(epoch.exists());
        assertNotEquals("Never synchronise before.", storage.getLastSyncDate().get("startDate"));

        // With a sync time known, the next pass replaces the local teams with the server's.
        server.addEvent(StartExample.event("Teams", StartExample.row(0, "Name", "Green", "Status", "Active")));
        storage._syncTimerTask.run();
        // Three teams: Blue, Red and the Green just added on the server.
        assertEquals(3, storage.getTeams().size());
    }

    @Test
    public void teamOnlySyncSendsTheEditedTeam() throws Exception {
        signInAndDownload();
        String blue = teamFile("Blue");
        storage.addPlayer("addPlayer,Blue,Ann,Lee,A17,Female,01/02/2003,62,171,0,x");
        // The team-only sync runs without the timer; it sets _lastSyncTime and uploads Blue with
        // four rows, as the timer pass does.
        storage.periodicSyncTeamOnly();
        assertTrue(storage._lastSyncTime > 0);
        assertTrue(new File(current("Teams"), blue).exists());
        OutgoingEvent onServer = server.events("Teams").stream().filter(e -> storage.getValueWithEventWithKey(e, "Name").equals("Blue")).findFirst().get();
        assertEquals(4, onServer.getRowsCount());
    }

    @Test
    public void signOutForgetsTheUser() throws Exception {
        storage.SetValdUserIdentification(StartExample.coach(538), StartExample.TOKEN);
        // After logout the login check gives code 1, and an app restarted on the same context
        // finds no Vald details to load.
        storage.userLogout();
        assertEquals(1, storage.checkUserLogin().getCodeReturn());
        StorageDrill restarted = Device.startApp(context);
        restarted.LoadExistingValdDetails();
        assertNull(restarted.checkUserLogin().getUser());
    }
}
