package com.velrarel.smartspeed;

import android.app.Activity;

import com.google.protobuf.util.JsonFormat;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.bluetooth.BluetoothWrapper;

public class Storage extends Activity {
    static String _Current_password;
    static SmartabaseV1.UserIdentification _Current_site;
    static File _DefaultStoragePath;
    /* ---------Multithread related ---------*/
    private final AtomicBoolean _isBusyWithSync;
    private final AtomicBoolean _onlineSyncPermitted;
    public TimerTask _syncTimerTask;
    public long _lastSyncTime;
    private boolean _loginInOfflineMode;
    protected DataInterfaceProvider dataInterfaceProvider;

    private SecretKeySpec setKey(){
        SecretKeySpec secretKey = null;
        byte[] key;
        String myKey = "YOUR_AES_PASSPHRASE";
        MessageDigest sha;
        try {
            key = myKey.getBytes(StandardCharsets.UTF_8);
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return secretKey;
    }

    private String AES256DecryptWithKey(String strEncryptedText) throws Exception{
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, setKey());
        return (new String(cipher.doFinal(dataFromString(strEncryptedText))));
    }

    private void importDataWithPaths(final List<String> paths) throws Exception{
        if (_Current_site == null) {
            return;
        }
        if (paths.size() <= 0) {
            return;
        }
        final Date uploadDate = new Date();
        for (final String oePath : paths) {
            File uploadFile = new File(oePath);
            // Read the file
            int uploadFileSize = (int) uploadFile.length();
            byte[] entireFile = new byte[uploadFileSize];
            FileInputStream stream = new FileInputStream(uploadFile);
            stream.read(entireFile);
            // Skip empty files
            if (uploadFileSize == 0) {
                continue;
            }
            // change owner to current
            SmartabaseV1.UserIdentification user = SmartabaseV1.UserIdentification.newBuilder().
                    setUserId(_Current_site.getUserId()).
                    build();
            // Clean up
            stream.close();
            // Send to NET; on success the file is renamed with an upload prefix
            importDataWithEvent(SmartabaseV1.EventImport.newBuilder().addEvents(IncomingFromOutgoingWithUserIdentification(SmartabaseV1.EventExport.OutgoingEvent.parseFrom(entireFile), user)).build(),
                    new Runnable() {
                        @Override
                        public void run() {
                            File uploadFile = new File(oePath);
                            String uploadFileDirectoryPath = uploadFile.getAbsolutePath().substring(0, uploadFile.getAbsolutePath().lastIndexOf(File.separator));
                            String ulFileName = String.format(Locale.US, "%s%s", netTransferFromDateWithType(uploadDate, "UL"), uploadFile.getName());
                            logData("Storage", "AL - partial upload succeed.  Rename to " + ulFileName);
                            if (!uploadFile.renameTo(new File(uploadFileDirectoryPath + "/" + ulFileName))) {
                                logData("Storage", "Rename file failed.");
                            }
                        }
                    });
        }
    }

    private void importDataWithEvent(SmartabaseV1.EventImport event, Runnable onSuccessRunnable)throws Exception{
        String temp = String.format(Locale.US, "%s", JsonFormat.printer().omittingInsignificantWhitespace().print(event));
        try {
            int type;
            switch (event.getEvents(0).getFormName()) {
                case "Usage Log":
                    type = 0;
                    break;
                case "Protocol Options Log":
                    type = 1;
                    break;
                case "Battery test":
                    type = 2;
                    break;
                case "Combines":
                    type = 3;
                    break;
                default:
                    type = -1;
            }
            // Battery tests and combines fall through to the test results upload
            switch (type) {
                case 0:
                    dataInterfaceProvider.getDataInterface(). SendUsageLog(event, onSuccessRunnable);
                    break;
                case 1:
                    dataInterfaceProvider.getDataInterface(). SendProtocolOptionsLog(event, onSuccessRunnable);
                    break;
                case 2:
                    dataInterfaceProvider.getDataInterface(). SendBatteryTest(event, onSuccessRunnable);
                case 3:
                    dataInterfaceProvider.getDataInterface(). SendCombines(event, onSuccessRunnable);
                default:
                    dataInterfaceProvider.getDataInterface(). SendTestResults(event, onSuccessRunnable);
                    break;
            }
        } catch (Exception e) {
            logData("Storage", "Import data with event failed");
        }
    }

