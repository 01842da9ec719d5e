package com.velrarel.smartspeed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Activity that reads and writes event files under homePath(), merges them with events fetched
 * online, runs the periodic sync and merge timers, and builds user identifications from email
 * addresses.
 */
public class Storage extends Activity {

    private Timer _syncTimer;
    public TimerTask _syncTimerTask;

    protected AtomicReference _Current_sessionIndex;
    /**
     * Holds seconds; the merge timer multiplies it by 1000.
     */
    protected AtomicInteger _Current_syncSessionDuration;

    private Timer _mergeResultTimer;
    public TimerTask _mergeResultTimerTask;

    private class MergeResultTimerTask extends TimerTask {

        public void mergeSessionResults() throws Exception {
            mergeAndUploadWithSessionIndex(_Current_sessionIndex.get().toString(), true);
        }

        /**
         * Exceptions are caught here because an exception escaping a TimerTask ends the Timer's
         * thread and stops all later merges. On failure the partial-merge busy flag is also
         * cleared.
         */
        @Override
        public void run() {
            try {
                mergeSessionResults();

            } catch (Exception e) {
                logData("StorageDrill", String.format(Locale.US, "mauss exception: %s", e.getMessage()));
                _isBusyWithPartialMerge.set(false);
            }
        }
    }


