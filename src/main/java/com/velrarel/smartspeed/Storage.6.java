package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Merges session results kept in the _TEMPORARY folder under the home path. Files there are named
 * <sessionIndex>_SESSION for the session event and <sessionIndex>_<letter><n> for numbered parts:
 * U, V, H, P, D and S.
 */
public class Storage extends Activity {
    protected HashMap<String, String> _Current_StbMapping;
    /**
     * Shared by all instances. When null, events go to the OFFLINE folder and merged events get
     * user id -1.
     */
    static SmartabaseV1.UserIdentification _Current_site;

    private List<File> mergeTemporaryResultsWithSessionIndex(String sessionIndex, boolean isFinalSession)
    {
        String tempPath = Storage.homePath() + "/_TEMPORARY";
        File tempFolder = new File(tempPath);
        // Returns null, not an empty list, when the temporary folder is missing.
        if(!tempFolder.exists()) return null;

        List<File> newBundleList = new ArrayList<File>();
        // Get session files.
        List<File> sessionFileList = new ArrayList<File>();
        if(sessionIndex != null && sessionIndex.length() > 0)
        {
            String sessionFileName = String.format(Locale.US, "%s/%s_SESSION",tempFolder, sessionIndex);
            File sessionFile = new File(sessionFileName);
            if(sessionFile.exists())
                sessionFileList.add(sessionFile);
        }
        else
        {
            // With no index given, every file whose name contains "_SESSION" is processed.
            for(File f : tempFolder.listFiles())
            {
                if(f.getName().contains("_SESSION"))
                    sessionFileList.add(f);
            }
        }

        // Read session file and merge with subsessions.
        for(File sessionFile : sessionFileList)
        {
            try
            {
                if(!sessionFile.exists()) continue;
                byte[] sessionBuffer = new byte[(int)sessionFile.length()];
                InputStream sessionStream = new FileInputStream(sessionFile);
                sessionStream.read(sessionBuffer);
                SmartabaseV1.EventExport.OutgoingEvent sessionExportEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(sessionBuffer);

                // Example: "12_SESSION" gives session index "12".
                String sessionIndexString = sessionFile.getName().split("_")[0];

                String splitIndexKey = "Trial";
                if(sessionExportEvent.getFormName().equalsIgnoreCase("Data entry"))
                {
                    splitIndexKey = "Entry";
                }
                // Merging must run first. It groups this session's D files and writes the S files
                // that the S loop below reads back. The split key is "Entry" for the "Data entry"
                // form and "Trial" otherwise.
                boolean mergedSuccessfully = mergeTemporarySubsessionsWithIndex(sessionIndexString, 'D', 'S', "Given name", "Family name", splitIndexKey, isFinalSession);
                if(mergedSuccessfully == false)
                {
                    Storage.logData("StorageDrill", "Merging is not successful.  Session index = " + sessionIndexString);
                    if(isFinalSession == true)
                    {
                        // On a failed merge of a final session the temporary files are still
                        // moved, and the rest of this session is skipped.
                        this.moveFilesInTemporaryWithSessionIndex(sessionIndexString);
                    }
                    continue;
                }
                SmartabaseV1.DataRow sessionEventInfoRow = null;
                if(sessionExportEvent.getRowsCount() > 0)
                    sessionEventInfoRow = sessionExportEvent.getRows(0);
                boolean needsToMarkRows = true;
                if(sessionExportEvent.getFormName().contains("-gate interval shuttle"))
                {
                    needsToMarkRows = false;
                }

                // Read U files and combine their pairs.
                List<SmartabaseV1.DataRow> stbOutgoingRows = new ArrayList<SmartabaseV1.DataRow>();
                List<SmartabaseV1.DataRow.Pair> stbCombinedPairs = new ArrayList<SmartabaseV1.DataRow.Pair>();
                boolean readFinishedInUsers = false;
                int userIndex = 0;
                // U, V, H, P and S files are read from index 0 upward, and each loop stops at the
                // first missing number, so a gap hides every later file.
                while(!readFinishedInUsers)
                {
                    String userFile = String.format(Locale.US, "%s/%s_U%d",tempFolder, sessionIndexString, userIndex);
                    File userFileO = new File(userFile);
                    if(!userFileO.exists()) {
                        readFinishedInUsers = true;
                        break;
                    }

                    byte[] uBuffer = new byte[(int)userFileO.length()];
                    InputStream uFileStream = new FileInputStream(userFileO);
                    uFileStream.read(uBuffer);
                    SmartabaseV1.DataRow uRow = SmartabaseV1.DataRow.parseFrom(uBuffer);
                    for(SmartabaseV1.DataRow.Pair pair : uRow.getPairsList())
                    {
                        boolean existsOnly = false;
                        // Keys match without regard to case. A later U file's value replaces an
                        // earlier one in the same position and takes the later key's spelling,
                        // while new keys go on the end. Example: U0 "Age"=20 and U1 "age"=21 leave
                        // one pair "age"=21 where "Age" was.
                        for(int tt=0; tt <stbCombinedPairs.size(); tt++)
                        {
                            if(stbCombinedPairs.get(tt).getKey().equalsIgnoreCase(pair.getKey()))
                            {
                                stbCombinedPairs.set(tt, SmartabaseV1.DataRow.Pair.newBuilder().setKey(pair.getKey()).setValue(pair.getValue()).build());
                                existsOnly = true;
                            }
                        }
                        if(existsOnly == false)
                            stbCombinedPairs.add(pair);
                    }
                    userIndex ++;
                }

                // Read V files into the CSV.
                StringBuilder videoRowStringBuilder = new StringBuilder("\"Given.name\",\"Family.name\",\"Trial\",\"Time\",\"Distance\",\"Velocity\",\"Acceleration\",\"Force.Horizontal\",\"Force.Vertical\",\"Power.Horizontal\",\"Power.Horizontal.normalised\",\"Ratio.Force\"\r\n");
                // hasCsv is set by any V file or any S row. H and P rows alone do not cause an
                // event to be written.
                boolean hasCsv = false;
                boolean readFinishedInVs = false;
                int vIndex = 0;
                while(!readFinishedInVs)
                {
                    String vFileString = String.format(Locale.US, "%s/%s_V%d",tempFolder, sessionIndexString, vIndex);
                    File vFile = new File(vFileString);
                    if(!vFile.exists()) {
                        readFinishedInVs = true;
                        break;
                    }
                    byte[] vBuffer = new byte[(int)vFile.length()];
                    InputStream vFileStream = new FileInputStream(vFile);
                    vFileStream.read(vBuffer);
                    String line = new String(vBuffer);
                    // The "fvpCsvRow," prefix is stripped so each V file adds plain CSV text under
                    // the header.
                    videoRowStringBuilder.append(String.format(Locale.US, "%s", line.replace("fvpCsvRow,", "")));
                    vIndex ++;
                    hasCsv = true;
                }

                // First row: session info, combined U pairs and the CSV.
                SmartabaseV1.DataRow.Pair csvPair = SmartabaseV1.DataRow.Pair.newBuilder().setKey("CSV").setValue(videoRowStringBuilder.toString()).build();
                List<SmartabaseV1.DataRow.Pair> stbAddedPairsListForEvent = new ArrayList(sessionEventInfoRow.getPairsList());
                int rowIndex = sessionEventInfoRow.getRow();
                stbAddedPairsListForEvent.addAll(stbCombinedPairs);
                stbAddedPairsListForEvent.add(csvPair);
                SmartabaseV1.DataRow firstRow = SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(stbAddedPairsListForEvent).build();
                // Outgoing rows are renumbered from 0 across the H, P and S files, in that order.
                // Only the very first of them (rowIndex 0) gets the first row's pairs appended.
                // firstRow keeps the session row's own row number and is never added as a row of
                // its own.
                rowIndex = 0;
                // Read H files.
                boolean readFinishedInHs = false;
                int hIndex = 0;
                while(!readFinishedInHs)
                {
                    String hFileString = String.format(Locale.US, "%s/%s_H%d",tempFolder, sessionIndexString, hIndex);
                    File hFile = new File(hFileString);
                    if(!hFile.exists()) {
                        readFinishedInHs = true;
                        break;
                    }
                    byte[] hBuffer = new byte[(int)hFile.length()];
                    InputStream hFileStream = new FileInputStream(hFile);
                    hFileStream.read(hBuffer);
                    SmartabaseV1.DataRow hRow = SmartabaseV1.DataRow.parseFrom(hBuffer);
                    List<SmartabaseV1.DataRow.Pair> stbAddedPairsList = new ArrayList(hRow.getPairsList());
                    if(rowIndex == 0)
                    {
                        stbAddedPairsList.addAll(firstRow.getPairsList());
                    }
                    stbOutgoingRows.add(SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(stbAddedPairsList).build());
                    rowIndex ++;
                    hIndex ++;
                }
                // Read P files.
                boolean readFinishedInPs = false;
                int pIndex = 0;
                while(!readFinishedInPs)
                {
                    String pFileString = String.format(Locale.US, "%s/%s_P%d",tempFolder, sessionIndexString, pIndex);
                    File pFile = new File(pFileString);
                    if(!pFile.exists()) {
                        readFinishedInPs = true;
                        break;
                    }
                    byte[] pBuffer = new byte[(int)pFile.length()];
                    InputStream pFileStream = new FileInputStream(pFile);
                    pFileStream.read(pBuffer);
                    SmartabaseV1.DataRow pRow = SmartabaseV1.DataRow.parseFrom(pBuffer);
                    List<SmartabaseV1.DataRow.Pair> stbAddedPairsList = new ArrayList(pRow.getPairsList());
                    if(rowIndex == 0)
                    {
                        stbAddedPairsList.addAll(firstRow.getPairsList());
                    }
                    stbOutgoingRows.add(SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(stbAddedPairsList).build());
                    rowIndex ++;
                    pIndex ++;
                }
                // Read merged subsession (S) files.
                boolean readFinishedInSs = false;
                int sIndex = 0;
                // Index keeps counting across all S files, but splitIndex restarts at 1 for each S
                // file. Example: S0 with three rows and S1 with two give Index 1 to 5 and Split
                // index 1, 2, 3, then 1, 2.
                int resultIndex = 1;
                int splitIndex = 1;
                int modifiedCount = 0;
                while(!readFinishedInSs)
                {
                    String sFileString = String.format(Locale.US, "%s/%s_S%d",tempFolder, sessionIndexString, sIndex);
                    File sFile = new File(sFileString);
                    if(!sFile.exists()) {
                        readFinishedInSs = true;
                        break;
                    }
                    byte[] sBuffer = new byte[(int)sFile.length()];
                    InputStream sFileStream = new FileInputStream(sFile);
                    sFileStream.read(sBuffer);
                    SmartabaseV1.EventExport.OutgoingEvent sExportEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(sBuffer);
                    List<SmartabaseV1.DataRow> sRowList = sExportEvent.getRowsList();
                    splitIndex = 1;
                    for(SmartabaseV1.DataRow sRow : sRowList)
                    {
                        List<SmartabaseV1.DataRow.Pair> stbAddedPairsList = new ArrayList();
                        for(SmartabaseV1.DataRow.Pair pair : sRow.getPairsList())
                        {
                            if(pair.getKey().equalsIgnoreCase("Index"))
                            {
                                stbAddedPairsList.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Index").setValue(Integer.toString(resultIndex)).build());
                                resultIndex ++;
                            }
                            else if(pair.getKey().equalsIgnoreCase("Split index"))
                            {
                                // For "-gate interval shuttle" forms the stored split index is
                                // kept. splitIndex still advances but is not written.
                                if(needsToMarkRows)
                                    stbAddedPairsList.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Split index").setValue(Integer.toString(splitIndex)).build());
                                else
                                    stbAddedPairsList.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey(pair.getKey()).setValue(pair.getValue()).build());
                                splitIndex += 1;
                            }
                            else if(pair.getKey().equalsIgnoreCase("pmau_rowModifiedMergeIndex"))
                            {
                                // This marker is left out of the outgoing row and only counted.
                                // The total is reported as modifiedRowCount.
                                modifiedCount += 1;
                            }
                            else
                            {
                                stbAddedPairsList.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey(pair.getKey()).setValue(pair.getValue()).build());
                            }
                        }
                        if(rowIndex == 0)
                        {
                            stbAddedPairsList.addAll(firstRow.getPairsList());
                        }
                        stbOutgoingRows.add(SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(stbAddedPairsList).build());
                        rowIndex ++;
                        hasCsv = true;
                    }
                    sIndex ++;
                }

                if(hasCsv == true)
                {
                    String sessionItemFile = String.format(Locale.US, "_%s", sessionIndexString);
                    String uId = "OFFLINE";
                    if(Storage._Current_site != null){
                        uId = "CURRENT";
                    }
                    // The folder was chosen from _Current_site before this call, so only the value
                    // at that point decides where this session is written.
                    trySmartbaseUserId();
                    // Example: session index "12" with a site set gives
                    // <home>/CURRENT_Sessions/_12. The same uId, folder name and file name are
                    // passed to writeToFileWithData below.
                    String outgoingEventFileName = Storage.homePath().getAbsolutePath() + String.format(Locale.US,"/%s_%s/%s",uId, "Sessions", sessionItemFile);
                    File outgoingEventFile = new File(outgoingEventFileName);
                    int exisitngPreviousRowCount = 0;
                    // Modified rows are only reported when the event file already exists.
                    int existingModifiedRowCount = 0;
                    // -1 remains when there is no event file yet. Any id of 0 or less builds an
                    // event without an id.
                    int id = -1;
                    if(outgoingEventFile.exists() == true){
                        byte[] eveBuffer = new byte[(int) outgoingEventFile.length()];
                        InputStream eveFileStream = new FileInputStream(outgoingEventFile);
                        eveFileStream.read(eveBuffer);
                        SmartabaseV1.EventExport.OutgoingEvent existingEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(eveBuffer);
                        id = existingEvent.getId();
                        int waitingForSync = 0;
                        SmartabaseV1.DataRow lastRow = existingEvent.getRows(existingEvent.getRowsCount() - 1);
                        if (getValueWithDataRowWithKey(lastRow, "pmau_rowsWaitingForSync") != null)
                            waitingForSync = Integer.parseInt(getValueWithDataRowWithKey(lastRow, "pmau_rowsWaitingForSync"));
                        // Rows still waiting for sync are not counted as previous. Example: an
                        // existing event with 10 rows whose last row holds pmau_rowsWaitingForSync
                        // = 4 gives previousRowCount 6. Without that key the full row count is
                        // used.
                        exisitngPreviousRowCount = existingEvent.getRowsCount() - waitingForSync;
                        existingModifiedRowCount = modifiedCount;
                    }

                    SmartabaseV1.DataRow.Pair previousRowCountP = SmartabaseV1.DataRow.Pair.newBuilder().setValue(String.format(Locale.US, "%d", exisitngPreviousRowCount)).setKey("previousRowCount").build();
                    SmartabaseV1.DataRow.Pair rowModifiedCountP = SmartabaseV1.DataRow.Pair.newBuilder().setValue(String.format(Locale.US, "%d", existingModifiedRowCount)).setKey("modifiedRowCount").build();
                    List<SmartabaseV1.DataRow.Pair> pairsList = new ArrayList();
                    pairsList.add(previousRowCountP);
                    pairsList.add(rowModifiedCountP);
                    // Trailing bookkeeping row holding previousRowCount and modifiedRowCount,
                    // numbered one past the last data row.
                    SmartabaseV1.DataRow mRow = SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(pairsList).build();
                    stbOutgoingRows.add(mRow);

                    SmartabaseV1.EventExport.OutgoingEvent outgoingEvent = null;
                    // Only an id read from an existing event file is carried into the rewritten
                    // event.
                    if (id <= 0) {
                        outgoingEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                .setFormName(sessionExportEvent.getFormName())
                                .setStartDate(sessionExportEvent.getStartDate())
                                .setStartTime(sessionExportEvent.getStartTime())
                                .setUserId(sessionExportEvent.getUserId())
                                .addAllRows(stbOutgoingRows)
                                .build();
                    } else {
                        outgoingEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                .setFormName(sessionExportEvent.getFormName())
                                .setStartDate(sessionExportEvent.getStartDate())
                                .setStartTime(sessionExportEvent.getStartTime())
                                .setUserId(sessionExportEvent.getUserId())
                                .addAllRows(stbOutgoingRows)
                                .setId(id)
                                .build();
                    }

                    Storage.logData("Storage", String.format(Locale.US, "Temporary Event: %s", sessionIndexString));
                    logOutgoingEvent(outgoingEvent);
                    this.writeToFileWithData(outgoingEvent.toByteArray(), uId, "Sessions", sessionItemFile);
                    if(isFinalSession == true)
                    {
                        this.createUsageLogWithPlannedSessionIndex(sessionIndexString);
                    }
                    newBundleList.add(outgoingEventFile);
                }
                else
                {
                    Storage.logData("Storage", "Empty session.");
                }

                // Merge test results with smartabase results.
                HashMap<String, String> pStbMapping = this._Current_StbMapping;
                // Runs whether or not an event was written, always with the first row built above.
                mergeTemporaryStbResultsWithSessionFile(sessionFile, firstRow, pStbMapping, isFinalSession);

                // Move temporary sessions to the folder if the session is final.
                if(isFinalSession == true)
                {
                    this.moveFilesInTemporaryWithSessionIndex(sessionIndexString);
                }
            }
            catch (Exception e)
            {
                // Any failure reading or parsing a file is only logged, and the loop goes on with
                // the next session. The final move for this session is then skipped.
                Storage.logData("StorageDrill", "Throw exception (merging sessions) : " + e.getMessage());
                Storage.logData("StorageDrill", "Throw exception (merging sessions) session filename = " + sessionFile);
            }
        }
        return newBundleList;
    }

    /**
     * Groups base-key rows into one event per person and trial and writes each group as a
     * combined-key file. Returns false when the folder, the session file or the form name is
     * missing. Returns true otherwise, including when there are no base files. Read and parse
     * failures are thrown to the caller.
     */
    public boolean mergeTemporarySubsessionsWithIndex(String sessionIndex, char baseKey, char combinedKey, String givenNameKey, String familyNameKey, String splitKey, boolean isFinalSession) throws Exception {
        // Valid path?
        File tempFolder = new File(Storage.homePath() + "/_TEMPORARY");
        if (!tempFolder.exists())
            return false;

        File sessionFile = new File(String.format(Locale.US, "%s/%s_SESSION", tempFolder, sessionIndex));
        if (!sessionFile.exists()) {
            Storage.logData("Storage", "Session file is not found.");
            return false;
        }
        byte[] sessionBuffer = new byte[(int) sessionFile.length()];
        InputStream sFileStream = new FileInputStream(sessionFile);
        sFileStream.read(sessionBuffer);
        SmartabaseV1.EventExport.OutgoingEvent eventExport = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(sessionBuffer);
        String baseEventName = eventExport.getFormName();
        if(baseEventName.length() <= 0)
        {
            Storage.logData("Storage", "Null Form event name");
            return false;
        }

        List<TempSubsession> tempSubsessionList = new ArrayList<TempSubsession>();

        // Find subsession files.
        List<File> subsessionFiles = new ArrayList<File>();
        boolean fileEnumerationFinished = false;
        int index = 0;
        File subsessionFile = new File(String.format(Locale.US, "%s/%s_%c%d", tempFolder, sessionIndex, baseKey, index));
        while (fileEnumerationFinished == false) {
            // Enumeration stops at the first missing index. With D0, D1 and D3, only D0 and D1 are
            // read and moved.
            if (subsessionFile.exists() == false) {
                fileEnumerationFinished = true;
                continue;
            }

            byte[] buffer = new byte[(int) subsessionFile.length()];
            // An empty file is not grouped, but it still counts toward index and is still moved
            // when the session is final.
            if (buffer.length > 0) {
                InputStream fileStream = new FileInputStream(subsessionFile);
                fileStream.read(buffer);

                SmartabaseV1.DataRow subsessionRow = SmartabaseV1.DataRow.parseFrom(buffer);
                List<SmartabaseV1.DataRow.Pair> subsessionPairList = subsessionRow.getPairsList();
                String givenName = "";
                String familyName = "";
                int trial = -1;
                for (SmartabaseV1.DataRow.Pair pair : subsessionPairList) {
                    if (pair == null) continue;
                    if (pair.getKey().equalsIgnoreCase(givenNameKey))
                        givenName = pair.getValue();
                    if (pair.getKey().equalsIgnoreCase(familyNameKey))
                        familyName = pair.getValue();
                    // trial stays -1 when the row has no split key. It becomes 1 when the key is
                    // present but its value is not a whole number.
                    if (pair.getKey().equalsIgnoreCase(splitKey)) {
                        trial = 1;
                        try {
                            trial = Integer.parseInt(pair.getValue());
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                // Add to temp subsession list.
                boolean exists = false;
                for (int i = 0; i < tempSubsessionList.size(); i++) {
                    TempSubsession temp = tempSubsessionList.get(i);
                    // Rows are grouped by given name, family name (both compared without regard to
                    // case) and trial. Each group becomes one merged event.
                    if (temp.getGivenName().equalsIgnoreCase(givenName) && temp.getFamilyName().equalsIgnoreCase(familyName) && temp.getTrial() == trial) {
                        if (temp._subsessions == null)
                            temp._subsessions = new ArrayList<SmartabaseV1.DataRow>();
                        temp._subsessions.add(subsessionRow);
                        tempSubsessionList.set(i, temp);
                        exists = true;
                        break;
                    }
                }
                if (exists == false) {
                    TempSubsession tempSubsession = new TempSubsession(givenName, familyName, trial);
                    tempSubsession._subsessions = new ArrayList<SmartabaseV1.DataRow>();
                    tempSubsession._subsessions.add(subsessionRow);
                    tempSubsessionList.add(tempSubsession);
                }
            }

            subsessionFiles.add(subsessionFile);
            index++;
            subsessionFile = new File(String.format(Locale.US, "%s/%s_%c%d", tempFolder, sessionIndex, baseKey, index));
        }

        // Check subsessions. If no subsessions found, raw files aren't moved.
        if (index == 0) {
            Storage.logData("Storage", "No result is found.");
            return true;
        }

        int userId = -1;
        if(Storage._Current_site != null)
        {
            userId = Storage._Current_site.getUserId();
        }

        // Merge subsessions
        if(tempSubsessionList.size() > 0)
        {
            int checkIndex = 0;
            for (TempSubsession tempSubsession : tempSubsessionList) {
                if (tempSubsession._subsessions.size() > 0) {
                    SmartabaseV1.EventExport.OutgoingEvent mergedEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                .setFormName(baseEventName)
                                .setStartDate(this.smartabaseStringFromDate(Tools.getDefaultDate()))
                                .setStartTime(this.smartabaseStringFromTime(Tools.getDefaultDate()))
                            .setUserId(userId)
                            .addAllRows(tempSubsession._subsessions)
                            .build();

                    byte[] eventBytes = mergedEvent.toByteArray();
                    // Groups are written as <sessionIndex>_<combinedKey>0, 1 and so on, in the
                    // order each group was first seen.
                    this.writeToTempWithData(eventBytes, String.format(Locale.US, "%s_%c%d", sessionIndex, combinedKey, checkIndex));

                    checkIndex++;
                }
            }
        }

        // Move subsessions if the session is final.
        if(isFinalSession == true)
        {
            // Only the base files are moved here. The combined files written above stay in the
            // temporary folder.
            for (File fFile : subsessionFiles)
            {
                this.moveFileToDirectory(fFile.getAbsolutePath());
            }
        }

        return true;
    }
}