    private UserLoginReturn checkValdLogin() throws Exception
    {

        throw  new Exception("This still needs to be done");
    }
    private UserLoginReturn loginWithAuthentication(String userName, String rawPw, boolean RememberMe) throws Exception
    {
        // Check prior login -----------------------|
        if (_Current_site != null)
        {
            // Check username
            short ret = 0;
            if (!_Current_site.getUsername().equalsIgnoreCase(usernameWithEmail(userName)))
            {
                ret = 6;
            }
            return  new UserLoginReturn(ret, _Current_site);
        }

        // Do Login ----------------------------------|

        Map<String, String> dict = new HashMap<>();
        dict.put("email", userName);
        BluetoothWrapper.uiUpdate("47", dict);
        String userNameStr = usernameWithEmail(userName);
        SmartabaseV1.UserAuthentication userAuth = SmartabaseV1.UserAuthentication.newBuilder().setUsername(userNameStr).setPassword(rawPw).build();

        String temp = String.format(Locale.US, "%s", JsonFormat.printer().print(userAuth));

        SmartabaseAPIReturn avr = dataInterfaceProvider.getDataInterface().RunCommandWithAuthentication("https://service.example/online", usernameWithEmail(userName),rawPw,
                "/api/v1/userauthentication" ,userAuth.toByteArray());

        if (avr.getOutput() != null &&avr.getOutput().length >  0) {
            // Check if we return a web page
            String ret = getTitleFromData(avr.getOutput());
            if (ret!= null && ret.length() > 0) {
                if (ret.equalsIgnoreCase("Not Authorised")) {
                    clearStoredAuthentication();
                    _Current_site = null;
                    return new UserLoginReturn((short)3, "");
                }
                _Current_site = null;
                return new UserLoginReturn((short)4, "");

            }
            SmartabaseV1.UserIdentification ui = SmartabaseV1.UserIdentification.parseFrom(avr.getOutput());
            if (!ui.hasUserId()) {
                // Server returns a bad item
                _Current_site = null;
                return new UserLoginReturn((short)3,"");
            }

            _Current_site = ui;
            _loginInOfflineMode = false;
            _Current_password = rawPw;
            if (RememberMe) {
                setStoredAuthentication(userName, ui.getFirstName(),_Current_password);
                Tools.keyStoreSetUnencryptedForKey(new String(jsonFromUserIdentification(_Current_site), StandardCharsets.UTF_8), "Current_UserID");
            }
            else {
                clearStoredAuthentication();
            }
            File uIDCurrentPath = new File(_DefaultStoragePath + "/" + "Current_UserID");
            if (uIDCurrentPath.exists()) {
                delete2(uIDCurrentPath);
            }
            return new UserLoginReturn( (short) 0, ui);
        }

        // No server response: fall back to a cached identification -----|

        String temp2 = Tools.keyStoreGetUnencrypted("Current_UserID");
        if (temp2 != null && temp2.length() > 0){
            _Current_site = userIdentificationFromJson(temp2.getBytes(StandardCharsets.UTF_8));
            _Current_password = rawPw;
            _loginInOfflineMode = true;
            return new UserLoginReturn((short)7, _Current_site);
        }

        File uIDCurrentPath = new File(_DefaultStoragePath + "/" + "Current_UserID");
        if (uIDCurrentPath.exists()) {
            byte[] byteBuffer = new byte[(int) uIDCurrentPath.length()];
            FileInputStream stream = new FileInputStream(uIDCurrentPath);
            stream.read(byteBuffer);
            _Current_site = SmartabaseV1.UserIdentification.parseFrom(byteBuffer);
            _Current_password = rawPw;
            _loginInOfflineMode = true;
            return new UserLoginReturn((short)7, _Current_site);

        }

        _Current_site = null;
        return new UserLoginReturn((short)1,"");

    }