    /**
     * Pairs each local event file that has an online event with the same id with a merged
     * IncomingEvent for upload. Only local rows flagged NewlyAdded=1 are added to the online rows,
     * and only when no named online row has the same given and family name.
     */
    private List<AbstractMap.SimpleEntry<SmartabaseV1.IncomingEvent, File>>
    mergeFetchedAndLocalEvents(SmartabaseV1.EventExport webData, List<File> fileNames) throws Exception {

        List<AbstractMap.SimpleEntry<SmartabaseV1.IncomingEvent, File>> output = new ArrayList<>();

        for (File file : fileNames) {

            FileInputStream fis = null;
            byte[] buf = new byte[(int) file.length()];
            fis = new FileInputStream(file.getAbsolutePath());
            fis.read(buf);

            SmartabaseV1.EventExport.OutgoingEvent localEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(buf);
            SmartabaseV1.EventExport.OutgoingEvent onlineEvent = null;

            // The loop does not break, so when several online events share the id, the last one
            // wins.
            for (SmartabaseV1.EventExport.OutgoingEvent webEvent : webData.getEventsList()) {

                if (webEvent.getId() == localEvent.getId()) {

                    onlineEvent = webEvent;
                }
            }

            // Local files with no online event of the same id are left out of the result.
            if (onlineEvent != null) {

                List<SmartabaseV1.DataRow> rows = new ArrayList<>(onlineEvent.getRowsList());

                for (SmartabaseV1.DataRow row1 : localEvent.getRowsList()) {

                    // Local rows without the flag are ignored, and the online data is kept as is.
                    String newlyAdded = getValueWithDataRowWithKey(row1, "NewlyAdded");

                    if (newlyAdded != null && newlyAdded.equalsIgnoreCase("1")) {

                        String localFirstName = getValueWithDataRowWithKey(row1, "Given name");
                        String localLastName = getValueWithDataRowWithKey(row1, "Family name");

                        // The first online row without a name is reused for the new athlete
                        int targetRow = 0;
                        boolean foundSame = false;
                        boolean foundRFIDSame = false;

                        for (SmartabaseV1.DataRow row2 : rows) {

                            String onlineFirstName = getValueWithDataRowWithKey(row2, "Given name");
                            String onlineLastName = getValueWithDataRowWithKey(row2, "Family name");

                            // A row counts as named when either its given name or its family name
                            // is non-empty.
                            if (onlineFirstName != null && onlineFirstName.length() > 0 ||
                                    onlineLastName != null && onlineLastName.length() > 0) {

                                if (localFirstName.equalsIgnoreCase(onlineFirstName) &&
                                        localLastName.equalsIgnoreCase(onlineLastName)) {

                                    foundSame = true;
                                    break;
                                }

                                // A new athlete whose non-empty RFID already belongs to a named
                                // online row keeps the name but gets an empty RFID below, so one
                                // tag never ends up on two athletes.
                                String onlineRFID = getValueWithDataRowWithKey(row2, "RFID");
                                String localRFID = getValueWithDataRowWithKey(row1, "RFID");

                                if (onlineRFID != null && localRFID != null) {
                                    if (onlineRFID.length() > 0 && localRFID.length() > 0 &&
                                            onlineRFID.equalsIgnoreCase(localRFID)) {

                                        foundRFIDSame = true;
                                    }
                                }
                            } else {

                                // Only the first unnamed online row is taken as the target. A
                                // blank row numbered 0 is never picked, because 0 means "none
                                // found".
                                if (targetRow <= 0) {
                                    targetRow = row2.getRow();
                                }
                            }
                        }

                        // When there is no blank online row, the value rows.size() marks an append
                        // rather than a replacement.
                        if (targetRow <= 0) {

                            targetRow = rows.size();
                        }

                        if (!foundSame) {

                            String localRFID = getValueWithDataRowWithKey(row1, "RFID");
                            if (localRFID == null || foundRFIDSame) {

                                localRFID = "";
                            }

                            // Mass, DOB and Sex are passed through even when absent, while Height
                            // defaults to an empty string.
                            String localMass = getValueWithDataRowWithKey(row1, "Mass");
                            String localHeight = getValueWithDataRowWithKey(row1, "Height");
                            if (localHeight == null) {

                                localHeight = "";
                            }

                            String localDOB = getValueWithDataRowWithKey(row1, "DOB");
                            String localSex = getValueWithDataRowWithKey(row1, "Sex");


                            // The new row carries only these nine keys, so the NewlyAdded flag is
                            // not sent online.
                            Map<String, String> dictionary = new HashMap<>();
                            dictionary.put("Given name", getValueWithDataRowWithKey(row1, "Given name"));
                            dictionary.put("Family name", getValueWithDataRowWithKey(row1, "Family name"));
                            dictionary.put("Athlete id", getValueWithDataRowWithKey(row1, "Athlete id"));
                            dictionary.put("RFID", localRFID);
                            dictionary.put("Player status", getValueWithDataRowWithKey(row1, "Player status"));
                            dictionary.put("Mass", localMass);
                            dictionary.put("Height", localHeight);

                            dictionary.put("DOB", localDOB);
                            dictionary.put("Sex", localSex);

                            SmartabaseV1.DataRow newDataRow = dataRowWithRowIndexWithMap(targetRow, dictionary);

                            // Otherwise the element at position targetRow is replaced, so the list
                            // length stays the same.
                            if (targetRow == rows.size()) {

                                rows.add(newDataRow);

                            } else {

                                rows.remove(targetRow);
                                rows.add(targetRow, newDataRow);
                            }
                        }
                    }
                }

                // Unit pairs are added to the first row only, defaulting to Kilogram and
                // Centimetre when missing. Values that are already present are kept.
                SmartabaseV1.DataRow first = rows.get(0);
                List<SmartabaseV1.DataRow.Pair> pair = new ArrayList<>(first.getPairsList());

                String mass_unit = getValueWithDataRowWithKey(first, "Mass unit");
                if (mass_unit == null) {

                    pair.add(SmartabaseV1.DataRow.Pair.newBuilder()
                            .setKey("Mass unit")
                            .setValue("Kilogram")
                            .build()
                    );
                }

                String height_unit = getValueWithDataRowWithKey(first, "Height unit");
                if (height_unit == null) {

                    pair.add(SmartabaseV1.DataRow.Pair.newBuilder()
                            .setKey("Height unit")
                            .setValue("Centimetre")
                            .build()
                    );
                }

                // Protobuf messages are immutable, so the first row is rebuilt with its row number
                // and the extended pairs, then swapped in.
                SmartabaseV1.DataRow newFirst = SmartabaseV1.DataRow.newBuilder()
                        .setRow(first.getRow())
                        .addAllPairs(pair)
                        .build();

                rows.remove(0);
                rows.add(0, newFirst);

                // The header is copied from the online event (finish date and time are not) and
                // converted using the current site's user.
                SmartabaseV1.IncomingEvent event = IncomingFromOutgoingWithUserIdentification(
                        SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                .setFormName(onlineEvent.getFormName())
                                .setStartDate(onlineEvent.getStartDate())
                                .setStartTime(onlineEvent.getStartTime())
                                .setUserId(onlineEvent.getUserId())
                                .setId(onlineEvent.getId())
                                .setEnteredByUserId(onlineEvent.getEnteredByUserId())
                                .addAllRows(rows)
                                .build(),

                        _Current_site
                );

                output.add(new AbstractMap.SimpleEntry<>(event, file));
            }
        }

        return output;
    }


