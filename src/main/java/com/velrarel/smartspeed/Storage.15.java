package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.bluetooth.BluetoothWrapper;

public class Storage extends Activity {
    public long _lastSyncTime;

    protected AtomicReference _Current_sessionIndex;

    protected DataInterfaceProvider dataInterfaceProvider;

    static SmartabaseV1.UserIdentification _Current_site;
    protected SmartabaseV1.UserIdentification _Current_stbSite;

    AtomicInteger _highPriorityAPITaskOccupied = new AtomicInteger(0);

    public FunctionReturn updateAthleteDetails(String mtuPayload) throws Exception
    {
        Map<String, String> _returnMessage = new HashMap<>();

        // payload: ?,team,given name,family name,mass,height,RFID,new mass,new height[,new RFID]
        String[] _payloadList = mtuPayload.split(",");
        // Trailing empty fields are dropped by split, so "x,team,g,f,70,180,tag,," yields 7 fields
        // and returns 1. With exactly 9 fields the new RFID becomes "", which clears the RFID on a
        // matching row.
        if (_payloadList.length < 9)
            return new FunctionReturn((short) 1, _returnMessage);

        String _teamName = _payloadList[1];
        String _oriGivenName = _payloadList[2];
        String _oriFamilyName = _payloadList[3];
        // A non-numeric original mass or height throws NumberFormatException out of this method.
        float _oriMass = Float.parseFloat(_payloadList[4]);
        float _oriHeight = Float.parseFloat(_payloadList[5]);
        String _oriRFID = _payloadList[6];
        String _updMass   = _payloadList[7];
        String _updHeight = _payloadList[8];
        String _updRFID   = _payloadList.length > 9 ? _payloadList[9] : "";
        // An empty new mass or height keeps the original value from the payload text.
        if (_updMass.length() <= 0)
            _updMass = _payloadList[4];
        if (_updHeight.length() <= 0)
            _updHeight = _payloadList[5];

        // can not modify any player in preset team
        if (_teamName.equalsIgnoreCase("Preset team"))
            return new FunctionReturn((short) 9, _returnMessage);

        // read details.
        Map<String, String> _likeDictionary = new HashMap<>();
        _likeDictionary.put("Name", _teamName);
        List<OutgoingEventPack> _teamList = readFilesWithDirectory("Teams", _likeDictionary, 1, true);
        if (_teamList == null || _teamList.size() <= 0)
            return new FunctionReturn((short) 6, _returnMessage);

        OutgoingEventPack _currentTeam = _teamList.get(0);
        // Only the first matching athlete is updated, because every path inside the match returns.
        for (int athleteIndex = 0; athleteIndex < _currentTeam.getOutgoingEvent().getRowsList().size(); athleteIndex++)
        {
            SmartabaseV1.DataRow _athlete = _currentTeam.getOutgoingEvent().getRowsList().get(athleteIndex);
            String currentGivenName  = getValueWithDataRowWithKey(_athlete, "Given name");
            String currentFamilyName = getValueWithDataRowWithKey(_athlete, "Family name");
            String currentRFID = getValueWithDataRowWithKey(_athlete, "RFID");
            String currentMass   = getValueWithDataRowWithKey(_athlete, "Mass");
            String currentHeight = getValueWithDataRowWithKey(_athlete, "Height");
            // Missing values fall back to defaults before comparing. A row with no Mass matches
            // only when the payload's original mass is 70.
            if (currentRFID == null)
                currentRFID = "";
            if (currentMass == null)
                currentMass = "70";
            if (currentHeight == null)
                currentHeight = "180";

            // check the original player is same as the payload from receiver
            if (currentGivenName != null && currentFamilyName != null                // check if data available.
                    && currentGivenName.equalsIgnoreCase(_oriGivenName)
                    && currentFamilyName.equalsIgnoreCase(_oriFamilyName)
                    && currentRFID.equalsIgnoreCase(_oriRFID)
                    && (Float.parseFloat(currentMass) == _oriMass)
                    && (Float.parseFloat(currentHeight) == _oriHeight))
            {
                Map<String, String> _updatedAthlete = new HashMap<>();
                // Only keys already on the row are rewritten. A row without an RFID pair does not
                // gain one, even when a new RFID is given.
                for ( SmartabaseV1.DataRow.Pair _option : _athlete.getPairsList())
                {
                    if (_option.getKey().equalsIgnoreCase("RFID"))
                        _updatedAthlete.put("RFID", _updRFID);
                    else if (_option.getKey().equalsIgnoreCase("Mass"))
                        _updatedAthlete.put("Mass", _updMass);
                    else if (_option.getKey().equalsIgnoreCase("Height"))
                        _updatedAthlete.put("Height", _updHeight);
                    else
                        // keep the remaining fields as they are.
                        _updatedAthlete.put(_option.getKey(), _option.getValue());
                }
                SmartabaseV1.DataRow _newAthlete = dataRowWithRowIndexWithMap(_athlete.getRow(), _updatedAthlete);
                List<SmartabaseV1.DataRow> _rowsList = new ArrayList<>(_currentTeam.getOutgoingEvent().getRowsList());
                _rowsList.remove(athleteIndex);
                _rowsList.add(athleteIndex, _newAthlete);

                // make sure the first row carries the units.
                SmartabaseV1.DataRow _firstAthlete = _rowsList.get(0);
                List<SmartabaseV1.DataRow.Pair> _firstAthletePairs = new ArrayList<>(_firstAthlete.getPairsList());
                try {
                    if (getValueWithDataRowWithKey(_firstAthlete, "Mass unit") == null)
                        _firstAthletePairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Mass unit").setValue("Kilogram").build());
                    if (getValueWithDataRowWithKey(_firstAthlete, "Height unit") == null)
                        _firstAthletePairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Height unit").setValue("Centimetre").build());
                } catch (Exception ex)
                {
                    logData("StorageDrill", "Throw exception (updateAthleteDetails) : " + ex.getMessage());
                }
                SmartabaseV1.DataRow _newFirstAthlete = SmartabaseV1.DataRow.newBuilder()
                        .setRow(_firstAthlete.getRow())
                        .addAllPairs(_firstAthletePairs)
                        .build();
                _rowsList.remove(0);
                _rowsList.add(0, _newFirstAthlete);

                // building event //
                SmartabaseV1.EventExport.OutgoingEvent _newTeam = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                        .setFormName("Teams")
                        .setStartDate(_currentTeam.getOutgoingEvent().getStartDate())
                        .setStartTime(_currentTeam.getOutgoingEvent().getStartTime())
                        .setUserId(_Current_site.getUserId())
                        .setId(_currentTeam.getOutgoingEvent().getId())
                        .setEnteredByUserId(_currentTeam.getOutgoingEvent().getEnteredByUserId())
                        .addAllRows(_rowsList).build();

                // save it as current updating team
                writeToFileWithData(_newTeam.toByteArray(), "CURRENT", "Teams", _currentTeam.getFile().getName());

                // rename file
                if (_currentTeam.getFile().getName().charAt(0) != '_') {
                    String _correctName = String.format(Locale.US, "%s/%s_%s/_%s", homePath(), "CURRENT", "Teams", _currentTeam.getFile().getName());
                    File _src = _currentTeam.getFile();
                    File _dest = new File(_correctName);
                    _src.renameTo(_dest);
                }

                // upload team ////////////////////////
                SmartabaseV1.IncomingEvent _pack = IncomingFromOutgoingWithUserIdentification(_newTeam, _Current_site);
                // Returns 10 on upload, 1 on timeout and 3 on any other failure. The edited team
                // is already saved locally before the upload is tried.
                try {
                    dataInterfaceProvider.getDataInterface().SendTeamsSync(_pack);
                    return new FunctionReturn((short) 10, _returnMessage);
                } catch (IllegalStateException ise) {
                    return new FunctionReturn((short) 3, _returnMessage);
                } catch (TimeoutException te) {
                    return new FunctionReturn((short) 1, _returnMessage);
                } catch (RuntimeException le) {
                    return new FunctionReturn((short) 3, _returnMessage);
                }
            }
        }
        // No athlete matched the original details.
        return new FunctionReturn((short) 3, _returnMessage);
    }

