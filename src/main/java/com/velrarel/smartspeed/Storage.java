package com.velrarel.smartspeed;

import android.app.Activity;

/**
 * This type holds shared constants. Subclasses can see the protected ones without qualifying them,
 * while the private ones are visible only here.
 */
public class Storage extends Activity {
    // log variables
    private static final String LOG_D_TAG = "Storage";

    /**
     * This is protected, unlike the other two tags, so subclasses can log under it.
     */
    protected static final String LOG_P_TAG = "StorageDrill";

    private static final String LOG_SB_TAG = "SmartabaseAPI";


    // function return value, defines the generalised result
    public static final short FR_SUCCEED = 0;

    /**
     * This is public, while most of the other codes are private.
     */
    public static final short FR_SMARTABASE_CUSTOM = 5;

    private static final short FR_INCORRECT_PARAMETER_LENGTH = 1;

    private static final short FR_CUSTOM = 3;

    private static final short FR_SMARTABASE_NOT_CONNECTED = 4;


    /**
     * Codes 6 to 10 belong to the add-player results. They continue the numbering after the
     * general codes and must not reuse any of them.
     */
    public static final short FR_ADDPLAYER_TEAM_NOT_FOUND = 6;

    private static final short FR_ADDPLAYER_DUPLICATE_NAME = 7;

    private static final short FR_ADDPLAYER_DUPLICATE_RFID = 8;

    private static final short FR_ADDPLAYER_PRESET_TEAM_DENIED = 9;

    private static final short FR_ADDPLAYER_SUCCEED_OFFLINE = 10;


    // APP
    protected static final String DEFAULT_SERVER_URL    = "https://server.example/online";
    protected static final String DEFAULT_UP_URL        = "https://upload.example/staging";
    protected static final String DIRECTORY_FACTORY     = "FACTORY";
    protected static final String DIRECTORY_COMMON      = "COMMON";
    protected static final String DIRECTORY_OFFLINE     = "OFFLINE";
    protected static final String DIRECTORY_CURRENT     = "CURRENT";
    protected static final String DIRECTORY_BACKUP      = "BACKUP";
    /**
     * These two directory names start with an underscore, which sets them apart from the plain
     * uppercase names above.
     */
    protected static final String DIRECTORY_ARCHIVEDTEMPPROCESSED = "_ARCHIVEDTEMPPROCESSED";
    public static final String DIRECTORY_TEMP           = "_TEMPORARY";

    // SSPRO
    protected static final String COMMON_USERNAME       = "ssonline.common";

    // EDGE
    protected static final String DIRECTORY_STB         = "STB";
    private static final String DEFAULT_PRESET_TEAM_NAME= "Preset team";


    // STORAGE NAMES
    private static final String CURRENT_AUTHENTICATION   = "Current_Authentication";
    public static final String CURRENT_COMMONUSER        = "Current_CommonUser";
    private static final String CURRENT_VALD_USERID      = "Current_ValdID";
    private static final String CURRENT_STBCOACH         = "Current_StbCoach";
    private static final String CURRENT_LAST_SYNC_EPOCH  = "Current_LastSyncEpoch";
    private static final String CURRENT_STB_LAST_SYNC_EPOCH = "Current_stbLastSyncEpoch";
    private static final String CURRENT_PRESET_TEAM      = "Current_Team";
    public static final String CURRENT_HARDWARELOCK      = "Current_HardwareLock";
    private static final String CURRENT_SAVEDTRACKORDER  = "Current_SavedTrackOrder";
    private static final String CURRENT_USERID           = "Current_UserID";
    protected static final String CURRENT_OPTIONS        = "Current_Options";
    protected static final String CURRENT_OPTIONS_EVENTID= "Current_OptionsEventID";


    // Encrypting
    private static final String PW_ENCRYPT              = "CHANGE_ME_ENCRYPTION_KEY";

    // DRILL IMAGE NAME
    protected static final String DRILLIMAGE_LAYOUT     = "L";
    protected static final String DRILLIMAGE_DEVICEORDER= "T";

    // NET TRANSFER NAME
    protected static final String NETTRANSFER_UPLOAD    = "UL";
    protected static final String NETTRANSFER_DOWNLOAD  = "DL";

