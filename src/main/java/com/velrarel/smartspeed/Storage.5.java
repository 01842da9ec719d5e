package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Storage extends Activity {

    static SmartabaseV1.UserIdentification _Current_site;
    static File _DefaultStoragePath;
    protected List<String> _NonProtobufFiles;
    protected File _FactoryPath;
    protected File _FirmwarePath;
    protected SmartabaseV1.UserIdentification _Current_stbSite;

    /**
     * Shared sessions (userId 0) come first, followed by the STB user's subfolder when an STB site
     * is set.
     */
    private List<String> getNewSessions() {
        List<String> newFiles = getNewSessions(0);
        if (_Current_stbSite != null)
            newFiles.addAll(getNewSessions(_Current_stbSite.getUserId()));
        return newFiles;
    }

    /**
     * userId <= 0 reads the flat <site>_Sessions folder, and a positive id reads
     * <site>_Sessions/<userId>. The site is OFFLINE without a current site, otherwise CURRENT.
     * Example: with a site, userId 42 reads CURRENT_Sessions/42. A missing folder gives an empty
     * list.
     */
    private List<String> getNewSessions(int userId) {
        List<String> newFiles = new ArrayList<>();
        String siteDirectory = _Current_site == null ? "OFFLINE" : "CURRENT";
        String physicalDirectory = userId <= 0 ?
                String.format(Locale.US, "%s_%s", siteDirectory, "Sessions")
                : String.format(Locale.US, "%s_%s/%d", siteDirectory, "Sessions", userId);
        File folder = new File(homePath() + "/" + physicalDirectory);
        if (!folder.exists()) {
            return newFiles;
        }
        for (File file: folder.listFiles()) {
            // Only names starting with an underscore count as new sessions.
            if (file.getName().substring(0, 1).equalsIgnoreCase("_")) {
                newFiles.add(file.getAbsolutePath());
            }
        }
        return newFiles;
    }

    // Session files in OFFLINE whose names start with an underscore
    private List<String> getOfflineSessions() {
        List<String> newFiles = new ArrayList<>();
        // This always reads OFFLINE, whatever the current site is.
        String physicalDirectory = String.format(Locale.US, "%s_%s", "OFFLINE", "Sessions");
        File folder = new File(homePath() + "/" + physicalDirectory);
        if (!folder.exists()) {
            return newFiles;
        }
        for (File file : folder.listFiles()) {
            if (file.getName().substring(0, 1).equalsIgnoreCase("_"))
                newFiles.add(file.getAbsolutePath());
        }
        return newFiles;
    }

    // Moves session files originated from offline mode to current location.
    private void transferOfflineSessions() {
        // Without a current site there is no CURRENT target, so offline files stay where they are.
        if (_Current_site == null) {
            return;
        }
        for (String fileNameWithPath: getOfflineSessions()) {
            File file = new File(fileNameWithPath);
            // Files keep their name and go into the flat CURRENT_Sessions folder, never a per-user
            // subfolder.
            String newFileNameWithPath = homePath() + "/" + String.format(Locale.US, "%s_%s/%s", "CURRENT", "Sessions", file.getName());
            if (file.renameTo(new File(newFileNameWithPath))){
                logData("Storage", "Rename file succeed.");
            }
            else{
                // A failed rename is only logged. The file stays in OFFLINE_Sessions and is tried
                // again on the next transfer.
                logData("Storage", "Rename file failed.");
            }
        }
    }

    protected List<OutgoingEventPack> readFilesWithDirectory(String directory, boolean ascending, int userId) throws Exception {
        return readFilesWithDirectory(directory, null, -1, ascending, userId);
    }

    /* Return a dictionary with keys username, displayName, password.
    * Search the "Current_Authentication" file for the row with "saved" value of "1".
    * If the row is found, store it as the stored authentication and delete the file on success.
    * If the file does not exist, return the first stored authentication.
    * Return null if no row is found, deleting the file. */
    private Map<String, String> getLastLogin() throws Exception {
        File file = new File(_DefaultStoragePath + "/Current_Authentication");
        if (!file.exists()) {
            List<Map<String, String>> stored = getStoredAuthentication();
            // No stored authentication means there is no last login.
            if (stored.size() <= 0) {
                return null;
            }
            return stored.get(0);
        }
        // Read the existing file
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream fileStream = new FileInputStream(file);
        fileStream.read(bytes);
        // Decrypt the entire file
        String rawString = new String(bytes);
        String decryptedString = AES256DecryptWithKey(rawString);
        // Rows are split on carriage returns. Each row is username, displayName, password, saved
        // flag. Rows with fewer than four fields are skipped, and extra fields are ignored. The
        // first row flagged "1" wins.
        String[] fileRows = decryptedString.split("\r");
        for (String row : fileRows) {
            String[] rawArray = row.split(",");
            if (rawArray.length < 4) {
                continue;
            }
            if (rawArray[3].equalsIgnoreCase("1")) {
                // Move the active row to the stored authentication
                if (setStoredAuthentication(rawArray[0], rawArray[1], rawArray[2])) {
                    delete2(file);
                }
                Map<String, String> map = new HashMap<>();
                map.put("username", rawArray[0]);
                map.put("displayName", rawArray[1]);
                map.put("password", rawArray[2]);
                return map;
            }
        }
        // When no row is marked saved, the file is deleted, so the next call falls back to the
        // first stored authentication.
        delete2(file);
        return null;
    }

    /**
     * A plain file is deleted. For a directory, only its direct children are deleted: the
     * directory itself stays, and non-empty subfolders fail to delete.
     */
    protected void delete2(File file) {
        if (file.isFile()) {
            file.delete();
        }
        else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File tempFile : files) {
                tempFile.delete();
            }
        }
    }


    /**
     * On first run (no factory folder), this builds the Teams and Options events and writes them
     * to FACTORY, OFFLINE, and CURRENT when a site is set. Later runs only copy factory files into
     * OFFLINE or CURRENT folders that do not exist yet.
     */
    private void initialiseFactorySetting() throws Exception {
        if (!_FactoryPath.exists()) {
            // Teams
            String username = "factory@sett.ing";
            SmartabaseV1.UserIdentification identification = userWithEmail(username);
            Map<String, String> presetScores = new HashMap<>();
            presetScores.put("Name", "Preset team");
            presetScores.put("Status", "Active");
            presetScores.put("Given name", "01");
            presetScores.put("Family name", "Player");
            presetScores.put("Player status", "Active");

            List<SmartabaseV1.DataRow> rows = new ArrayList<>();
            rows.add(dataRowWithRowIndexWithMap(0, presetScores));

            // rowIndex 2..40 gives row indices 1..39 and players "02".."40". With row 0 holding
            // player "01", that makes 40 players in 40 rows.
            for (int rowIndex = 2; rowIndex < 41; rowIndex++) {
                Map<String, String> rowScores = new HashMap<>();
                rowScores.put("Given name", String.format(Locale.US, "%02d", rowIndex));
                rowScores.put("Family name", "Player");
                rowScores.put("Player status", "Active");
                rows.add(dataRowWithRowIndexWithMap((rowIndex - 1), rowScores));
            }

            SmartabaseV1.EventExport.OutgoingEvent smartabaseFile = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                    .setFormName("Teams")
                    .setStartDate(smartabaseStringFromDate(new Date()))
                    .setStartTime(smartabaseStringFromTime(new Date()))
                    .setUserId(identification.getUserId())
                    .setId(-1)
                    .addAllRows(rows)
                    .build();

            // Options
            Map<String, String> smartabaseOptions = new HashMap<>();
            smartabaseOptions.put("Software version", "00.00.00");
            smartabaseOptions.put("Check update", "Yes");
            smartabaseOptions.put("Date format", "dd/MM/yyyy");
            smartabaseOptions.put("Time format", "24-hour");
            smartabaseOptions.put("Break algorithm", "On");
            smartabaseOptions.put("Controller", "DEFAULT_ID");
            smartabaseOptions.put("Units", "Metric");
            smartabaseOptions.put("End sequence flash", "Standard");
            smartabaseOptions.put("Language", "English");
            smartabaseOptions.put("Pulse mode", "No pulse");
            smartabaseOptions.put("Pulse duration", "800");

            List<SmartabaseV1.DataRow> optionRows = new ArrayList<>();
            optionRows.add(dataRowWithRowIndexWithMap(0, smartabaseOptions));

            SmartabaseV1.EventExport.OutgoingEvent optionsFile = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                    .setFormName("Options")
                    .setStartDate(smartabaseStringFromDate(new Date()))
                    .setStartTime(smartabaseStringFromTime(new Date()))
                    .setUserId(identification.getUserId())
                    .setId(-1)
                    .addAllRows(optionRows)
                    .build();

            // Write
            writeToFileWithData(smartabaseFile.toByteArray(), "FACTORY", smartabaseFile.getFormName(), "Current_Team");
            writeToFileWithData(optionsFile.toByteArray(), "FACTORY", optionsFile.getFormName(), "Current_Options");
            if (_Current_site != null) {
                writeToFileWithData(smartabaseFile.toByteArray(), "CURRENT", smartabaseFile.getFormName(), "Current_Team");
                writeToFileWithData(optionsFile.toByteArray(), "CURRENT", optionsFile.getFormName(), "Current_Options");
                setInternalUserOptionsEventID(-1);
            }
            writeToFileWithData(smartabaseFile.toByteArray(), "OFFLINE", smartabaseFile.getFormName(), "Current_Team");
            writeToFileWithData(optionsFile.toByteArray(), "OFFLINE", optionsFile.getFormName(), "Current_Options");
            setInternalUserOptionsEventID(-1);
        }
        else {
            // copy Factory Teams if not exists
            if (!(new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "OFFLINE", "Teams"))).exists()) {
                // The factory folder is flat and holds both forms. The copy keeps only files whose
                // event form name matches the type, plus the names in _NonProtobufFiles.
                copyItemsWithTypeWithTargetDirectory("Teams", "FACTORY", "OFFLINE");
            }
            // copy Factory Options if not exists
            if (!(new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "OFFLINE", "Options"))).exists()) {
                copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", "OFFLINE");
            }
            if (_Current_site != null){
                // copy Factory Teams if not exists
                if (!(new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "CURRENT", "Teams"))).exists()) {
                    copyItemsWithTypeWithTargetDirectory("Teams", "FACTORY", "CURRENT");
                }
                // copy Factory Options if not exists
                if (!(new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "CURRENT", "Options"))).exists()) {
                    copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", "CURRENT");
                }
            }
        }
    }

    protected void writeToFileWithString(String string, String prefix, String directory, String fileName) throws Exception {
        writeToFileWithString(string, prefix, 0, directory, fileName);
    }

    /**
     * The prefix picks the root and must not be null. Empty prefix uses _DefaultStoragePath.
     * FACTORY uses _FactoryPath and ignores the directory. OFFLINE goes under _DefaultStoragePath.
     * STB always gets a per-user subfolder, even for userId 0. CURRENT gets one only for userId >
     * 0. Anything else uses homePath()/<prefix>_<directory>. Example: "CURRENT", 7, "My combines"
     * gives CURRENT_Combines/7/fileName.
     */
    protected void writeToFileWithString(String string, String prefix, int userId, String directory, String fileName) throws Exception {
        if (directory != null) {
            if (directory.equalsIgnoreCase("My pacing tapes"))
                directory = "PacingTapes";
            else if (directory.equalsIgnoreCase("My combines"))
                directory = "Combines";
            else if (directory.equalsIgnoreCase("My data entries"))
                directory = "DataEntries";
        }
        File folder;
        if (prefix.length() <= 0) {
            folder = _DefaultStoragePath;
        } else if (prefix.equalsIgnoreCase("FACTORY")) {
            folder = _FactoryPath;
        } else if (prefix.equalsIgnoreCase("OFFLINE")) {
            folder = new File(_DefaultStoragePath.getAbsolutePath() + String.format(Locale.US, "/%s_%s", prefix, directory));
        } else if (prefix.equalsIgnoreCase("STB")) {
            if (directory == null) {
                folder = homePath();
            } else {
                File containerFolder = new File(homePath() + String.format(Locale.US, "/%s_%s", prefix, directory));
                if (!containerFolder.exists()) {
                    // mkdir creates only one level, so the container folder must exist before the
                    // per-user subfolder can be made.
                    containerFolder.mkdir();
                }
                // Subfolder per user
                folder = new File(homePath() + String.format(Locale.US, "/%s_%s/%d", prefix, directory, userId));
            }
        } else if (prefix.equalsIgnoreCase("CURRENT") && userId > 0) {
            File containerFolder = new File(homePath() + String.format(Locale.US, "/%s_%s", prefix, directory));
            if (!containerFolder.exists()) {
                // The container folder is created first for the same reason: mkdir makes one level
                // only.
                containerFolder.mkdir();
            }
            // Subfolder per user
            folder = new File(homePath() + String.format(Locale.US, "/%s_%s/%d", prefix, directory, userId));
        } else {
            // Root folder
            if (directory == null) {
                folder = homePath();
            }
            // One layer of folder
            else {
                folder = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", prefix, directory));
            }
        }
        // A null or empty string writes nothing and creates no folder.
        if (string != null && string.length() > 0) {
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(folder.getAbsolutePath() + "/" + fileName);
            // An existing file is truncated and replaced.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(string.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();
        }
    }

    protected void writeToFileWithData(byte[] data, String prefix, String directory, String fileName) throws Exception {
        writeToFileWithData(data, prefix, 0, directory, fileName);
    }

    /**
     * This follows the same folder rules as the string overload, plus COMMON, which ignores the
     * directory. Null or empty data writes nothing.
     */
    protected void writeToFileWithData(byte[] data, String prefix, int userId, String directory, String fileName) throws Exception {
        String adjustedDirectory = directory;
        if (directory != null) {
            if (directory.equalsIgnoreCase("My pacing tapes"))
                adjustedDirectory = "PacingTapes";
            else if (directory.equalsIgnoreCase("My combines"))
                adjustedDirectory = "Combines";
            else if (directory.equalsIgnoreCase("My data entries"))
                adjustedDirectory = "DataEntries";
        }
        File folder;
        if (prefix.length() <= 0) {
            folder = _DefaultStoragePath;
        } else if (prefix.equalsIgnoreCase("FACTORY")) {
            folder = _FactoryPath;
        } else if (prefix.equalsIgnoreCase("OFFLINE")) {
            folder = new File(_DefaultStoragePath.getAbsolutePath() + String.format(Locale.US, "/%s_%s", prefix, adjustedDirectory));
        } else if (prefix.equalsIgnoreCase("COMMON")) {
            folder = new File(_DefaultStoragePath.getAbsolutePath() + String.format(Locale.US, "/%s", "COMMON"));
        } else if (prefix.equalsIgnoreCase("STB")) {
            if (adjustedDirectory == null) {
                folder = homePath();
            } else {
                File containerFolder = new File(homePath() + String.format(Locale.US, "/%s_%s", prefix, adjustedDirectory));
                if (!containerFolder.exists()) {
                    containerFolder.mkdir();
                }
                // Subfolder per user
                folder = new File(homePath() + String.format(Locale.US, "/%s_%s/%d", prefix, adjustedDirectory, userId));
            }
        } else if (prefix.equalsIgnoreCase("CURRENT") && userId > 0) {
            File containerFolder = new File(homePath() + String.format(Locale.US, "/%s_%s", prefix, adjustedDirectory));
            if (!containerFolder.exists()) {
                containerFolder.mkdir();
            }
            // Subfolder per user
            folder = new File(homePath() + String.format(Locale.US, "/%s_%s/%d", prefix, adjustedDirectory, userId));
        } else {
            // Root folder
            if (adjustedDirectory == null) {
                folder = homePath();
            }
            // One layer of folder
            else {
                folder = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", prefix, adjustedDirectory));
            }
        }
        if (data != null && data.length > 0) {
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(folder.getAbsolutePath() + "/" + fileName);
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            // Writing Current_Options under CURRENT or OFFLINE reloads the temporary user options.
            // This happens after the stream is closed, so the reload sees the new content. FACTORY
            // writes do not trigger it.
            if ((prefix.equalsIgnoreCase("CURRENT") || prefix.equalsIgnoreCase("OFFLINE"))
            && fileName.equalsIgnoreCase("Current_Options")) {
                setTemporaryUserOptions();
            }
        }
    }

    /**
     * Unlike the byte-array overloads, this one has no display-name mapping and no per-user
     * subfolders, and it adds the Firmware prefix.
     */
    protected void writeToFileWithData(InputStream data, String prefix, String directory, String fileName) throws Exception {
        File folder;
        if (prefix.length() <= 0) {
            folder = _DefaultStoragePath;
        } else if (prefix.equalsIgnoreCase("FACTORY")) {
            folder = _FactoryPath;
        } else if (prefix.equalsIgnoreCase("Firmware")) {
            folder = _FirmwarePath;
        } else if (prefix.equalsIgnoreCase("OFFLINE")) {
            folder = new File(_DefaultStoragePath.getAbsolutePath() + String.format(Locale.US, "/%s_%s", prefix, directory));
        } else {
            folder = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", prefix, directory));
        }
        if (data != null) {
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(folder.getAbsolutePath() + "/" + fileName);
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] byteBuf = new byte[1024];
            // reset() rewinds to the stream's mark, so the caller must pass a stream that supports
            // mark/reset or this throws an IOException. Everything from the mark to the end of the
            // stream is copied, even if it was read before.
            data.reset();
            int inLen;
            while ((inLen = data.read(byteBuf)) > 0) {
                outputStream.write(byteBuf, 0, inLen);
            }
            outputStream.flush();
            outputStream.close();
            // The options reload follows the same rule as the byte-array overload.
            if ((prefix.equalsIgnoreCase("CURRENT") || prefix.equalsIgnoreCase("OFFLINE"))
                    && fileName.equalsIgnoreCase("Current_Options")) {
                setTemporaryUserOptions();
            }
        }
    }

    // Writes data to a file in the _TEMPORARY folder.
    protected void writeToTempWithData(byte[] data, String fileName) throws Exception {
        // The folder is created only for non-empty data. Any existing file with this name is
        // replaced.
        File folder = new File(homePath().getAbsolutePath() + "/_TEMPORARY");
        if (data != null && data.length > 0) {
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
        File file = new File(folder.getAbsolutePath() + "/" + fileName);
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(data);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * The FACTORY source is the flat _FactoryPath. Other sources are homePath()/<prefix>_<type>,
     * and the target is always homePath()/<targetPrefix>_<type>. A missing source copies nothing,
     * and existing target files are never overwritten.
     */
    public void copyItemsWithTypeWithTargetDirectory(String type, String prefix, String targetPrefix) throws Exception {
        File folder;
        if (prefix.equalsIgnoreCase("FACTORY")) {
            folder = _FactoryPath;
        } else {
            String directory = prefix + "_" + type;
            folder = new File(homePath().getAbsolutePath() + "/" + directory);
        }
        String targetDirectory = targetPrefix + "_" + type;
        File targetFolder = new File(homePath().getAbsolutePath() + "/" + targetDirectory);
        if (!folder.exists()) {
            return;
        }
        if (!targetFolder.exists()) {
            targetFolder.mkdir();
        }
        // Original files
        for (File file : folder.listFiles()) {
            if (_NonProtobufFiles.contains(file.getName())) {
                File targetFile = new File(targetFolder.getAbsolutePath() + "/" + file.getName());
                if (!targetFile.exists()) {
                    copyItemAtFileToFile(file, targetFile);
                }
                continue;
            }
            // Any file not in _NonProtobufFiles must parse as an OutgoingEvent. Otherwise
            // parseFrom throws and the remaining files are not copied.
            byte[] data = new byte[(int) file.length()];
            FileInputStream inputStream = new FileInputStream(file);
            inputStream.read(data);
            SmartabaseV1.EventExport.OutgoingEvent event = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(data);
            inputStream.close();
            if (event.getFormName().equalsIgnoreCase(type)) {
                File targetFile = new File(targetFolder.getAbsolutePath() + "/" + file.getName());
                if (!targetFile.exists()) {
                    copyItemAtFileToFile(file, targetFile);
                }
            }
        }
    }

    protected void copyItemAtFileToFile(File source, File destination) throws Exception {
        // Replace the destination if it exists, or create it
        try (FileChannel inChannel = new FileInputStream(source).getChannel(); FileChannel outChannel = new FileOutputStream(destination).getChannel()) {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * The file is copied first and deleted afterwards, so if the copy throws, the source is kept.
     * An archived file with the same name is overwritten. A missing source does nothing.
     */
    private void moveFileToDirectory(String dataTxtPath) throws Exception {
        File sourceFile = new File(dataTxtPath);
        File destinationFolder = new File(homePath().getAbsolutePath() + "/_ARCHIVEDTEMPPROCESSED");
        if (!sourceFile.exists()) {
            return;
        }
        if (!destinationFolder.exists()) {
            destinationFolder.mkdir();
        }
        File destinationFile = new File(destinationFolder.getAbsolutePath() + "/" + sourceFile.getName());
        // Copy to the archive folder
        copyItemAtFileToFile(sourceFile, destinationFile);
        // Delete the source file
        delete2(sourceFile);
    }

}
