package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.bluetooth.BluetoothWrapper;

public class Storage extends Activity {

    /**
     * Static, so the login is shared by every instance.
     */
    static String _Current_password;
    static SmartabaseV1.UserIdentification _Current_site;

    static File _DefaultStoragePath;
    private boolean _loginInOfflineMode;
    protected SimpleDateFormat _Current_dateFormat;
    private SimpleDateFormat _Current_timeFormat;

    protected SmartabaseV1.UserIdentification _Current_stbSite;
    protected String _Current_stbUrl;
    protected String _Current_stbPassword;

    protected AtomicInteger _Current_batteryRowIndex; // for battery test rows
    protected AtomicInteger _Current_clockRowIndex; // for stb clock sync rows

    // flag to indicate whether synchronize and merge task is busy
    AtomicInteger _highPriorityAPITaskOccupied = new AtomicInteger(0);

    // counter used to tag partial merge runs in the log
    protected AtomicInteger partialMergeIndexInc;

    /**
     * Epoch milliseconds of the last sync, loaded by getLastSyncDate.
     */
    public long _lastSyncTime;

    protected DataInterfaceProvider dataInterfaceProvider;

    /**
     * Input is "<command>,name,date,time". Returns null when fewer than four fields are given, or
     * when no session matches locally or on the STB site.
     */
    public List<String> getSession(String input) throws Exception {
        String[] commaSep = input.split(",");
        if (commaSep.length < 4) {
            return null;
        }
        String eventName, date, time;
        eventName = commaSep[1];
        date = commaSep[2];
        time = commaSep[3];
        date = smartabaseStringFromPrintDate(date);
        time = smartabaseStringFromPrintTime(time);
        logData("Storage", "sessionArray = " + eventName + ", " + date + ", " + time);

        // we expect to get one session back
        Map<String, String> searchPairs = new HashMap<>();
        searchPairs.put("Name", eventName);
        searchPairs.put("startDate", date);
        searchPairs.put("startTime", time);

        List<OutgoingEventPack> eventsList = readFilesWithDirectory("Sessions", searchPairs, 1, true);

        if (eventsList == null || eventsList.size() <= 0) {
            //Check stb site:
            if (_Current_stbSite != null) {
                eventsList = readFilesWithDirectory("Sessions", searchPairs, 1, true, _Current_stbSite.getUserId());
            }
        }

        List<String> sessionArray = null;

        if (eventsList != null && eventsList.size() > 0) {
            logData("Storage", "Checking eventsArray");
            SmartabaseV1.EventExport.OutgoingEvent oe = eventsList.get(0).getOutgoingEvent();

            String baseID;
            int gates;
            if (oe.getFormName().contains("-gate one-way")) {
                baseID = baseIdWithType("One-way");
                //oe.getFormName() = "2-gate one-way" etc.
                gates = Integer.parseInt(oe.getFormName().replace("-gate one-way", "")) - 1;
            } else {
                baseID = baseIdWithType("Free");
                // Free sessions always report one split here.
                gates = 1;
            }

            // Layout is base ID, split count, name, controller, team, start mode, then one block
            // per row.
            sessionArray = new ArrayList<>();
            sessionArray.add(baseID);
            sessionArray.add(String.format(Locale.US, "%d", gates));

            // These have no ideal position in format so adding here.
            sessionArray.add(getValueWithEventWithKey(oe, "Name"));
            sessionArray.add(getValueWithEventWithKey(oe, "Controller"));
            sessionArray.add(getValueWithEventWithKey(oe, "Team"));
            sessionArray.add(getValueWithEventWithKey(oe, "Start mode"));

            logOutgoingEvent(oe);

            logData("Storage", "oe size =  " + oe.getRowsList().size());
            for (int rowsI = 0; rowsI < oe.getRowsList().size(); rowsI++) {
                SmartabaseV1.DataRow row = oe.getRows(rowsI);
                //If no Index then skip:
                if (getValueWithDataRowWithKey(row, "Index") == null) {
                    continue;
                }
                sessionArray.add(getValueWithDataRowWithKey(row, "Index"));
                sessionArray.add(getValueWithDataRowWithKey(row, "Given name"));
                sessionArray.add(getValueWithDataRowWithKey(row, "Family name"));
                sessionArray.add(getValueWithDataRowWithKey(row, "Trial"));

                // One-way block is Index, given name, family name, trial, splits (only when more
                // than one), total, gates distances, gates velocities, tag. For example, gates = 2
                // gives 12 fields per row.
                if (baseID.equalsIgnoreCase(baseIdWithType("One-way"))) {
                    if (gates > 1) {
                        for (int splitI = 0; splitI < gates; splitI++) {
                            sessionArray.add(getValueWithDataRowWithKey(row, String.format(Locale.US, "%s%d", "Split ", splitI + 1)));
                        }
                    }
                    sessionArray.add(getValueWithDataRowWithKey(row, "Total"));
                    for (int splitI = 0; splitI < gates; splitI++) {
                        String dist = getValueWithDataRowWithKey(row, String.format(Locale.US, "%s%d", "Distance ", splitI + 1));
                        // Missing distance, velocity and tag values become "" so they keep their
                        // position in the block.
                        if (dist == null) {
                            dist = "";
                        }
                        sessionArray.add(dist);
                    }
                    for (int splitI = 0; splitI < gates; splitI++) {
                        String vel = getValueWithDataRowWithKey(row, String.format(Locale.US, "%s%d", "Velocity ", splitI + 1));
                        if (vel == null) {
                            vel = "";
                        }
                        sessionArray.add(vel);
                    }

                    String tag = getValueWithDataRowWithKey(row, "Tag");
                    if (tag == null) {
                        tag = "";
                    }
                    sessionArray.add(tag);
                } else {
                    sessionArray.add(getValueWithDataRowWithKey(row, "Split index"));
                    sessionArray.add(getValueWithDataRowWithKey(row, "Gate index"));
                    sessionArray.add(getValueWithDataRowWithKey(row, "Split"));
                    sessionArray.add(getValueWithDataRowWithKey(row, "Cumulative"));

                    String tag = getValueWithDataRowWithKey(row, "Tag");
                    if (tag == null) {
                        tag = "";
                    }
                    sessionArray.add(tag);
                }
            }
        }
        return sessionArray;
    }