    // STORAGE USER
    // PRO
    protected static final String GROUP_NAME_PRO        = "SSPRO group";
    /**
     * Each group or role name sits beside its numeric ID. A name and its ID describe the same
     * group or role, so change them as a pair.
     */
    protected static final int    GROUP_ID_PRO          = 1546;
    protected static final String ROLE_NAME_PRO         = "SSPRO client";
    protected static final int    ROLE_ID_PRO           = 538;
    // PRO STAFF
    protected static final String GROUP_NAME_PRO_STAFF  = "SSPRO group for Fusion staff";
    protected static final int    GROUP_ID_PRO_STAFF    = 1556;
    protected static final String ROLE_NAME_PRO_STAFF   = "SSPRO client for Fusion staff";
    protected static final int    ROLE_ID_PRO_STAFF     = 559;
    // PT
    protected static final String GROUP_NAME_PT         = "SSPT group";
    protected static final int GROUP_ID_PT              = 1543;
    protected static final String ROLE_NAME_PT          = "SSPT client";
    protected static final int ROLE_ID_PT               = 535;

    // FIRMWARE
    protected static final String DIRECTORY_FIRMWARE    = "Firmware";

    // SMARTABASE
    private static final int STB_RETRIES                = 1;
    private static final int SSONLINE_RETRIES           = 3;