    public void loginCompleteCheck() throws Exception {
        if (_Current_site == null) {
            return;
        }
        Map<String, String> dict = new HashMap<>();
        BluetoothWrapper.uiUpdate("36", dict);
        // Download new data
        downloadRequired();
        Runnable serialQueueTask = () -> {
            try {
                getSavedTrackOrder("getSavedTrackOrder");
                transferOfflineSessions();
                mergeAndUpload();
                setTemporaryUserOptions();
                // Setup sync timer
                File syncTimeFile = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_LastSyncEpoch"));
                _lastSyncTime = 0L;
                if (syncTimeFile.exists()) {
                    byte[] timeStringData1 = new byte[(int) syncTimeFile.length()];
                    FileInputStream osStream1 = null;
                    osStream1 = new FileInputStream(syncTimeFile);
                    osStream1.read(timeStringData1);
                    _lastSyncTime = Long.parseLong(new String(timeStringData1));
                    // Sync downloaded data before enabling the sync timer
                    activateSyncTimerTask(true);
                    _syncTimerTask.run();
                    File hasValdDataflag = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_hasValdData"));
                    if (!hasValdDataflag.exists()) {
                        // If we dont have vald data, re-download it
                        redownloadData();
                    }
                }
                else {
                    // No sync time file: start from scratch
                    _lastSyncTime = 0L;
                    redownloadData();
                }
                logData("StorageDrill", "epoch is " + _lastSyncTime);
                syncTimerEnable(true);
            }
            catch (Exception ex) {
                BluetoothWrapper.appCenterLog(String.format(Locale.US, "Throw exception (loginCompleteCheck) : %s", ex.getMessage()));
                logData("StorageDrill", String.format(Locale.US, "Throw exception (loginCompleteCheck) : %s", ex.getMessage()));
            }
        };
        Thread thread = new Thread(serialQueueTask);
        thread.start();
    }

