/*
 * Drives SmartSpeedOnlineDataInterface and CombinedDataInterface directly, as a caller builds
 * them, against the test server. Before each test the JDK's cached HTTP credentials are replaced
 * with an empty cache through reflection. Storage's static site and password are then set, and the
 * online calls below depend on those fields. Results are checked through the server's request log
 * and event store. The incoming helper turns a one-row outgoing event into an IncomingEvent for
 * coach 538.
 */
package com.velrarel.smartspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.smartabase.api.v1.SmartabaseV1.EventExport;
import com.smartabase.api.v1.SmartabaseV1.EventImport;
import com.smartabase.api.v1.SmartabaseV1.EventImportResults;
import com.smartabase.api.v1.SmartabaseV1.IncomingEvent;
import com.smartabase.api.v1.SmartabaseV1.SynchroniseRequest;
import com.smartabase.api.v1.SmartabaseV1.SynchroniseResponse;
import com.smartabase.api.v1.SmartabaseV1.UserAuthentication;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;
import com.velrarel.smartspeed.host.StartExample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;

/** The online and combined data interfaces, as a caller creates them, against the stand-in. */
public class OnlineInterfacesTest extends StandInTestBase {

    private IncomingEvent incoming(String formName, String name) {
        return storage.IncomingFromOutgoingWithUserIdentification(StartExample.event(formName, StartExample.row(0, "Name", name)), StartExample.coach(538));
    }

    @Before
    public void signInToTheOnlineServer() throws Exception {
        // Credentials the JDK cached for the stand-in in an earlier test would be sent at once.
        Class<?> cache = Class.forName("sun.net.www.protocol.http.AuthCacheValue");
        // These reflection calls reach JDK-internal sun.net classes, so they need that package to
        // be accessible when the tests run.
        cache.getMethod("setAuthCache", Class.forName("sun.net.www.protocol.http.AuthCache"))
                .invoke(null, Class.forName("sun.net.www.protocol.http.AuthCacheImpl").getConstructor().newInstance());
        Storage._Current_site = StartExample.coach(538);
        Storage._Current_password = StartExample.PASSWORD;
    }

    @Test
    public void theOnlineInterfaceReadsAndWritesTheOnlineServer() throws Exception {
        SmartSpeedOnlineDataInterface online = new SmartSpeedOnlineDataInterface();
        List<EventExport> received = new ArrayList<>();
        // Each callback appends to one list, so indices follow call order: 0 is teams, 1 is PT
        // test types, 2 is PRO test types.
        online.RetrieveTeams(received::add);
        assertEquals(2, received.get(0).getEventsCount());

        server.addEvent(StartExample.event("Drill - Cut", StartExample.row(0, "Drill type", "Cut")));
        // The Drill - Cut event is added before both test-type calls; PT returns 2 events and PRO
        // returns 3.
        online.RetrieveTestTypes("PT", received::add);
        online.RetrieveTestTypes("PRO", received::add);
        assertEquals(2, received.get(1).getEventsCount());
        assertEquals(3, received.get(2).getEventsCount());

        List<String> done = new ArrayList<>();
        // The done list is checked right after the call, so the callback has run before
        // SendTestResults returns.
        online.SendTestResults(EventImport.newBuilder().addEvents(incoming("2-gate one-way", "Sprint")).build(), () -> done.add("sent"));
        assertEquals(List.of("sent"), done);
        EventImportResults imported = online.SendSingleTestResult(incoming("2-gate one-way", "Sprint 2"));
        int id = imported.getIds(0);
        // Setting the existing event id sends the third result as an edit of the second. The form
        // therefore ends with two events, one from the batch and one edited, and the log shows the
        // batch import, single import and editor endpoints.
        online.SendSingleTestResult(incoming("2-gate one-way", "Sprint 3").toBuilder().setExistingEventId(id).build());
        assertTrue(server.requests.containsAll(List.of("POST /online/api/v1/eventsimport", "POST /online/api/v1/eventimport", "POST /online/api/v1/eventeditor")));
        assertEquals(2, server.events("2-gate one-way").size());

        SynchroniseResponse sync = online.SynchroniseTeams(SynchroniseRequest.newBuilder().setFormName("Teams").addUserIds(42).build());
        assertEquals(2, sync.getExport().getEventsCount());

        // RunCommandWithAuthentication takes base URL, username, password, path and raw protobuf
        // bytes; its output parses as a UserIdentification with id 42.
        SmartabaseAPIReturn auth = online.RunCommandWithAuthentication("https://smartspeed.example/online", "coach@club.example", "secret",
                "/api/v1/userauthentication", UserAuthentication.newBuilder().setUsername("coach@club.example").setPassword("secret").build().toByteArray());
        assertEquals(42, UserIdentification.parseFrom(auth.getOutput()).getUserId());
    }

    @Test
    public void aWrongPasswordIsRefusedAfterTheRetries() throws Exception {
        Storage._Current_password = "wrong";
        try {
            // With a wrong password the call throws IllegalStateException with "User not
            // authorised!" instead of returning.
            new SmartSpeedOnlineDataInterface().RetrieveTeamsSync();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("User not authorised!", e.getMessage());
        }
    }

    @Test
    public void aFailedCallIsAnErrorAndLeavesTheNextCallFree() throws Exception {
        SmartSpeedOnlineDataInterface online = new SmartSpeedOnlineDataInterface();
        server.setDown(true);
        // A down server gives TimeoutException and a null password gives NullPointerException. The
        // last call runs on another thread with a 10-second limit, so a lock left held would fail
        // as a timeout instead of hanging the test.
        assertThrows(TimeoutException.class, online::RetrieveTeamsSync);
        server.setDown(false);
        Storage._Current_password = null;
        assertThrows(NullPointerException.class, online::RetrieveTeamsSync);
        Storage._Current_password = StartExample.PASSWORD;
        assertEquals(2, Executors.newSingleThreadExecutor().submit(online::RetrieveTeamsSync).get(10, TimeUnit.SECONDS).getEventsCount());
    }

    @Test
    public void theCombinedInterfaceWritesToBothAndReadsOnline() throws Exception {
        // The combined interface is built with "team" and a bearer token. One send reaches both
        // the online editor and the app's teams endpoint, and afterwards the Teams form holds 4
        // events. The combined read returns those 4 through the online event search.
        CombinedDataInterface combined = new CombinedDataInterface("team");
        combined.SetBearerToken(StartExample.TOKEN);
        combined.SendTeamsSync(incoming("Teams", "Green"));
        assertTrue(server.requests.containsAll(List.of("POST /online/api/v1/eventeditor", "POST /app/smartspeedapp/teams")));
        assertEquals(4, server.events("Teams").size());
        assertEquals(4, combined.RetrieveTeamsSync().getEventsCount());
        assertTrue(server.requests.contains("POST /online/api/v1/eventsearch"));
    }
}