    // STB FORM NAMES
    private static final String STB_FORM_REGISTRATION   = "Registration";
    public static final String STB_FORM_TEAM            = "Teams";
    public static final String STB_FORM_SESSIONPRO_JUMPINGTEST = "Jumping test";
    /**
     * This full name has the form of a gate count followed by the STB_FORM_SESSIONPRO_ONEWAY
     * suffix: "2" + "-gate one-way" gives "2-gate one-way". Keep the two in step if either
     * changes.
     */
    protected static final String STB_FORM_SESSION_ONEWAY_2 = "2-gate one-way";
    /**
     * Values here that start with "-gate" or "-point" have no count in front. A count must be put
     * before them to make a full name, as the "2-gate one-way" constant above shows.
     */
    protected static final String STB_FORM_SESSIONPRO_FREE = "-gate free";
    protected static final String STB_FORM_SESSIONPRO_GATECUT = "-gate cut";
    protected static final String STB_FORM_DRILLSUB_JUMPINGTAPPING   = "Drill - Jumping";
    protected static final String STB_FORM_SESSIONPRO_LAPTIMING = "-gate lap timing";
    protected static final String STB_FORM_SESSIONPRO_ONEWAY        = "-gate one-way";
    protected static final String STB_FORM_SESSIONPRO_SERPENTINE    = "-gate serpentine";
    protected static final String STB_FORM_SESSIONPRO_GATEINTERVALPROTOCOL = "-gate interval protocol";
    protected static final String STB_FORM_SESSIONPRO_INTERVALSHUTTLE = "-gate interval shuttle";
    protected static final String STB_FORM_SESSIONPRO_POINTGRID = "-point grid";
    protected static final String STB_FORM_SESSIONPRO_REACTIVEPROAGILITY = "Reactive pro agility drill";
    /**
     * This value is a prefix of STB_FORM_SESSIONPRO_REACTIVEPROAGILITY. A startsWith or contains
     * test on this one also accepts the longer name.
     */
    protected static final String STB_FORM_SESSIONPRO_REACTIVEPROAGILITY2 = "Reactive pro agility";
    protected static final String STB_FORM_SESSIONPRO_PROAGILITY = "Pro agility drill";
    protected static final String STB_FORM_SESSIONPRO_TRAFFICLIGHT      = "-gate traffic light sprint";
    protected static final String STB_FORM_SESSIONPRO_REACTIVESHUTTLE   = "Reactive shuttle";
    protected static final String STB_FORM_SESSIONPRO_REACTIVESHUTTLEINTERVAL   = "Reactive shuttle interval";
    protected static final String STB_FORM_SESSIONPRO_CUT0123           = "0-1-2-3 traffic light start";
    protected static final String STB_FORM_SESSIONPRO_CUT0121           = "0-1-2-1 traffic light start";
    protected static final String STB_FORM_SESSIONPRO_CUT013            = "0-1-3 traffic light start";
    protected static final String STB_FORM_SESSIONPRO_REACTIONTIMECUT  = "Reaction time cut" ;
    protected static final String STB_FORM_SESSIONPRO_CUT112            = "1-1-2 auto start";
    protected static final String STB_FORM_SESSIONPRO_FVP_SPRINT        = "FVP Sprint";
    protected static final String STB_FORM_SESSIONPRO_TIMEDPACING       = "-gate timed pacing";
    protected static final String STB_FORM_SESSIONPRO_INTERVALSPROTOCOL_FIXED_DURATION = "Intervals protocol (Fixed duration)";
    protected static final String STB_FORM_SESSIONPRO_INTERVALSPROTOCOL_FIXED_RECOVERY = "Intervals protocol (Fixed recovery)";
    protected static final String STB_FORM_SESSIONPRO_LAPINTERVAL_FIXED_DURATION       = "Lap interval drill (Fixed duration)";
    protected static final String STB_FORM_SESSIONPRO_LAPINTERVAL_FIXED_RECOVERY       = "Lap interval drill (Fixed recovery)";
    protected static final String STB_FORM_SESSIONPRO_REACTIVEMATSTART  = "-gate reactive/mat start";
    protected static final String STB_FORM_SESSION_DATAENTRY        = "Data entry";
    protected static final String STB_FORM_MYCOMBINES               = "My combines";
    /**
     * The _NS values are space-free forms kept beside the display names, e.g. "My combines" and
     * "Combines". They are not derived by a fixed rule, so set each one by hand.
     */
    protected static final String STB_FORM_MYCOMBINES_NS            = "Combines";
    protected static final String STB_FORM_MYDATAENTRIES_NS         = "DataEntries";
    protected static final String STB_FORM_MYDATAENTRIES            = "My data entries";
    protected static final String STB_FORM_PACINGTAPES              = "My pacing tapes";
    protected static final String STB_FORM_PACINGTAPES_NS           = "PacingTapes";
    public static final String STB_FORM_ID_OVERRIDE                 = "form_id_override";
    protected static final String STB_FORM_PROTOCOLOPTIONSLOG       = "Protocol Options Log";
    protected static final String STB_FORM_PROTOCOLOPTIONSLOG_NS    = "ProtocolOptionsLog";
    private static final String STB_FORM_TEAM_ATHLETEDETAILS        = "Smartspeed App Team Template";
    protected static final String STB_FORM_USAGELOG                 = "Usage Log";
    protected static final String STB_FORM_USAGELOG_NS              = "UsageLog";
    protected static final String STB_FORM_OPTIONS                  = "Options";
    protected static final String STB_FORM_DRILL_BASE               = "Drills";
    protected static final String STB_FORM_DRILLBASEPROTOCOL         = "Drill - Base protocols";
    protected static final String STB_FORM_SESSIONS                 = "Sessions";
    protected static final String STB_FORM_DRILL_SUB                = "DrillSubs";
    protected static final String STB_FORM_DRILLSUB_CUT             = "Drill - Cut";
    protected static final String STB_FORM_DRILLSUB_FREE            = "Drill - Free Timing";
    protected static final String STB_FORM_DRILLSUB_LAPTIMING       = "Drill - Lap Timing";
    protected static final String STB_FORM_DRILLSUB_ONEWAY          = "Drill - One Way Timing";
    protected static final String STB_FORM_DRILLSUB_SERPENTINE      = "Drill - Serpentine";
    protected static final String STB_FORM_DRILLSUB_TRAFFICLIGHTSPRINT   = "Drill - Traffic Light Sprint";
    protected static final String STB_FORM_DRILLSUB_CUT_PREDEFINED  = "Drill - Cut (Predefined)";
    protected static final String STB_FORM_DRILLSUB_INTERVALSHUTTLE = "Drill - Interval Shuttle";
    protected static final String STB_FORM_DRILLSUB_FVP             = "Drill - Force Velocity Profiling";
    protected static final String STB_FORM_DRILLSUB_INTERVALPROTOCOL= "Drill - Interval Protocol";
    protected static final String STB_FORM_DRILLSUB_PROAGILITY      = "Drill - Pro Agility";
    protected static final String STB_FORM_DRILLSUB_PACING          = "Drill - Pacing";
    protected static final String STB_FORM_DRILLSUB_GRID            = "Drill - Grid";
    protected static final String STB_FORM_COMBINES_STATIONS     = "Stations";
    protected static final String STB_FORM_COMBINES_NAME         = "Name";
    protected static final String STB_FORM_COMBINES_TEAM         = "Team";
    protected static final String STB_FORM_COMBINES_CODE         = "Combine code";
    protected static final String STB_FORM_BATTERYTEST      = "Battery test";
    protected static final String STB_FORM_DATAENTRIES_ENTIRES   = "Entries";
    protected static final String STB_FORM_DATAENTRIES_ENTRYVALIDATION = "Entry validation";
    /**
     * Each _KEY value is its display name with spaces replaced by underscores, e.g. "Entry
     * validation" becomes "Entry_validation". Change both together.
     */
    protected static final String STB_FORM_DATAENTRIES_ENTRYVALIDATION_KEY = "Entry_validation";
    protected static final String STB_FORM_DATAENTRIES_MINVALUE  = "Minimum value";
    protected static final String STB_FORM_DATAENTRIES_MINVALUE_KEY    = "Minimum_value";
    protected static final String STB_FORM_DATAENTRIES_MAXVALUE  = "Maximum value";
    protected static final String STB_FORM_DATAENTRIES_MAXVALUE_KEY    = "Maximum_value";


