package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps per-session state for drills and reads and writes options, session and result rows as
 * protobuf events under homePath(), in CURRENT_ folders when a site is set and OFFLINE_ folders
 * otherwise.
 */
public class Storage extends Activity {
    protected AtomicInteger partialMergeIndexInc;
    static SmartabaseV1.UserIdentification _Current_site;


    protected int _Current_resultRowCount = 0;
    protected int _Current_userOptionsRowCount = 0;
    protected int _Current_fvpResultsRowCount = 0;
    protected int _Current_fvpCsvRowCount = 0;
    protected int _Current_inSessionBattRowCount = 0;
    protected int _Current_inSessionClockRowCount = 0;

    protected AtomicInteger _Current_syncSessionDuration;

    protected String _Current_stbUrl;
    protected String _Current_distanceUnit;
    protected String _Current_massUnit;
    protected String _Current_heightUnit;
    protected String _Current_stbSelectedTeamId;
    protected SmartabaseV1.UserIdentification _Current_stbSite;
    protected HashMap<String, String> _Current_StbMapping;
    protected SimpleDateFormat _Current_dateFormat;
    private SimpleDateFormat _Current_timeFormat;

    protected AtomicInteger _Current_rowIndex;
    protected AtomicReference _Current_sessionIndex;
    protected String _Current_type;
    protected String _Current_formName;

    protected DataInterfaceProvider dataInterfaceProvider;

    /**
     * Saves the given rows as the "Options" event with id 1. An existing options event keeps its
     * user id; otherwise the site's user id is used, or -1 when offline.
     */
    private void setInternalUserOptions(List<SmartabaseV1.DataRow> rows) throws Exception {
        final SmartabaseV1.EventExport.OutgoingEvent outgoingEvent = getInternalUserOptions();
        final int userId;
        final String saveType;
        if (_Current_site != null) {
            saveType = "CURRENT";
            userId = _Current_site.getUserId();
        }
        else {
            saveType = "OFFLINE";
            userId = -1;
        }
        Storage.logData("Storage", "User Option Event ID is = " + Storage.getInternalUserOptionsEventID());

        int eventUserId = (outgoingEvent != null)?outgoingEvent.getUserId(): userId;

        SmartabaseV1.EventExport.OutgoingEvent userOptionEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName("Options")
                .setStartDate(smartabaseStringFromDate(new Date()))
                .setStartTime(smartabaseStringFromTime(new Date()))
                .setUserId(eventUserId)
                .setId(1)
                .addAllRows(rows)
                .build();

        writeToFileWithData(userOptionEvent.toByteArray(), saveType, userOptionEvent.getFormName(), "Current_Options");
    }

    /**
     * Returns the stored options event id as text, or null when no site is set or the file doesn't
     * exist. The path is <home>/CURRENT_Options/Current_OptionsEventID.
     */
    public static String getInternalUserOptionsEventID() throws Exception {
        String type;
        if (_Current_site != null)
            type = "CURRENT";
        else
            return null;

        String fileName = String.format(Locale.US, "%s_%s/%s", type, "Options", "Current_OptionsEventID");
        File file = new File(homePath() + "/" + fileName);
        if (file.exists()) {
            byte[] buffer = new byte[(int)file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer);

            FileInputStream fin = new FileInputStream(file);
            fin.read(buffer);
            String targetString = new String(buffer, "UTF-8");

            fin.close();

            return targetString;
        }

        return null;

    }

    protected void setInternalUserOptionsEventID(int value) throws Exception {
        setInternalUserOptionsEventID(String.format(Locale.US,"%s",value));
    }

    /**
     * Has no effect without a site. The file is overwritten on each call, and mkdir creates only
     * the last folder level, so homePath() must already exist.
     */
    protected void setInternalUserOptionsEventID(String value) throws Exception {
        String type;
        if (_Current_site != null)
            type = "CURRENT";
        else
            return;

        File sessionFileLocation = new File(homePath() + "/" + String.format(Locale.US, "%s_%s", type, "Options"));
        if (!sessionFileLocation.exists()) {
            sessionFileLocation.mkdir();
        }

        File outputFile = new File(sessionFileLocation + "/Current_OptionsEventID");

        FileOutputStream fin = new FileOutputStream(outputFile);
        fin.write(String.format(Locale.US,"%s",value).getBytes(StandardCharsets.UTF_8));
        fin.flush();
    }

