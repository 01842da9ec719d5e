package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Storage extends Activity {
    /**
     * Null means no signed-in site; callers then use the OFFLINE directories and user id -1.
     */
    static SmartabaseV1.UserIdentification _Current_site;
    protected AtomicInteger _Current_batteryTestFeedbackIndex;
    protected DataInterfaceProvider dataInterfaceProvider;
    /**
     * Holds the UUID string of the current battery test; file names for all parts of a test start
     * with it.
     */
    protected AtomicReference _Current_batteryTestIndex;
    protected AtomicInteger _Current_clockRowIndex;

    /**
     * Creates the counter on first use; otherwise rewinds it to 0.
     */
    protected void resetClockRowIndex() {
        if (_Current_clockRowIndex == null) { _Current_clockRowIndex = new AtomicInteger(0); }
        else { _Current_clockRowIndex.set(0); }
    }
    protected int incrementBatteryTestFeedbackRowIndex() {
        if (_Current_batteryTestFeedbackIndex == null) { _Current_batteryTestFeedbackIndex =  new AtomicInteger(0); }
        // Returns the value before incrementing, so the first call after a reset gives 0.
        return _Current_batteryTestFeedbackIndex.getAndIncrement();
    }
    protected void resetBatteryTestFeedbackRowIndex() {
        if (_Current_batteryTestFeedbackIndex == null) { _Current_batteryTestFeedbackIndex = new AtomicInteger(0); }
        else { _Current_batteryTestFeedbackIndex.set(0); }
    }

    protected void writeToTempWithString(String value, String fileName)  throws Exception {
        File checkDirectory = new File(Storage.homePath().getAbsolutePath() + "/_TEMPORARY");
        // The directory is created only when there is something to write.
        if (value != null && value.length() > 0) {
            if (!checkDirectory.exists()) {  checkDirectory.mkdir();}
        }
        File checkForFile = new File(checkDirectory.getAbsolutePath() + "/" + fileName);
        // An existing file is never overwritten, so a reused name keeps its first content.
        if (!checkForFile.exists()) {
            FileOutputStream stream = new FileOutputStream(checkForFile);
            try {
                stream.write(value.getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
            finally {stream.close();}
        }
    }
    /**
     * The new test index is stored before the input is checked, so it changes even when false is
     * returned.
     */
    public boolean setCurrentBatteryTest(final String packedBatteryTest) throws Exception {
        UUID guid = UUID.randomUUID();
        if (_Current_batteryTestIndex == null) { _Current_batteryTestIndex = new AtomicReference(); }
        _Current_batteryTestIndex.set(guid.toString());

        // Field 0 is skipped; the rest are read as name,value pairs, e.g.
        // "x,Athlete,Ann,Distance,20" gives Athlete=Ann and Distance=20. A trailing name without a
        // value is dropped.
        String[] tempSplit = packedBatteryTest.split(",");
        if (tempSplit.length < 3) { return false; }
        Map<String, String> basePairs = new HashMap<>();
        int i = 1;
        while (tempSplit.length >= i + 2) {
            String name = tempSplit[i]; i++;
            String value = tempSplit[i]; i++;
            basePairs.put(name, value);
        }
        int userID = _Current_site != null ? _Current_site.getUserId() : -1;
        Date now = new Date();
        // The fixed pairs are added after the parsed ones, so they replace any parsed pair with
        // the same name.
        Map<String, String> pairs = new HashMap<>(basePairs);
        pairs.put("Controller", deviceName());
        pairs.put("Show hardware information","No");
        pairs.put("Show time series data","No");
        pairs.put("Test index", _Current_batteryTestIndex.get().toString());
        pairs.put("Test time", smartabaseStringFromTime(now));
        SmartabaseV1.EventExport.OutgoingEvent outgoingEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName("Battery test")
                .setStartDate(smartabaseStringFromDate(now))
                .setStartTime(smartabaseStringFromTime(now))
                .setUserId(userID)
                .addRows(dataRowWithRowIndexWithMap(0, pairs))
                .build();

        byte[] bytes = outgoingEvent.toByteArray();
        writeToTempWithData(bytes, String.format(Locale.US, "%s_BATTERYTEST", _Current_batteryTestIndex.get().toString()));

        // Counters are reset after the header file is written so the rows of this test are
        // numbered from 0.
        resetBatteryRowIndex();
        resetClockRowIndex();
        resetBatteryTestFeedbackRowIndex();

        return  true;
    }
    public void setBatteryTestHardwareInfo(String batteryTestHardwareInfoArray) throws Exception {
        String[] tempSplit = batteryTestHardwareInfoArray.split(",");
        if (tempSplit.length < 7) { return; }
        int startInfoIndex = 0;
        int hardwareIndex = 0;

        // Records are taken with a stride of 7; fields are read at offsets 1 to 6, and the battery
        // value at offset 7 of each record.
        while (tempSplit.length >= startInfoIndex + 7) {
            Map<String, String> pairs = new HashMap<>();
            int rowIndex = incrementRowIndex();
            pairs.put("ID", tempSplit[startInfoIndex + 1]);
            pairs.put("Serial", tempSplit[startInfoIndex + 2]);
            pairs.put("Firmware", tempSplit[startInfoIndex + 3]);
            pairs.put("Network ID", tempSplit[startInfoIndex + 4]);
            pairs.put("Revision", tempSplit[startInfoIndex + 5]);
            String deviceType = tempSplit[startInfoIndex + 6];
            pairs.put("Type", deviceType);

            String batteryDisplayType = "%sV";
            if (deviceType.equalsIgnoreCase("ssPT") ||
                    deviceType.equalsIgnoreCase("PDA(iPAQ)") ||
                    deviceType.equalsIgnoreCase("iPod (Video)") ||
                    deviceType.equalsIgnoreCase("SmartHUB")) {
                batteryDisplayType = "%s%%";
            }
            // Listed handheld and hub types report battery as a percentage, others as volts; for
            // example "85" becomes "85%" and "3.9" becomes "3.9V". The doubled percent sign in the
            // format yields a literal percent.
            pairs.put("Battery", String.format(batteryDisplayType, tempSplit[startInfoIndex + 7]));

            SmartabaseV1.DataRow row = dataRowWithRowIndexWithMap(rowIndex, pairs);
            writeToTempWithData(row.toByteArray(), String.format(Locale.US, "%s_B%d", _Current_batteryTestIndex.get().toString(), hardwareIndex));
            hardwareIndex++;
            startInfoIndex = startInfoIndex + 7;
        }
    }
    public boolean setBatteryTestRow(final String row) throws Exception {

        // The AtomicReference itself is formatted here; its toString gives the held value, so the
        // name matches the "<uuid>_BATTERYTEST" prefix, e.g. "<uuid>_T0".
        writeToTempWithString(row, String.format(Locale.US, "%s_T%d", _Current_batteryTestIndex, incrementBatteryRowIndex()));
        return true;
    }
    public boolean setClockTestRow(final String row) throws Exception {
        writeToTempWithString(row, String.format(Locale.US, "%s_C%d", _Current_batteryTestIndex, incrementClockRowIndex()));
        return true;
    }
    public boolean setBatteryTestFeedback(final String batteryTestFeedback) throws Exception {
        writeToTempWithString(batteryTestFeedback, String.format(Locale.US, "%s_F%d", _Current_batteryTestIndex, incrementBatteryTestFeedbackRowIndex()));
        return true;
    }
    private List<String> getNewEventsWithForm(String forms) {
        List<String> fileStrings = new ArrayList<>();
        String state = _Current_site != null ? "CURRENT" : "OFFLINE";
        String dirString = String.format(Locale.US, "%s_%s", state, forms);

        File fileDirectory = new File(homePath() + "/" + dirString);
        // Returns null when the directory is missing, but an empty list when it exists without
        // matching files.
        if(!fileDirectory.exists()){return null;}

        for (File file : fileDirectory.listFiles()) {
            String substring = file.getName().substring(0, 1);
            // Only names starting with an underscore are collected, which is the form the merge
            // writes, e.g. "_<uuid>".
            if (substring.equalsIgnoreCase("_")) {
                fileStrings.add(file.getAbsolutePath());
            }
        }
        return fileStrings;
    }
    private void mergeBatteryTests() throws Exception {
        File tempDirectory = new File(homePath() + "/_TEMPORARY");
        if (!tempDirectory.exists()) { return; }
        List<File> pushFiles = new ArrayList<>();

        File[] fileArray = tempDirectory.listFiles();
        for (File file : fileArray) {
            if (!file.getName().contains("_BATTERYTEST")) { continue; }

            // The identifier is the text before the first underscore; a random UUID string holds
            // only hex digits and hyphens, so it is the whole test index from
            // setCurrentBatteryTest.
            String[] splitFile = file.getName().split("_");
            String batteryTestIdentifier = splitFile[0];

            byte[] testBytes = new byte[(int) file.length()];
            FileInputStream testStream = new FileInputStream(file);
            testStream.read(testBytes);
            final SmartabaseV1.EventExport.OutgoingEvent testEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(testBytes);
            SmartabaseV1.DataRow firstRow = null;
            if (testEvent.getRowsCount() > 0) { firstRow = testEvent.getRows(0); }

            List<SmartabaseV1.DataRow> newRows = new ArrayList<>();
            boolean endOfBatteryTestFiles = false;
            int batteryIndex = 0;
            // Hardware rows are renumbered from 1, because row 0 belongs to the test row taken
            // from the header event.
            int newRowIndex = 1;
            // Fragment files are read from index 0 upward and reading stops at the first missing
            // number, so the B, T, C and F files must be numbered contiguously from 0 or later
            // ones are ignored.
            while (!endOfBatteryTestFiles) {
                File checkBatteryFile =
                        new File(String.format(Locale.US, "%s/%s_B%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkBatteryFile.exists()) { endOfBatteryTestFiles = true; continue; }

                byte[] rowBytes = new byte[(int) checkBatteryFile.length()];
                FileInputStream rowStream = new FileInputStream(checkBatteryFile);
                rowStream.read(rowBytes);
                SmartabaseV1.DataRow existingRow = SmartabaseV1.DataRow.parseFrom(rowBytes);

                List<SmartabaseV1.DataRow.Pair> pairs = new ArrayList<>(existingRow.getPairsList());
                if (newRowIndex == 0 && firstRow != null) { pairs.addAll(firstRow.getPairsList()); }

                SmartabaseV1.DataRow newDataRow = SmartabaseV1.DataRow.newBuilder()
                        .setRow(newRowIndex) .addAllPairs(pairs) .build();
                newRows.add(newDataRow);
                newRowIndex++;
                batteryIndex++;
            }

            StringBuilder batteryTestCSV = new StringBuilder();
            boolean addedBatteryTestRows = false;
            boolean endOfBatteryTestRowFiles = false;
            batteryIndex = 0;
            while (!endOfBatteryTestRowFiles) {
                File checkBatteryTestFile =
                        new File(String.format(Locale.US, "%s/%s_T%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkBatteryTestFile.exists()) { endOfBatteryTestRowFiles = true; continue; }

                byte[] batteryTestFileBytes = new byte[(int) checkBatteryTestFile.length()];
                FileInputStream batteryTestFileStream = new FileInputStream(checkBatteryTestFile);
                batteryTestFileStream.read(batteryTestFileBytes);
                String readString = new String(batteryTestFileBytes);

                // Each fragment becomes one carriage-return terminated line with its leading tag
                // removed, e.g. "batteryTestRows,1,2.31" becomes "1,2.31\r".
                batteryTestCSV.append(String.format(Locale.US, "%s\r", readString.replace("batteryTestRows,","")));
                batteryIndex++;
                addedBatteryTestRows = true;
            }

            StringBuilder clockTestCSV = new StringBuilder();
            boolean endOfClockTestRowFiles = false;
            batteryIndex = 0;
            while (!endOfClockTestRowFiles) {
                File checkClockTestFile =
                        new File(String.format(Locale.US, "%s/%s_C%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkClockTestFile.exists()) { endOfClockTestRowFiles = true; continue; }

                byte[] clockTestFileBytes = new byte[(int) checkClockTestFile.length()];
                FileInputStream clockTestFileStream = new FileInputStream(checkClockTestFile);
                clockTestFileStream.read(clockTestFileBytes);
                String readClockString = new String(clockTestFileBytes);

                clockTestCSV.append(String.format(Locale.US, "%s\r", readClockString.replace("clockTestRows,","")));
                batteryIndex++;
                addedBatteryTestRows = true;
            }

            StringBuilder batteryTestFeedback = new StringBuilder();
            boolean endOfBatteryTestFeedbackRowFiles = false;
            batteryIndex = 0;
            while (!endOfBatteryTestFeedbackRowFiles) {
                File checkBatteryTestFeedbackFile =
                        new File(String.format(Locale.US, "%s/%s_F%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkBatteryTestFeedbackFile.exists()) { endOfBatteryTestFeedbackRowFiles = true; continue; }

                byte[] batteryTestFeedbackBytes = new byte[(int) checkBatteryTestFeedbackFile.length()];
                FileInputStream batteryTestFeedbackStream = new FileInputStream(checkBatteryTestFeedbackFile);
                batteryTestFeedbackStream.read(batteryTestFeedbackBytes);
                String readBatteryTestFeedbackString = new String(batteryTestFeedbackBytes);

                batteryTestFeedback.append(String.format(Locale.US, "%s\r", readBatteryTestFeedbackString.replace("endBatteryTest,","")));
                batteryIndex++;
            }

            // The merged test row keeps the header row's own index and gains the CSV, clock CSV
            // and feedback text as extra pairs.
            List<SmartabaseV1.DataRow.Pair> firstRowPairs = new ArrayList<>(firstRow.getPairsList());
            final int rowIndex = firstRow.getRow();
            firstRowPairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("CSV").setValue(batteryTestCSV.toString()).build());
            firstRowPairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Clock CSV").setValue(clockTestCSV.toString()).build());
            firstRowPairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Test feedback").setValue(batteryTestFeedback.toString()).build());
            SmartabaseV1.DataRow finalRow = SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(firstRowPairs).build();
            newRows.add(finalRow);

            // Only battery or clock rows count as content; a test with feedback files alone is
            // logged as empty and not written out.
            if (addedBatteryTestRows) {
                SmartabaseV1.EventExport.OutgoingEvent newTestEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                        .setFormName(testEvent.getFormName())
                        .setStartDate(testEvent.getStartDate())
                        .setStartTime(testEvent.getStartTime())
                        .setUserId(testEvent.getUserId())
                        .addAllRows(newRows)
                        .build();
                logOutgoingEvent(newTestEvent);

                String fileName = String.format(Locale.US, "_%s", batteryTestIdentifier);
                String state = _Current_site != null ? "CURRENT" : "OFFLINE";
                writeToFileWithData(newTestEvent.toByteArray(), state, "Battery test", fileName);
                File newFileLocation = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", state, "Battery test", fileName));
                pushFiles.add(newFileLocation);
            }
            else {
                logData("Storage", "Empty test.");
            }

            // The temporary files of this test are moved whether or not a merged event was
            // written.
            moveFilesInTemporaryWithSessionIndex(batteryTestIdentifier);
        }
    }
    /**
     * The first matching branch wins, and the "contains" checks accept gate-count prefixes such as
     * "5-gate one-way". Unknown names give an empty string.
     */
    protected String baseIdWithType(String testID) {
        if (testID.equalsIgnoreCase("1-1-2 auto start")) {return "615930";}
        else if (testID.equalsIgnoreCase("0-1-3 traffic light start")) {return "615932";}
        else if (testID.equalsIgnoreCase("0-1-2-1 traffic light start")) {return "615933";}
        else if (testID.equalsIgnoreCase("0-1-2-3 traffic light start")) {return "615931";}
        else if (testID.equalsIgnoreCase("Jumping test")) {return "615943";}
        else if (testID.contains("-point grid") || testID.equalsIgnoreCase("Grid")) {return "615937";}
        else if (testID.equalsIgnoreCase("Pro agility drill")) {return "615942";}
        else if (testID.equalsIgnoreCase("Reactive pro agility drill") || testID.equalsIgnoreCase("Reactive pro agility")) {return "625139";}
        else if (testID.contains("-gate free") || testID.equalsIgnoreCase("Free")) {return  "615927";}
        else if (testID.contains("-gate timed pacing") || testID.equalsIgnoreCase("Timed pacing")) {return "625141";}
        else if (testID.contains("-gate interval protocol") || testID.equalsIgnoreCase("Intervals protocol (Fixed duration)") || testID.equalsIgnoreCase("Intervals protocol (Fixed recovery)")
                || testID.equalsIgnoreCase("Lap interval drill (Fixed duration)") || testID.equalsIgnoreCase("Lap interval drill (Fixed recovery)")) {return "615928";}
        else if (testID.contains("-gate lap timing") || testID.equalsIgnoreCase("Lap timing")) {return "615941";}
        else if (testID.contains("-gate traffic light sprint") || testID.equalsIgnoreCase("Traffic light sprint")) {return "615925";}
        else if (testID.contains("-gate serpentine") || testID.equalsIgnoreCase("Serpentine")) {return "615938";}
        else if (testID.contains("-gate one-way") || testID.equalsIgnoreCase("One-way")) {return "615924";}
        else if (testID.equalsIgnoreCase("FVP Sprint") || testID.equalsIgnoreCase("FVP.run")) {return "000002";}
        else if (testID.contains("-gate interval shuttle") || testID.equalsIgnoreCase("Interval shuttle")) {return "000003";}
        else if (testID.contains("-gate cut") || testID.equalsIgnoreCase("Cut")) {return "000004";}
        else if (testID.contains("Data entry") || testID.equalsIgnoreCase("Data entry")) {return "000005";}
        return "";
    }
    public RolesEnabledReturn verifyGroupsAndRoles() { return verifyGroupsAndRolesWithUser(_Current_site); }
    protected RolesEnabledReturn verifyGroupsAndRolesWithUser(final SmartabaseV1.UserIdentification userId) {
        boolean isPro = false;
        boolean isManager = false;
        boolean isModerator = false;
        boolean isAnalyzer = false;
        boolean isUser = false;
        String configType = "PT";

        // A null user gives every flag false and the "PT" configuration.
        if (userId != null) {
            SmartabaseV1.GroupsAndRoles groupsAndRoles = userId.getGroupsAndRoles();
            if (groupsAndRoles.getRoleCount() > 0) {
                for (SmartabaseV1.NameId role : groupsAndRoles.getRoleList()) {
                    // Roles are applied in list order, so when both configuration roles are
                    // present the later one in the list decides.
                    if (role.getId() == 538 || role.getId() == 559) { configType = "PRO"; }
                    if (role.getId() == 535) { configType = "PT"; }
                    if (role.getId() == 544) { isPro = true; }
                    if (role.getId() == 543) { isManager = true; }
                    if (role.getId() == 545) { isModerator = true; }
                    if (role.getId() == 549) { isAnalyzer = true; }
                    if (role.getId() == 558) { isUser = true; }
                }
            }
        }
        return new RolesEnabledReturn(configType, isManager, isPro, isModerator, isAnalyzer, isUser);
    }
    public Map<String, String> getSavedTrackOrder(String packedTracks) throws Exception {
        Map<String, String> trackOrders = new HashMap<>();
        File checkFile = new File(Storage.homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_SavedTrackOrder"));
        // A missing file gives an empty map.
        if (!checkFile.exists()) { return trackOrders; }

        byte[] existingFileBytes = new byte[(int) checkFile.length()];
        FileInputStream existingFileStream = new FileInputStream(checkFile);
        existingFileStream.read(existingFileBytes);
        String readString = new String(existingFileBytes);
        // The file holds one track per carriage-return separated line, each starting with the
        // track name.
        String[] checkSplit = readString.split("\r");

        String[] tempSplit = packedTracks.split(",");
        // With no track named in field 1, every stored track is returned; otherwise only the first
        // line whose name matches, ignoring case. Keys are "trackOrder" plus the name, e.g.
        // "trackOrderT1".
        if (tempSplit.length < 2) {
            for (String trackString : checkSplit) {
                String[] checkTrack = trackString.split(",");
                if (checkTrack.length >= 2) {
                    trackOrders.put("trackOrder" + checkTrack[0], trackString);
                }
            }
        }
        else {
            String checkTrack = tempSplit[1];
            for (String trackString : checkSplit) {
                String[] tempTrack = trackString.split(",");
                if (tempTrack.length < 2) { continue; }
                if (tempTrack[0].equalsIgnoreCase(checkTrack)) { trackOrders.put("trackOrder" + tempTrack[0], trackString); return trackOrders; }
            }
        }
        return trackOrders;
    }

    public void setSavedTrackOrder(String packedFormat) throws Exception {
        String[] tempSplit = packedFormat.split(",");
        if (tempSplit.length < 2) { return; }
        String checkTrack = tempSplit[1];

        StringBuilder newTrackOrder = new StringBuilder();
        // Field 0 is dropped and a trailing comma is kept, e.g. "x,T1,3,1,2" is stored as
        // "T1,3,1,2,".
        for (int i = 1; i < tempSplit.length; i++) { newTrackOrder.append(tempSplit[i]).append(","); }

        File checkFile = new File(Storage.homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_SavedTrackOrder"));

        if (!checkFile.exists()) {
            writeToFileWithString(newTrackOrder.toString(),"CURRENT", "Options", "Current_SavedTrackOrder");
        }
        else {
            StringBuilder trackString = new StringBuilder();
            boolean foundIndex = false;
            byte[] existingFileBytes = new byte[(int) checkFile.length()];
            FileInputStream existingFileStream = new FileInputStream(checkFile);
            existingFileStream.read(existingFileBytes);
            String readString = new String(existingFileBytes);

            String[] checkSplit = readString.split("\r");
            for (String trackIndex : checkSplit) {
                String[] tempTrack = trackIndex.split(",");
                if (tempTrack.length < 2) { continue; }
                // Every line with the same track name is replaced; lines with fewer than two
                // fields are dropped on rewrite.
                if (tempTrack[0].equalsIgnoreCase(checkTrack)) {
                    trackString.append(newTrackOrder).append("\r"); foundIndex = true;
                }
                else {
                    trackString.append(trackIndex).append("\r");
                }
            }
            // A track not yet stored is appended at the end.
            if (!foundIndex) {
                trackString.append(newTrackOrder).append("\r");
            }

            writeToFileWithString(trackString.toString(),"CURRENT", "Options", "Current_SavedTrackOrder");
        }
    }
    /**
     * True means only that the request was issued without an IllegalStateException or
     * TimeoutException; failures inside the callback are just logged.
     */
    protected boolean downloadDrillSubs(String gooroo) throws Exception {
        if(_Current_site == null){ return false; }

        try {
            dataInterfaceProvider.getDataInterface().RetrieveTestTypes(gooroo, callback -> {
                logData("SmartabaseAPI", "");
                try {
                    // Stored drill subs are cleared before the received set is written, so the
                    // directory holds only the latest download.
                    removeItemsinCurrentDirectoryWithType("DrillSubs");
                    int newDrillID = 0;
                    for (SmartabaseV1.EventExport.OutgoingEvent outgoingEvent : callback.getEventsList()) {
                        // The counter starts at 1 and is the fallback name for events without an
                        // overridden form id or an id.
                        newDrillID++;
                        writeDrillWithDrill(outgoingEvent,newDrillID);
                    }
                }
                catch(Exception e1){
                    logData("Retrieve Test Types","Threw exception");
                }
            });
        }
        catch(IllegalStateException | TimeoutException e){ return false; }
        return true;
    }
    protected boolean downloadPacingTapes() throws Exception {
        if(_Current_site == null){ return false; }

        // One prefix is computed before the request, so all tapes of one download share it.
        String curUID = netTransferFromDateWithType(new Date(), "DL");

        try {
            dataInterfaceProvider.getDataInterface()
                    .RetrievePacingTapes(callback -> {
                        try {
                            removeItemsinCurrentDirectoryWithType("PacingTapes");
                            for (SmartabaseV1.EventExport.OutgoingEvent outgoingEvent : callback.getEventsList()) {
                                writeToFileWithData(outgoingEvent.toByteArray(), "CURRENT", "PacingTapes", String.format(Locale.US, "%s%d", curUID, outgoingEvent.getId()));
                            }
                        }
                        catch (Exception e1) {};
                    });
        }
        catch(IllegalStateException | TimeoutException e){ return false; }
        return true;
    }
    protected void writeDrillWithDrill(SmartabaseV1.EventExport.OutgoingEvent outgoingEvent, int newDrillID) throws Exception {
        if(outgoingEvent == null){logData("StorageDrill", "outgoingevent is null.  Return."); return;}

        String dirString = "DrillSubs";
        // Base protocol drills go to "Drills", all others to "DrillSubs".
        if(outgoingEvent.getFormName().equalsIgnoreCase("Drill - Base protocols")){ dirString = "Drills"; }

        String sport = ValdDataInterface.GetOveriddenFormId(outgoingEvent);
        String curUID = netTransferFromDateWithType(new Date(), "DL");
        String name;

        // Name source in order of priority: overridden form id, event id, then the given counter.
        // The old drill with the same id is deleted first so only one copy remains.
        if(sport != null){ deleteDrillWithDrillID(sport); name = String.format(Locale.US, "%s%s", curUID, sport); }
        else if(outgoingEvent.hasId()){ deleteDrillWithDrillID( Integer.toString(outgoingEvent.getId()) ); name = String.format(Locale.US, "%s%d", curUID, outgoingEvent.getId()); }
        else{ deleteDrillWithDrillID( Integer.toString(newDrillID) ); name = String.format(Locale.US, "%s%d", curUID, newDrillID); }

        byte[] outgoingEventBytes = outgoingEvent.toByteArray();
        writeToFileWithData(outgoingEventBytes,"CURRENT", dirString, name );

        // Layout and device order images are fetched only when the event has a non-empty value for
        // the key, and are stored under the same name with "L" and "T".
        String downloadDescription = getValueWithEventWithKey(outgoingEvent, "*Layout");
        if (downloadDescription != null && downloadDescription.length() > 0) {
            List<String> directories = new ArrayList<>(); directories.add("CURRENT");
            writeToImageWithUrl( downloadDescription, "L", directories, dirString, -1, name );
        }

        downloadDescription = getValueWithEventWithKey(outgoingEvent, "*Device order");
        if (downloadDescription != null && downloadDescription.length() > 0) {
            List<String> directories = new ArrayList<>(); directories.add("CURRENT");
            writeToImageWithUrl( downloadDescription, "T", directories, dirString, -1, name );
        }
    }
}