    // STB FILED NAMES
    protected static final String STB_DRILLBASE_STBFIELDS          = "Smartabase fields";
    protected static final String STB_DRILLBASE_SSONLINEFIELDS     = "Smartspeed Online fields";
    /**
     * The "*"-prefixed names are separate fields from their plain forms. "*Device order" and
     * "Device order" must stay distinct.
     */
    protected static final String STB_DRILLBASE_DEVICEORDERCUSTOM  = "*Device order";
    /**
     * This and STB_DRILLBASE_DEVICEORDER hold the same text. They are still separate constants, so
     * editing one does not change the other.
     */
    protected static final String STB_DRILLBASE_DEVICEORDER_KEY    = "Device order";
    protected static final String STB_DRILLBASE_DEVICEORDER        = "Device order";
    protected static final String STB_DRILLBASE_LAYOUTCUSTOM       = "*Layout";
    protected static final String STB_DRILLBASE_LAYOUT             = "Layout";
    protected static final String STB_DRILLBASE_SCRIPT             = "*Script";
    protected static final String STB_DRILLBASE_DEVICE             = "Device";
    protected static final String STB_DRILLBASE_DRILLTYPE          = "Drill type" ;
    protected static final String STB_DRILLBASE_STBPAGENAME        = "Smartabase Event Page Name";
    protected static final String STB_EVENT_ID                     = "id";
    private static final String STB_EVENT_USERID                   = "userId";
    private static final String STB_EVENT_ENTERBYUSERID            = "enteredByUserId";
    protected static final String STB_EVENT_FORMNAME               = "formName";
    protected static final String STB_EVENT_STARTDATE              = "startDate";
    protected static final String STB_EVENT_STARTTIME              = "startTime";
    private static final String STB_EVENT_FINISHDATE               = "finishDate";
    private static final String STB_EVENT_FINISHTIME               = "finishTime";
    protected static final String STB_ATHLETEDETAILS_RFID          = "RFID";
    protected static final String STB_ATHLETEDETAILS_WEIGHT        = "Weight";
    protected static final String STB_ATHLETEDETAILS_HEIGHT        = "Height";
    protected static final String STB_DRILLBASE_UO_SERPENTINE_CHOICESCOUNT = "Choices Count";
    private static final String STB_REGISTRATION_DISPLAYNAME       = "Display name";
    private static final String STB_REGISTRATION_EMAIL             = "Email";
    private static final String STB_REGISTRATION_ACTIVATED         = "Activated";
    protected static final String STB_OPTIONS_OSVERSION            = "Operating system version";
    protected static final String STB_OPTIONS_MODEL                = "Device model";
    protected static final String STB_OPTIONS_SWVERSION            = "Software version";
    /**
     * This follows the same underscore rule: "Software version" becomes "Software_version".
     */
    protected static final String STB_OPTIONS_SWVERSION_KEY        = "Software_version";
    protected static final String STB_OPTIONS_PLATFORM             = "Platform";
    protected static final String STB_OPTIONS_SYNCSESSION          = "Sychronise active session";
    protected static final String STB_OPTIONS_TIMEFORMAT           = "Time format";
    protected static final String STB_OPTIONS_DATEFORMAT           = "Date format";
    protected static final String STB_OPTIONS_UNITS                = "Units";
    protected static final String STB_OPTIONS_LEDBRIGHTNESS        = "LED brightness";
    protected static final String STB_OPTIONS_BREAKALGORITHM       = "Break algorithm";
    protected static final String STB_OPTIONS_ENDSEQUENCEFLASH     = "End sequence flash";
    protected static final String STB_OPTIONS_PULSEMODE            = "Pulse mode";
    protected static final String STB_OPTIONS_PULSEDURATION        = "Pulse duration";
    protected static final String STB_OPTIONS_CHECKUPDATE          = "Check update";
    protected static final String STB_OPTIONS_LANGUAGE             = "Language";
    protected static final String STB_OPTIONS_LINKSTB              = "Link Smartabase";
    protected static final String STB_OPTIONS_CONTROLLER           = "Controller";