    public Boolean redownloadData() throws Exception {
        if (_Current_site == null) {
            return false;
        }
        // 1. Restore factory options as current
        copyItemsWithTypeWithTargetDirectory("Options","FACTORY","CURRENT");
        BluetoothWrapper.getStartSyncDate("34");
        // 2. Download required data
        Map<String, String> dict = new HashMap<>();
        BluetoothWrapper.uiUpdate("37", dict);
        downloadRequired();
        // Also download combines when enabled for the user
        RolesEnabledReturn rolesEnabledReturn = verifyGroupsAndRolesWithUser(_Current_site);
        if (rolesEnabledReturn.getAthlonCombineEnabled()) {
            BluetoothWrapper.uiUpdate("56", dict);
            downloadCombines();
        }
        File hasValdDataflag = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_hasValdData"));
        hasValdDataflag.createNewFile();
        BluetoothWrapper.uiUpdate("40", dict);
        SmartabaseV1.SynchroniseRequest syncRequest = SmartabaseV1.SynchroniseRequest.newBuilder().setFormName("Teams").addUserIds(_Current_site.getUserId()).build();
        try {
            SmartabaseV1.SynchroniseResponse responsedata = dataInterfaceProvider.getDataInterface().SynchroniseTeams(syncRequest);
            BluetoothWrapper.getLastSyncDate("31");
            return true;
        }
        catch (IllegalStateException es) {
            BluetoothWrapper.getLastSyncDate("31");
        }
        catch (TimeoutException et) {
            logData("StorageDrill", "Sync data is nil");
        }
        return false;

    }
    public void activateSyncTimerTask(boolean enable) {
        if (_syncTimerTask != null)
        {
            _syncTimerTask.cancel();
        }

        if (enable) {
            _syncTimerTask = new SyncTimerTask();
        } else {
            _syncTimerTask = null;
        }
    }
    public void periodicSyncTeamOnly() {
        try
        {
            if (!_onlineSyncPermitted.get()) {
                return;
            }

            if (_isBusyWithSync.get()) {
                logData("Storage", "Currently sync'ing,  Return.");
                return;
            }
            _isBusyWithSync.set(true);
            BluetoothWrapper.getStartSyncDate("28");
            // 1. upload local changes
            if (!uploadEditedFilesWithFormType("Teams")) {
                _isBusyWithSync.set(false);
                return;
            }
            long ret = syncServerWithForm(_lastSyncTime);
        } catch (Exception e)
        {
            logData("StorageDrill", String.format(Locale.US, "Throw exception (periodicSyncTeamOnly) : %s", e.getMessage()));

        }

        _isBusyWithSync.set(false);
    }
    private long syncServerWithForm(long lastSyncTime) throws Exception {
        long syncTime = -1;
        if (_Current_site == null) {
            return syncTime;
        }
        SmartabaseV1.SynchroniseRequest syncRequest;
        if (lastSyncTime < 0) {
            syncRequest = SmartabaseV1.SynchroniseRequest.newBuilder().setFormName("Teams").addUserIds(_Current_site.getUserId()).build();
        }
        else {
            syncRequest = SmartabaseV1.SynchroniseRequest.newBuilder().setFormName("Teams").addUserIds(_Current_site.getUserId()).setLastSynchronisationTimeOnServer(lastSyncTime).build();
        }

        final SmartabaseV1.SynchroniseResponse[] responsedata = new SmartabaseV1.SynchroniseResponse[1];
        try
        {
            responsedata[0] = dataInterfaceProvider.getDataInterface().SynchroniseTeams(syncRequest);
            syncTime = responsedata[0].getLastSynchronisationTimeOnServer();
            if (lastSyncTime > 0) {
                logData("Storage", String.format(Locale.US, "---------Form: %s , Event Count = %d, Deleted Count = %d", "Teams", responsedata[0].getExport().getEventsList().size(), responsedata[0].getIdsOfDeletedEventsList().size()));
                String temp = netTransferFromDateWithType(new Date(), "DL");
                removeItemsinCurrentDirectoryWithType("Teams");  // We will wipe it when we have new data
                for (SmartabaseV1.EventExport.OutgoingEvent oe : responsedata[0].getExport().getEventsList()) {
                    String sd = getValueWithEventWithKey(oe, "Name");
                    logData("Storage", String.format(Locale.US, "Form: %s , Changed Item name is %s", "Teams", sd));
                    String name = ValdDataInterface.GetOveriddenFormId(oe);
                    String fileName = String.format(Locale.US, "/%s%s", temp, name);
                    writeToFileWithData(oe.toByteArray(), "CURRENT", "Teams", fileName);
                }
            }
            return syncTime;

        }
        catch (TimeoutException et) {
            logData("Storage", "Sync data is nil");
            return syncTime;
        }
        catch (IllegalStateException es) {
            return -1;
        }

    }
    public boolean uploadEditedFilesWithFormType(final String formType) throws Exception {
        if (_Current_site == null) {
            return false;
        }
        File pathObject = new File(String.format(Locale.US, "%s/%s_%s", homePath(), "CURRENT", formType));
        if (!pathObject.exists()) {
            return true;
        }
        File[] items = pathObject.listFiles();
        // Edited files are prefixed with '_'
        List<File> editedFiles = new ArrayList<>();
        for (File item : items) {
            if (item.getName().charAt(0) == '_') {
                editedFiles.add(item);
            }
        }
        if (editedFiles.size() <= 0) {
            return true;
        }

        final List<String> typesList = new ArrayList<>();
        typesList.add(formType);

        SmartabaseV1.EventSearch search = SmartabaseV1.EventSearch.newBuilder().addUserIds(_Current_site.getUserId()).addAllFormNames(typesList).build();
        try
        {
            SmartabaseV1.EventExport localRepresentationForServerData = dataInterfaceProvider.getDataInterface().RetrieveTeamsSync();
            List<AbstractMap.SimpleEntry<SmartabaseV1.IncomingEvent, File>> pairsToUpload = mergeFetchedAndLocalEvents(localRepresentationForServerData, editedFiles);
            for (AbstractMap.SimpleEntry<SmartabaseV1.IncomingEvent, File> item : pairsToUpload) {
                SmartabaseV1.IncomingEvent processedMergedItem = item.getKey();
                final File editedFile = item.getValue();
                try
                {
                    // Send to NET, then drop the '_' prefix
                    dataInterfaceProvider.getDataInterface().SendTeamsSync(processedMergedItem);
                    String uploadedFilePath = editedFile.getName().substring(1);
                    File uploadedFile = new File(String.format(Locale.US, "%s/%s_%s/%s", homePath(), "CURRENT", formType, uploadedFilePath));
                    logData("Storage", String.format(Locale.US, "OldPath = %s", editedFile.getAbsolutePath()));
                    logData("Storage", String.format(Locale.US, "NewPath = %s", uploadedFile.getAbsolutePath()));
                    editedFile.renameTo(uploadedFile);
                }
                catch (IllegalStateException es)
                {
                    return false;
                }

            }
            return true;


        }
        catch (TimeoutException et) {
            return false;
        } catch (IllegalStateException es) {
            return false;
        }

    }

}