    /**
     * Gets last date/time that the stats syncronised.
     *
     * @throws Exception
     */
    public Map<String, String> getLastSyncDate() throws Exception {
        Map<String, String> searchPairs = new HashMap<>();
        if (_Current_site == null) {
            return searchPairs;
        }
        File checkExists = new File(homePath().getAbsolutePath() +
                String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_LastSyncEpoch"));

        if (checkExists.exists()) {
            byte[] fileContents = new byte[(int) checkExists.length()];
            FileInputStream fileInputStream = new FileInputStream(checkExists);
            fileInputStream.read(fileContents);
            // The file holds epoch milliseconds as decimal text. Non-numeric contents throw
            // NumberFormatException.
            _lastSyncTime = Long.parseLong(new String(fileContents));

            Date lastDate = new Date(_lastSyncTime);
            searchPairs.put("startDate", _Current_dateFormat.format(lastDate));
            searchPairs.put("startTime", _Current_timeFormat.format(lastDate));
        } else {
            // When no sync file exists yet, startDate carries this display text instead of a date.
            searchPairs.put("startDate", "Never synchronise before.");
            searchPairs.put("startTime", "");
        }
        return searchPairs;
    }

    /**
     * Gets current date/time.
     *
     * @throws Exception
     */
    public Map<String, String> getStartSyncDate() throws Exception {
        Date todayNow = new Date();

        Map<String, String> searchPairs = new HashMap<>();
        searchPairs.put("startDate", _Current_dateFormat.format(todayNow));
        searchPairs.put("startTime", _Current_timeFormat.format(todayNow));

        return searchPairs;
    }

    /**
     * Returns at most one entry, and only when email, display name and password are all stored.
     * Otherwise the list is empty.
     */
    public List<Map<String, String>> getStoredAuthentication() throws Exception {

        List<Map<String, String>> authentications = new ArrayList<>();
        if (Tools.keyStoreGet("SSOnlineLoginEmail") != null &&
                Tools.keyStoreGet("SSOnlineLoginDisplayName") != null &&
                Tools.keyStoreGet("SSOnlineLoginPassword") != null) {
            Map<String, String> useri = new HashMap<>();
            useri.put("username", Tools.keyStoreGet("SSOnlineLoginEmail"));
            useri.put("displayName", Tools.keyStoreGet("SSOnlineLoginDisplayName"));
            useri.put("password", Tools.keyStoreGet("SSOnlineLoginPassword"));

            authentications.add(useri);
        }

        return authentications;
    }

    /**
     * Clears stored username and password.
     *
     * @throws Exception
     */
    public boolean clearStoredAuthentication() throws Exception {

        Tools.keyStoreRemove("SSOnlineLoginEmail");
        Tools.keyStoreRemove("SSOnlineLoginPassword");
        Tools.keyStoreRemove("SSOnlineLoginDisplayName");

        Tools.keyStoreRemove("Current_UserID");
        Tools.keyStoreRemove("Current_ValdID");

        File userIDFile = new File(_DefaultStoragePath + "/Current_UserID");
        if (userIDFile.exists()) {
            delete2(userIDFile);
        }

        return true;
    }

    /**
     * Options retrieval errors end the method before drill and pacing downloads. Errors inside the
     * callback are swallowed, so those downloads still run.
     */
    public void postTeamSyncDownload() throws Exception
    {
        try {
            dataInterfaceProvider.getDataInterface().RetrieveUserOptions(optionsExport -> {
                try {
                    for (SmartabaseV1.EventExport.OutgoingEvent rawFileEvent : optionsExport.getEventsList()) {
                        // Only events whose form is named "Options", in any case, are saved. If
                        // there are several, the last one wins.
                        if (rawFileEvent.getFormName().equalsIgnoreCase("Options")) {
                            writeToFileWithData(rawFileEvent.toByteArray(), "CURRENT", "Options", "Current_Options");
                            setInternalUserOptionsEventID(ValdDataInterface.GetOveriddenFormId(rawFileEvent));
                        }
                    }

                } catch (Exception ex) {
                    // ignored
                }
            });
        } catch (IllegalStateException e) {
            // thrown if dataInterface has not been initialised
            return;
        } catch (TimeoutException e) {
            // request timed out
            return;
        }
        downloadDrillSubs("PRO");
        downloadPacingTapes();
    }

    /**
     * Existing team files are removed inside the callback before the new ones are written. Each
     * file name is the download date string followed by the form ID.
     */
    public void downloadRequired() throws Exception {
        BluetoothWrapper.uiUpdate("37", new HashMap<>());
        try {
            dataInterfaceProvider.getDataInterface().RetrieveTeams(teamExport -> {
                try {
                    removeItemsinCurrentDirectoryWithType("Teams");
                    String dateString = netTransferFromDateWithType(new Date(), "DL");
                    //Save file to Current:
                    for (SmartabaseV1.EventExport.OutgoingEvent rawFileEvent : teamExport.getEventsList()) {
                        String strTeamName = String.format(Locale.US, "%s%s", dateString, ValdDataInterface.GetOveriddenFormId(rawFileEvent));
                        writeToFileWithData(rawFileEvent.toByteArray(), "CURRENT", rawFileEvent.getFormName(), strTeamName);
                    }
                } catch (Exception ex) {
                    logData("Retrieve Teams", "Threw exception");
                }
            });
        } catch (IllegalStateException e) {
            // thrown if dataInterface has not been initialised
            return;
        } catch (TimeoutException e) {
            // request timed out
            return;
        }
        // Reached only when team retrieval did not throw.
        postTeamSyncDownload();
    }

    /**
     * Returns code 7 when logged in offline, 0 when logged in online, and 1 when no site is set.
     */
    public UserLoginReturn checkUserLogin() {
        if (_Current_site != null) {
            if (_loginInOfflineMode) {
                return (new UserLoginReturn((short) 7, _Current_site));
            } else {
                return (new UserLoginReturn((short) 0, _Current_site));
            }
        } else {
            return (new UserLoginReturn((short) 1, ""));
        }
    }

    /**
     * Input is "<command>,user,password,autoLogin" and is split on every comma, so neither user
     * nor password may contain one. Fewer than four fields returns code 4.
     */
    public UserLoginReturn userLogin(String input) throws Exception {
        boolean autoLogin;
        String username, password;
        // input as a comma separated string: <command>,user,password,autoLogin
        String[] commaSep = input.split(",");
        if (commaSep.length < 4) {
            return (new UserLoginReturn((short) 4, ""));
        }
        // Only the value 1 enables auto login. A non-numeric value throws.
        if (Integer.parseInt(commaSep[3]) == 1) {
            autoLogin = true;
        } else {
            autoLogin = false;
        }
        username = commaSep[1];
        password = commaSep[2];

        return loginWithAuthentication(username, password, autoLogin);
    }

    /**
     * The sync timer is stopped before credentials are cleared so no sync runs with a half-cleared
     * login.
     */
    public void userLogout() throws Exception {

        syncTimerEnable(false);
        _Current_site = null;
        _Current_password = "";

        _Current_stbSite = null;
        _Current_stbUrl = "";
        _Current_stbPassword = "";
        clearStoredAuthentication();
    }

    /**
     * Does nothing when no one is logged in. Current options are replaced by the factory copy,
     * applied, then synced.
     */
    public void restoreToFactory() throws Exception {
        if (_Current_site == null) {
            return;
        }

        File currentTeams = new File(homePath().getAbsolutePath() + String.format(Locale.US, "%s_%s", "CURRENT", "Teams"));
        if (currentTeams.exists()) {
            delete2(currentTeams);
        }
        File currentSessions = new File(homePath().getAbsolutePath() + String.format(Locale.US, "%s_%s", "CURRENT", "Sessions"));
        if (currentSessions.exists()) {
            delete2(currentSessions);
        }
        File currentOptions = new File(homePath().getAbsolutePath() + String.format(Locale.US, "%s_%s", "CURRENT", "Options"));
        if (currentOptions.exists()) {
            delete2(new File(currentOptions.getAbsolutePath() + "Current_Options"));
            delete2(new File(currentOptions.getAbsolutePath() + "Current_LastSyncEpoch"));
        }

        copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", "CURRENT");
        setTemporaryUserOptions();

        syncUserOptions();
    }


    /**
     * Input is "<command>,date,time". With fewer than three fields, nothing is restored.
     */
    public void restore(String input) throws Exception {
        // input looks like "<command>,date,time"

        String[] commaSep = input.split(",");


        if (commaSep.length < 3) {
            return;
        }
        String dt = commaSep[1];
        String dateEnd = commaSep[2];
        // assemble datestring as "date time"
        dt = dt + " " + dateEnd;

        SimpleDateFormat sdf0 = _Current_dateFormat;
        SimpleDateFormat sdf1 = _Current_timeFormat;


        // The combined pattern is the current date pattern, a space, then the time pattern,
        // matching dt built above. Text that does not match throws ParseException.
        SimpleDateFormat sdf3 = new SimpleDateFormat(sdf0.toPattern() + " " + sdf1.toPattern());

        Date dateFrom = sdf3.parse(dt);

        restoreAllWithBackupDate(dateFrom);
        // apply inital settings:
        setTemporaryUserOptions();
        syncUserOptions();
    }

    /**
     * Guards mergeAndUploadWithSessionIndex so one partial merge runs at a time. Calls made while
     * it is set return without queuing.
     */
    private final AtomicBoolean _isBusyWithPartialMerge;

    // Complete merge of all results & upload of all retrieved & saved data
    public void mergeAndUpload() throws Exception {

        // The periodic merge timer is stopped first so it does not start a partial merge while the
        // full merge runs.
        mergeResultTimerEnable(false);

        try {
            BluetoothWrapper.uiUpdate("53", new HashMap<>());

            // merge temp results
            mergeTemporaryResultsWithSessionIndex("", true);
            // battery tests
            mergeBatteryTests();

            // Only one full merge uploads at a time. The flag is cleared on normal completion and
            // in the catch block before rethrowing.
            if (_highPriorityAPITaskOccupied.get() == 1) {
                logData("Storage", "Merge called.  Avoid double-run.");
                return;
            } else {
                logData("Storage", "Merge ready to go");
                _highPriorityAPITaskOccupied.set(1);
            }

            List<String> newEvents = new ArrayList<>();

            periodicSyncTeamOnly();

            newEvents = getNewEventsWithForm("ProtocolOptionsLog"); //option changes / clock changes
            if (newEvents != null && newEvents.size() > 0) {
                importDataWithPaths(newEvents);
            }
            newEvents = getNewEventsWithForm("UsageLog"); //usage log
            if (newEvents != null && newEvents.size() > 0) {
                importDataWithPaths(newEvents);
            }
            newEvents = getNewEventsWithForm("Battery test");
            if (newEvents != null && newEvents.size() > 0) {
                importDataWithPaths(newEvents);
            }
            newEvents = getNewEventsWithForm("Combines");
            if (newEvents != null && newEvents.size() > 0) {
                importDataWithPaths(newEvents);
            }

            newEvents = getNewSessions();
            if (newEvents.size() > 0) {
                importDataWithPaths(newEvents);
            }

            // handle STB sessions if configured
            if (_Current_stbSite != null) {
                BluetoothWrapper.uiUpdate("53", new HashMap<>());
                mergeAndUploadStbSessions();
            }

            _highPriorityAPITaskOccupied.set(0);
        } catch (Exception e) {
            _highPriorityAPITaskOccupied.set(0);
            logData("StorageDrill", String.format(Locale.US, "mergeAdnUpload error - %s", e.getMessage()));
            e.printStackTrace();
            throw e;
        }
    }

    public void mergeAndUploadWithSessionIndex(String sessionIndex, boolean newRowsOnly) throws Exception {

        // The counter is bumped before any early return, so every call, even a rejected one, gets
        // its own number in the "mauss" log lines.
        int partialMergeIndex = partialMergeIndexInc.incrementAndGet();
        logData("StorageDrill", String.format(Locale.US, "mauss %d begin.", partialMergeIndex));

        BluetoothWrapper.uiUpdate("53", new HashMap<>());

        if (sessionIndex == null) {
            return;
        }
        if (sessionIndex.length() <= 0) {
            return;
        }

        if (_isBusyWithPartialMerge.get()) {
            logData("StorageDrill", String.format(Locale.US, "mauss %d is busy wait for next", partialMergeIndex));
            return;
        }

        // Every return below clears this flag again, so later partial merges are not turned away.
        _isBusyWithPartialMerge.set(true);

        List<File> currentEvents = mergeTemporaryResultsWithSessionIndex(sessionIndex, false);

        if (currentEvents.size() <= 0) {
            logData("StorageDrill", String.format(Locale.US, "mauss %d No sessions ready.", partialMergeIndex));
            _isBusyWithPartialMerge.set(false);
            return;
        }

        // Only the first merged file is uploaded. A null or empty file ends the call with the flag
        // cleared.
        File rawFileEvent = currentEvents.get(0);
        if (rawFileEvent != null && rawFileEvent.length() > 0) {
            byte[] fileContents = new byte[(int) rawFileEvent.length()];
            FileInputStream fileInputStream = new FileInputStream(rawFileEvent);
            fileInputStream.read(fileContents);
            int dataSize = fileContents.length;
            if (dataSize > 0) {

                SmartabaseV1.EventExport.OutgoingEvent oe = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(fileContents);
                int c_cnt = oe.getRowsCount();
                // Both counts must be present as integers in the event, otherwise parseInt throws.
                int p_cnt = Integer.parseInt(getValueWithEventWithKey(oe, "previousRowCount"));
                int m_cnt = Integer.parseInt(getValueWithEventWithKey(oe, "modifiedRowCount"));
                // skip only when the event is already uploaded and nothing new or modified is pending
                boolean proceedMerge = !oe.hasId() || oe.getId() < 0 || p_cnt < 0 || c_cnt > p_cnt || m_cnt > 0
                        || !newRowsOnly;

                logData("StorageDrill", String.format(Locale.US, "mauss %d P.cnt=%d, C.cnt=%d, M.cnt=%d, Proceed : %s", partialMergeIndex, p_cnt, c_cnt, m_cnt, proceedMerge ? "Yes" : "No"));

                if (proceedMerge) {
                    SmartabaseV1.IncomingEvent ie = IncomingFromOutgoingWithUserIdentification(oe, _Current_site);
                    boolean createNewEvent = !ie.hasExistingEventId();
                    try {
                        SmartabaseV1.EventImportResults res = dataInterfaceProvider.getDataInterface().SendSingleTestResult(ie);
                        if (res.getState() == SmartabaseV1.EventImportResults.ImportState.SUCCESSFULLY_IMPORTED) {
                            // After the first successful upload, the server's first returned ID is
                            // written back into the local file. Later runs then see oe.hasId() and
                            // can skip unchanged sessions.
                            if (createNewEvent || (ie.getExistingEventId() <= 0)) {
                                List<Integer> ids = res.getIdsList();
                                if (ids.size() > 0) {
                                    int newId = ids.get(0);
                                    logData("StorageDrill", String.format(Locale.US, "mauss %d write event ID: %d", partialMergeIndex, newId));
                                    // The rebuilt event carries only form name, start date, start
                                    // time, user ID, rows and the new ID. Any other field of oe is
                                    // not written back.
                                    SmartabaseV1.EventExport.OutgoingEvent oemod = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                            .setFormName(oe.getFormName())
                                            .setStartDate(oe.getStartDate())
                                            .setStartTime(oe.getStartTime())
                                            .setUserId(oe.getUserId())
                                            .addAllRows(oe.getRowsList())
                                            .setId(newId)
                                            .build();
                                    File newFile = new File(rawFileEvent.getAbsolutePath());
                                    newFile.createNewFile();
                                    FileOutputStream outputStream = new FileOutputStream(newFile);
                                    outputStream.write(oemod.toByteArray());
                                    outputStream.flush();
                                    outputStream.close();
                                }
                            }
                            cleanupKeyValuePairWithsessionIndexWithKey(sessionIndex, "pmau_rowModifiedMergeIndex", 'D', -1, partialMergeIndex);
                        } else {
                            res.getMessage();
                            if (res.getMessage().length() > 0) {
                                logData("Storage", "Failed import partial session: " + res.getMessage());
                            }
                        }

                    } catch (IllegalStateException e) {
                        // not ready, don't upload
                        _isBusyWithPartialMerge.set(false);
                        return;
                    } catch (TimeoutException e) {
                        // remember how many rows are still waiting for sync
                        String c_diff = String.valueOf(c_cnt - p_cnt);
                        List<SmartabaseV1.DataRow.Pair> pairs = new ArrayList<>();
                        SmartabaseV1.DataRow.Pair p1 = SmartabaseV1.DataRow.Pair.newBuilder()
                                .setKey("pmau_rowsWaitingForSync")
                                .setValue(c_diff)
                                .build();
                        pairs.add(p1);
                        SmartabaseV1.DataRow lastDataRow = oe.getRows(oe.getRowsCount() - 1);
                        // The replacement last row keeps its row number and holds only the
                        // pmau_rowsWaitingForSync pair.
                        SmartabaseV1.DataRow.Builder lastDataRowBuilder = SmartabaseV1.DataRow.newBuilder()
                                .setRow(lastDataRow.getRow())
                                .addAllPairs(pairs);
                        SmartabaseV1.DataRow newDataRow = lastDataRowBuilder.build();

                        List<SmartabaseV1.DataRow> tmpDataRows = new ArrayList<>(oe.getRowsList());
                        int modifyIndx = tmpDataRows.size() - 1;
                        tmpDataRows.set(modifyIndx, newDataRow);

                        // The ID is carried over only when it is positive. Otherwise the file is
                        // saved without an ID, so the !oe.hasId() test above forces the next
                        // attempt to upload.
                        SmartabaseV1.EventExport.OutgoingEvent.Builder oeModBuilder = oe.hasId() && oe.getId() > 0 ?
                                SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                        .setFormName(oe.getFormName())
                                        .setStartDate(oe.getStartDate())
                                        .setStartTime(oe.getStartTime())
                                        .setUserId(oe.getUserId())
                                        .addAllRows(tmpDataRows)
                                        .setId(oe.getId())
                                        : SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                        .setFormName(oe.getFormName())
                                        .setStartDate(oe.getStartDate())
                                        .setStartTime(oe.getStartTime())
                                        .setUserId(oe.getUserId())
                                        .addAllRows(tmpDataRows)
                        ;

                        SmartabaseV1.EventExport.OutgoingEvent oeMod = oeModBuilder.build();

                        File newFile = new File(rawFileEvent.getAbsolutePath());
                        newFile.createNewFile();
                        FileOutputStream outputStream = new FileOutputStream(newFile);
                        outputStream.write(oeMod.toByteArray());
                        outputStream.flush();
                        outputStream.close();

                    }
                }


            } else {
                _isBusyWithPartialMerge.set(false);
                return;
            }
        } else {
            _isBusyWithPartialMerge.set(false);
            return;
        }

        _isBusyWithPartialMerge.set(false);
        logData("StorageDrill", String.format(Locale.US, "mauss %d done", partialMergeIndex));

    }

    /**
     * Matching is by suffix and case-sensitive, so ".JPG" is not counted. PDF files count as
     * images here.
     */
    public boolean isImageFile(File file) throws Exception {
        return (file.getAbsolutePath().endsWith(".tif") || file.getAbsolutePath().endsWith(".gif") || file.getAbsolutePath().endsWith(".jpeg") || file.getAbsolutePath().endsWith(".jpg") || file.getAbsolutePath().endsWith(".png") || file.getAbsolutePath().endsWith(".pdf"));
    }

    // Lock-free batteryRowIndex increment
    protected int incrementBatteryRowIndex() {
        if (_Current_batteryRowIndex == null) {
            _Current_batteryRowIndex = new AtomicInteger(0);
        }
        return _Current_batteryRowIndex.getAndIncrement();
    }

    protected void resetBatteryRowIndex() {
        if (_Current_batteryRowIndex == null) {
            _Current_batteryRowIndex = new AtomicInteger(0);
        } else {
            _Current_batteryRowIndex.set(0);
        }
    }

    // Lock-free clockRowIndex increment
    protected int incrementClockRowIndex() {
        if (_Current_clockRowIndex == null) {
            _Current_clockRowIndex = new AtomicInteger(0);
        }
        return _Current_clockRowIndex.getAndIncrement();
    }


}