    protected static final String STB_SESSION_GATEINDEX            = "Gate index";
    protected static final String STB_SESSION_FAMILYNAME           = "Family name";
    protected static final String STB_SESSION_DISTANCEUNIT         = "Distance unit";
    /**
     * The trailing space is part of the value. Any name built by appending to it keeps that space.
     */
    protected static final String STB_SESSION_DISTANCE             = "Distance ";
    protected static final String STB_SESSION_ENTRYVALUE           = "Entry value";
    protected static final String STB_SESSION_ENTRY                = "Entry";
    protected static final String STB_SESSION_ENTRYTYPE            = "Entry type";
    protected static final String STB_SESSION_BATTERY              = "Battery";
    protected static final String STB_SESSION_FIRMWARE             = "Firmware";
    protected static final String STB_SESSION_CONTROLLER           = "Controller";
    private static final String STB_SESSIONPRO_SPLITTYPE           = "Split type";
    /**
     * The trailing space is part of the value. Removing it would make this equal to
     * STB_SESSION_CUMULATIVE_NS, so the two names would no longer be told apart.
     */
    protected static final String STB_SESSION_CUMULATIVE           = "Cumulative ";
    /**
     * The trailing space is part of the value, as it is in STB_SESSION_CUMULATIVE and
     * STB_SESSION_DISTANCE.
     */
    protected static final String STB_SESSION_CUMULATIVEAPP        = "CumulativeFromApp ";
    /**
     * This is the same word as STB_SESSION_CUMULATIVE without the trailing space.
     */
    protected static final String STB_SESSION_CUMULATIVE_NS        = "Cumulative";
    protected static final String STB_SESSION_BATTERYDATE          = "Battery date";
    protected static final String STB_SESSION_DRILLSESSIONCODE     = "Drill session code";
    protected static final String STB_BATTERYTEST_TESTINDEX        = "Test index";
    protected static final String STB_BATTERYTEST_TESTTIME         = "Test time";
    protected static final String STB_BATTERYTEST_TESTFEEDBACK     = "Test feedback";
    protected static final String STB_BATTERYTEST_CSV              = "CSV";
    protected static final String STB_BATTERYTEST_CLOCKCSV         = "Clock CSV";
    protected static final String STB_BATTERYTEST_SHOWTIMESERIESDATA = "Show time series data";

    // STB FILED SPECIFIC
    protected static final String STB_SESSIONPRO_JUMP_MASSUNIT     = "Mass unit";
    protected static final String STB_SESSIONPRO_JUMP_PI           = "Pi";
    protected static final String STB_SESSIONPRO_JUMP_GRAVITY      = "Gravity";
    protected static final String STB_SESSIONPRO_JUMP_HEIGHTUNIT   = "Height unit";
    protected static final String STB_SESSIONPRO_FVP_SHOWRAW       = "Show raw results";
    protected static final String STB_SESSIONPRO_FVP_SHOWFVP       = "Show FVP results";


