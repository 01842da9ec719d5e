package com.velrarel.smartspeed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class Storage extends Activity {
    /**
     * Static fields, so every Storage instance shares the site and default storage path.
     */
    static SmartabaseV1.UserIdentification _Current_site;
    static File _DefaultStoragePath;
    protected File _FactoryPath;

    protected String _Current_stbSelectedTeamId;
    protected String _Current_stbUrl;
    protected String _Current_stbPassword;

    protected SmartabaseV1.UserIdentification _Current_stbSite;

    protected SimpleDateFormat _Current_dateFormat;
    private SimpleDateFormat _Current_timeFormat;

    protected SmartabaseV1.UserSearchResult.QueryResult _Current_StbSelectedTeam;
    protected List<String> _NonProtobufFiles;

    private void writeToImageWithUrl(String urlPath, String faviconFileName, List<String> saveTypes, String id, int startIndex, String drillJsonName) throws Exception {
        logData("StorageDrill", String.format("Downloading base drill '%s' images...", drillJsonName));
        Bitmap image = getImageFromURL(urlPath);

        if (image != null) {
            for (String type : saveTypes) {
                File saveDirectoryPath;
                if (type == null) {
                    saveDirectoryPath = _DefaultStoragePath;
                } else if (type.equalsIgnoreCase("FACTORY")) {
                    saveDirectoryPath = _FactoryPath;
                } else {
                    if (type.equalsIgnoreCase("OFFLINE")) {
                        // if OFFLINE, let us guarantee it only in the
                        // protected area
                        saveDirectoryPath = new File(_DefaultStoragePath.getAbsolutePath() + String.format(Locale.US, "/%s_%s", type, id));
                    } else {
                        saveDirectoryPath = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", type, id));
                    }
                }

                // mkdir creates only the last directory level, so the parent (home or default
                // storage) must already exist.
                if (!saveDirectoryPath.exists()) {
                    saveDirectoryPath.mkdir();
                }

                // Always saved with a .png name and PNG content, whatever the source URL's
                // extension.
                File saveImage = new File(String.format(Locale.US, "%s/%s_%s.png", saveDirectoryPath, drillJsonName, faviconFileName));

                logData("StorageDrill", "write image to file [" + saveImage.getAbsolutePath().substring(saveImage.getAbsolutePath().lastIndexOf("/") + 1) + "] to " + saveImage.getAbsolutePath());
                // save the image
                writeToImageWithBitmap(image, saveImage);

                logData("StorageDrill", "write image to file DONE!");
            }

            // try to see whether there is any additional images
            if (startIndex < 1) {
                return;
            }

            String splitBaseImage = urlPath.substring(0, urlPath.lastIndexOf("."));
            String splitBaseImageExtension = urlPath.substring(urlPath.lastIndexOf(".") + 1);
            String testUrl = String.format(Locale.US, "%s%d.%s", splitBaseImage, startIndex, splitBaseImageExtension);
            Bitmap image2 = getImageFromURL(testUrl);
            // Stops at the first numbered URL that fails to open or decode. A missing "a2"
            // therefore hides any "a3".
            while (image2 != null) {
                // keep reading numbered images (a1.png, a2.png, ...) until
                // one of them cannot be read
                for (String type : saveTypes) {
                    File saveDirectoryPath;
                    if (type == null) {
                        saveDirectoryPath = _DefaultStoragePath;
                    } else if (type.equalsIgnoreCase("FACTORY")) {
                        saveDirectoryPath = _FactoryPath;
                    } else {
                        if (type.equalsIgnoreCase("OFFLINE")) {
                            // if OFFLINE, let us guarantee it only in the
                            // protected area
                            saveDirectoryPath = new File(_DefaultStoragePath.getAbsolutePath() + String.format(Locale.US, "/%s_%s", type, id));
                        } else {
                            saveDirectoryPath = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", type, id));
                        }
                    }

                    if (!saveDirectoryPath.exists()) {
                        saveDirectoryPath.mkdir();
                    }

                    // Numbered images keep the index in the name, for example
                    // "<drill>_<favicon>_1.png" for "a1.png". The base image has no suffix.
                    File saveImage = new File(String.format(Locale.US, "%s/%s_%s_%d.png", saveDirectoryPath, drillJsonName, faviconFileName, startIndex));

                    // save the image
                    writeToImageWithBitmap(image2, saveImage);

                    logData("StorageDrill", "write image to file DONE!");
                }

                startIndex++;
                testUrl = String.format(Locale.US, "%s%d.%s", splitBaseImage, startIndex, splitBaseImageExtension);
                image2 = getImageFromURL(testUrl);

            }
        }

    }

    private void writeToImageWithBitmap(Bitmap image, File saveImage) throws Exception {

        FileOutputStream out = new FileOutputStream(saveImage);
        // PNG is lossless, so Android ignores the quality value of 85 for this format.
        image.compress(Bitmap.CompressFormat.PNG, 85, out);
        out.flush();
        out.close();
    }

    /**
     * Returns null for any IOException, including a bad URL. Also returns null when BitmapFactory
     * cannot decode the data. Callers treat null as "no such image".
     */
    private Bitmap getImageFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            logData("StorageDrill", "Throw exception (getImageFromURL) : " + e.getMessage());
            if (strURL != null) {
                logData("StorageDrill", "Throw exception (getImageFromURL) . File = '" + strURL + "'");
            }
            return null;
        }
    }

    protected void deleteDrillWithDrillID(String drillId) throws Exception {

        logData("StorageDrill", String.format(Locale.US, "Deleting drill with id: %s", drillId));

        // search the main drill with this id
        OutgoingEventPack oep = getDrillWithEventID(drillId);
        if (oep == null) {
            logData("StorageDrill", "Drill doesn't exist.  Return");
            return;
        }

        File fileLayout, fileTiming;
        String layoutFileExtension, timingFileExtension;
        String device;
        int startDeviceCount = -1;

        // The starred key takes precedence, and the plain key is read only when the starred value
        // is null or empty.
        String tempData = getValueWithEventWithKey(oep.getOutgoingEvent(), "*Layout");
        logData("StorageDrill", "Deleting drill with id 2");
        if (tempData == null || tempData.length() <= 0) {
            tempData = getValueWithEventWithKey(oep.getOutgoingEvent(), "Layout");
        }

        // get the extension
        layoutFileExtension = tempData.substring(tempData.lastIndexOf('.') + 1);

        tempData = getValueWithEventWithKey(oep.getOutgoingEvent(), "*Device order");
        if (tempData == null || tempData.length() <= 0) {
            tempData = getValueWithEventWithKey(oep.getOutgoingEvent(), "Device order");
        }

        timingFileExtension = tempData.substring(tempData.lastIndexOf('.') + 1);

        // get the layout file
        fileLayout = new File(String.format(Locale.US, "%s_%s.%s", oep.getFile().getAbsolutePath(), "L", layoutFileExtension));

        // get the device file
        fileTiming = new File(String.format(Locale.US, "%s_%s.%s", oep.getFile().getAbsolutePath(), "T", timingFileExtension));

        device = getValueWithEventWithKey(oep.getOutgoingEvent(), "Device");
        // A tilde counts only after the first character, so "ab~c" (length 4) gives
        // startDeviceCount 3 and numbered files start at _3. A tilde at index 0 or none at all
        // leaves -1, and no numbered files are deleted.
        if (device.indexOf("~") > 0) {
            startDeviceCount = device.length() - 1;
        }

        if (oep.getFile().exists()) {
            delete2(oep.getFile());
        }

        logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", oep.getFile().getAbsolutePath()));
        if (fileLayout.exists()) {
            // delete layout file
            delete2(fileLayout);

            logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", fileLayout.getAbsolutePath()));

            // Numbered files are only looked for when the base layout file existed, so they are
            // never removed on their own.
            if (startDeviceCount > 0) {
                // Numbered layout files use the timing file's extension, not the layout one. Since
                // timingFileExtension already holds no '.', this substring returns it whole.
                File fileSub = new File(String.format(Locale.US, "%s_%s_%d.%s", oep.getFile().getAbsolutePath(), "L", startDeviceCount, timingFileExtension.substring(timingFileExtension.lastIndexOf('.') + 1)));

                int i = startDeviceCount;
                // Deletes "<path>_L_3.<ext>", "<path>_L_4.<ext>" and so on, stopping at the first
                // number with no file. A gap in the numbering leaves later files in place.
                while (fileSub.exists()) {
                    delete2(fileSub);

                    logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", fileSub.getAbsolutePath()));
                    i = i + 1;
                    fileSub = new File(String.format(Locale.US, "%s_%s_%d.%s", oep.getFile().getAbsolutePath(), "L", i, timingFileExtension.substring(timingFileExtension.lastIndexOf('.') + 1)));
                }

            }
        }

        if (fileTiming.exists()) {
            // delete device file
            delete2(fileTiming);

            logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", fileTiming.getAbsolutePath()));

            if (startDeviceCount > 0) {
                File fileSub = new File(String.format(Locale.US, "%s_%s_%d.%s", oep.getFile().getAbsolutePath(), "T", startDeviceCount, timingFileExtension.substring(timingFileExtension.lastIndexOf('.') + 1)));

                int i = startDeviceCount;
                while (fileSub.exists()) {
                    delete2(fileSub);

                    logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", fileSub.getAbsolutePath()));
                    i = i + 1;
                    fileSub = new File(String.format(Locale.US, "%s_%s_%d.%s", oep.getFile().getAbsolutePath(), "T", i, timingFileExtension.substring(timingFileExtension.lastIndexOf('.') + 1)));
                }

            }
        }
    }

    protected OutgoingEventPack getDrillWithEventID(String drillid) throws Exception {
        logData("StorageDrill", String.format(Locale.US, "Get drill with id: %s", drillid));

        Map<String, String> args = new HashMap<>();
        args.put("id", drillid);

        // "Drills" is searched before "DrillSubs", so a base drill shadows a sub drill with the
        // same id. The result is null only when neither folder matches.
        List<OutgoingEventPack> oepList = readFilesWithDirectory("Drills", args, 1, true);
        if (oepList == null || oepList.size() < 1) {

            oepList = readFilesWithDirectory("DrillSubs", args, 1, true);
            if (oepList != null && oepList.size() >= 1) {
                logData("StorageDrill", String.format(Locale.US, "Sub found %d protocols match the criteria.  Return the first one", oepList.size()));

                return oepList.get(0); // at the moment, only one
            }

            return null;
        }

        logData("StorageDrill", String.format(Locale.US, "Base found %d protocols match the criteria.  Return the first one", oepList.size()));

        return oepList.get(0); // at the moment, only one

    }

    protected List<RawSmartabasePack> readRawSmartabaseWithDirectory(final String folderName, boolean ascending) throws Exception {
        List<RawSmartabasePack> rtnList = new ArrayList<>();
        if (_Current_site == null) {
            return rtnList;
        }

        int userID = trySmartbaseUserId();
        if (userID <= 0) {
            return rtnList;
        }

        // Files live under "<home>/STB_<folderName>/<userId>". Without a site, with a user id of 0
        // or less, or with no directory, the result is an empty list, not an error.
        File dic = new File(homePath() + String.format(Locale.US, "/%s_%s/%d", "STB", folderName, userID));
        if (!dic.exists()) {
            return rtnList;
        }

        File[] files = dic.listFiles();
        // sort by modification date
        Arrays.sort(files, (f1, f2) -> {
            if (ascending) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            } else {
                return Long.compare(f1.lastModified(), f2.lastModified()) * (-1);
            }
        });

        for (File file : files) {

            boolean flg = isImageFile(file);
            // Image files, names listed in _NonProtobufFiles and anything named like
            // "athleteDetails" are not protobuf payloads and are skipped.
            if (_NonProtobufFiles.contains(file.getName())) {
                flg = true; // don't want to check this file, skip it
            }

            if (file.getName().contains("athleteDetails")) {
                flg = true;
            }

            if (flg) {
                continue;
            }

            // Read the file in as bytes
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream f = new FileInputStream(file);
            f.read(buffer);
            f.close();

            // Zero-length files are dropped. Source, date, session id and Smartabase id come from
            // the file name, not the contents.
            if (buffer.length > 0) {
                NetTransferReturn netReturn = netTransferFromString(file.getName());

                String stbType = netReturn.getSource();

                Date athleteTime = netReturn.getTransferDate();
                String athleteSessionId = netReturn.getSessionId();
                String stbId = netReturn.getSmartabaseId();

                RawSmartabasePack out = new RawSmartabasePack(buffer, stbType, athleteTime, file, athleteSessionId, stbId);

                rtnList.add(out);

            }
        }

        return rtnList;
    }

    public List<Map<String, Object>> getStbTeams() throws Exception {
        List<Map<String, Object>> rtn = new ArrayList<>();

        if (_Current_site == null || _Current_stbSite == null) {
            return rtn;
        }

        for (RawSmartabasePack pk : readRawSmartabaseWithDirectory("Teams", true)) {
            String groupid = pk.getStbId();
            String groupName = "Unknown";

            // Matching is by numeric group id in text form. With several matches the last one
            // wins, and with none the name stays "Unknown".
            for (SmartabaseV1.NameId group : _Current_stbSite.getGroupsAndRoles().getCoachGroupsList()) {
                if (groupid.equalsIgnoreCase(String.format(Locale.US, "%d", group.getId()))) {
                    groupName = group.getName();
                }
            }

            SmartabaseV1.UserSearchResult.QueryResult qry = SmartabaseV1.UserSearchResult.QueryResult.parseFrom(pk.getRawSmartabase());

            int playerCount = qry.getResultsCount();

            // Teams with no players are left out of the list.
            if (playerCount > 0) {
                Map<String, Object> dic = new HashMap<>();
                dic.put("Name", groupName);

                dic.put("playerCount", String.format(Locale.US, "%d", playerCount));

                // put default Unit
                dic.put("Mass_unit", "Kilogram");
                dic.put("Height_unit", "Centimetre");

                rtn.add(dic);
            }
        }

        // done
        return rtn;
    }

    public SmartabaseV1.UserSearchResult.QueryResult getStbTeamViaId(String id) throws Exception {

        for (RawSmartabasePack pk : readRawSmartabaseWithDirectory("Teams", true)) {
            if (pk.getStbId().equalsIgnoreCase(id)) {
                return SmartabaseV1.UserSearchResult.QueryResult.parseFrom(pk.getRawSmartabase());
            }
        }

        return null;
    }

    public JSONArray getStbTeam(String teamName) throws Exception {
        JSONArray jArr = new JSONArray();

        // Only the part after the first comma is used as the team name, so "Site,Under 18" looks
        // for the group "Under 18". Input with no comma returns an empty array.
        String[] segment = teamName.split(",");
        if (segment.length < 2) {
            return jArr;
        }

        String team = segment[1];
        // find out group Id
        String groupValue = null;

        // Group names match case-insensitively, and the last matching group's id is used.
        for (SmartabaseV1.NameId group : _Current_stbSite.getGroupsAndRoles().getCoachGroupsList()) {
            if (team.equalsIgnoreCase(group.getName())) {
                groupValue = String.valueOf(group.getId());
            }
        }

        if (groupValue == null) {
            return jArr;
        }

        SmartabaseV1.EventExport athleteEvent = null;
        File athleteDetailsFile = new File(homePath() + String.format(Locale.US, "/%s_%s/%d/%s", "STB", "Teams", _Current_stbSite.getUserId(), "athleteDetails"));

        if (athleteDetailsFile.exists()) {
            byte[] bytes = new byte[(int) athleteDetailsFile.length()];

            FileInputStream fis = new FileInputStream(athleteDetailsFile);
            fis.read(bytes);

            athleteEvent = SmartabaseV1.EventExport.parseFrom(bytes);
        }

        for (RawSmartabasePack pk : readRawSmartabaseWithDirectory("Teams", true)) {
            if (!pk.getStbId().equalsIgnoreCase(groupValue)) {
                continue;
            }

            // Side effect: the first team file with this group id becomes the selected team, and
            // its id is stored. The break stops at that file.
            _Current_StbSelectedTeam = SmartabaseV1.UserSearchResult.QueryResult.parseFrom(pk.getRawSmartabase());
            _Current_stbSelectedTeamId = pk.getStbId();

            for (SmartabaseV1.UserIdentification athlete : _Current_StbSelectedTeam.getResultsList()) {
                boolean found = false;

                String height = "180";
                String mass = "70";
                String rfid = "";

                if (athleteEvent != null) {
                    // Every event for the athlete is scanned, so with duplicates the last one
                    // decides. Each field falls back on its own when empty: 70 kg, 180 cm, blank
                    // RFID.
                    for (SmartabaseV1.EventExport.OutgoingEvent event : athleteEvent.getEventsList()) {
                        if (event.getUserId() == athlete.getUserId()) {
                            found = true;

                            String tempMass = getValueWithEventWithKey(event, "Weight");
                            if (tempMass != null && tempMass.length() > 0) {
                                mass = tempMass;
                            } else {
                                mass = "70";
                            }

                            String tempHeight = getValueWithEventWithKey(event, "Height");
                            if (tempHeight != null && tempHeight.length() > 0) {
                                height = tempHeight;
                            } else {
                                height = "180";
                            }

                            String tempRFID = getValueWithEventWithKey(event, "RFID");
                            if (tempRFID != null && tempRFID.length() > 0) {
                                rfid = tempRFID;
                            } else {
                                rfid = "";
                            }

                        }
                    }
                }

                // Athletes with no details event, or no details file at all, get the same
                // defaults.
                if (!found) {
                    rfid = "";
                    height = "180";
                    mass = "70";
                }

                JSONObject jObj = new JSONObject();

                jObj.put("function", "5");

                jObj.put("Given_name", nameRemoveSpecialCharacters(athlete.getFirstName()));

                jObj.put("Family_name", nameRemoveSpecialCharacters(athlete.getLastName()));

                jObj.put("RFID", rfid);
                jObj.put("Mass_unit", "Kilogram");
                jObj.put("Height_unit", "Centimetre");
                jObj.put("Mass", mass);
                jObj.put("Height", height);
                jObj.put("userId", String.valueOf(athlete.getUserId()));

                jArr.put(jObj);
            }

            break;
        }

        // done
        return jArr;
    }

    public Boolean stbUserLogout() throws Exception {

        // The in-memory session is cleared before the key store. Key names are built from the
        // site's email, or "Unknown" when no site is set. The method always returns true.
        _Current_stbSite = null;
        _Current_stbUrl = "";
        _Current_stbPassword = "";

        // remove key from key store
        String userKeyName;
        if (_Current_site != null) {
            userKeyName = _Current_site.getEmailAddress();
        } else {
            userKeyName = "Unknown";
        }
        Tools.keyStoreRemove(String.format(Locale.US, "sbUser-%s", userKeyName));
        Tools.keyStoreRemove(String.format(Locale.US, "sbPassword-%s", userKeyName));
        Tools.keyStoreRemove(String.format(Locale.US, "sbUserId-%s", userKeyName));

        File file = new File(homePath() + "/Current_StbCoach");
        if (file.exists()) {
            file.delete();
        }

        return true;
    }

    public Map<String, String> stbGetLastSyncDate() throws Exception {
        Map<String, String> rtn = new HashMap<>();

        // Returns an empty map when no site or no Smartabase session is set. Callers must tell
        // this apart from "never synchronised".
        if (_Current_site == null || _Current_stbSite == null) {
            return rtn;
        }

        // The file holds epoch milliseconds as decimal text. Content that is not a plain number
        // makes parseLong throw.
        File file = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%d/%s", "STB", "Teams", _Current_stbSite.getUserId(), "Current_stbLastSyncEpoch"));
        if (file.exists()) {
            byte[] bytes = new byte[(int) file.length()];

            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);

            String temp = new String(bytes);
            Date dt = new Date(Long.parseLong(temp));

            rtn.put("startDate", _Current_dateFormat.format(dt));
            rtn.put("startTime", _Current_timeFormat.format(dt));

            return rtn;
        } else {
            // A missing file is reported through the date field rather than as an empty map.
            rtn.put("startDate", "Never synchronise before.");
            rtn.put("startTime", "");
        }

        return rtn;
    }

    public Map<String, String> stbGetStartSyncDate() throws Exception {
        Date dt = new Date();

        Map<String, String> rtn = new HashMap<>();

        rtn.put("startDate", _Current_dateFormat.format(dt));
        rtn.put("startTime", _Current_timeFormat.format(dt));

        return rtn;
    }

    public UserLoginReturn stbCheckUserLogin() throws Exception {
        // Status 0 carries the current site, and status 1 carries null. Both include the current
        // URL.
        if (_Current_stbSite != null) {
            return new UserLoginReturn((short) 0, _Current_stbSite, "", _Current_stbUrl);
        }

        return new UserLoginReturn((short) 1, null, "", _Current_stbUrl);
    }

    protected Map<String, String> mapStbResultsWithDictionary(Map<String, String> dataRow, Map<String, String> actionDict) throws Exception {

        if (_Current_site == null || _Current_stbSite == null) {
            return new HashMap<>();
        }

        if (actionDict == null) {
            // A null dictionary returns the caller's own map, while other cases build a new one.
            return dataRow;
        }

        Map<String, String> rtnDict = new HashMap<>();
        // The hidden name and id entries go in first. A row key renamed to one of these names
        // overwrites them.
        rtnDict.put("Hidden given name", dataRow.get("Given name"));
        rtnDict.put("Hidden family name", dataRow.get("Family name"));
        rtnDict.put("Hidden User Id", dataRow.get("Hidden User Id"));

        for (Map.Entry<String, String> entry : dataRow.entrySet()) {
            boolean isFound = false;
            String key = entry.getKey();

            // Keys match case-insensitively. When two row keys map to the same new name, the one
            // iterated last wins, and HashMap gives no fixed order.
            for (Map.Entry<String, String> entry2 : actionDict.entrySet()) {
                String key2 = entry2.getKey();
                if (key2.equalsIgnoreCase(key)) {
                    rtnDict.put(actionDict.get(key2), dataRow.get(key));
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                rtnDict.put(key, dataRow.get(key));
            }
        }

        return rtnDict;
    }

    protected SmartabaseV1.DataRow mapStbInfoWithSessionInfo(SmartabaseV1.DataRow curRow, Map<String, String> actionDict) throws Exception {
        List<SmartabaseV1.DataRow.Pair> pair = new ArrayList<>();
        SmartabaseV1.DataRow.Pair pr;

        for (SmartabaseV1.DataRow.Pair pairIn : curRow.getPairsList()) {
            boolean isFound = false;

            if (actionDict != null) {
                for (Map.Entry<String, String> oneItem : actionDict.entrySet()) {
                    String key1 = oneItem.getKey();
                    if (key1.equalsIgnoreCase(pairIn.getKey())) {
                        isFound = true;
                        pr = SmartabaseV1.DataRow.Pair.newBuilder().setKey(actionDict.get(key1)).setValue(pairIn.getValue()).build();
                        pair.add(pr);
                        break;
                    }
                }

                if (!isFound) {
                    pair.add(pairIn);
                }
            }
        }

        // The rebuilt row always has row number 0, whatever curRow held. Pairs keep their original
        // order.
        SmartabaseV1.DataRow alteredRow = SmartabaseV1.DataRow.newBuilder().setRow(0).addAllPairs(pair).build();

        return alteredRow;

    }


}
