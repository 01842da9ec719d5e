/*
 * Checks hardware-lock renewal, the coach-site (STB) data path and the Tools key store and file
 * helpers. Lock info is fetched in the background, so the tests poll the unencrypted key-store
 * entry Current_HardwareLock with StartExample.waitFor before reading getHardwareLockInfo. The STB
 * test writes a team file by hand into STB_Teams and checks that stored data alone answers the
 * team queries and that logout clears it. The key-store test clears the private static _keystore
 * field through reflection to check the failure results.
 */
package com.velrarel.smartspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smartabase.api.v1.SmartabaseV1.GroupsAndRoles;
import com.smartabase.api.v1.SmartabaseV1.NameId;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;
import com.smartabase.api.v1.SmartabaseV1.UserSearchResult;
import com.velrarel.smartspeed.host.StartExample;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The hardware lock, the coach site link on stored data, and the key store and file tools. */
public class LockStbToolsTest extends StandInTestBase {

    @Test
    public void theHardwareLockIsRenewedForTheCommonUser() throws Exception {
        storage.SetValdUserIdentification(StartExample.coach(538), StartExample.TOKEN);
        // The seeded lock holds its dates in epoch milliseconds; getHardwareLockInfo is expected
        // to show 1699963200000 as 14/11/2023.
        server.addEvent(StartExample.event("Hardware lock", StartExample.row(0, "Hardware type", "SmartHub",
                "Lock date", "1699963200000", "Entry date", "1699963200000", "Note", "Overdue")));

        // the hardware-lock timer's task, with no user id to scan for
        new Tools.hardwareLockUpdateTimerTask().run();
        // The base class resets _Current_commonUserId to 0, so the timer task returns no locks and
        // sends no event search.
        assertEquals(0, storage.getHardwareLockInfo().size());
        assertFalse(server.requests.contains("POST /staging/api/v1/eventsearch"));

        // A non-zero common user id must be set before renewal; the reply arrives in the
        // background, so the test waits for the key-store entry to appear.
        Storage._Current_commonUserId = 42;
        storage.renewHardwareLockInfo();
        StartExample.waitFor(() -> Tools.keyStoreGetUnencrypted("Current_HardwareLock") != null);
        List<Map<String, String>> locks = storage.getHardwareLockInfo();
        assertEquals(1, locks.size());
        assertEquals("SmartHub", locks.get(0).get("Hardware_type"));
        assertEquals("14/11/2023", locks.get(0).get("Lock_date"));
        assertEquals("Overdue", locks.get(0).get("Note"));

        // a user with no locks
        String reply = Tools.keyStoreGetUnencrypted("Current_HardwareLock");
        // The earlier reply is kept so the wait can tell when the renewal for user 43 has replaced
        // it; a plain non-null check would pass at once.
        Storage._Current_commonUserId = 43;
        storage.renewHardwareLockInfo();
        StartExample.waitFor(() -> !reply.equals(Tools.keyStoreGetUnencrypted("Current_HardwareLock")));
        assertEquals(0, storage.getHardwareLockInfo().size());
    }

