/*
 * Seeds the server with coach 42, who holds the given role, and with events that all share one
 * fixed date. The events are two teams, options, three drills, two pacing tapes and a combine, and
 * one drill's layout points at a blank 4×4 PNG that the server serves at IMAGE_PATH. row() reads
 * its arguments as alternating keys and values. waitFor polls every 50 ms, at most 200 times, and
 * simply returns when time runs out. waitForDownloads then pauses and runs an empty call on the
 * main looper, so that any work already queued there finishes first.
 */
package com.velrarel.smartspeed.host;

import android.content.Context;

import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.smartabase.api.v1.SmartabaseV1.GroupsAndRoles;
import com.smartabase.api.v1.SmartabaseV1.NameId;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;
import com.velrarel.smartspeed.StorageDrill;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: plays the host. It starts the stand-in server with a coach's data,
 * starts the app through BluetoothWrapper, signs the coach in, runs the first-login flow, waits
 * for the downloads and prints the UI updates and the files that landed in the storage folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static final String TOKEN = "token-42";
    public static final String PASSWORD = "secret";
    public static final String IMAGE_PATH = "/images/sprint.png";

    public static UserIdentification coach(int role) {
        return UserIdentification.newBuilder().setUserId(42).setUsername("coach@club.example")
                .setEmailAddress("coach@club.example").setFirstName("Casey").setLastName("Coach").setUuid("uuid-42")
                .setGroupsAndRoles(GroupsAndRoles.newBuilder().addRole(NameId.newBuilder().setId(role).setName("role " + role)))
                .build();
    }

    public static DataRow row(int index, String... keysAndValues) {
        DataRow.Builder row = DataRow.newBuilder().setRow(index);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.addPairsBuilder().setKey(keysAndValues[i]).setValue(keysAndValues[i + 1]);
        }
        return row.build();
    }

    public static OutgoingEvent event(String formName, DataRow... rows) {
        return OutgoingEvent.newBuilder().setFormName(formName).setStartDate("01/03/2026").setStartTime("9:00 AM")
                .setFinishDate("01/03/2026").setFinishTime("9:00 AM").setUserId(42).setEnteredByUserId(42)
                .addAllRows(java.util.Arrays.asList(rows)).build();
    }

    /** The coach's data on the stand-in: two teams, options, drills with an image, pacing tapes and a combine. */
    public static void seed(StandInServer server, int role) throws Exception {
        server.addUser(coach(role), PASSWORD, TOKEN);
        server.addEvent(event("Teams",
                row(0, "Name", "Blue", "Status", "Active", "Given name", "Alex", "Family name", "Smith", "Player status", "Active", "Mass", "70", "Height", "180", "RFID", "A1"),
                row(1, "Given name", "Jo", "Family name", "Brown", "Player status", "Active", "Mass", "65", "Height", "170", "RFID", "A2"),
                row(2, "Given name", "Sam", "Family name", "Green", "Player status", "Active", "Mass", "80", "Height", "185", "RFID", "A3")));
        server.addEvent(event("Teams", row(0, "Name", "Red", "Status", "Active")));
        server.addEvent(event("Options", row(0, "Date format", "yyyy/MM/dd", "Time format", "24-hour", "Break algorithm", "Off",
                "Controller", "CTRL-7", "Units", "Metric", "Language", "English", "Pulse mode", "No pulse", "Pulse duration", "800")));
        server.addEvent(event("Drill - Base protocols", row(0, "Drill type", "One-way", "Drill name", "One-way", "*Script", "one-way script")));
        server.addEvent(event("Drill - One Way Timing", row(0, "Drill type", "One-way", "Drill name", "30 m sprint", "*Script", "",
                "*Layout", "https://api.example" + IMAGE_PATH)));
        server.addEvent(event("Drill - Free Timing", row(0, "Drill type", "Free", "Drill name", "Free run")));
        server.addEvent(event("My pacing tapes",
                row(0, "Name", "Tempo 200", "Number of gates", "2", "Event status", "Active", "Split index", "1", "Gate", "1",
                        "Gate color", "Red", "Signal type", "Light", "Signal mode", "On", "Distance", "100", "Split", "15.0", "Notes", "easy"),
                row(1, "Event status", "Active", "Split index", "2", "Gate", "2", "Gate color", "Blue", "Signal type", "Light",
                        "Signal mode", "On", "Distance", "200", "Split", "30.0", "Notes", "")));
        server.addEvent(event("My pacing tapes",
                row(0, "Name", "Tempo 100", "Number of gates", "1", "Event status", "Active", "Split index", "1", "Gate", "1",
                        "Gate color", "Green", "Signal type", "Sound", "Signal mode", "On", "Distance", "100", "Split", "14.0", "Notes", "")));
        server.addEvent(event("My combines", row(0, "Name", "Spring combine", "Combine code", "c-1", "Team", "Blue", "Stations", "Sprint"),
                row(1, "Stations", "Jump")));
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.addImage(IMAGE_PATH, png.toByteArray());
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the first-login flow has reported its sync date and both download rounds have
     * been answered, then lets the main looper deliver the answers.
     */
    public static void waitForDownloads(StandInServer server) throws Exception {
        waitFor(() -> uiUpdated("31") && server.count("GET /app/smartspeedapp/pacingtapes") >= 2);
        Thread.sleep(300);
        Device.onMainThread(() -> null);
    }

    public static boolean uiUpdated(String function) {
        return ShadowLog.getLogsForTag("BluetoothWrapper").stream().anyMatch(item -> item.msg.startsWith("uiUpdate " + function + " "));
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        seed(server, 538);
        Context context = RuntimeEnvironment.getApplication();
        StorageDrill storage = Device.startApp(context);

        storage.SetValdUserIdentification(coach(538), TOKEN);
        storage.initUserLogin();
        storage.loginCompleteCheck();
        waitForDownloads(server);

        System.out.println("== UI updates");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothWrapper")) {
            System.out.println(item.msg);
        }
        System.out.println("== Files in " + context.getFilesDir());
        Path root = context.getFilesDir().toPath();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(p -> System.out.println(root.relativize(p) + "  (" + p.toFile().length() + " bytes)"));
        }
    }
}
