package com.velrarel.smartspeed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.bluetooth.BluetoothWrapper;

public class Storage extends Activity {
    private static final String VALD_FILE = "Current_hasValdData";
    public static int _Current_commonUserId;
    static File _DefaultStoragePath;
    /**
     * Static, so the lock count is shared by every Storage instance.
     */
    static final AtomicInteger _currentAsyncLocked = new AtomicInteger(0);
    private static final int SYNC_DURATION = 900;

    // Smartabase constants
    protected static final int UPLOAD_BUFFER_LIMIT = 1;
    private static final String STB_TEAM_ATHLETEDETAILS = "athleteDetails";
    protected static final String STB_SESSION_GIVENNAME = "Given name";
    protected static final String STB_SESSION_HIDDENFAMILYNAME = "Hidden family name";
    protected static final String STB_SESSION_HIDDENGIVENNAME = "Hidden given name";
    protected static final String STB_SESSION_HIDDENGROUPID = "Hidden Group Id";
    protected static final String STB_SESSION_HIDDENUSERID = "Hidden User Id";
    protected static final String STB_SESSION_HIDDENSUBDRILLID = "Hidden Subdrill Id";
    protected static final String STB_SESSION_ID = "ID";
    protected static final String STB_SESSION_INDEX = "Index";
    protected static final String STB_SESSION_MODEL = "Device model";
    protected static final String STB_SESSION_NAME = "Name";
    protected static final String STB_SESSION_NETWORKID = "Network ID";
    protected static final String STB_SESSION_OSVERSION = "Operating system version";
    protected static final String STB_SESSION_PLATFORM = "Platform";
    protected static final String STB_SESSION_RECORDED = "RecordedUTC";
    protected static final String STB_SESSION_REVISION = "Revision";
    protected static final String STB_SESSION_SERIAL = "Serial";
    protected static final String STB_SESSION_SESSIONCODE = "Session code";
    protected static final String STB_SESSION_SESSIONTIME = "Session time";
    protected static final String STB_SESSION_SHOWHW = "Show hardware information";
    /**
     * This differs from STB_SESSION_SPLIT_NS only by the trailing space. The two are separate keys
     * and not interchangeable.
     */
    protected static final String STB_SESSION_SPLIT = "Split ";
    protected static final String STB_SESSION_SPLIT_NS = "Split";
    protected static final String STB_SESSION_SPLITINDEX = "Split index";
    protected static final String STB_SESSION_SSDRILLID = "Smartspeed Drill ID";
    protected static final String STB_SESSION_SSLIVEID = "Smartspeed Live ID";
    protected static final String STB_SESSION_STARTMODE = "Start mode";
    protected static final String STB_SESSION_SWVERSION = "Software version";
    protected static final String STB_SESSION_TAG = "Tag";
    protected static final String STB_SESSION_TEAM = "Team";
    protected static final String STB_SESSION_TEAMID = "Team id";
    protected static final String STB_SESSION_TOTAL = "Total";
    protected static final String STB_SESSION_TOTALAPP = "TotalFromApp";
    protected static final String STB_SESSION_TRIAL = "Trial";
    protected static final String STB_SESSION_TYPE = "Type";
    protected static final String STB_SESSION_VELOCITY = "Velocity ";
    protected static final String STB_SESSION_VELOCITYUNIT = "Velocity unit";