    public FunctionReturn createCombine(String payload) throws Exception
    {
        Map<String, String> _returnMessage = new HashMap<>();

        // payload: ?,name,team,station[,station...]
        String[] _payloadList = payload.split(",");
        // String.split drops trailing empty fields, so a length of 4 or more means the last
        // station is non-empty and _combineStations.get(0) below always has an element. For
        // example, "x,n,t,," splits to 3 fields and is rejected here.
        if (_payloadList.length < 4)
            return new FunctionReturn((short) 1, _returnMessage);

        String _combineName = _payloadList[1];
        String _combineTeam = _payloadList[2];
        List<String> _combineStations = new ArrayList<>();
        for (int stationIndex = 3; stationIndex < _payloadList.length; stationIndex++)
        {
            String _station = _payloadList[stationIndex];
            if (_station.length() > 0)
                _combineStations.add(_station);
        }

        // split the combine station into rows
        List<SmartabaseV1.DataRow> _combineRows = new ArrayList<>();

        // unique code of this combine
        UUID _combineCode = UUID.randomUUID();

        // headers
        List<SmartabaseV1.DataRow.Pair> _combineHeaders = new ArrayList<>();
            _combineHeaders.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Name").setValue(_combineName).build());
            _combineHeaders.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Combine code").setValue(_combineCode.toString()).build());
            _combineHeaders.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Team").setValue(_combineTeam).build());
            // The first station shares row 0 with the header pairs. Each later station gets its
            // own row, numbered by its position. For example, stations A,B,C give row 0 = header +
            // A, row 1 = B, row 2 = C.
            _combineHeaders.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Stations").setValue(_combineStations.get(0)).build());

        SmartabaseV1.DataRow _headerRow = SmartabaseV1.DataRow.newBuilder().setRow(0).addAllPairs(_combineHeaders).build();
        _combineRows.add(_headerRow);
        for (int stationIndex = 1; stationIndex < _combineStations.size(); stationIndex++)
        {
            List<SmartabaseV1.DataRow.Pair> _combineRow = new ArrayList<>();
            _combineRow.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Stations").setValue(_combineStations.get(stationIndex)).build());
            _combineRows.add(SmartabaseV1.DataRow.newBuilder().setRow(stationIndex).addAllPairs(_combineRow).build());
        }

        // combine outgoing packet
        Date _theDate = new Date();
        SmartabaseV1.EventExport.OutgoingEvent _combine = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName("My combines")
                .setStartDate(smartabaseStringFromDate(_theDate))
                .setStartTime(smartabaseStringFromTime(_theDate))
                .setUserId(_Current_site.getUserId())
                .addAllRows(_combineRows)
                .build();
        // The same UUID is the combine code inside the pack and the local file name, prefixed with
        // '_'.
        String _combinePackName = String.format(Locale.US, "_%s", _combineCode.toString());

        // uploading to server  //////////////////////////////////////////////////////////////////////////////
        // save to Storage and try upload event
        SmartabaseV1.IncomingEvent _pack = IncomingFromOutgoingWithUserIdentification(_combine, _Current_site);
        logIncomingEvent(_pack);
        try {
            dataInterfaceProvider.getDataInterface().SendCombines(_pack);

            // rename the pack with upload type and save the pack to uploaded base
            _combinePackName = String.format(Locale.US, "%s%s", netTransferFromDateWithType(_theDate, "UL"),
                    _combinePackName);
            writeToFileWithData(_combine.toByteArray(), "CURRENT", "Combines", _combinePackName);
            return new FunctionReturn((short) 0, _returnMessage);

        } catch (IllegalStateException ise) {
            return new FunctionReturn((short) 3, _returnMessage);
        } catch (TimeoutException te) {
            //  keep the pack locally, pending upload
            writeToFileWithData(_combine.toByteArray(), "CURRENT", "Combines", _combinePackName);
            return new FunctionReturn((short) 1, _returnMessage);
        } catch (RuntimeException le) {
            //  keep the pack locally, pending upload
            writeToFileWithData(_combine.toByteArray(), "CURRENT", "Combines", _combinePackName);
            return new FunctionReturn((short) 3, _returnMessage);
        }
    }

