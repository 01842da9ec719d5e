package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;
import com.smartabase.api.v1.SmartabaseV1.AddUserRequest;
import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.DataRow.Pair;
import com.smartabase.api.v1.SmartabaseV1.EventExport;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.smartabase.api.v1.SmartabaseV1.EventSearch;
import com.smartabase.api.v1.SmartabaseV1.IncomingEvent;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;
import com.smartabase.api.v1.SmartabaseV1.UserSearch;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class Storage extends Activity {
    static UserIdentification _Current_site;
    protected SmartabaseV1.UserSearchResult.QueryResult _Current_StbSelectedTeam;
    protected UserIdentification _Current_stbSite;
    protected SimpleDateFormat _Current_dateFormat;

    protected List<String> getNewStbSessionsWithSessionIndex(String sessionIndex) throws Exception {
        List<String > outgoingSessions = new ArrayList<>();
        // An empty list is returned when no site or STB site is selected, or when the directory
        // does not exist.
        if (Storage._Current_site == null || _Current_stbSite == null){
            return outgoingSessions;
        }

        String directoryName = (String.format(Locale.US, "%s_%s/%d", "STB", "Sessions", _Current_stbSite.getUserId()));
        File directory = new File(Storage.homePath() + "/"+ directoryName);

        if(!directory.exists()){  return outgoingSessions;  }
        for (File simplyReference : directory.listFiles()){
            // With an index, this is a prefix match on "_<index>", so index "1" also picks
            // "_12_5".
            if(sessionIndex != null && sessionIndex.length() > 0){
                if(simplyReference.getName().startsWith(String.format(Locale.US, "_%s", sessionIndex))){
                    outgoingSessions.add(simplyReference.getAbsolutePath());
                }
            } else if(simplyReference.getName().substring(0, 1).equalsIgnoreCase("_")){
                outgoingSessions.add(simplyReference.getAbsolutePath());
            }
        }
        return outgoingSessions;
    }

    /**
     * replaceAll takes regexes, hence the escaped brackets, star and plus. For example, "Sprint
     * (10m)/2" becomes "Sprint 10mdiv2". Spaces are kept.
     */
    protected String nameRemoveSpecialCharacters(String sessionName){
        return sessionName.replaceAll(",", "_")
                .replaceAll("\\(","")
                .replaceAll("\\)","")
                .replaceAll("%", "")
                .replaceAll("\\*", "_")
                .replaceAll("'", "")
                .replaceAll("/", "div")
                .replaceAll("\\+", "plus")
                .replaceAll("-", "");
    }

    /**
     * Status codes: "-1" means no local session rows for this id (or no site), "0" means none have
     * source "UL", "1" means all do, and "2" means some do.
     */
    protected String verifySessionsStatusWithSessionID(String sessionID) throws Exception {
        String status = "-1";
        if (_Current_site == null || _Current_stbSite== null){ return status;  }
        int total = 0, incomingSessionCount = 0;

        for(RawSmartabasePack sessions : readRawSmartabaseWithDirectory("Sessions", true)){
            if(sessions.getSessionid().equalsIgnoreCase(sessionID)){
                total++;
                incomingSessionCount = (sessions.getSource().equalsIgnoreCase("UL")) ? incomingSessionCount+1 : incomingSessionCount;
            }
        }

        if(total <= 0){
            status = "-1";
        } else{
            if(incomingSessionCount == 0){
                status = "0";
            } else if(total == incomingSessionCount){
                status = "1";
            } else if(total > incomingSessionCount){
                status = "2";
            }
        }
        return status;
    }

    protected void mergeTemporaryStbResultsWithSessionFile(File file, DataRow stbInfor, Map<String, String> mappings, boolean completed) throws Exception{
        if (Storage._Current_site == null ) {
            return;
        }

        // A negative id stops the merge. The same id names the output directory and the enteredBy
        // field.
        int stbEnteredByUserId = trySmartbaseUserId();

        if(stbEnteredByUserId < 0){return;}

        File directory = new File(Storage.homePath() + "/_TEMPORARY");
        // The session index is the file name up to the first underscore. For example, "12_x" gives
        // "12".
        String sessionIndex = file.getName().split("_")[0];

        Map<String, String> newMapping = mappings;
        byte[] updatedDetailsInBuffer = new byte[(int) file.length()];
        FileInputStream updatedDetailsInputStream = new FileInputStream(file);
        updatedDetailsInputStream.read(updatedDetailsInBuffer);
        OutgoingEvent event = OutgoingEvent.parseFrom(updatedDetailsInBuffer);
        // Without passed-in mappings, the mapping is loaded by the event's "Hidden Subdrill Id".
        // parseInt throws if that value is missing or not numeric.
        if( newMapping == null){
            int hiddenDrillId = Integer.parseInt(getValueWithEventWithKey(event, "Hidden Subdrill Id"));
            // Read mapping table from subdrills directory
            newMapping = stbGetMappingViaId(hiddenDrillId);
        }

        String staticEventPageName = "";
        String stbDevGivenName = "", stbDevFamilyName = "", stbDevTrial = "";

        if(newMapping != null && newMapping.size() > 0 ){
            staticEventPageName = newMapping.get("Smartabase Event Page Name");
        }

        // Without an event page name there is nothing to map to, so no merge happens.
        if(staticEventPageName.length() == 0){
            // No need to continue
            return;
        }

        if(newMapping.size() > 0){
            stbDevGivenName = newMapping.get("Given name");
            stbDevFamilyName = newMapping.get("Family name");
            stbDevTrial = newMapping.get("Trial");
        }

        // A column name missing from the mapping falls back to its own key.
        stbDevGivenName = (stbDevGivenName == null) ? "Given name" : stbDevGivenName;
        stbDevFamilyName = (stbDevFamilyName == null) ? "Family name" : stbDevFamilyName;
        stbDevTrial = (stbDevTrial == null) ? "Trial" : stbDevTrial;

        // Per-user files are built only when the subsession merge reports success.
        if(mergeTemporarySubsessionsWithIndex(sessionIndex, 'R', 'M', stbDevGivenName, stbDevFamilyName, stbDevTrial, completed)){
            // Collect the merged temporary files per user
            List<TempSmartabaseEvent> events = new ArrayList<>();
            int userId = 0;
            // Every user's event reuses the start date and time of the source session file.
            String startDate = event.getStartDate();
            String startTime = event.getStartTime();
            String groupId = "";
            String userFirstName = "", userLastName = "";
            int loop = 0;
            boolean completedFile = false;
            while(!completedFile){

                // Temp files are read as <sessionIndex>_M0, _M1, … until the first missing number.
                // Any file after a gap in the numbering is never read.
                File tempFile = new File(String.format(Locale.US, "%s/%s_M%d", directory.getAbsolutePath(), sessionIndex, loop++));
                if(!tempFile.exists()){
                    completedFile = true;
                    continue;
                }
                int tempFileLength = (int)tempFile.length();
                byte[] buffer = new byte[tempFileLength];
                FileInputStream reader = new FileInputStream(tempFile);
                reader.read(buffer);
                if(tempFileLength > 0){
                    // Record user data
                    com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent temporaryByteStream = com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent.parseFrom(buffer);
                    DataRow stbDataRow = temporaryByteStream.getRows(0);
                    logOutgoingEvent(temporaryByteStream);

                    // The name, id and group variables live outside the file loop, so a file
                    // without one of these keys keeps the previous file's value. A failure while
                    // reading the pairs sets userId to 0, so that file's rows are dropped.
                    try{
                        for(Pair pair : stbDataRow.getPairsList()){
                            if(pair != null){
                                if(pair.getKey().equalsIgnoreCase("Hidden given name")){
                                    userFirstName= pair.getValue();
                                }
                                if(pair.getKey().equalsIgnoreCase("Hidden family name")){
                                    userLastName= pair.getValue();
                                }
                                if(pair.getKey().equalsIgnoreCase("Hidden User Id")){
                                    userId = Integer.parseInt(pair.getValue());
                                }
                                if(pair.getKey().equalsIgnoreCase("Hidden Group Id")){
                                    groupId = pair.getValue();
                                }
                            }
                        }
                    } catch (Exception e){
                        logData("StorageDrill", "Throw exception (Retrieve STB user data) : " + e.getMessage());
                        userId = 0;
                    }

                    if(userId > 0){
                        // check if user has been saved to list
                        boolean alreadyInList = false;
                        // Rows from several temp files belong to one entry when given name and
                        // family name match case-insensitively and the id is equal.
                        for(int i= 0; i < events.size() && !alreadyInList; i++){
                            TempSmartabaseEvent op = events.get(i);
                            if(op.getGivenName().equalsIgnoreCase(userFirstName) && op.getFamilyName().equalsIgnoreCase(userLastName) && op.getUserId() == userId){
                                alreadyInList = true;

                                List<DataRow> updateRowList = temporaryByteStream.getRowsList();
                                op.addMultipleResultRows(updateRowList);

                                // Removing and re-inserting at the same index keeps the list order
                                // unchanged.
                                events.remove(i);
                                events.add(i, op);
                            }
                        }

                        if(!alreadyInList){
                            // New user entry holding the rows of this file
                            ArrayList<DataRow> originalRows = new ArrayList<>(temporaryByteStream.getRowsList());
                            TempSmartabaseEvent newUser = new TempSmartabaseEvent(userFirstName, userLastName, userId);
                            newUser.addMultipleResultRows(originalRows);
                            events.add(newUser);
                        }
                    }
                }

                reader.close();
            }

            // Result events have been parsed, then compared new results with user list from Smartabase.
            if (_Current_StbSelectedTeam == null && groupId.length() > 0) {
                _Current_StbSelectedTeam = getStbTeamViaId(groupId);
            }
            if (_Current_StbSelectedTeam == null){ return; }

            for(TempSmartabaseEvent op : events){
                UserIdentification userInGroup = null;

                // Users are matched by id first, then by case-insensitive given and family name.
                // The first match wins.
                for(UserIdentification user : _Current_StbSelectedTeam.getResultsList()){
                    if(op.getUserId() == user.getUserId()){
                        logData("StorageDrill", String.format(Locale.US, "id search found someone.  UserId = %d, firstname = %s, lastname = %s", user.getUserId(), user.getFirstName(), user.getLastName()));
                        userInGroup = user;
                        break;
                    }
                }

                if(userInGroup == null){
                    logData("StorageDrill", "User is not found.  Try name instead");
                    for (UserIdentification user : _Current_StbSelectedTeam.getResultsList()) {
                        if (op.getGivenName().equalsIgnoreCase(user.getFirstName()) && op.getFamilyName().equalsIgnoreCase(user.getLastName())) {
                            logData("StorageDrill", String.format(Locale.US, "name search found someone.  UserId = %d, firstname = %s, lastname = %s", user.getUserId(), user.getFirstName(), user.getLastName()));
                            userInGroup = user;
                            break;
                        }
                    }
                }

                if(userInGroup != null){
                    // Merge session related parameters to every user session
                    int index = 0;
                    int previousRowCounts = 0, extraRowCounts = 0;
                    List<DataRow> rowList = new ArrayList<>();
                    for(DataRow stb : op.getResultRows()){

                        List<Pair> pairs = new ArrayList<>(stb.getPairsList());

                        // Session-level pairs mapped from stbInfor go only onto the first row, so
                        // they appear once per user event.
                        if(index == 0){
                            Collection<Pair> pairCollection = mapStbInfoWithSessionInfo(stbInfor, newMapping).getPairsList();
                            pairs.addAll(pairCollection);
                        }

                        // Rows are renumbered from 0 whatever their numbers were in the temp
                        // files. The bookkeeping row takes the next index, so 3 result rows become
                        // rows 0–2 and the bookkeeping row is row 3.
                        rowList.add(DataRow.newBuilder()
                                .setRow(index++)
                                .addAllPairs(pairs)
                                .build());

                        // Count rows modified by merging
                        if(getValueWithDataRowWithKey(stb,"pmau_rowModifiedMergeIndex") != null){
                            extraRowCounts++;
                        }
                    }

                    byte[] eventBuffer = null;
                    // Per-user output path:
                    // <home>/STB_Sessions/<enteredBy>/_<sessionIndex>_<userId>. For example, index
                    // "12" and user 345 give "_12_345". The leading underscore is what
                    // getNewStbSessionsWithSessionIndex filters on, and the name matches the one
                    // written below.
                    File fileWithUser = new File(String.format(Locale.US, "%s/%s_%s/%d/_%s_%d", Storage.homePath(), "STB", "Sessions", stbEnteredByUserId, sessionIndex, userInGroup.getUserId()));

                    int externalIndex = -1;
                    if(fileWithUser.exists()){
                        // one person, one file
                        byte[] IncomingEventBuffer = new byte[(int)fileWithUser.length()];
                        FileInputStream incomingEventReader = new FileInputStream(fileWithUser);
                        incomingEventReader.read(IncomingEventBuffer);
                        IncomingEvent readEvent = IncomingEvent.parseFrom(IncomingEventBuffer);
                        externalIndex = readEvent.getExistingEventId();
                        // The stored event must hold at least one row. The pending-sync count is
                        // read from its last row, and a missing key counts as 0.
                        DataRow stbLastRow = readEvent.getRows(readEvent.getRowsCount() - 1);

                        // Calculate number of rows waiting for sync
                        String rowModifiedMergeIndex = getValueWithDataRowWithKey(stbLastRow, "pmau_rowsWaitingForSync");
                        int rowsWaitingForSync = 0;
                        if(rowModifiedMergeIndex != null){
                            rowsWaitingForSync = Integer.parseInt(rowModifiedMergeIndex);
                        }
                        // Rows already synced are the stored event's row count minus the pending
                        // count. For example, 6 stored rows with pmau_rowsWaitingForSync = 2 gives
                        // previousRowCount 4.
                        previousRowCounts = (readEvent.getRowsCount() - rowsWaitingForSync);
                        incomingEventReader.close();
                    } else {
                        // The modified-row count is only kept when an earlier file for this user
                        // exists; a first write always records 0.
                        extraRowCounts = 0;
                    }

                    // Record current number of rows to previous rows
                    Pair currentRow = Pair.newBuilder()
                            .setValue(String.format(Locale.US, "%d", previousRowCounts))
                            .setKey("previousRowCount")
                            .build();

                    //Record extra rows number
                    Pair extraRow = Pair.newBuilder()
                            .setValue(String.format(Locale.US, "%d", extraRowCounts))
                            .setKey("modifiedRowCount")
                            .build();

                    List<Pair> extraPairs = new ArrayList<Pair>();
                    extraPairs.add(currentRow);
                    extraPairs.add(extraRow);
                    Collection<Pair> extraPairCollection = extraPairs;

                    // The bookkeeping row (previousRowCount, modifiedRowCount) is always the last
                    // row written.
                    rowList.add(DataRow.newBuilder()
                            .setRow(index++)
                            .addAllPairs(extraPairCollection)
                            .build());

                    IncomingEvent stbEvent;

                    // A positive stored event id is carried over so the upload targets that
                    // existing event. Otherwise externalIndex stays -1 and the event is built
                    // without one.
                    if(externalIndex > 0){
                        stbEvent = IncomingEvent.newBuilder()
                                .setFormName(staticEventPageName)
                                .setStartDate(startDate)
                                .setStartTime(startTime)
                                .setUserId(userInGroup)
                                .setEnteredByUserId(stbEnteredByUserId)
                                .addAllRows(rowList)
                                .setExistingEventId(externalIndex)
                                .build();
                    } else{
                        stbEvent = IncomingEvent.newBuilder()
                                .setFormName(staticEventPageName)
                                .setStartDate(startDate)
                                .setStartTime(startTime)
                                .setUserId(userInGroup)
                                .setEnteredByUserId(stbEnteredByUserId)
                                .addAllRows(rowList)
                                .build();
                    }

                    logData("StorageDrill", String.format(Locale.US, "__________SMARTABASE MAPPING DONE!!!!!!!!!!__________UserName: %s UserId: %d", userInGroup.getUsername(), userInGroup.getUserId()));
                    logIncomingEvent(stbEvent);

                    eventBuffer = stbEvent.toByteArray();
                    writeToFileWithData(eventBuffer, "STB", stbEnteredByUserId, "Sessions", String.format(Locale.US, "_%s_%d", sessionIndex, userInGroup.getUserId()));

                }  else{
                    logData("StorageDrill", String.format(Locale.US, "user is not found.  Firstname: %s Lastname: %s", op.getGivenName(), op.getFamilyName()));
                }
            }
        }
    }

    public void mergeAndUploadStbSessions() throws Exception{
        String sessionIndex = "";
        // This result is replaced by getNewSessions whenever the user id is positive. Import runs
        // only when that list is non-empty.
        List<String> sessionFiles = getNewStbSessionsWithSessionIndex(sessionIndex);
        int userId = trySmartbaseUserId();

        if(userId > 0){
            sessionFiles = getNewSessions(userId);
            if (sessionFiles.size() > 0) {
                importDataWithPaths(sessionFiles);
            }
        }
    }


    /**
     * Maps "Smartspeed Online fields" to "Smartabase fields", or to itself when the Smartabase
     * name is blank. Data-entry packs come after drill-sub packs, and each matching pack starts a
     * new map, so the last pack with the id wins. An empty map is returned when none match.
     */
    protected HashMap<String, String> stbGetMappingViaId(int id) throws Exception {
        HashMap<String, String> stbSessionContent = new HashMap<>();
        // Read mapping events from the sub-drill and data-entry directories
        List<OutgoingEventPack> eventPacks1 = readFilesWithDirectory("DrillSubs", true);
        List<OutgoingEventPack> eventPacks2 = readFilesWithDirectory("DataEntries", true);
        if(eventPacks2 != null){
            eventPacks1.addAll(eventPacks2);
        }
        if(eventPacks1 == null){
            return stbSessionContent;
        }
        for(OutgoingEventPack eventPack : eventPacks1){
            // Every pack must have a numeric "id", or parseInt throws and the whole lookup fails.
            int hiddenSubDrillId = Integer.parseInt(getValueWithEventWithKey(eventPack.getOutgoingEvent(), "id"));
            if(hiddenSubDrillId == id){
                OutgoingEvent event = eventPack.getOutgoingEvent();
                // Establish a hashmap to store information

                stbSessionContent = new HashMap<>();
                String staticEventPage = getValueWithEventWithKey(event, "Smartabase Event Page Name");

                stbSessionContent.put("Smartabase Event Page Name", staticEventPage);

                // Start to organize mapping information by rows
                for (DataRow row : event.getRowsList()) {
                    String smartbaseFieldName = getValueWithDataRowWithKey(row, "Smartabase fields");
                    String OnlineMapping = getValueWithDataRowWithKey(row, "Smartspeed Online fields");

                    if(OnlineMapping != null && OnlineMapping.length() > 0){
                        if(smartbaseFieldName != null && smartbaseFieldName.length() > 0){
                            stbSessionContent.put(OnlineMapping, smartbaseFieldName);
                        } else {
                            stbSessionContent.put(OnlineMapping, OnlineMapping);
                        }
                    }
                }
            }
        }
        return stbSessionContent;
    }

    /**
     * Only a search with exactly one identification is serialized. JSONObject.quote escapes the
     * username, so a"b becomes "a\"b".
     */
    private byte[] jsonFromUserSearch(UserSearch userSearch) {
        if (userSearch == null)
            return null;

        if (userSearch.getIdentificationCount() != 1)
            return null;

        UserIdentification user = userSearch.getIdentification(0);

        String format = "{\"identification\" :{\"username\" : %s}}";
        return String.format(Locale.US, format, JSONObject.quote(user.getUsername())).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Expects {"results":[{"results":[user]}]}. A count other than one at either level returns
     * null. A body without "results" returns an empty UserIdentification rather than null.
     */
    private UserIdentification userSearchResultFromJson(byte[] userSearchResultJson) throws Exception {
        if (userSearchResultJson == null || userSearchResultJson.length <= 0)
            return null;

        UserIdentification user = null;
        String jsonString = new String(userSearchResultJson, StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(jsonString);
        if (json.has("results")) {
            JSONArray resultsArrays = json.getJSONArray("results");
            if (resultsArrays.length() != 1)
                return null;

            JSONObject results = resultsArrays.getJSONObject(0);
            if (!results.has("results"))
                return null;

            JSONArray resultsArray = results.getJSONArray("results");
            if (resultsArray.length() != 1)
                return null;

            JSONObject jsonUser = resultsArray.getJSONObject(0);
            int userId = jsonUser.getInt("userId");

            user = UserIdentification.newBuilder()
                    .setEmailAddress(jsonUser.getString("emailAddress"))
                    .setLastName(jsonUser.getString("lastName"))
                    .setFirstName(jsonUser.getString("firstName"))
                    .setUserId(userId)
                    .setUsername(jsonUser.getString("username"))
                    .build();
        } else
            user = UserIdentification.newBuilder().build();

        return user;
    }


    /**
     * Needs exactly one user id and one form name. For example, form Sprint and user 7 give
     * {"formNames":["Sprint"],"userIds":[7]}.
     */
    private byte[] jsonFromEventSearch(EventSearch eventSearch) {
        if (eventSearch == null)
            return null;

        if (eventSearch.getUserIdsCount() != 1)
            return null;
        if (eventSearch.getFormNamesCount() != 1)
            return null;

        int userId = eventSearch.getUserIds(0);
        String formName = eventSearch.getFormNames(0);
        String format = "{\"formNames\":[%s],\"userIds\":[%d]}";

        return String.format(Locale.US, format, JSONObject.quote(formName), userId).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A missing or empty "events" array returns null. Missing "rows", "pairs", "row", "key" or
     * "value" throws out of the method.
     */
    private EventExport eventExportFromJson(byte[] eventExportJson) throws Exception {
        if (eventExportJson == null || eventExportJson.length <= 0)
            return null;

        EventExport eventExport = null;
        String jsonString = new String(eventExportJson, StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(jsonString);

        if (json.has("events")) {
            JSONArray outgoingEventArray = json.getJSONArray("events");
            if (outgoingEventArray.length() <= 0)
                return null;

            List<OutgoingEvent> outgoingEventOri = new ArrayList<>();
            for (int i = 0; i < outgoingEventArray.length(); i++) {
                JSONObject outgoingEvent = outgoingEventArray.getJSONObject(i);
                JSONArray rows = outgoingEvent.getJSONArray("rows");
                List<DataRow> dataRowsOri = new ArrayList<>();
                for (int j = 0; j < rows.length(); j++) {
                    JSONObject item = rows.getJSONObject(j);

                    int row = item.getInt("row");
                    JSONArray pairs = item.getJSONArray("pairs");

                    List<Pair> pairsOri = new ArrayList<>();
                    for (int x = 0; x < pairs.length(); x++) {
                        JSONObject pair = pairs.getJSONObject(x);
                        Pair pairMessage = Pair.newBuilder()
                                .setKey(pair.getString("key"))
                                .setValue(pair.getString("value"))
                                .build();
                        pairsOri.add(pairMessage);
                    }

                    DataRow dataRow = DataRow.newBuilder()
                            .setRow(row)
                            .addAllPairs(pairsOri)
                            .build();
                    dataRowsOri.add(dataRow);
                }

                // An event missing any top-level field is skipped silently, and the other events
                // are still returned.
                try {
                    OutgoingEvent transferredEvent = OutgoingEvent.newBuilder()
                            .setFormName(outgoingEvent.getString("formName"))
                            .setStartDate(outgoingEvent.getString("startDate"))
                            .setStartTime(outgoingEvent.getString("startTime"))
                            .setFinishDate(outgoingEvent.getString("finishDate"))
                            .setFinishTime(outgoingEvent.getString("finishTime"))
                            .setUserId(outgoingEvent.getInt("userId"))
                            .setId(outgoingEvent.getInt("id"))
                            .setEnteredByUserId(outgoingEvent.getInt("enteredByUserId"))
                            .addAllRows(dataRowsOri)
                            .build();
                    outgoingEventOri.add(transferredEvent);
                } catch (Exception e) { }
            }

            eventExport = EventExport.newBuilder()
                    .addAllEvents(outgoingEventOri)
                    .build();
        }

        return eventExport;
    }

    /**
     * Produces one map per row. Each map carries the event's "Hardware type" under
     * "Hardware_type", with keys passed through keyRemoveSpace.
     */
    public List<Map<String, String>> getHardwareLockInfo() throws Exception {
        String decrypted = Tools.keyStoreGetUnencrypted("Current_HardwareLock");
        List<Map<String, String>> hardwareLockInfo = new ArrayList<>();
        if(decrypted != null && decrypted.length() > 0) {
            EventExport eventExport = eventExportFromJson(decrypted.getBytes(StandardCharsets.UTF_8));
            List<OutgoingEvent> events = eventExport.getEventsList();

            for (OutgoingEvent event : events) {
                String hardwareType = getValueWithEventWithKey(event, "Hardware type");
                for (DataRow row : event.getRowsList()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("Hardware_type", hardwareType);
                    for (Pair pair : row.getPairsList()) {
                        if(pair.getKey().equalsIgnoreCase("Lock date") || pair.getKey().equalsIgnoreCase("Entry date")) {
                            // Lock and entry dates are stored as epoch milliseconds and rendered
                            // with _Current_dateFormat, which must be set before this call.
                            Date lockDate = new Date(Long.parseLong(pair.getValue()) );
                            String timeStamp = _Current_dateFormat.format(lockDate);
                            map.put(keyRemoveSpace(pair.getKey()), timeStamp);
                        } else{
                            map.put(keyRemoveSpace(pair.getKey()), pair.getValue());
                        }
                    }
                    // A default shared note is added to any row that has none.
                    if(!map.containsKey("Shared_note")){
                        map.put("Shared_note", "Please contact Example Vendor(support@vendor.example) for further information.");
                    }
                    hardwareLockInfo.add(map);
                }
            }
        }
        return hardwareLockInfo;
    }

    private byte[] jsonFromAddUserRequest(AddUserRequest addUserRequest) {
        if (addUserRequest == null)
            return null;

        String firstName = addUserRequest.getIdentification().getFirstName();
        String emailAddress = addUserRequest.getIdentification().getEmailAddress();
        String password = addUserRequest.getPassword();
        String defaultRoleName = addUserRequest.getDefaultRoleName();
        String format = "{\"identification\":[{\"firstName\":%s,\"lastName\":%s,\"username\":%s,\"emailAddress\":%s}],\"password\":[%s],\"defaultRoleName\":[%s]}";
        return String.format(Locale.US, format, JSONObject.quote(firstName), JSONObject.quote(String.format(Locale.US, "[%s]", emailAddress)), JSONObject.quote(usernameWithEmail(emailAddress)), JSONObject.quote(emailAddress), JSONObject.quote(password), JSONObject.quote(defaultRoleName)).getBytes(StandardCharsets.UTF_8);
    }
}
