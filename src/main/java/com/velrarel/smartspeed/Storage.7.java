package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.smartabase.api.v1.SmartabaseV1.GroupsAndRoles;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

/**
 * Reads a session's pieces from homePath()/_TEMPORARY and writes logs under
 * "<CURRENT|OFFLINE>_<type>" directories. Session files are named "<index>_SESSION",
 * "<index>_H<n>", "_S<n>", "_A<n>" and "_L<n>".
 */
public class Storage extends Activity {
    /**
     * A non-null site selects the CURRENT directories; null selects OFFLINE.
     */
    static UserIdentification _Current_site = null;
    /**
     * Its toString() is used as the session index, so it must hold a value before
     * updateProtocolOptionsLogWithProtocolOptions runs.
     */
    protected AtomicReference _Current_sessionIndex;

    /**
     * Builds a "Usage Log" event for one session from its temporary files. Nothing is written if
     * the temporary directory or the session file is missing.
     */
    private void createUsageLogWithPlannedSessionIndex(String _arg_sessionIndex) throws Exception {
        File temporaryPath = new File(homePath() + "/_TEMPORARY");
        if (!temporaryPath.exists()) return; // return if no items exists

        File sessionItemFile = new File(String.format(Locale.US, "%s/%s_SESSION", temporaryPath.getAbsolutePath(), _arg_sessionIndex));
        if (!sessionItemFile.exists()) return;

        String userGroup = "PRO";
        // Check for SSPT group and role description
        if (_Current_site != null) {
            GroupsAndRoles groupsAndRoles = _Current_site.getGroupsAndRoles();
            // "PT" needs exactly one role and exactly one athlete group, with either the role or
            // the group name matching. Any other shape, or no current site, keeps "PRO".
            if (groupsAndRoles.getRoleCount() == 1 && groupsAndRoles.getAthleteGroupsCount() == 1) {
                if (groupsAndRoles.getRole(0).getName().equalsIgnoreCase("SSPT client") || groupsAndRoles.getAthleteGroups(0).getName().equalsIgnoreCase("SSPT group"))
                    userGroup = "PT";
            }
        }

        String systemType = "SmartHUB";
        // Only the first header row decides the system type; its "Type" value is compared without
        // regard to case.
        File firstHeaderItemFile = new File(String.format(Locale.US, "%s/%s_H0", temporaryPath, _arg_sessionIndex));
        if (firstHeaderItemFile.exists()) {
            byte[] nboBytes = new byte[(int) firstHeaderItemFile.length()];
            FileInputStream inputStream = new FileInputStream(firstHeaderItemFile); inputStream.read(nboBytes);
            DataRow firstRow = DataRow.parseFrom(nboBytes);
            if (getValueWithDataRowWithKey(firstRow, "Type").equalsIgnoreCase("ssPT")) systemType = "ssPT";
        }

        byte[] nboBytes = new byte[(int) sessionItemFile.length()];
        FileInputStream inputStream = new FileInputStream(sessionItemFile);
        inputStream.read(nboBytes);

        // Get session info
        OutgoingEvent nboSessionItem = OutgoingEvent.parseFrom(nboBytes);
        // The first matching branch wins, so order matters wherever a name could satisfy several
        // contains() tests. A name that matches no branch falls to "Free", so the initial "Data
        // entry" is always overwritten. For example, "5-gate free run" gives "Free".
        String drillCategory = "Data entry";
        if (nboSessionItem.getFormName().contains("-gate free")) drillCategory = "Free";
        else if (nboSessionItem.getFormName().contains("-gate one-way")) drillCategory = "One-way";
        else if (nboSessionItem.getFormName().equalsIgnoreCase("1-1-2 auto start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("0-1-3 traffic light start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("0-1-2-1 traffic light start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("0-1-2-3 traffic light start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Reactive shuttle") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Reactive shuttle interval") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Reaction time cut")) drillCategory = "Cut";
        else if (nboSessionItem.getFormName().contains("-gate interval protocol") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Intervals protocol (Fixed duration)") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Intervals protocol (Fixed recovery)") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Lap interval drill (Fixed duration)") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Lap interval drill (Fixed recovery)"))
            drillCategory = "Intervals protocol";
        else if (nboSessionItem.getFormName().equalsIgnoreCase("Pro agility drill")) drillCategory = "Pro agility drill";
        else if (nboSessionItem.getFormName().contains("-gate traffic light sprint")) drillCategory = "Traffic light sprint";
        else if (nboSessionItem.getFormName().contains("-gate serpentine")) drillCategory = "Serpentine";
        else if (nboSessionItem.getFormName().equalsIgnoreCase("Reactive pro agility drill") || nboSessionItem.getFormName().equalsIgnoreCase("Reactive pro agility"))
            drillCategory = "Reactive pro agility drill";
        else if (nboSessionItem.getFormName().contains("-gate timed pacing")) drillCategory = "Timed pacing";
        else if (nboSessionItem.getFormName().contains("-point grid")) drillCategory = "Grid";
        else if (nboSessionItem.getFormName().contains("Jumping test")) drillCategory = "Jumping test";
        else if (nboSessionItem.getFormName().contains("-gate lap timing")) drillCategory = "Lap timing";
        else if (nboSessionItem.getFormName().contains("FVP Sprint")) drillCategory = "FVP.run";
        else if (nboSessionItem.getFormName().contains("Data entry")) drillCategory = "Data entry";
        else if (nboSessionItem.getFormName().contains("-gate cut")) drillCategory = "Cut";
        else if (nboSessionItem.getFormName().contains("-gate interval shuttle")) drillCategory = "Interval shuttle";
        else drillCategory = "Free";

        // Find out how many athletes in session
        List<String> athleteList = new ArrayList<>();
        // athleteCount counts every S file (one per trial), while athleteList keeps names unique
        // without regard to case. For example, files for "Ann Lee", "ann lee" and "Bo Kim" give a
        // Trial count of 3 and a Number of athletes of 2.
        int athleteCount = 0;
        int athleteItemIndex = 0;
        boolean isLastItem = false;
        // Indexed files are read from 0 upward and the first missing index ends the scan, so with
        // S0, S1 and S3 present only S0 and S1 are read. The same rule holds for the A, L and H
        // files below.
        while (!isLastItem) {
            File athleteItemFile = new File(String.format(Locale.US, "%s/%s_S%d", temporaryPath, _arg_sessionIndex, athleteItemIndex));
            if (!athleteItemFile.exists()) {
                isLastItem = true;
                break;
            } else {
                athleteCount++;

                byte[] aboBytes = new byte[(int) athleteItemFile.length()];
                FileInputStream inputStreamAthlete = new FileInputStream(athleteItemFile);
                inputStreamAthlete.read(aboBytes);
                OutgoingEvent aboEvent = OutgoingEvent.parseFrom(aboBytes);

                String athleteFullname = String.format(Locale.US, "%s %s", getValueWithEventWithKey(aboEvent, "Given name"), getValueWithEventWithKey(aboEvent, "Family name"));
                boolean athleteExists = false;
                for (String athleteIndex : athleteList) if (athleteIndex.equalsIgnoreCase(athleteFullname)) athleteExists = true;
                if (!athleteExists) athleteList.add(athleteFullname);
            }
            athleteItemIndex++;
        }

        StringBuilder athleteListBuilder = new StringBuilder();
        // Each name is followed by a comma, so two athletes give "Ann Lee,Bo Kim,".
        for (String athleteItem : athleteList) athleteListBuilder.append(athleteItem).append(",");

        // Battery levels
        StringBuilder batteryLevelsBuilder = new StringBuilder();
        int batteryLevelIndex = 0;
        isLastItem = false;
        while (!isLastItem) {
            File batteryItemFile = new File(String.format(Locale.US, "%s/%s_A%d", temporaryPath, _arg_sessionIndex, batteryLevelIndex));
            if (!batteryItemFile.exists()) {
                isLastItem = true;
                break;
            } else {
                byte[] batteryBytes = new byte[(int) batteryItemFile.length()];
                FileInputStream batteryInputStream = new FileInputStream(batteryItemFile);
                batteryInputStream.read(batteryBytes);

                String batteryLevelString = new String(batteryBytes);
                // The "batteryLog," prefix is stripped and the file contents are joined with no
                // separator, so each file must carry its own delimiters. The clock log below does
                // the same with "clockLog,".
                batteryLevelsBuilder.append(String.format(Locale.US, "%s", batteryLevelString.replace("batteryLog,", "")));
            }
            batteryLevelIndex++;
        }

        // Clock differences
        StringBuilder clockDiffsBuilder = new StringBuilder();
        int clockDiffIndex = 0;
        isLastItem = false;
        while (!isLastItem) {
            File clockItemFile = new File(String.format(Locale.US, "%s/%s_L%d", temporaryPath, _arg_sessionIndex, clockDiffIndex));
            if (!clockItemFile.exists()) {
                isLastItem = true;
                break;
            } else {
                byte[] clockBytes = new byte[(int) clockItemFile.length()];
                FileInputStream clockInputStream = new FileInputStream(clockItemFile);
                clockInputStream.read(clockBytes);

                String clockLevelString = new String(clockBytes);
                clockDiffsBuilder.append(String.format(Locale.US, "%s", clockLevelString.replace("clockLog,", "")));
            }
            clockDiffIndex++;
        }

        // Pairs are added in this order, and that is the order they take in row 0 of the usage
        // log.
        List<DataRow.Pair> additionalInfo = new ArrayList<>();
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Session time").setValue(getValueWithEventWithKey(nboSessionItem, "Session time")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Session code").setValue(getValueWithEventWithKey(nboSessionItem, "Session code")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Drill category").setValue(drillCategory).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Team").setValue(getValueWithEventWithKey(nboSessionItem, "Team")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Drill").setValue(nboSessionItem.getFormName()).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Name").setValue(getValueWithEventWithKey(nboSessionItem, "Name")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Platform").setValue(getValueWithEventWithKey(nboSessionItem, "Platform")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Device model").setValue(getValueWithEventWithKey(nboSessionItem, "Device model")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Software version").setValue(getValueWithEventWithKey(nboSessionItem, "Software version")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Operating system version").setValue(getValueWithEventWithKey(nboSessionItem, "Operating system version")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Number of athletes").setValue(String.valueOf(athleteList.size())).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Trial count").setValue(String.valueOf(athleteCount)).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Start mode").setValue(getValueWithEventWithKey(nboSessionItem, "Start mode")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Run mode").setValue(getValueWithEventWithKey(nboSessionItem, "Run mode")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Smartspeed Live ID").setValue(getValueWithEventWithKey(nboSessionItem, "Smartspeed Live ID")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Geolocation city").setValue(getValueWithEventWithKey(nboSessionItem, "Geolocation city")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Geolocation region").setValue(getValueWithEventWithKey(nboSessionItem, "Geolocation region")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Geolocation country").setValue(getValueWithEventWithKey(nboSessionItem, "Geolocation country")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("User group").setValue(userGroup).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("System type").setValue(systemType).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Hub channel").setValue(getValueWithEventWithKey(nboSessionItem, "Hub channel")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Hub pan ID").setValue(getValueWithEventWithKey(nboSessionItem, "Hub pan ID")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Battery log").setValue(batteryLevelsBuilder.toString()).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Clock log").setValue(clockDiffsBuilder.toString()).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Controller").setValue(getValueWithEventWithKey(nboSessionItem, "Controller")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Drill session code").setValue(getValueWithEventWithKey(nboSessionItem, "Drill session code")).build());
        String unitValue = getValueWithEventWithKey(nboSessionItem, "Units");
        // A missing or empty Units value is sent as "Metric".
        if (unitValue == null || unitValue == "" || unitValue.length() <= 0) unitValue = "Metric";
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Units").setValue(unitValue).build());

        // Add each row item, if the first item then add the additional info
        List<DataRow> rowsArgument = new ArrayList<>();
        int headerItemIndex = 0;
        isLastItem = false;
        boolean hasAdditionalBeenAdded = false;
        while (!isLastItem) {
            File headerItemFile = new File(String.format(Locale.US, "%s/%s_H%d", temporaryPath, _arg_sessionIndex, headerItemIndex));
            if (!headerItemFile.exists()) {
                isLastItem = true;
                break;
            } else {
                byte[] nboHeaderBytes = new byte[(int) headerItemFile.length()];
                FileInputStream inputStreamHeader = new FileInputStream(headerItemFile);
                inputStreamHeader.read(nboHeaderBytes);

                DataRow headerRowData = DataRow.parseFrom(nboHeaderBytes);
                List<DataRow.Pair> rowPairsValue = new ArrayList<>(headerRowData.getPairsList());
                // The additional info is appended only to the pairs of header row 0; later header
                // rows keep only their own pairs.
                if (headerItemIndex == 0) {
                    rowPairsValue.addAll(additionalInfo);
                    hasAdditionalBeenAdded = true;
                }

                // Row numbers follow the file indices, so H2 becomes row 2.
                rowsArgument.add(DataRow.newBuilder().setRow(headerItemIndex).addAllPairs(rowPairsValue).build());
            }
            headerItemIndex++;
        }
        // If there is no H file at all, the additional info still goes out as its own row 0.
        if (!hasAdditionalBeenAdded) rowsArgument.add(DataRow.newBuilder().setRow(0).addAllPairs(additionalInfo).build());

        OutgoingEvent outgoingArgument = OutgoingEvent.newBuilder()
                .setFormName("Usage Log")
                .setStartDate(nboSessionItem.getStartDate())
                .setStartTime(nboSessionItem.getStartTime())
                .setUserId(nboSessionItem.getUserId())
                .addAllRows(rowsArgument).build();

        logOutgoingEvent(outgoingArgument);
        // The output name is "_" plus the session index, so session 12 gives "_12". It is written
        // under CURRENT when a site is set and OFFLINE otherwise.
        String nameIncrement = String.format(Locale.US, "_%s", _arg_sessionIndex);
        String _nameIncrement = "OFFLINE";
        if (_Current_site != null) _nameIncrement = "CURRENT";
        writeToFileWithData(outgoingArgument.toByteArray(), _nameIncrement, "UsageLog", nameIncrement);
    }

    /**
     * Builds a one-row "Protocol Options Log" for the current session and replaces any earlier log
     * for that session.
     */
    public void updateProtocolOptionsLogWithProtocolOptions(JSONObject _option) throws Exception {
        File temporaryPath = new File(homePath() + "/_TEMPORARY");
        if (!temporaryPath.exists()) return; // return if no items exists

        File sessionItemFile = new File(String.format(Locale.US, "%s/%s_SESSION", temporaryPath.getAbsolutePath(), _Current_sessionIndex.get().toString()));
        if (!sessionItemFile.exists()) return;

        byte[] nboBytes = new byte[(int) sessionItemFile.length()];
        FileInputStream inputStream = new FileInputStream(sessionItemFile);
        inputStream.read(nboBytes);

        // Get session info
        OutgoingEvent nboSessionItem = OutgoingEvent.parseFrom(nboBytes);
        String drillCategory = "Data entry";
        if (nboSessionItem.getFormName().contains("-gate free")) drillCategory = "Free";
        else if (nboSessionItem.getFormName().contains("-gate one-way")) drillCategory = "One-way";
        else if (nboSessionItem.getFormName().equalsIgnoreCase("1-1-2 auto start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("0-1-3 traffic light start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("0-1-2-1 traffic light start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("0-1-2-3 traffic light start") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Reactive shuttle") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Reactive shuttle interval") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Reaction time cut")) drillCategory = "Cut";
        else if (nboSessionItem.getFormName().contains("-gate interval protocol") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Intervals protocol (Fixed duration)") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Intervals protocol (Fixed recovery)") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Lap interval drill (Fixed duration)") ||
                nboSessionItem.getFormName().equalsIgnoreCase("Lap interval drill (Fixed recovery)"))
            drillCategory = "Intervals protocol";
        else if (nboSessionItem.getFormName().equalsIgnoreCase("Pro agility drill")) drillCategory = "Pro agility drill";
        else if (nboSessionItem.getFormName().contains("-gate traffic light sprint")) drillCategory = "Traffic light sprint";
        else if (nboSessionItem.getFormName().contains("-gate serpentine")) drillCategory = "Serpentine";
        else if (nboSessionItem.getFormName().equalsIgnoreCase("Reactive pro agility drill") || nboSessionItem.getFormName().equalsIgnoreCase("Reactive pro agility"))
            drillCategory = "Reactive pro agility drill";
        else if (nboSessionItem.getFormName().contains("-gate timed pacing")) drillCategory = "Timed pacing";
        else if (nboSessionItem.getFormName().contains("-point grid")) drillCategory = "Grid";
        else if (nboSessionItem.getFormName().contains("Jumping test")) drillCategory = "Jumping test";
        else if (nboSessionItem.getFormName().contains("-gate lap timing")) drillCategory = "Lap timing";
        else if (nboSessionItem.getFormName().contains("FVP Sprint")) drillCategory = "FVP.run";
        else if (nboSessionItem.getFormName().contains("Data entry")) drillCategory = "Data entry";
        else if (nboSessionItem.getFormName().contains("-gate cut")) drillCategory = "Cut";
        else if (nboSessionItem.getFormName().contains("-gate interval shuttle")) drillCategory = "Interval shuttle";
        else drillCategory = "Free";

        List<DataRow.Pair> additionalInfo = new ArrayList<>();
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Session code").setValue(getValueWithEventWithKey(nboSessionItem, "Session code")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Drill category").setValue(drillCategory).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Drill").setValue(nboSessionItem.getFormName()).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Drill session code").setValue(getValueWithEventWithKey(nboSessionItem, "Drill session code")).build());
        additionalInfo.add(DataRow.Pair.newBuilder().setKey("Name").setValue(getValueWithEventWithKey(nboSessionItem, "Name")).build());

        // Add every non-empty protocol option except the command
        Iterator<String> optionKeys = _option.keys();
        while (optionKeys.hasNext()) {
            String incrementValue = optionKeys.next();
            // Keys are stored lower-cased, so "Gates" is sent as "gates". Two keys differing only
            // in case become two pairs with the same key.
            String __incrementValue = incrementValue.toLowerCase();
            String optionValue = _option.getString(incrementValue);
            // The command entry and empty values are left out.
            if (!__incrementValue.equalsIgnoreCase("command") && optionValue.length() > 0)
                additionalInfo.add(DataRow.Pair.newBuilder().setKey(__incrementValue).setValue(optionValue).build());
        }

        List<DataRow> rowsArgument = new ArrayList<>();
        rowsArgument.add(DataRow.newBuilder().setRow(0).addAllPairs(additionalInfo).build());

        OutgoingEvent _argument = OutgoingEvent.newBuilder()
                .setFormName("Protocol Options Log")
                .setStartDate(nboSessionItem.getStartDate())
                .setStartTime(nboSessionItem.getStartTime())
                .setUserId(nboSessionItem.getUserId())
                .addAllRows(rowsArgument).build();

        logOutgoingEvent(_argument);
        String nameIncrement = String.format(Locale.US, "_%s", _Current_sessionIndex.get().toString());
        String _nameIncrement = "OFFLINE";
        if (_Current_site != null) _nameIncrement = "CURRENT";

        // This path is built from the same three parts passed to writeToFileWithData. The old file
        // is removed first so the new log replaces it. A failed delete is only logged, and the
        // write still goes ahead.
        File oldPolFile = new File(homePath() + "/" + String.format(Locale.US, "%s_%s/%s", _nameIncrement, "ProtocolOptionsLog", nameIncrement));
        if (oldPolFile.exists()) {
            boolean result = oldPolFile.delete();
            if (result) Storage.logData("Storage", "POL removed successfully");
            else Storage.logData("Storage", "Failed to remove POL");
        }

        writeToFileWithData(_argument.toByteArray(), _nameIncrement, "ProtocolOptionsLog", nameIncrement);
    }

    /**
     * Moves items of the temporary path to their directories.
     * @param _arg_sessionIndex If longer than 1 character, items whose name contains it are moved; otherwise items whose first name part equals it are moved
     * @throws Exception Throws exception when an operation fails
     */
    private void moveFilesInTemporaryWithSessionIndex(String _arg_sessionIndex) throws Exception {
        // An empty index moves nothing.
        if (_arg_sessionIndex.length() <= 0) return;
        File temporaryPath = new File(homePath() + "/_TEMPORARY");
        if (!temporaryPath.exists()) return;

        File[] temporaryPathItems = temporaryPath.listFiles();
        // If greater than 1 character then must be a session index
        if (_arg_sessionIndex.length() > 1) {
            // Substring match, so index "12" also matches "112_SESSION" and "5_12_H0".
            for (File item : temporaryPathItems)
                if (item.getName().contains(_arg_sessionIndex)) {
                    logData("Storage", String.format(Locale.US, "Removing item at path:%s/%s", temporaryPath, item));
                    moveFileToDirectory(item.getAbsolutePath());
                }
        } else {
            // Only the part before the first "_" is compared, without regard to case. So "3"
            // matches "3_H0" but not "13_H0".
            for (File item : temporaryPathItems)
                if (item.getName().split("_")[0].equalsIgnoreCase(_arg_sessionIndex)) {
                    logData("Storage", String.format(Locale.US, "Removing item at path:%s/%s", temporaryPath, item));
                    moveFileToDirectory(item.getAbsolutePath());
                }
        }
    }

    /**
     * Deletes the whole "<CURRENT|OFFLINE>_<type>" directory. For Options, the delete must come
     * before the copy so the factory items are not removed again.
     */
    protected void removeItemsinCurrentDirectoryWithType(String _type) throws Exception {
        String _type2 = "OFFLINE";
        if (_Current_site != null) _type2 = "CURRENT";
        String argument = _type2 + "_" + _type;

        File itemPath = new File(homePath().getAbsolutePath() + "/" + argument);
        if (itemPath.exists()) delete2(itemPath);

        // Options are restored from the factory copies
        if (_type.equalsIgnoreCase("Options")) copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", _type2);
    }

    /**
     * Deletes every file in the Teams directory whose third "_"-separated name part equals _id
     * exactly, with case counting. For example, "a_b_42" matches "42". Names with fewer than three
     * parts are skipped.
     */
    private void removeEventWithFormType(String _id) {
        String _type2 = "OFFLINE";
        if (_Current_site != null) _type2 = "CURRENT";
        _type2 += "_Teams";

        File filePath = new File(homePath() + "/" + _type2);
        if (!filePath.exists()) return;
        File[] listItems = filePath.listFiles();
        for (File item : listItems) {
            String[] nameParts = item.getName().split("_");
            if (nameParts.length > 2) {
                if (nameParts[2].equals(_id)) delete2(item);
            }
        }
    }

    /**
     * Returns the parsed Current_Options event. It returns null if the file is missing, and also
     * if reading or parsing throws, in which case the failure is logged.
     */
    private OutgoingEvent getInternalUserOptions() {
        String _type = "OFFLINE";
        if (_Current_site != null) _type = "CURRENT";
        String format = String.format(Locale.US, "%s_%s/%s", _type, "Options", "Current_Options");
        File logPath = new File(homePath() + "/" + format);
        if (logPath.exists()) {
            byte[] _fileLength = new byte[(int) logPath.length()];
            try {
                FileInputStream fileInputStream = new FileInputStream(logPath);
                fileInputStream.read(_fileLength);
                OutgoingEvent handle = OutgoingEvent.parseFrom(_fileLength);
                fileInputStream.close();
                return handle;
            } catch (Exception exception) {
                Storage.logData("StorageDrill", "Throw exception (getInternalUserOptions) : " + exception.getMessage());
                return null;
            }
        }
        return null;
    }

}