    protected static final String STB_TEAM_DOB = "DOB";
    protected static final String STB_TEAM_FAMILYNAME = "Family name";
    /**
     * The *_KEY constants equal keyRemoveSpace applied to the spaced names ("Family name" becomes
     * "Family_name"), so both must change together.
     */
    protected static final String STB_TEAM_FAMILYNAME_KEY = "Family_name";
    protected static final String STB_TEAM_GIVENNAME = "Given name";
    protected static final String STB_TEAM_GIVENNAME_KEY = "Given_name";
    protected static final String STB_TEAM_HEIGHT = "Height";
    protected static final String STB_TEAM_HEIGHTUNIT = "Height unit";
    protected static final String STB_TEAM_HEIGHTUNIT_KEY = "Height_unit";
    protected static final String STB_TEAM_ID = "Team id";
    protected static final String STB_TEAM_MASS = "Mass";
    protected static final String STB_TEAM_MASSUNIT = "Mass unit";
    protected static final String STB_TEAM_MASSUNIT_KEY = "Mass_unit";
    protected static final String STB_TEAM_NAME = "Name";
    protected static final String STB_TEAM_NEWLYADDED = "NewlyAdded";
    protected static final String STB_TEAM_PLAYERSTATUS = "Player status";
    protected static final String STB_TEAM_RFID = "RFID";
    protected static final String STB_TEAM_SEX = "Sex";
    protected static final String STB_TEAM_STATUS = "Status";
    protected static final String STB_TEAM_ATHLETE_ID = "Athlete id";

    protected static final String STB_USAGELOG_ATHLETECOUNT = "Number of athletes";
    protected static final String STB_USAGELOG_DRILL = "Drill";
    protected static final String STB_USAGELOG_BATTERYLOG = "Battery log";
    protected static final String STB_USAGELOG_CLOCKLOG = "Clock log";
    protected static final String STB_USAGELOG_DRILLCATEGORY = "Drill category";
    protected static final String STB_USAGELOG_GEOCITY = "Geolocation city";
    protected static final String STB_USAGELOG_GEOCOUNTRY = "Geolocation country";
    protected static final String STB_USAGELOG_GEOREGION = "Geolocation region";
    protected static final String STB_USAGELOG_HUBCHANNEL = "Hub channel";
    protected static final String STB_USAGELOG_HUBPAN = "Hub pan ID";
    protected static final String STB_USAGELOG_MODEL = "Device model";
    protected static final String STB_USAGELOG_NAME = "Name";
    protected static final String STB_USAGELOG_OSVERSION = "Operating system version";
    protected static final String STB_USAGELOG_PLATFORM = "Platform";
    protected static final String STB_USAGELOG_RUNMODE = "Run mode";
    protected static final String STB_USAGELOG_SESSIONCODE = "Session code";
    protected static final String STB_USAGELOG_SESSIONTIME = "Session time";
    protected static final String STB_USAGELOG_SSLIVEID = "Smartspeed Live ID";
    protected static final String STB_USAGELOG_STARTMODE = "Start mode";
    protected static final String STB_USAGELOG_SWVERSION = "Software version";
    protected static final String STB_USAGELOG_SYSTEMTYPE = "System type";
    protected static final String STB_USAGELOG_TEAM = "Team";
    protected static final String STB_USAGELOG_TRIAL = "Trial count";
    protected static final String STB_USAGELOG_UNITS = "Units";
    protected static final String STB_USAGELOG_USERGROUP = "User group";

    static String _Current_password;
    static SmartabaseV1.UserIdentification _Current_site;

    private static int mRetriesLeft = 2;
    AtomicInteger _currentAsyncCompleted = new AtomicInteger(0);
    Thread _currentAsyncThread;
    SmartabaseAPIReturn _currentAsyncReturn;

    private static String testingTeamId = "caeb4a4c-afb7-4024-99f7-88413a309c10";
    protected Context _context;

    private final SimpleDateFormat _Smartabase_dateFormat;
    private final SimpleDateFormat _Smartabase_timeFormat;
    private final SimpleDateFormat _Smartabase_24timeFormat;

    protected SmartabaseV1.NameId rolePro = SmartabaseV1.NameId.newBuilder().setId(538).setName("SSPRO client").build();
    protected SmartabaseV1.NameId rolePT = SmartabaseV1.NameId.newBuilder().setId(535).setName("SSPT client").build();


    protected SmartabaseV1.NameId groupPro = SmartabaseV1.NameId.newBuilder().setId(1546).setName("SSPRO group").build();
    protected SmartabaseV1.NameId groupPT = SmartabaseV1.NameId.newBuilder().setId(1543).setName("SSPT group").build();

    ////// info
    protected File _FactoryPath;
    protected File _FirmwarePath;
    public long _lastSyncTime;