    public boolean renewHardwareLockInfo() throws Exception
    {
        return false;
    }

    private int trySmartbaseUserId()
    {
        // the user id is the name of the only folder under the STB teams folder.
        if (_Current_site == null)
            return -1;
        // A known STB site takes precedence over the folder lookup.
        if (_Current_stbSite != null)
            return _Current_stbSite.getUserId();

        File _stbSiteFoler = new File(homePath() + String.format(Locale.US, "/%s_%s", "STB", "Teams"));
        if (!_stbSiteFoler.exists())
            return -1;
        File[] _stbSiteFolderChildren = _stbSiteFoler.listFiles();
        if (_stbSiteFolderChildren.length <= 0)
            return -1;
        // More than one entry under the STB teams folder makes the user id ambiguous, so this
        // returns -1.
        if (_stbSiteFolderChildren.length > 1)
            return -1;
        File _userID = _stbSiteFolderChildren[0];
        if (_userID.isDirectory())
        {
            // The folder name must be a decimal user id; any other name throws
            // NumberFormatException.
            return Integer.parseInt(_userID.getName());
        }
        return -1;
    }

    protected void cleanupKeyValuePairWithsessionIndexWithKey(String mauss, String key, char type, int targetUserId, int maussId) throws Exception
    {
        File _folder = new File(homePath() + "/_TEMPORARY");
        if (!_folder.exists())
            return;
        final File _session = new File(String.format(Locale.US, "%s/%s_SESSION", _folder, mauss));
        if (!_session.exists())
            return;
        // rewrite segment files without the key
        int segment = 0;
        // Segment files are named <mauss>_<type><n> from n = 0, and scanning stops at the first
        // missing number. With type 'R' the files are X_R0, X_R1 and so on.
        File _segmentFile = new File(String.format(Locale.US, "%s/%s_%c%d", _folder, mauss, type, segment));
        while (_segmentFile.exists())
        {
            int _fileLen = (int)_segmentFile.length();
            byte[] _data = new byte[_fileLen];
            new FileInputStream(_segmentFile).read(_data);
            if (_fileLen > 0)
            {
                SmartabaseV1.DataRow _JSData = SmartabaseV1.DataRow.parseFrom(_data);
                String _JSKeyValue = getValueWithDataRowWithKey(_JSData, key);
                if (_JSKeyValue != null)
                {
                    // The key is removed only when its integer value is below maussId. Equal or
                    // higher values stay for a later pass. A non-numeric value throws
                    // NumberFormatException.
                    if (Integer.parseInt(_JSKeyValue) < maussId)
                    {
                        // with a target user given, clean only if the hidden user id matches.
                        if (targetUserId > 0)
                            if (getValueWithDataRowWithKey(_JSData, "Hidden User Id") == null ||
                                    !getValueWithDataRowWithKey(_JSData, "Hidden User Id").equalsIgnoreCase(String.format(Locale.US, "%d", targetUserId)))
                            {
                                // Advance the segment number before continuing, because continue
                                // skips the increment at the bottom of the loop and would
                                // otherwise re-read the same file forever.
                                _segmentFile = new File(String.format(Locale.US, "%s/%s_%c%d", _folder, mauss, type, ++segment));
                                continue;
                            }
                        logData("StorageDrill", String.format(Locale.US, "mauss %d Key found for %c%d. Merge index = %s. Remove now.", maussId, type, segment, _JSKeyValue));
                        List<SmartabaseV1.DataRow.Pair> _cleanedJSRows = new ArrayList<>();
                        for ( SmartabaseV1.DataRow.Pair singlePair : _JSData.getPairsList())
                            if (!singlePair.getKey().equalsIgnoreCase(key))
                                _cleanedJSRows.add(singlePair);
                        // The row is rewritten under the same segment file name with its row index
                        // kept, minus every pair whose key matches, ignoring case.
                        writeToTempWithData(SmartabaseV1.DataRow.newBuilder().setRow(_JSData.getRow()).addAllPairs(_cleanedJSRows).build().toByteArray(), _segmentFile.getName());
                    }
                    else
                        logData("StorageDrill", String.format(Locale.US, "mauss %d %c%d merge index = %s. Keep for next.", maussId, type, segment, _JSKeyValue));

                }
            }

            segment++;
            _segmentFile = new File(String.format(Locale.US, "%s/%s_%c%d", _folder, mauss, type, segment));
        }
    }