    private void removeSuccessfullyUploadedFilesWithFormType(String formType) {

        // Files live in <home>/CURRENT_<formType>.
        String rootDirectory = homePath() + "/" + String.format(Locale.US, "%s_%s", "CURRENT", formType);
        File rootFile = new File(rootDirectory);

        if (!rootFile.exists()) { return; }

        File[] files = rootFile.listFiles();
        for (File f : files) {

            String name = f.getName();

            // A file is deleted when the second "_"-separated part of its name is UL in any case.
            // For example, "a_UL_b" is deleted, while names without "_" are kept.
            String[] parts = name.split("_");
            if (parts.length > 1) {

                String element = parts[1]; // uploaded status
                if (element.equalsIgnoreCase("UL")) {

                    f.delete();
                }
            }
        }
    }


    private void syncTimerEnable(boolean enable) {

        if (_Current_site == null) { return; }

        // Timer state is only changed from posts to the main looper, so enable and disable
        // requests run one at a time and in order.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (enable) {

                activateSyncTimerTask(true);
                // An existing timer is left running and is not rescheduled.
                if (_syncTimer == null) {

                    _syncTimer = new Timer();

                    // 60000 * 15 = 900000 ms. The first sync runs one full period after enabling,
                    // not at once.
                    long timeout = 60000 * 15;
                    _syncTimer.scheduleAtFixedRate(_syncTimerTask, timeout, timeout);
                }

            } else {

                // The Timer is cancelled and dropped because a cancelled java.util.Timer cannot be
                // scheduled again. The next enable builds a new one.
                if (_syncTimer != null) {

                    _syncTimer.cancel();
                    _syncTimer = null;
                }

                activateSyncTimerTask(false);
            }
        });
    }


    protected void activateMergeResultTimerTask(boolean activate) {

        // A new task instance is needed on every activation because a TimerTask that has been
        // scheduled or cancelled cannot be scheduled again. This method does not schedule the task
        // itself.
        if (_mergeResultTimerTask != null) {

            _mergeResultTimerTask.cancel();
        }

        if (activate) {

            _mergeResultTimerTask = new MergeResultTimerTask();

        } else {

            _mergeResultTimerTask = null;
        }
    }


    protected void mergeResultTimerEnable(boolean enable) {

        // Merging needs a signed-in site, and null means offline.
        if (_Current_site == null) { return; }

        // Nothing is scheduled without a current site and a non-empty session index.
        if (_Current_sessionIndex != null && _Current_sessionIndex.get().toString().length() > 0) {

            new Handler(Looper.getMainLooper()).post(() -> {

                if (enable) {

                    activateMergeResultTimerTask(true);
                    if (_mergeResultTimer == null) {

                        _mergeResultTimer = new Timer();
                        // The duration is in seconds, so 30 gives a 30000 ms delay and period. The
                        // 1000L keeps the product in long arithmetic, and the value must be above
                        // zero because Timer rejects a non-positive period.
                        _mergeResultTimer.scheduleAtFixedRate(_mergeResultTimerTask,
                                (_Current_syncSessionDuration.get()) * 1000L,
                                (_Current_syncSessionDuration.get()) * 1000L);
                    }

                } else {

                    if (_mergeResultTimer != null) {

                        _mergeResultTimer.cancel();
                        _mergeResultTimer = null;
                    }

                    activateMergeResultTimerTask(false);
                }
            });
        }
    }


    protected SmartabaseV1.UserIdentification userWithEmail(String emailAddress) throws Exception {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .build();
    }


    private SmartabaseV1.UserIdentification userWithEmail(String emailAddress, String displayName) {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setFirstName(displayName)
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .build();
    }


    /**
     * Also sets the user id and a fixed date of birth.
     */
    private SmartabaseV1.UserIdentification userWithEmail(String emailAddress, String displayName, int user_id) {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setFirstName(displayName)
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .setUserId(user_id)
                .setDob("01/01/1970")
                .build();
    }


    protected SmartabaseV1.UserIdentification userWithEmail(String emailAddress, String displayName, SmartabaseV1.GroupsAndRoles groupsAndRoles) throws Exception {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setFirstName(displayName)
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .setGroupsAndRoles(groupsAndRoles)
                .build();
    }


    /**
     * An invalid email gives an empty string. Only '@' and '-' are removed.
     */
    private String usernameWithEmail(String emailAddress) {

        if (!isValidEmailWithString(emailAddress)) { return ""; }

        String username = emailAddress.replaceAll("@", "");
        username = username.replaceAll("-", "");

        return username;
    }


    /**
     * Sends one Registration event, dated now, to the events import endpoint, authenticated with
     * the user's username and the given password. The display name is taken from the user's first
     * name.
     */
    private void registrationAlertWithUserIdentification(SmartabaseV1.UserIdentification user_id, String password) throws Exception {

        Map<String, String> dictionary = new HashMap<>();
        dictionary.put("Display name", user_id.getFirstName());
        dictionary.put("Email", user_id.getEmailAddress());
        dictionary.put("Activated", "Yes");

        Date date = new Date();
        SmartabaseV1.IncomingEvent event = SmartabaseV1.IncomingEvent.newBuilder()
                .setFormName("Registration")
                .setStartDate(smartabaseStringFromDate(date))
                .setStartTime(smartabaseStringFromTime(date))
                .setUserId(user_id)
                .addRows(dataRowWithRowIndexWithMap(0, dictionary))
                .build();

        List<SmartabaseV1.IncomingEvent> events = new ArrayList<>();
        events.add(event);

        SmartabaseV1.EventImport outgoing = SmartabaseV1.EventImport.newBuilder()
                .addAllEvents(events)
                .build();

        logIncomingEvent(event);

        SmartabaseAPIReturn value = dataInterfaceProvider.getDataInterface()
                .RunCommandWithAuthentication("https://server.example/online",
                        user_id.getUsername(), password,
                        "/api/v1/eventsimport", outgoing.toByteArray());

        // Empty output is ignored. Non-empty output is parsed as import results only when
        // getTitleFromData finds no title, and a failed import is logged, not thrown.
        if (value.getOutput() != null &&
                value.getOutput().length > 0) {

            String title = getTitleFromData(value.getOutput());
            if (title == null || title.length() == 0) {

                SmartabaseV1.EventImportResultsMultipleForms result =
                        SmartabaseV1.EventImportResultsMultipleForms.parseFrom(value.getOutput());

                if (result.getResult().getState() == SmartabaseV1.EventImportResults.ImportState.SUCCESSFULLY_IMPORTED) {

                    logData("Storage", "Successfully imported!!!");

                } else {

                    logEventImportResultsMultipleForm(result);
                }
            }
        }
    }


    /**
     * Pairs in every row are searched first, case-insensitively, and the first match wins, so a
     * pair named like a header field hides that field. Numeric ids are formatted with Locale.US.
     * An unknown key gives "", not null.
     */
    protected String getValueWithEventWithKey(SmartabaseV1.EventExport.OutgoingEvent event,
                                              String key) {

        for (SmartabaseV1.DataRow row : event.getRowsList()) {
            for (SmartabaseV1.DataRow.Pair pair : row.getPairsList()) {
                if (pair.getKey().equalsIgnoreCase(key)) {

                    return pair.getValue();
                }
            }
        }

        if (key.equalsIgnoreCase("formName")) {

            return event.getFormName();

        } else if (key.equalsIgnoreCase("startDate")) {

            return event.getStartDate();

        } else if (key.equalsIgnoreCase("startTime")) {

            return event.getStartTime();

        } else if (key.equalsIgnoreCase("finishDate")) {

            return event.getFinishDate();

        } else if (key.equalsIgnoreCase("finishTime")) {

            return event.getFinishTime();

        } else if (key.equalsIgnoreCase("userId")) {

            return String.format(Locale.US, "%d", event.getUserId());

        } else if (key.equalsIgnoreCase("enteredByUserId")) {

            return String.format(Locale.US, "%d", event.getEnteredByUserId());

        } else if (key.equalsIgnoreCase("id")) {

            return String.format(Locale.US, "%d", event.getId());
        }

        return "";
    }


    protected List<OutgoingEventPack> readFilesWithDirectory(String directory,
                                                             Map<String, String> inputMap,
                                                             int maximumResults,
                                                             boolean assending) throws Exception {

        // User id 0 reads the top-level folder with no per-user subfolder.
        return readFilesWithDirectory(directory, inputMap, maximumResults, assending, 0);
    }


    protected List<OutgoingEventPack> readFilesWithDirectory(String directory,
                                                             Map<String, String> inputMap,
                                                             int maximumResults,
                                                             boolean assending,
                                                             int stb_user_id) throws Exception {

        logData("StorageDrill", "readFilesWithDirectory");

        List<OutgoingEventPack> output = new ArrayList<>();

        // The CURRENT folders are used when a site is signed in, and the OFFLINE folders
        // otherwise.
        String site = "OFFLINE";
        if (_Current_site != null) {

            site = "CURRENT";
        }

        File rootFile;
        if (stb_user_id > 0) {

            // The path is <home>/<SITE>_<directory>, with /<user id> appended when the id is above
            // 0, for example CURRENT_Results/42.
            String rootDirectory = String.format(Locale.US, "/%s_%s/%d", site, directory, stb_user_id);
            rootFile = new File(homePath() + rootDirectory);

        } else {

            String rootDirectory = String.format(Locale.US, "/%s_%s", site, directory);
            rootFile = new File(homePath() + rootDirectory);
        }

        // A missing folder gives null, not an empty list, and callers must handle both.
        if (!rootFile.exists()) { return null; }

        File[] files = rootFile.listFiles();

        // Long.compare returns -1, 0 or 1, so multiplying by -1 reverses the order without
        // overflow.
        Arrays.sort(files, (o1, o2) -> {

            if (assending) {

                return Long.compare(o1.lastModified(), o2.lastModified());

            } else {

                return (Long.compare(o1.lastModified(), o2.lastModified()) * - 1);
            }
        });

        if (files != null) {

            for (File file : files) {

                // Images, names listed in _NonProtobufFiles and subfolders are skipped. Every
                // other file is expected to hold one OutgoingEvent.
                boolean isEligible = true;
                if (isImageFile(file)) {

                    isEligible = false;
                }

                if (_NonProtobufFiles.contains(file.getName())) {

                    isEligible = false;
                }

                if (file.isDirectory()) {

                    isEligible = false;
                }

                if (isEligible) {

                    byte[] buf = new byte[(int) file.length()];

                    FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                    fis.read(buf);

                    // Row pairs are searched before header fields: a header field such as formName
                    // is compared only when no row of the event has a pair with that key.
                    SmartabaseV1.EventExport.OutgoingEvent event = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(buf);
                    fis.close();

                    if (inputMap != null) {

                        // Counts the filter keys that match; -1 excludes the file
                        int eligiblePairs = 0;

                        for (String filterKey : inputMap.keySet()) {

                            boolean continueToNextKey = false;

                            for (SmartabaseV1.DataRow row : event.getRowsList()) {

                                for (SmartabaseV1.DataRow.Pair pair : row.getPairsList()) {

                                    if (pair.getKey().equalsIgnoreCase(filterKey)) {

                                        // Name keys are compared row by row, so the name may match
                                        // in any row that carries it. A mismatch only stops the
                                        // search in that row, and the file is excluded when no row
                                        // matches.
                                        if (filterKey.equalsIgnoreCase("Given name") ||
                                                filterKey.equalsIgnoreCase("Family name")) {

                                            if (!pair.getValue().equalsIgnoreCase(inputMap.get(filterKey))) {

                                                break;
                                            }

                                            eligiblePairs += 1;

                                        } else {

                                            if (!pair.getValue().equalsIgnoreCase(inputMap.get(filterKey))) {

                                                eligiblePairs = -1;

                                            } else {

                                                eligiblePairs += 1;
                                            }
                                        }

                                        continueToNextKey = true;
                                        break;
                                    }
                                }
                            }

                            if (!continueToNextKey) {

                                if (filterKey.equalsIgnoreCase("formName")) {

                                    if (event.getFormName().equalsIgnoreCase(inputMap.get("formName"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("startDate")) {

                                    if (event.getStartDate().equalsIgnoreCase(inputMap.get("startDate"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("startTime")) {

                                    if (event.getStartTime().equalsIgnoreCase(inputMap.get("startTime"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("finishDate")) {

                                    if (event.getFinishDate().equalsIgnoreCase(inputMap.get("finishDate"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("finishTime")) {

                                    if (event.getFinishTime().equalsIgnoreCase(inputMap.get("finishTime"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("userId")) {

                                    if (String.format(Locale.US, "%d", event.getUserId()).equalsIgnoreCase(inputMap.get("userId"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("enteredByUserId")) {

                                    if (String.format(Locale.US, "%d", event.getEnteredByUserId()).equalsIgnoreCase(inputMap.get("enteredByUserId"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("id")) {

                                    if (String.format(Locale.US, "%d", event.getId()).equalsIgnoreCase(inputMap.get("id"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else {

                                    // Key not found in the event
                                    eligiblePairs = -1;
                                    break;
                                }
                            }

                            if (eligiblePairs < 0) { break; }
                        }

                        // A file is kept only when the count equals the number of filter keys. For
                        // example, the filter {formName, Given name} needs exactly 2.
                        if (eligiblePairs == inputMap.size()) {

                            NetTransferReturn ntr = netTransferFromString(file.getName());
                            // Files whose name starts with "_" get an empty source and a null
                            // transfer date, but still take the session id from the name.
                            if (file.getName().substring(0,1).equalsIgnoreCase("_")) {

                                output.add(new OutgoingEventPack(event, "", null, file, ntr.getSessionId()));

                            } else {

                                output.add(new OutgoingEventPack(event, ntr.getSource(), ntr.getTransferDate(), file, ntr.getSessionId()));
                            }
                        }

                    } else {

                        NetTransferReturn ntr = netTransferFromString(file.getName());
                        if (file.getName().substring(0,1).equalsIgnoreCase("_")) {

                            output.add(new OutgoingEventPack(event, "", null, file, ntr.getSessionId()));

                        } else {

                            output.add(new OutgoingEventPack(event, ntr.getSource(), ntr.getTransferDate(), file, ntr.getSessionId()));
                        }
                    }

                    // A limit of 0 or less means no limit. The limit counts kept files in sorted
                    // order, so a descending read returns the newest N matches.
                    if (maximumResults > 0 && output.size() == maximumResults) { break; }
                }
            }
        }

        return output;
    }


    /**
     * Returns the value of the first pair whose key matches case-insensitively, or null when there
     * is none.
     */
    protected String getValueWithDataRowWithKey(SmartabaseV1.DataRow dataRow, String key) {

        for (SmartabaseV1.DataRow.Pair pair : dataRow.getPairsList()) {
            if (pair.getKey().equalsIgnoreCase(key)) {

                return pair.getValue();
            }
        }

        return null;
    }


    protected List<OutgoingEventPack> readFilesWithDirectory(String directory,
                                                             boolean assending) throws Exception {

        // Returns all eligible files with no filter and no limit, from the top-level folder.
        return readFilesWithDirectory(directory, null, -1, assending, 0);
    }


    /**
     * Static, so all instances share it. Null selects the OFFLINE folders and keeps both timers
     * off.
     */
    static SmartabaseV1.UserIdentification _Current_site;
    protected DataInterfaceProvider dataInterfaceProvider;
    protected List<String> _NonProtobufFiles;
}