    // STB SPECIFIC
    protected static final String STB_SELECT_YES                   = "Yes";
    protected static final String STB_SELECT_NO                    = "No";
    protected static final String STB_SELECT_ACTIVE                = "Active";
    protected static final String STB_SELECT_DISABLED              = "Disabled";
    protected static final String STB_SELECT_ON                    = "On";
    private static final String STB_SELECT_OFF                     = "Off";
    /**
     * As date pattern letters, uppercase MM is the month, while lowercase mm would mean minutes.
     * Only the field order differs between these three patterns.
     */
    private static final String STB_SELECT_DATE_BIG_ENDIAN         = "yyyy/MM/dd";
    protected static final String STB_SELECT_DATE_LITTLE_ENDIAN    = "dd/MM/yyyy";
    private static final String STB_SELECT_DATE_MIDDLE_ENDIAN      = "MM/dd/yyyy";
    protected static final String STB_SELECT_TIME_24HOUR           = "24-hour";
    private static final String STB_SELECT_TIME_12HOUR             = "12-hour";
    protected static final String STB_SELECT_METRIC                = "Metric";
    protected static final String STB_SELECT_IMPERIAL              = "Imperial";
    protected static final String STB_SELECT_STANDARD              = "Standard";
    protected static final String STB_SELECT_FAST                  = "Fast";
    protected static final String STB_SELECT_NOPULSE               = "No pulse";
    protected static final String STB_SELECT_EVERY5MIN             = "Every 5 minutes";
    protected static final String STB_SELECT_EVERY15MIN            = "Every 15 minutes";
    /**
     * This has the same text as STB_SELECT_STANDARD but is a separate constant. Changing one
     * leaves the other as it is.
     */
    protected static final String STB_SELECT_START_STANDARD        = "Standard";
    protected static final String STB_SELECT_LANG_EN               = "English";
    protected static final String STB_SELECT_MILES_PER_H           = "miles/hour";
    protected static final String STB_SELECT_KM_PER_H              = "kilometer/hour";
    protected static final String STB_SELECT_KILOGRAM              = "Kilogram";
    protected static final String STB_SELECT_METRE                 = "Metre";
    protected static final String STB_SELECT_CENTIMETRE            = "Centimetre";


    /**
     * This and STB_SELECT_DRILLTYPE_ONEWAY are public, while the other drill types are protected.
     */
    public static final String STB_SELECT_DRILLTYPE_FREE           = "Free";
    protected static final String STB_SELECT_DRILLTYPE_CUT         = "Cut";
    protected static final String STB_SELECT_DRILLTYPE_LAP_TIMING  = "Lap timing";
    public static final String STB_SELECT_DRILLTYPE_ONEWAY         = "One-way";
    protected static final String STB_SELECT_DRILLTYPE_SERPENTINE  = "Serpentine";
    protected static final String STB_SELECT_DRILLTYPE_INTERVALPROTOCOL  = "Intervals protocol";
    protected static final String STB_SELECT_DRILLTYPE_TRAFFICLIGHTSPRINT = "Traffic light sprint";
    protected static final String STB_SELECT_DRILLTYPE_INTERVAL_SHUTTLE  = "Interval shuttle";
    protected static final String STB_SELECT_DRILLTYPE_FVP_RUN  = "FVP.run";
    protected static final String STB_SELECT_DRILLTYPE_TIMED_PACING = "Timed pacing";
    protected static final String STB_SELECT_DRILLTYPE_GRID = "Grid";
    protected static final String STB_SELECT_DRILLTYPE_REACTIVEMATSTART = "Reactive/mat start";

    // STB COMMAND
    protected static final String STB_CMD_USERAUTHENTICATION       = "/api/v1/userauthentication";
    protected static final String STB_CMD_EDITUSER                = "/api/v1/edituser";
    protected static final String STB_CMD_ADDUSER                 = "/api/v1/adduser";
    protected static final String STB_CMD_ADDUSERGROUPSANDROLES   = "/api/v1/addusergroupsandroles";
    protected static final String STB_CMD_RESETUSERGROUPSANDROLES = "/api/v1/resetusergroupsandroles";
    protected static final String STB_CMD_SYNCHRONISE              = "api/v1/synchronise";
    protected static final String STB_CMD_GROUPMEMBERS             = "api/v1/groupmembers";
    protected static final String STB_CMD_EVENTSIMPORT             = "/api/v1/eventsimport";
    protected static final String STB_CMD_EVENTSEARCH              = "/api/v1/eventsearch";
    protected static final String STB_CMD_EVENTIMPORT              = "/api/v1/eventimport";
    protected static final String STB_CMD_EVENTEDIT                = "/api/v1/eventeditor";
    protected static final String STB_CMD_USERSEARCH               = "/api/v1/usersearch";


    // SSONLINE OPERATION COMMAND
    protected static final int LOGIN_SUCCEED                 = 0;
    protected static final int LOGIN_INVALID_INTERNET        = 1;
    protected static final int LOGIN_WRONG_PASSWORD          = 3;
    protected static final int LOGIN_CUSTOM                  = 4;
    protected static final int LOGIN_USERNAME_ALREADY_REGISTERED    = 5;
    protected static final int LOGIN_ALREADY_LOGIN           = 6;
    /**
     * This is public, while the other login codes are protected.
     */
    public static final int LOGIN_OFFLINE_LOGIN              = 7;


}