    /**
     * Loads display and sync settings from the stored options event. When none is stored, it only
     * copies the FACTORY options into place, and none of the fields below are set by this call.
     */
    private void setTemporaryUserOptions() throws Exception {
        final SmartabaseV1.EventExport.OutgoingEvent options = getInternalUserOptions();
        String distUnit;
        String dateFormat;
        String timeFormat;
        String backupFrequency;

        if (options != null) {
            dateFormat = getValueWithEventWithKey(options, "Date format");

            timeFormat = getValueWithEventWithKey(options, "Time format");

            if (dateFormat.equalsIgnoreCase("yyyy/MM/dd")) {
                _Current_dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (dateFormat.equalsIgnoreCase("MM/dd/yyyy")) {
                _Current_dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            } else {
                _Current_dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }

            if (timeFormat.equalsIgnoreCase("12-hour")) {
                _Current_timeFormat = new SimpleDateFormat("hh:mm a");
            } else {
                _Current_timeFormat = new SimpleDateFormat("HH:mm");
            }

            distUnit = getValueWithEventWithKey(options, "Units");
            if (distUnit.equalsIgnoreCase("Imperial")) {
                _Current_distanceUnit = "Imperial";
            }
            else {
                _Current_distanceUnit = "Metric";
            }

            _Current_stbUrl = getValueWithEventWithKey(options, "Link Smartabase");

            backupFrequency = getValueWithEventWithKey(options, "Sychronise active session");

            if (_Current_syncSessionDuration == null) {
                _Current_syncSessionDuration = new AtomicInteger(0);
            }

            // The duration is in seconds: 300 is 5 minutes, 900 is 15 minutes. 0 turns the merge
            // timer off in setCurrentSessionWithName.
            if (backupFrequency.equalsIgnoreCase("Every 5 minutes")) {
                _Current_syncSessionDuration.set(300);
            } else if (backupFrequency.equalsIgnoreCase("Every 15 minutes")) {
                _Current_syncSessionDuration.set(900);
            }
            else {
                _Current_syncSessionDuration.set(0);
            }
        }
        else {
            String saveType = (_Current_site != null)?"CURRENT":"OFFLINE";
            copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", saveType);
        }
    }

    /**
     * Only runs with a site, and a stored options event is required. An IllegalStateException from
     * the send is caught and ignored, so the options then stay only local.
     */
    private void syncUserOptions() throws Exception {
        if (_Current_site == null)
            return;

        SmartabaseV1.EventExport.OutgoingEvent options = getInternalUserOptions();
        Objects.requireNonNull(options);
        SmartabaseV1.IncomingEvent event = IncomingFromOutgoingWithUserIdentification(options, _Current_site);

        try {
            dataInterfaceProvider.getDataInterface().SendUserOptions(event);
            Storage.logData("Storage", "Successfully imported User Options!!!");

        } catch (IllegalStateException exception) {
        }
    }

    /**
     * The && chain stops at the first failed write, so keys stored before the failure remain set.
     */
    private boolean setStoredAuthentication(String email, String displayName, String password) {
        return Tools.keyStoreSetForKey(email, "SSOnlineLoginEmail")
                && Tools.keyStoreSetForKey(displayName, "SSOnlineLoginDisplayName")
                && Tools.keyStoreSetForKey(password, "SSOnlineLoginPassword");
    }

    private void restoreTeamsFrom(Date date) throws Exception {
        if (_Current_site == null) {
            return;
        }
        String target = "CURRENT";
        // Current teams are cleared before the backup copy, so the result holds only what the
        // backup holds.
        removeItemsinCurrentDirectoryWithType("Teams");

        String backupFolder = backupDirectoryWithDate(date);
        String typeName = "Teams";

        copyItemsWithTypeWithTargetDirectory(typeName, backupFolder, target);
    }

    private void restoreSessionsWithBackupDate(Date date) throws Exception {
        if (_Current_site == null) {
            return;
        }
        String target = "CURRENT";
        String typeName = "Sessions";

        removeItemsinCurrentDirectoryWithType("Sessions");
        String backupFolder = backupDirectoryWithDate(date);
        copyItemsWithTypeWithTargetDirectory(typeName, backupFolder, target);
    }

    private void restoreAllWithBackupDate(Date date) throws Exception {
        if (_Current_site == null) {
            return;
        }
        restoreTeamsFrom(date);
        restoreSessionsWithBackupDate(date);

        String target = "CURRENT";
        String backupFolder = backupDirectoryWithDate(date);
        String typeName = "Options";

        // The options file is deleted explicitly before the folder is cleared, and only then is
        // the backup copied in.
        File targetOptionFile = new File (homePath() + String.format(Locale.US,"/%s_%s/%s", target, typeName, "Current_Options"));
        delete2(targetOptionFile);
        removeItemsinCurrentDirectoryWithType(typeName);
        copyItemsWithTypeWithTargetDirectory(typeName, backupFolder, target);
    }

    protected int incrementRowIndex() {
        if (_Current_rowIndex == null) {
            _Current_rowIndex = new AtomicInteger(0);
        }

        // Returns the value before the increment: the first call after a reset returns 0 and
        // leaves the counter at 1.
        int ret = _Current_rowIndex.getAndIncrement();
        logData("StorageDrill","incrementRowIndex insideTheObject. ret = " + ret + ", _CurrentRowIndex = " + _Current_rowIndex.get());
        return ret;
    }

    protected void resetRowIndex() {
        if (_Current_rowIndex == null) {
            _Current_rowIndex = new AtomicInteger(0);
        }
        else {
            _Current_rowIndex.set(0);
        }
    }

    /**
     * Starts a new session: a fresh UUID code, a form name, reset row counters and a temp file
     * "<uuid>_SESSION" holding one row. _Current_syncSessionDuration and partialMergeIndexInc must
     * be set before calling.
     */
    public void setCurrentSessionWithName(String name,
                                          int numOfGates,
                                          String type,
                                          String startMode,
                                          int splitsTag,
                                          String controller,
                                          String team,
                                          String hiddenSubdrillId) throws Exception {
        Date timeNow = new Date();

        UUID uuid = UUID.randomUUID();
        if (_Current_sessionIndex == null) {
            _Current_sessionIndex = new AtomicReference();
        }
        _Current_sessionIndex.set(uuid.toString());
        _Current_type = type;

        if (_Current_type.equalsIgnoreCase("One-way")) {
            // One-way accepts 2 to 12 gates, and any other count becomes "12-gate one-way".
            // setResultsRow reads the gate count back from the text before the first "-", so this
            // format has to stay.
            if (numOfGates > 1 && numOfGates < 13) {
                _Current_formName = String.format(Locale.US, "%d%s", numOfGates, "-gate one-way");
            }
            else {
                _Current_formName = String.format(Locale.US, "12%s", "-gate one-way");
            }
        }
        else if (_Current_type.equalsIgnoreCase("Free")) {
            // Free accepts 1 to 8 gates, and any other count becomes "8-gate free". Other types
            // leave _Current_formName as it was.
            if (numOfGates > 0 && numOfGates < 9) {
                _Current_formName = String.format(Locale.US, "%d%s", numOfGates, "-gate free");
            }
            else {
                _Current_formName = String.format(Locale.US, "8%s", "-gate free");
            }
        }

        resetRowIndex();

        _Current_resultRowCount = 0;
        _Current_userOptionsRowCount = 0;
        _Current_fvpResultsRowCount = 0;
        _Current_fvpCsvRowCount = 0;
        _Current_inSessionBattRowCount = 0;
        _Current_inSessionClockRowCount = 0;

        int userId;
        if (_Current_site != null)
            userId = _Current_site.getUserId();
        else
            userId = -1;

        //This map will be used only to save the values to Session temp file.
        HashMap<String, String> sessionValuesMap = new HashMap<>();
        if (controller != null) {
            sessionValuesMap.put("Controller", controller);
        }
        else {
            sessionValuesMap.put("Controller", deviceName());
        }
        sessionValuesMap.put("Team", team);
        sessionValuesMap.put("Name", name);
        sessionValuesMap.put("Start mode", startMode);
        sessionValuesMap.put("Show hardware information", "No");
        sessionValuesMap.put("Session time", smartabaseStringFromTime(timeNow));
        sessionValuesMap.put("Hidden Subdrill Id", hiddenSubdrillId);
        sessionValuesMap.put("Session code", _Current_sessionIndex.get().toString());

        // Gravity and Pi are stored as fixed strings in the session row.
        if (_Current_type.equalsIgnoreCase("Jumping test")) {
            sessionValuesMap.put("Gravity", "9.81");
            sessionValuesMap.put("Pi", "3.14");

            sessionValuesMap.put("Mass unit", _Current_massUnit);
            sessionValuesMap.put("Height unit", _Current_heightUnit);
        }

        if (_Current_type.contains("Timed pacing")) {
            sessionValuesMap.put("Distance unit", "Metric");
        }

        // These types need _Current_distanceUnit to be set, and the velocity unit always follows
        // it.
        if (_Current_type.contains("One-way") ||
                _Current_type.contains("Traffic light sprint") ||
                _Current_type.contains("Lap timing") ||
                _Current_type.contains("Intervals protocol")) {

            sessionValuesMap.put("Distance unit", _Current_distanceUnit);
            if (_Current_distanceUnit.equalsIgnoreCase("Imperial")) {
                sessionValuesMap.put("Velocity unit", "miles/hour");
            }
            else {
                sessionValuesMap.put("Velocity unit", "kilometer/hour");
            }
        }

        SmartabaseV1.EventExport.OutgoingEvent event = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName(_Current_formName)
                .setStartDate(smartabaseStringFromDate(timeNow))
                .setStartTime(smartabaseStringFromTime(timeNow))
                .setUserId(userId)
                .addRows(dataRowWithRowIndexWithMap(0, sessionValuesMap))
                .build();

        writeToTempWithData(event.toByteArray(), String.format(Locale.US, "%s_SESSION", _Current_sessionIndex.get().toString()));

        // The merge timer runs only when a positive sync duration is configured.
        mergeResultTimerEnable(!(_Current_syncSessionDuration.get() <= 0));

        partialMergeIndexInc.set(0);
    }

    /**
     * Input is comma separated with 8 fields per record. The first field of each record is
     * skipped, the next six are ID to Type, and the seventh is the battery value. Example: 16
     * fields give two rows, written as <session>_H0 and <session>_H1; 15 fields give one.
     */
    public void setHardwaresInfo(String fvpChunk) throws Exception {
        String[] hwsArray = fvpChunk.split(",");

        if (hwsArray.length < 8)
            return;

        int i = 0;
        int counter = 0;
        // Each hardware record spans 8 fields; the battery date is read from the first field of the next record
        while (hwsArray.length >= i + 8) {
            HashMap<String, String> fvp = new HashMap<>();
            int index = incrementRowIndex();
            int hardwareIndex = i + 1;

            String id = hwsArray[hardwareIndex++];
            String serial = hwsArray[hardwareIndex++];
            String firmware = hwsArray[hardwareIndex++];
            String networkId = hwsArray[hardwareIndex++];
            String revision = hwsArray[hardwareIndex++];
            String hardwareType = hwsArray[hardwareIndex++];
            String batteryStatus;
            String s;

            fvp.put("ID", id); //Hardware ID
            fvp.put("Serial", serial); //Serial
            fvp.put("Firmware", firmware); //Firmware
            fvp.put("Network ID", networkId); //Network ID
            fvp.put("Revision", revision); //Revision
            fvp.put("Type", hardwareType); //Type

            // These types report battery as a percentage, e.g. "85" becomes "85%". All others are
            // volts, e.g. "3.7V".
            if (hardwareType.equalsIgnoreCase("ssPT")
                    || hardwareType.equalsIgnoreCase("PDA(iPAQ)")
                    || hardwareType.equalsIgnoreCase("iPod (Video)")
                    || hardwareType.equalsIgnoreCase("SmartHUB")) {
                s = "%s%%";
            }
            else {
                s = "%sV";
            }

            batteryStatus = String.format(s, hwsArray[hardwareIndex++]);

            fvp.put("Battery", batteryStatus); //Battery
            // The last record has no next field, so its date becomes "-".
            if (hwsArray.length > hardwareIndex) {
                fvp.put("Battery date", hwsArray[hardwareIndex]); //Battery date
            }
            else {
                fvp.put("Battery date", "-"); //Battery date
            }

            writeToTempWithData(dataRowWithRowIndexWithMap(index, fvp).toByteArray(), String.format(Locale.US, "%s_H%d", _Current_sessionIndex.get().toString(), counter));
            counter++;
            i += 8;
        }
    }

    /**
     * Fields: 1 index, 2 hidden user id, 3 given name, 4 family name, 5 trial, then type-specific
     * fields from 6 on. A hidden user id of "0" still writes the D row but never the Smartabase R
     * row.
     */
    public void setResultsRow(String split) throws Exception {
        String[] splits = split.split(",");
        if (splits.length < 5)
            return;

        int index = incrementRowIndex();
        // Captured before the count is incremented, so the D file and the R file of one result
        // share the same suffix.
        int resultIndex = _Current_resultRowCount;

        HashMap<String, String> results = new HashMap<>();
        results.put("Index", splits[1]);
        results.put("Given name", splits[3]);
        results.put("Family name", splits[4]);
        results.put("Trial", splits[5]);
        results.put("Hidden User Id", splits[2]);
        results.put("RecordedUTC", Instant.now().toString());
        int i = 6;

        boolean parsedResult = !splits[2].equalsIgnoreCase("0");
        if (_Current_stbSelectedTeamId != null) {
            results.put("Hidden Group Id", _Current_stbSelectedTeamId);
        }

        if (_Current_type.equalsIgnoreCase("One-way")) {
            // Example for "4-gate one-way": fields 6-8 are splits, 9-11 cumulatives, 12 the total,
            // 13-15 distances, 16-18 velocities and 19 the tag. The gate count must parse as an
            // int.
            if (!_Current_formName.equalsIgnoreCase("2-gate one-way")) {
                int numOfGates = Integer.parseInt(_Current_formName.split("-")[0]);

                int j;

                for (j = 0; j< numOfGates - 1; j++) {
                    if (splits.length > i) {
                        results.put(String.format(Locale.US, "%s%d", "Split ", j + 1), splits[i++]);
                    }
                }

                for (j = 0; j< numOfGates - 1; j++) {
                    if (splits.length > i) {
                        results.put(String.format(Locale.US, "%s%d", "CumulativeFromApp ", j + 1), splits[i++]);
                    }
                }
                if (splits.length > i) {
                    results.put("TotalFromApp", splits[i]);
                    results.put("Total", splits[i]);
                    i++;
                }

                // Tag is written, falling back to "Valid", only when enough fields remain for both
                // the distance and the velocity blocks. Shorter rows carry no Tag.
                if (splits.length >= i+numOfGates -1) {
                    for (j = 0; j < numOfGates - 1; j++) {
                        if (splits.length > i) {
                            results.put(String.format(Locale.US, "%s%d", "Distance ", j + 1), splits[i++]);
                        }
                    }

                    if (splits.length >= i+numOfGates -1) {
                        for (j = 0; j < numOfGates - 1; j++) {
                            if (splits.length > i) {
                                results.put(String.format(Locale.US, "%s%d", "Velocity ", j + 1), splits[i++]);
                            }
                        }

                        if (splits.length > i) {
                            results.put("Tag", splits[i]);
                        }
                        else {
                            results.put("Tag", "Valid");
                        }
                    }
                }
            }
            else {
                // Two gates give a single split, so field 6 is used as the split, the cumulative
                // and the total.
                int j = 1;
                results.put(String.format(Locale.US, "%s%d", "Split ", j), splits[6]);

                results.put(String.format(Locale.US, "%s%d", "CumulativeFromApp ", j), splits[6]);

                results.put("TotalFromApp", splits[6]);
                results.put("Total", splits[6]);

                if (splits.length > 7) {
                    results.put(String.format(Locale.US, "%s%d", "Distance ", j), splits[7]);
                }
                if (splits.length > 8) {
                    results.put(String.format(Locale.US, "%s%d", "Velocity ", j), splits[8]);
                }

                if (splits.length > 9) {
                    results.put("Tag", splits[9]);
                }
                else {
                    results.put("Tag", "Valid");
                }
            }
        }
        else if (_Current_type.equalsIgnoreCase("Free")) {
            // Free fields: 6 split index, 7 gate index, 8 split, 9 cumulative, 10 tag. Each is
            // written only when present, and a missing tag becomes "Valid".
            if (splits.length > 6) {
                results.put("Split index", splits[6]);
            }
            if (splits.length > 7) {
                results.put("Gate index", splits[7]);
            }
            if (splits.length > 8) {
                results.put("Split", splits[8]);
            }
            if (splits.length > 9) {
                results.put("Cumulative", splits[9]);
            }
            if (splits.length > 10) {
                results.put("Tag", splits[10]);
            }
            else {
                results.put("Tag", "Valid");
            }

            results.put("Split type", "SPLIT");

        }

        writeToTempWithData(dataRowWithRowIndexWithMap(index, results).toByteArray(), String.format(Locale.US, "%s_D%d", _Current_sessionIndex.get().toString(), resultIndex));
        // Without a mapping the name is "", and an empty or missing page name skips the R row.
        final String smartabaseEventName = (_Current_StbMapping != null)?_Current_StbMapping.get("Smartabase Event Page Name"):"";
        if (_Current_stbSite != null && parsedResult && smartabaseEventName != null && smartabaseEventName.length() > 0) {
            Map<String, String> stbResult = mapStbResultsWithDictionary(results, _Current_StbMapping);
            writeToTempWithData(dataRowWithRowIndexWithMap(index, stbResult).toByteArray(), String.format(Locale.US, "%s_R%d", _Current_sessionIndex.get().toString(), resultIndex));
        }

        _Current_resultRowCount++;
    }

}