    ///// global
    protected SmartabaseV1.UserIdentification _Current_stbSite;
    protected String _Current_stbUrl;
    protected String _Current_stbPassword;
    protected String _Current_stbSelectedTeamId;
    protected SmartabaseV1.UserSearchResult.QueryResult _Current_StbSelectedTeam;
    protected int _Current_stbSubdrillId;
    protected List<String> _NonProtobufFiles;

    //// system
    protected String _Current_distanceUnit;
    protected String _Current_heightUnit;
    protected String _Current_massUnit;
    protected SimpleDateFormat _Current_dateFormat;
    private SimpleDateFormat _Current_timeFormat;
    protected String _Current_type;
    protected String _Current_formName;
    protected HashMap<String, String> _Current_StbMapping;
    protected String _Current_ConnectedDevice;
    protected AtomicInteger partialMergeIndexInc;
    private final AtomicBoolean _isBusyWithSync;
    private final AtomicBoolean _onlineSyncPermitted;
    private final AtomicBoolean _isBusyWithPartialMerge;
    AtomicInteger _highPriorityAPITaskOccupied = new AtomicInteger(0);
    private boolean _loginInOfflineMode;
    private Timer _mergeResultTimer;
    public TimerTask _mergeResultTimerTask;
    private Timer _syncTimer;
    public TimerTask _syncTimerTask;

    protected int _Current_resultRowCount;
    protected int _Current_userOptionsRowCount;
    protected int _Current_dataEntryRowCount;
    protected int _Current_fvpResultsRowCount;
    protected int _Current_fvpCsvRowCount;
    protected AtomicInteger _Current_rowIndex;
    protected AtomicReference _Current_sessionIndex;
    protected AtomicInteger _Current_syncSessionDuration;
    protected int _Current_inSessionBattRowCount;
    protected int _Current_inSessionClockRowCount;
    protected AtomicInteger _Current_batteryRowIndex;
    protected AtomicInteger _Current_clockRowIndex;
    protected AtomicInteger _Current_batteryTestFeedbackIndex;
    protected AtomicReference _Current_batteryTestIndex;
    protected AtomicReference _Current_dataEntryIndex;

    // Vald data interface
    protected DataInterfaceProvider dataInterfaceProvider;

    public Storage(File _defaultPath, Context _contextFromMain) throws Exception {
        _DefaultStoragePath = _defaultPath;
        this._context = _contextFromMain;
        // These file names are listed apart from the rest as not being protobuf-encoded.
        _NonProtobufFiles = new ArrayList<String>();
        _NonProtobufFiles.add("Current_Authentication");
        _NonProtobufFiles.add("Current_LastSyncEpoch");
        _NonProtobufFiles.add("Current_OptionsEventID");
        _NonProtobufFiles.add("Current_stbLastSyncEpoch");
        _NonProtobufFiles.add("Current_SavedTrackOrder");
        _Current_site = null;
        _Smartabase_dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        _Smartabase_timeFormat = new SimpleDateFormat("h:mm a");
        _Smartabase_24timeFormat= new SimpleDateFormat("HH:mm");
        _Current_dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        _Current_timeFormat= new SimpleDateFormat("hh:mm aa");
        _DefaultStoragePath = _defaultPath;
        _FactoryPath = new File(_DefaultStoragePath.getAbsolutePath() + "/FACTORY");
        _FirmwarePath = new File(_DefaultStoragePath.getAbsolutePath() + "/Firmware");
        partialMergeIndexInc = new AtomicInteger(0);
        this._lastSyncTime = -1;
        this._isBusyWithSync = new AtomicBoolean(false);
        this._onlineSyncPermitted = new AtomicBoolean(true);
        this._isBusyWithPartialMerge = new AtomicBoolean(false);

        // initialise keystore for encrypt/decrypt function
        Tools.keyStoreInit(this._context);
        Tools.hardwareLockUpdateTimerEnable(true);

        // Setup data interface
        dataInterfaceProvider = new DataInterfaceProvider();
        dataInterfaceProvider.setDataInterface(new ValdDataInterface());
    }

