/*
 * Checks e-mail sign-in and the partial upload of a running session against the test server that
 * the base test class seeds before each test. The sign-in tests restart the app with
 * Device.startApp to see what the storage keeps across a restart. The upload test signs in through
 * Vald first. It then compares the server's event list with the merged file in the
 * CURRENT_Sessions folder.
 */
package com.velrarel.smartspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.velrarel.smartspeed.host.Device;
import com.velrarel.smartspeed.host.StartExample;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** E-mail sign-in and the partial upload of a running session through the Vald interface. */
public class EmailSignInTest extends StandInTestBase {

    @Test
    public void emailSignInRemembersTheUser() throws Exception {
        // The login command is one comma-separated string that starts with the command word; the
        // seeded account gives code 0 and user id 42.
        UserLoginReturn login = storage.userLogin("userLogin,coach@club.example,secret,1");
        assertEquals(0, login.getCodeReturn());
        assertEquals(42, login.getUser().getUserId());
        List<Map<String, String>> stored = storage.getStoredAuthentication();
        assertEquals("coach@club.example", stored.get(0).get("username"));
        assertEquals("Casey", stored.get(0).get("displayName"));
        assertEquals("secret", stored.get(0).get("password"));
        // While the coach is remembered, a second address gets code 6 instead of 0.
        assertEquals(6, storage.userLogin("userLogin,other@club.example,secret,1").getCodeReturn());

        // After a restart with the servers unreachable, the remembered user signs in offline.
        storage = Device.startApp(context);
        // Marking the server down before the login makes the sign-in run without the servers; it
        // gives code 7 and still returns the remembered user id 42.
        server.setDown(true);
        login = storage.userLogin("userLogin,coach@club.example,secret,1");
        assertEquals(7, login.getCodeReturn());
        assertEquals(42, login.getUser().getUserId());
    }

    @Test
    public void emailSignInRefusesWrongPasswordsAndShortInput() throws Exception {
        storage.userLogin("userLogin,coach@club.example,secret,1");
        // The restart before the wrong password makes the check run against the remembered
        // credentials. After it, no user is signed in and the stored password reads as "", while
        // the username row stays at index 0.
        storage = Device.startApp(context);
        assertEquals(3, storage.userLogin("userLogin,coach@club.example,wrong,1").getCodeReturn());
        assertNull(storage.checkUserLogin().getUser());
        assertEquals("", storage.getStoredAuthentication().get(0).get("password"));
        // Three fields after the command word instead of four give code 4.
        assertEquals(4, storage.userLogin("userLogin,coach@club.example,secret").getCodeReturn());
    }

    @Test
    public void partialUploadSendsTheRunningSessionAndKeepsItsId() throws Exception {
        signIn();
        storage.setCurrentSessionWithName("Sprint", 2, "One-way", "Standard", 0, "CTRL-7", "Blue", "7");
        // The index is kept as text so the same running session can be merged twice.
        String index = storage._Current_sessionIndex.get().toString();
        storage.setResultsRow("r,1,11,Alex,Smith,1,1.50,valid");
        storage.setResultsRow("r,2,12,Jo,Brown,1,1.60,valid");

        // Both merges pass true for the same session. After one more result row, the second merge
        // still leaves one event on the server, and its row count goes from 3 (two results plus
        // one) to 4.
        storage.mergeAndUploadWithSessionIndex(index, true);
        List<OutgoingEvent> uploaded = server.events("2-gate one-way");
        assertEquals(1, uploaded.size());
        // the result rows and the merge's bookkeeping row
        assertEquals(3, uploaded.get(0).getRowsCount());
        File merged = new File(current("Sessions"), names(current("Sessions"))[0]);
        // The merged file is a serialized OutgoingEvent whose id must equal the id the server
        // received.
        assertEquals(uploaded.get(0).getId(), OutgoingEvent.parseFrom(Files.readAllBytes(merged.toPath())).getId());

        storage.setResultsRow("r,3,13,Sam,Green,1,1.70,valid");
        storage.mergeAndUploadWithSessionIndex(index, true);
        uploaded = server.events("2-gate one-way");
        assertEquals(1, uploaded.size());
        assertEquals(4, uploaded.get(0).getRowsCount());
        assertTrue(server.requests.contains("POST /app/smartspeedapp/tests"));
    }
}