    private final AtomicBoolean _onlineSyncPermitted;
    private final AtomicBoolean _isBusyWithSync;
    private final AtomicBoolean _isBusyWithPartialMerge;

    public static void logData(String logTag, String data)
    {}

    public static void logError(String logTag, String data)
    {}

    private void logEventImportResultsMultipleForm(SmartabaseV1.EventImportResultsMultipleForms importResults)
    {}

    public void downloadSessions() throws Exception
    {}

    protected String deviceName()
    {
        return "DEVICE_NAME";
    }

    protected void logOutgoingEvent(SmartabaseV1.EventExport.OutgoingEvent event)
    {}

    protected void logIncomingEvent(SmartabaseV1.IncomingEvent event)
    {}

    private class MergeResultTimerTask extends TimerTask
    {
        public void mergeSessionResults() throws Exception
        {
            mergeAndUploadWithSessionIndex(_Current_sessionIndex.get().toString(), true);
        }

        @Override
        public void run() {
            try { mergeSessionResults(); }
            catch (Exception ex) { logData("StorageDrill", String.format(Locale.US, "mauss exception: %s", ex.getMessage()));
            _isBusyWithPartialMerge.set(false);}
        }
    }

    private class SyncTimerTask extends TimerTask {

        public void periodicSyncServer() {
            try {
                if (!_onlineSyncPermitted.get()) {
                    return;
                }

                // Sync runs only while the UI is on the home or splash screen.
                if (!BluetoothWrapper.uiState.equalsIgnoreCase("home") &&
                        !BluetoothWrapper.uiState.equalsIgnoreCase("splashscreen"))
                    return;

                // Another pass is still running. This pass still reports the last sync date, then
                // skips.
                if (_isBusyWithSync.get()) {
                    logData("Storage", "Currently sync'ing,  Return.");
                    BluetoothWrapper.getLastSyncDate("31");
                    return;
                }

                _isBusyWithSync.set(true);
                BluetoothWrapper.getStartSyncDate("28");
                long _syncTimerecord = -1;


                BluetoothWrapper.uiUpdate("42", new HashMap<>());


                // wait until no higher priority api task is running, to avoid two api queries at once.
                synchronized (_highPriorityAPITaskOccupied){
                    while (_highPriorityAPITaskOccupied.get() != 0) {
                        synchronized (Thread.currentThread()) { Thread.currentThread().wait(500L); }
                    }
                }
                // Deleting uploaded files and the server sync happen only when the edited teams
                // uploaded. Otherwise _syncTimerecord stays -1 and the last sync time is not
                // changed.
                boolean _OKtoDeleteFiles = uploadEditedFilesWithFormType("Teams");
                if (_OKtoDeleteFiles) {
                    removeSuccessfullyUploadedFilesWithFormType("Teams");
                    _syncTimerecord = syncServerWithForm(_lastSyncTime);
                }

                // Roles are re-read on every pass. Combines and DataEntries are handled only when
                // combine is enabled, and pacing tapes only for the PRO role.
                RolesEnabledReturn _isEnabled = verifyGroupsAndRolesWithUser(_Current_site);
                if (_isEnabled.getAthlonCombineEnabled()) {
                    if (_OKtoDeleteFiles) {
                        BluetoothWrapper.uiUpdate("55", new HashMap<>());
                        synchronized (_highPriorityAPITaskOccupied){
                            while (_highPriorityAPITaskOccupied.get() != 0) {
                                synchronized (Thread.currentThread()) { Thread.currentThread().wait(500L); }
                            }
                        }
                        removeSuccessfullyUploadedFilesWithFormType("Combines");
                    }

                    if (_OKtoDeleteFiles) {
                        BluetoothWrapper.uiUpdate("57", new HashMap<String, String>());
                        synchronized (_highPriorityAPITaskOccupied){
                            while (_highPriorityAPITaskOccupied.get() != 0) {
                                synchronized (Thread.currentThread()) { Thread.currentThread().wait(500L); }
                            }
                        }
                        removeSuccessfullyUploadedFilesWithFormType("DataEntries");
                    }
                }

                if (_OKtoDeleteFiles) {
                    synchronized (_highPriorityAPITaskOccupied){
                        while (_highPriorityAPITaskOccupied.get() != 0) {
                            synchronized (Thread.currentThread()) { Thread.currentThread().wait(500L); }
                        }
                    }
                    removeSuccessfullyUploadedFilesWithFormType("DrillSubs");
                }

                if (_isEnabled.getRole().equalsIgnoreCase("PRO"))
                {
                    if (_OKtoDeleteFiles) {
                        BluetoothWrapper.uiUpdate("45", new HashMap<>());
                        synchronized (_highPriorityAPITaskOccupied){
                            while (_highPriorityAPITaskOccupied.get() != 0) {
                                synchronized (Thread.currentThread()) { Thread.currentThread().wait(500L); }
                            }
                        }
                        removeSuccessfullyUploadedFilesWithFormType("My pacing tapes");
                    }
                }

                // download sessions after the team sync
                postTeamSyncDownload();

                // Only a positive record replaces the last sync time and is written to the Options
                // file.
                if (_syncTimerecord > 0) {
                    _lastSyncTime = _syncTimerecord;
                    writeToFileWithString(String.valueOf(_lastSyncTime), "CURRENT", "Options", "Current_LastSyncEpoch");
                }

                BluetoothWrapper.getLastSyncDate("31");

            } catch (Exception ex) {
                logData("StorageDrill", "Throw exception (periodicSyncServer) : " + ex.getMessage() );}
            // This is outside the try, so the busy flag is cleared even after an exception.
            _isBusyWithSync.set(false);
        }


        @Override
        public void run() {
            periodicSyncServer();
        }
    }
}