    // Action for Smartabase permission ------------------------------------------------------------------------------------------

    public void SetValdUserIdentification(SmartabaseV1.UserIdentification userId, String bearerToken) {
        // The site is set before the token, and both are in place before persisting.
        _Current_site = userId;

        SetBearerToken(bearerToken);

        // Store this to continue next time without login
        Tools.keyStoreSetUnencryptedForKey( new String(jsonFromUserIdentification(_Current_site), StandardCharsets.UTF_8), "Current_ValdID" );
    }

    public void SetBearerToken(String bearerToken) {
        dataInterfaceProvider.getDataInterface().SetBearerToken(bearerToken);
    }

    public void SetOffline(boolean offline) {
        _loginInOfflineMode = offline;
    }

    public void LoadExistingValdDetails() throws Exception {
        String valdIDString = Tools.keyStoreGetUnencrypted("Current_ValdID");
        // A missing or empty entry leaves _Current_site unchanged rather than clearing it.
        if(valdIDString != null && valdIDString.length() > 0) {
            _Current_site = userIdentificationFromJson(valdIDString.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String parseValdUserNameToSmartSpeedOnlineUserName(String username) { // lowercase and drop '@'
        // A null username throws here.
        String result = username.toLowerCase();
        result = result.replace("@", "");
        return result;
    }

    ////// common
    public void initUserLogin() throws Exception {
        this.initialiseFactorySetting();
        this.setTemporaryUserOptions();
    }

    private String backupDirectoryWithDate(Date backupDate) {
        // Hour resolution: backups taken within the same hour get the same name, "BACKUP" plus ten
        // digits.
        SimpleDateFormat dateformatStorageYYYYMMDDHHMM = new SimpleDateFormat("yyyyMMddHH");
        String bakStr = "BACKUP" + dateformatStorageYYYYMMDDHHMM.format(backupDate);
        return bakStr;
    }

    protected String netTransferFromDateWithType(Date date, String type) {
        SimpleDateFormat dateformatStorageYYYYMMDDHHMM = new SimpleDateFormat("yyyyMMddHHmmss");
        // The result ends with '_'. Parsed by netTransferFromString, the stamp is field 0 and the
        // type field 1.
        String str = dateformatStorageYYYYMMDDHHMM.format(date) + "_" + type + "_";
        return str;
    }

    public boolean getBreakAlgorithm() throws Exception {
        SmartabaseV1.EventExport.OutgoingEvent userOptionsDict = this.getInternalUserOptions();
        if (userOptionsDict != null) {
            String _breakAlgorithm = getValueWithEventWithKey(userOptionsDict, "Break algorithm");
            // Only "On", ignoring case, enables it. Missing user options also mean off.
            return (_breakAlgorithm.equalsIgnoreCase("On")) ? true : false;
        } else {
            return false;
        }
    }

    protected NetTransferReturn netTransferFromString(String netTransferStr) throws Exception {
        // "Current_Team" has no stamp to parse, so it short-circuits to empty fields and the
        // current time.
        if (netTransferStr.equalsIgnoreCase("Current_Team")) {
            return new NetTransferReturn("", new Date(), "", "", "");
        }
        SimpleDateFormat dateformatStorageYYYYMMDDHHMM = new SimpleDateFormat("yyyyMMddHHmmss");
        String [] split = netTransferStr.split("_");
        String userName = "";
        Date date = new Date();
        String net = "";
        String appShort = "";
        String firmShort = "";
        // Both layouts come from one '_'-separated name. With a leading stamp:
        // "<yyyyMMddHHmmss>_user_net_app_fw" gives date, user name, network, app version and
        // firmware version. With an empty first field, as in "_app_fw", the date stays "now" and
        // fields 1 and 2 are app and firmware.
        if (split.length > 0) { if(split[0].length() > 0) date = dateformatStorageYYYYMMDDHHMM.parse(split[0]); }
        // without a leading date the fields are shifted: app version at 1, firmware version at 2
        if (split.length > 1) { if (split[0].length() > 0) userName = split[1]; else appShort = split[1]; }
        if (split.length > 2) { if (split[0].length() > 0) net = split[2]; else firmShort = split[2]; }
        if (split.length > 3) { appShort = split[3]; }
        if (split.length > 4) { firmShort = split[4]; }

        return new NetTransferReturn(userName, date, net, appShort, firmShort);
    }

    protected String smartabaseStringFromDate(Date date) {
        return _Smartabase_dateFormat.format(date);
    }

    protected String smartabaseStringFromTime(Date time) {
        // The AM/PM marker is uppercased so the output always reads "2:30 PM" whatever case the
        // format yields.
        return _Smartabase_timeFormat.format(time).toUpperCase();
    }

    protected String printDateFromSmartabaseString(String smartabaseString) throws Exception {
        return _Current_dateFormat.format(Objects.requireNonNull(_Smartabase_dateFormat.parse(smartabaseString)));
    }

    protected String printTimeFromSmartabaseString(String smartabaseString) throws Exception {
        int h = Integer.parseInt(smartabaseString.substring(0, smartabaseString.indexOf(':')));
        // An hour above 12 can only be 24-hour text such as "14:30", so it goes through "HH:mm".
        // Anything else must carry a marker, as in "2:30 PM". Input without ':' makes substring
        // throw, and "9:05" without a marker fails the 12-hour parse.
        if(h > 12)
            return _Current_timeFormat.format(Objects.requireNonNull(_Smartabase_24timeFormat.parse(smartabaseString)));
        else
            return _Current_timeFormat.format(Objects.requireNonNull(_Smartabase_timeFormat.parse(smartabaseString)));
    }

    protected String smartabaseStringFromPrintDate(String printString) throws Exception {
        return _Smartabase_dateFormat.format(Objects.requireNonNull(_Current_dateFormat.parse(printString)));
    }

    protected String smartabaseStringFromPrintTime(String printString) throws Exception {
        // Always produces the 12-hour "h:mm a" form, never the 24-hour one accepted on input.
        return _Smartabase_timeFormat.format(Objects.requireNonNull(_Current_timeFormat.parse(printString)));
    }

    protected SmartabaseV1.DataRow dataRowWithRowIndexWithMap(int row, Map<String, String> data) {
        List<SmartabaseV1.DataRow.Pair> pairs = new ArrayList<SmartabaseV1.DataRow.Pair>();
        // Pairs follow the map's iteration order, which for a HashMap is unspecified. The row
        // index alone identifies the row.
        for (String key: data.keySet()) {
            pairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey(key).setValue(data.get(key)).build());
        }
        SmartabaseV1.DataRow dataRow = SmartabaseV1.DataRow.newBuilder().setRow(row).addAllPairs(pairs).build();
        return dataRow;
    }

    public static String getTitleFromData(byte[] data) throws Exception {
        // <title>?</title>
        String title = "";
        String htmlStr = new String(data, "UTF-8");
        int startIndex = htmlStr.indexOf("<title>");
        int endIndex = htmlStr.indexOf("</title>");
        if (startIndex >= 0 && endIndex >= 0) {
            // 7 is the length of "<title>". Only the first opening and first closing tag are used,
            // so a closing tag before the opening one makes substring throw.
            title = htmlStr.substring(startIndex + 7, endIndex);
        }

        return title;
    }

    private List<Map<String, String>> dictionariesArrayWithEvent(SmartabaseV1.EventExport.OutgoingEvent event) {
        List<Map<String, String>> array = new ArrayList<Map<String, String>>();
        String startDateStr = getValueWithEventWithKey(event, "startDate");
        String startTimeStr = getValueWithEventWithKey(event, "startTime");

        for (SmartabaseV1.DataRow rows: event.getRowsList()) {
            Map<String, String> rowDict = new HashMap<String, String>();
            // Every row dictionary carries the event's start date and time. A row pair whose key
            // normalises to "startDate" or "startTime" overwrites them.
            rowDict.put("startDate", startDateStr);
            rowDict.put("startTime", startTimeStr);
            for (SmartabaseV1.DataRow.Pair p: rows.getPairsList()) {
                // Keys are normalised with keyRemoveSpace, so lookups must use the underscore
                // form, e.g. "Family_name". If two keys normalise to the same string, the later
                // pair wins.
                rowDict.put(keyRemoveSpace(p.getKey()), p.getValue());
            }
            array.add(rowDict);
        }
        return array;
    }

    private byte[] dataFromString(String byteString) {
        // split bytes
        if (byteString.equalsIgnoreCase("")) {
            return new byte[0];
        }
        String[] split = byteString.split(" ");
        byte[] bytes = new byte[split.length];
        int i = 0;
        for(String s : split) {
            if (s.length() == 2) {
                // Each token is two hex digits, high nibble first: "0A FF" gives {10, -1}. Tokens
                // of any other length are skipped, but the array keeps one slot per token.
                bytes[i++] = (byte) ((Character.digit(s.charAt(0), 16) << 4) + Character.digit(s.charAt(1), 16));
            }
        }
        return bytes;
    }

    protected SmartabaseV1.IncomingEvent IncomingFromOutgoingWithUserIdentification(SmartabaseV1.EventExport.OutgoingEvent outgoing,
                                                                                    SmartabaseV1.UserIdentification uid) {
        // Only a positive id is passed on as the existing event id. Any other outgoing event is
        // sent without one, so the server sees it as new. The other fields are copied the same way
        // in both branches.
        if (outgoing.hasId() && outgoing.getId() > 0) {
            return SmartabaseV1.IncomingEvent.newBuilder()
                    .setFormName(outgoing.getFormName())
                    .setStartDate(outgoing.getStartDate())
                    .setStartTime(outgoing.getStartTime())
                    .setFinishDate(outgoing.getFinishDate())
                    .setFinishTime(outgoing.getFinishTime())
                    .setUserId(uid)
                    .setEnteredByUserId(uid.getUserId())
                    .setExistingEventId(outgoing.getId())
                    .addAllRows(outgoing.getRowsList())
                    .build();
        } else {
            return SmartabaseV1.IncomingEvent.newBuilder()
                    .setFormName(outgoing.getFormName())
                    .setStartDate(outgoing.getStartDate())
                    .setStartTime(outgoing.getStartTime())
                    .setFinishDate(outgoing.getFinishDate())
                    .setFinishTime(outgoing.getFinishTime())
                    .setUserId(uid)
                    .setEnteredByUserId(uid.getUserId())
                    .addAllRows(outgoing.getRowsList())
                    .build();
        }
    }

    private boolean isValidEmailWithString(String email) {
        Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher emailMatcher = emailPattern.matcher(email);
        return emailMatcher.matches();
    }

    public static File homePath() {
        if (_Current_site != null) {
            String userStr = parseValdUserNameToSmartSpeedOnlineUserName(_Current_site.getUsername());
            File uPath = new File(_DefaultStoragePath.getAbsolutePath() + "/" + userStr);
            // The folder is created on first use, so callers can write into it directly.
            if (!uPath.exists()) {
                uPath.mkdir();
            }
            return uPath;
        } else {
            return _DefaultStoragePath;
        }
    }

    protected String appVersion() throws Exception {
        PackageInfo packageInfo = null;
        try {
            packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
        } catch (Exception e) {
            BluetoothWrapper.appCenterLog("Throw exception (appVersion) : "+ e.getMessage());
            logData("StorageDrill", "Throw exception (appVersion) : " + e.getMessage());
        }
        return packageInfo.versionName;
    }

    protected String keyRemoveSpace(String key) {
        // The order matters only for the replacements shown, e.g. "Height (cm)" becomes
        // "Height_cm" and "Split 1/2" becomes "Split_1div2". A '-' is dropped, while '+' becomes
        // "plus".
        return key.replaceAll(" ", "_")
                .replaceAll("\\(", "")
                .replaceAll("\\)", "")
                .replaceAll("%", "")
                .replaceAll("\\*", "_")
                .replaceAll("'", "")
                .replaceAll("/", "div")
                .replaceAll("\\+", "plus")
                .replaceAll("-", "");
    }
}
