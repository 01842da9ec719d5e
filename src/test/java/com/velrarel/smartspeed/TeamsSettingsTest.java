/*
 * Tests teams, players, user options, factory reset, backup restore and saved track orders for a
 * signed-in coach. Most tests first sign in and wait for the downloads, so the CURRENT_ folders
 * hold the seeded teams and options. Commands are one comma-separated string starting with the
 * method name. Results are checked through getTeams, getTeam, getUserOptions and the server's
 * events. The player helper scans the array from getTeam for a given name and returns null when
 * none matches.
 */
package com.velrarel.smartspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.velrarel.smartspeed.host.StartExample;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Teams, players, settings, factory reset, backups and track orders of a signed-in coach. */
public class TeamsSettingsTest extends StandInTestBase {

    private JSONObject player(String team, String givenName) throws Exception {
        // getTeam returns a JSONArray of objects with underscore keys such as Given_name, and null
        // for an unknown team.
        JSONArray players = storage.getTeam("getTeam," + team);
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getString("Given_name").equals(givenName)) {
                return players.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void teamsListTheirActivePlayers() throws Exception {
        signInAndDownload();
        List<Map<String, Object>> teams = storage.getTeams();
        Map<String, Object> blue = teams.stream().filter(t -> t.get("Name").equals("Blue")).findFirst().get();
        // Team fields come back as strings, and players is a list of maps whose first entry is
        // Alex with his RFID and height.
        assertEquals("3", blue.get("playerCount"));
        assertEquals("Kilogram", blue.get("Mass_unit"));
        @SuppressWarnings("unchecked")
        Map<String, String> alex = ((List<Map<String, String>>) blue.get("players")).get(0);
        assertEquals("Smith", alex.get("Family_name"));
        assertEquals("A1", alex.get("RFID"));
        assertEquals("180", alex.get("Height"));

        assertEquals(3, storage.getTeam("getTeam,Blue").length());
        assertEquals("65", player("Blue", "Jo").getString("Mass"));
        assertNull(storage.getTeam("getTeam,Nobody"));
    }

    @Test
    public void addPlayerMarksTheTeamForUploadAndRefusesBadInput() throws Exception {
        signInAndDownload();
        // Code 10 means the player was added. The team is marked for upload by a file in
        // CURRENT_Teams whose name starts with an underscore.
        assertEquals(10, storage.addPlayer("addPlayer,Blue,Ann,Lee,A17,Female,01/02/2003,62,171,0,x").getCodeReturn());
        assertEquals("171", player("Blue", "Ann").getString("Height"));
        assertTrue(java.util.Arrays.stream(names(current("Teams"))).anyMatch(name -> name.startsWith("_")));

        // Each refusal has its own code. Too few fields give 1, the preset team 9, an unknown team
        // 6. A name matching Jo Brown in other letter case gives 7, and RFID A2, already Jo's,
        // gives 8.
        assertEquals(1, storage.addPlayer("addPlayer,Blue,Ann,Lee,A17,Female").getCodeReturn());
        assertEquals(9, storage.addPlayer("addPlayer,Preset team,Bo,Ray,A18,Male,01/02/2003").getCodeReturn());
        assertEquals(6, storage.addPlayer("addPlayer,Nobody,Bo,Ray,A18,Male,01/02/2003").getCodeReturn());
        assertEquals(7, storage.addPlayer("addPlayer,Blue,jo,BROWN,A18,Male,01/02/2003").getCodeReturn());
        assertEquals(8, storage.addPlayer("addPlayer,Blue,Bo,Ray,A18,Male,01/02/2003,62,171,A2").getCodeReturn());
    }

    @Test
    public void updateAthleteDetailsEditsTheTeamHereAndOnTheServer() throws Exception {
        signInAndDownload();
        // The string gives team and name, then old mass, height and RFID, then new mass, height
        // and RFID. An empty new RFID clears it, and success gives code 10.
        assertEquals(10, storage.updateAthleteDetails("updateAthleteDetails,Blue,Jo,Brown,65,170,A2,75,182,").getCodeReturn());
        JSONObject jo = player("Blue", "Jo");
        assertEquals("75", jo.getString("Mass"));
        assertEquals("182", jo.getString("Height"));
        assertEquals("", jo.getString("RFID"));
        OutgoingEvent onServer = server.events("Teams").stream().filter(e -> storage.getValueWithEventWithKey(e, "Name").equals("Blue")).findFirst().get();
        // Row 1 of the server's Blue event holds Jo, so the edit reached the server as well.
        DataRow joOnServer = onServer.getRows(1);
        assertEquals("75", storage.getValueWithDataRowWithKey(joOnServer, "Mass"));

        // Repeating the update, whose old mass 65 and height 170 no longer match, gives 3; too few
        // fields give 1.
        assertEquals(3, storage.updateAthleteDetails("updateAthleteDetails,Blue,Jo,Brown,65,170,A2,75,182,").getCodeReturn());
        assertEquals(1, storage.updateAthleteDetails("updateAthleteDetails,Blue,Jo,Brown,75,182").getCodeReturn());
    }

    @Test
    public void settingsAreSavedAppliedAndSent() throws Exception {
        signInAndDownload();
        // The last-sync epoch is written straight into CURRENT_Options; with the MM/dd/yyyy format
        // set next, getLastSyncDate shows it as 11/14/2023.
        Files.write(new File(current("Options"), "Current_LastSyncEpoch").toPath(), "1699963200000".getBytes());
        storage.setUserOptions("setUserOptions,CTRL-9,x,On,MM/dd/yyyy,24-hour,On,Android,14,Pixel");
        Map<String, String> options = storage.getUserOptions();
        assertEquals("CTRL-9", options.get("Controller"));
        assertEquals("Pixel", options.get("Device_model"));
        assertTrue(storage.getBreakAlgorithm());
        assertEquals("11/14/2023", storage.getLastSyncDate().get("startDate"));
        // Options are sent in the background, so the test waits for a second Options event and
        // checks that one carries CTRL-9.
        StartExample.waitFor(() -> server.events("Options").size() == 2);
        assertTrue(server.events("Options").stream().anyMatch(e -> "CTRL-9".equals(storage.getValueWithEventWithKey(e, "Controller"))));
    }

    @Test
    public void restoreToFactoryReplacesTheCurrentData() throws Exception {
        signInAndDownload();
        // After the reset CURRENT_Teams is empty and the options fall back to Controller
        // DEFAULT_ID.
        storage.restoreToFactory();
        assertEquals(0, current("Teams").list().length);
        assertEquals("DEFAULT_ID", storage.getUserOptions().get("Controller"));
    }

    @Test
    public void restoreBringsBackABackup() throws Exception {
        signInAndDownload();
        // Backup folders are named BACKUP plus year, month, day and hour, then the data type.
        // Restoring 2026/03/01 at 09:00 picks these and replaces both teams and options.
        File backupTeams = new File(Storage.homePath(), "BACKUP2026030109_Teams");
        File backupOptions = new File(Storage.homePath(), "BACKUP2026030109_Options");
        backupTeams.mkdir();
        backupOptions.mkdir();
        Files.write(new File(backupTeams, "20260301090000_DL_1001").toPath(), StartExample.event("Teams", StartExample.row(0, "Name", "Red", "Status", "Active")).toByteArray());
        Files.write(new File(backupOptions, "Current_Options").toPath(), StartExample.event("Options",
                StartExample.row(0, "Controller", "OLD", "Date format", "dd/MM/yyyy", "Time format", "24-hour", "Units", "Metric")).toByteArray());

        storage.restore("restore,2026/03/01,09:00");
        assertEquals(1, storage.getTeams().size());
        assertEquals("Red", storage.getTeams().get(0).get("Name"));
        assertEquals("OLD", storage.getUserOptions().get("Controller"));
    }

    @Test
    public void trackOrdersAreSavedReplacedAndListed() throws Exception {
        storage.SetValdUserIdentification(StartExample.coach(538), StartExample.TOKEN);
        // Each order is kept under "trackOrder" plus its name, as the name and numbers each
        // followed by a comma. Saving a name again replaces it, and a get without a name returns
        // every order.
        storage.setSavedTrackOrder("setSavedTrackOrder,Track A,3,1,2");
        storage.setSavedTrackOrder("setSavedTrackOrder,Track B,1,2");
        assertEquals(Map.of("trackOrderTrack A", "Track A,3,1,2,"), storage.getSavedTrackOrder("getSavedTrackOrder,Track A"));
        storage.setSavedTrackOrder("setSavedTrackOrder,Track A,2,1");
        assertEquals(Map.of("trackOrderTrack A", "Track A,2,1,", "trackOrderTrack B", "Track B,1,2,"), storage.getSavedTrackOrder("getSavedTrackOrder"));
    }
}