    @Test
    public void theCoachSiteLinkWorksOnWhatIsStored() throws Exception {
        storage.SetValdUserIdentification(StartExample.coach(538), StartExample.TOKEN);
        // Before a coach site is set, stbCheckUserLogin gives code 1, and stbGetStartSyncDate
        // gives today's date as dd/MM/yyyy.
        assertEquals(1, storage.stbCheckUserLogin().getCodeReturn());
        Map<String, String> now = storage.stbGetStartSyncDate();
        assertEquals(String.format("%td/%<tm/%<tY", Calendar.getInstance()), now.get("startDate"));

        // The site is assigned directly with one coach group, id 31 named "Under 18", which ties
        // it to the team file written below.
        storage._Current_stbSite = UserIdentification.newBuilder().setUserId(7).setUsername("coach.site")
                .setGroupsAndRoles(GroupsAndRoles.newBuilder().addCoachGroups(NameId.newBuilder().setId(31).setName("Under 18"))).build();
        File teams = new File(Storage.homePath(), "STB_Teams/7");
        teams.mkdirs();
        // The file sits under the site's user id 7 and its name ends with the group id 31. It
        // holds a QueryResult of two users, so the team reports "2" players and result 1 is user
        // 71.
        Files.write(new File(teams, "20260301090000_DL_x_y_31").toPath(), UserSearchResult.QueryResult.newBuilder()
                .addResults(UserIdentification.newBuilder().setUserId(70).setFirstName("Ann"))
                .addResults(UserIdentification.newBuilder().setUserId(71).setFirstName("Bo")).build().toByteArray());
        List<Map<String, Object>> stbTeams = storage.getStbTeams();
        assertEquals(1, stbTeams.size());
        assertEquals("Under 18", stbTeams.get(0).get("Name"));
        assertEquals("2", stbTeams.get(0).get("playerCount"));
        assertEquals(71, storage.getStbTeamViaId("31").getResults(1).getUserId());
        assertEquals(2, storage.getStbTeam("getStbTeam,Under 18").length());
        // No sync has been recorded for the site, so the start date field carries the
        // never-synchronised text.
        assertEquals("Never synchronise before.", storage.stbGetLastSyncDate().get("startDate"));

        // No STB session has been recorded, so the merge sends no POST request at all.
        storage.mergeAndUploadStbSessions();
        assertFalse(server.requests.stream().anyMatch(request -> request.startsWith("POST")));

        // With the site set the code is 0. Logout returns true and puts the code back to 1, after
        // which the team lookup gives an empty array.
        assertEquals(0, storage.stbCheckUserLogin().getCodeReturn());
        assertTrue(storage.stbUserLogout());
        assertEquals(1, storage.stbCheckUserLogin().getCodeReturn());
        assertEquals(0, storage.getStbTeam("getStbTeam,Under 18").length());
    }

    @Test
    public void theKeyStoreKeepsShortAndLongValues() throws Exception {
        assertTrue(Tools.keyStoreSetForKey("value", "key"));
        assertEquals("value", Tools.keyStoreGet("key"));
        assertTrue(Tools.keyStoreRemove("key"));
        assertEquals("", Tools.keyStoreGet("key"));

        // A 20000-character value checks the unencrypted store on long text; once removed it reads
        // back as null, whereas the encrypted getter gives "" for a missing key.
        String longValue = "x".repeat(20000);
        assertTrue(Tools.keyStoreSetUnencryptedForKey(longValue, "long"));
        assertEquals(longValue, Tools.keyStoreGetUnencrypted("long"));
        Tools.keyStoreRemove("long");
        assertNull(Tools.keyStoreGetUnencrypted("long"));

        // With _keystore cleared, the getter returns "" and both setters return false instead of
        // throwing.
        Field keystore = Tools.class.getDeclaredField("_keystore");
        keystore.setAccessible(true);
        keystore.set(null, null);
        assertEquals("", Tools.keyStoreGet("key"));
        assertFalse(Tools.keyStoreSetForKey("value", "key"));
        assertFalse(Tools.keyStoreSetUnencryptedForKey("value", "long"));
    }

    @Test
    public void copyDirectoryCopiesNestedFolders() throws Exception {
        File source = new File(context.getFilesDir(), "source");
        new File(source, "inner").mkdirs();
        Files.write(new File(source, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(source, "inner/b.txt").toPath(), "b".getBytes());
        File target = new File(context.getFilesDir(), "target");
        Tools.copyDirectory(source, target);
        assertEquals("a", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(target, "inner/b.txt").toPath())));

        // Tools.getDefaultDate is expected to read as 1 January 1970, 10:00 in the time zone
        // Calendar.getInstance uses; Calendar months count from 0.
        Calendar date = Calendar.getInstance();
        date.setTime(Tools.getDefaultDate());
        assertEquals(List.of(1970, 0, 1, 10, 0), List.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)));
    }
}
