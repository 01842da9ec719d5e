package com.velrarel.smartspeed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import com.smartabase.api.v1.SmartabaseV1;
import com.smartabase.api.v1.SmartabaseV1.AddUserRequest;
import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.DataRow.Pair;
import com.smartabase.api.v1.SmartabaseV1.EventExport;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.smartabase.api.v1.SmartabaseV1.EventSearch;
import com.smartabase.api.v1.SmartabaseV1.GroupsAndRoles;
import com.smartabase.api.v1.SmartabaseV1.IncomingEvent;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;
import com.smartabase.api.v1.SmartabaseV1.UserSearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.bluetooth.BluetoothWrapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This type holds shared constants. Subclasses can see the protected ones without qualifying them,
 * while the private ones are visible only here.
 *
 * Activity that reads and writes event files under homePath(), merges them with events fetched
 * online, runs the periodic sync and merge timers, and builds user identifications from email
 * addresses.
 *
 * Merges session results kept in the _TEMPORARY folder under the home path. Files there are named
 * <sessionIndex>_SESSION for the session event and <sessionIndex>_<letter><n> for numbered parts:
 * U, V, H, P, D and S.
 *
 * Reads a session's pieces from homePath()/_TEMPORARY and writes logs under
 * "<CURRENT|OFFLINE>_<type>" directories. Session files are named "<index>_SESSION",
 * "<index>_H<n>", "_S<n>", "_A<n>" and "_L<n>".
 *
 * Keeps per-session state for drills and reads and writes options, session and result rows as
 * protobuf events under homePath(), in CURRENT_ folders when a site is set and OFFLINE_ folders
 * otherwise.
 *
 * Team, session and option data are kept as Smartabase OutgoingEvent files under homePath();
 * _Current_site must be set before addPlayer runs, because its user id is written into the rebuilt
 * team event.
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

    /**
     * Static, so the login is shared by every instance.
     */
    static String _Current_password;
    /**
     * Static, so all instances share it. Null selects the OFFLINE folders and keeps both timers
     * off.
     *
     * Shared by all instances. When null, events go to the OFFLINE folder and merged events get
     * user id -1.
     *
     * A non-null site selects the CURRENT directories; null selects OFFLINE.
     *
     * Null means no signed-in site; callers then use the OFFLINE directories and user id -1.
     *
     * Static fields, so every Storage instance shares the site and default storage path.
     */
	/// Internal data structures required by class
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

    protected SmartabaseV1.NameId rolePro = SmartabaseV1.NameId.newBuilder().setId(ROLE_ID_PRO).setName(ROLE_NAME_PRO).build();
    protected SmartabaseV1.NameId rolePT = SmartabaseV1.NameId.newBuilder().setId(ROLE_ID_PT).setName(ROLE_NAME_PT).build();


    protected SmartabaseV1.NameId groupPro = SmartabaseV1.NameId.newBuilder().setId(GROUP_ID_PRO).setName(GROUP_NAME_PRO).build();
    protected SmartabaseV1.NameId groupPT = SmartabaseV1.NameId.newBuilder().setId(GROUP_ID_PT).setName(GROUP_NAME_PT).build();

    ////// info
    protected File _FactoryPath;
    protected File _FirmwarePath;
    /**
     * Epoch milliseconds of the last sync, loaded by getLastSyncDate.
     */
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
    // counter used to tag partial merge runs in the log
    protected AtomicInteger partialMergeIndexInc;
    /* ---------Multithread related ---------*/
    private final AtomicBoolean _isBusyWithSync;
    private final AtomicBoolean _onlineSyncPermitted;
    /**
     * Guards mergeAndUploadWithSessionIndex so one partial merge runs at a time. Calls made while
     * it is set return without queuing.
     */
    private final AtomicBoolean _isBusyWithPartialMerge;
    // flag to indicate whether synchronize and merge task is busy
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
    /**
     * Its toString() is used as the session index, so it must hold a value before
     * updateProtocolOptionsLogWithProtocolOptions runs.
     */
    protected AtomicReference _Current_sessionIndex;
    /**
     * Holds seconds; the merge timer multiplies it by 1000.
     */
    protected AtomicInteger _Current_syncSessionDuration;
    protected int _Current_inSessionBattRowCount;
    protected int _Current_inSessionClockRowCount;
    // for battery test rows
    protected AtomicInteger _Current_batteryRowIndex;
    // for stb clock sync rows
    protected AtomicInteger _Current_clockRowIndex;
    protected AtomicInteger _Current_batteryTestFeedbackIndex;
    /**
     * Holds the UUID string of the current battery test; file names for all parts of a test start
     * with it.
     */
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
        SimpleDateFormat dateformatStorageYYYYMMDDHH = new SimpleDateFormat("yyyyMMddHH");
        return "BACKUP" + dateformatStorageYYYYMMDDHH.format(backupDate);
    }

    protected String netTransferFromDateWithType(Date date, String type) {
        SimpleDateFormat dateformatStorageYYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");
        // The result ends with '_'. Parsed by netTransferFromString, the stamp is field 0 and the
        // type field 1.
        return dateformatStorageYYYYMMDDHHMMSS.format(date) + "_" + type + "_";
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
        SimpleDateFormat dateformatStorageYYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");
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
        if (split.length > 0) { if(split[0].length() > 0) date = dateformatStorageYYYYMMDDHHMMSS.parse(split[0]); }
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
        return SmartabaseV1.DataRow.newBuilder().setRow(row).addAllPairs(pairs).build();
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
            // Clean up
            stream.close();
            // Skip empty files
            if (uploadFileSize == 0) {
                continue;
            }
            // change owner to current
            SmartabaseV1.UserIdentification user = SmartabaseV1.UserIdentification.newBuilder().
                    setUserId(_Current_site.getUserId()).
                    build();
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
            switch (type) {
                case 0:
                    dataInterfaceProvider.getDataInterface(). SendUsageLog(event, onSuccessRunnable);
                    break;
                case 1:
                    dataInterfaceProvider.getDataInterface(). SendProtocolOptionsLog(event, onSuccessRunnable);
                    break;
                case 2:
                    dataInterfaceProvider.getDataInterface(). SendBatteryTest(event, onSuccessRunnable);
                    break;
                case 3:
                    dataInterfaceProvider.getDataInterface(). SendCombines(event, onSuccessRunnable);
                    break;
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
            short ret = LOGIN_SUCCEED;
            if (!_Current_site.getUsername().equalsIgnoreCase(usernameWithEmail(userName)))
            {
                ret = LOGIN_ALREADY_LOGIN;
            }
            return  new UserLoginReturn(ret, _Current_site);
        }

        // Do Login ----------------------------------|

        Map<String, String> dict = new HashMap<>();
        dict.put("email", userName);
        BluetoothWrapper.uiUpdate("47", dict);
        String userNameStr = usernameWithEmail(userName);
        SmartabaseV1.UserAuthentication userAuth = SmartabaseV1.UserAuthentication.newBuilder().setUsername(userNameStr).setPassword(rawPw).build();

        SmartabaseAPIReturn avr = dataInterfaceProvider.getDataInterface().RunCommandWithAuthentication("https://service.example/online", usernameWithEmail(userName),rawPw,
                "/api/v1/userauthentication" ,userAuth.toByteArray());

        if (avr.getOutput() != null &&avr.getOutput().length >  0) {
            // Check if we return a web page
            String ret = getTitleFromData(avr.getOutput());
            if (ret!= null && ret.length() > 0) {
                if (ret.equalsIgnoreCase("Not Authorised")) {
                    clearStoredAuthentication();
                    _Current_site = null;
                    return new UserLoginReturn((short) LOGIN_WRONG_PASSWORD, "");
                }
                _Current_site = null;
                return new UserLoginReturn((short) LOGIN_CUSTOM, "");

            }
            SmartabaseV1.UserIdentification ui = SmartabaseV1.UserIdentification.parseFrom(avr.getOutput());
            if (!ui.hasUserId()) {
                // Server returns a bad item
                _Current_site = null;
                return new UserLoginReturn((short) LOGIN_WRONG_PASSWORD,"");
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
                deleteFileOrChildren(uIDCurrentPath);
            }
            return new UserLoginReturn( (short) LOGIN_SUCCEED, ui);
        }

        // No server response: fall back to a cached identification -----|

        String cachedUserJson = Tools.keyStoreGetUnencrypted("Current_UserID");
        if (cachedUserJson != null && cachedUserJson.length() > 0){
            _Current_site = userIdentificationFromJson(cachedUserJson.getBytes(StandardCharsets.UTF_8));
            _Current_password = rawPw;
            _loginInOfflineMode = true;
            return new UserLoginReturn((short) LOGIN_OFFLINE_LOGIN, _Current_site);
        }

        File uIDCurrentPath = new File(_DefaultStoragePath + "/" + "Current_UserID");
        if (uIDCurrentPath.exists()) {
            byte[] byteBuffer = new byte[(int) uIDCurrentPath.length()];
            FileInputStream stream = new FileInputStream(uIDCurrentPath);
            stream.read(byteBuffer);
            stream.close();
            _Current_site = SmartabaseV1.UserIdentification.parseFrom(byteBuffer);
            _Current_password = rawPw;
            _loginInOfflineMode = true;
            return new UserLoginReturn((short) LOGIN_OFFLINE_LOGIN, _Current_site);

        }

        _Current_site = null;
        return new UserLoginReturn((short) LOGIN_INVALID_INTERNET,"");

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
                    byte[] syncTimeBytes = new byte[(int) syncTimeFile.length()];
                    FileInputStream syncTimeStream = new FileInputStream(syncTimeFile);
                    syncTimeStream.read(syncTimeBytes);
                    syncTimeStream.close();
                    _lastSyncTime = Long.parseLong(new String(syncTimeBytes));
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
            // As in the sync timer task, a positive server time becomes the last sync time.
            if (ret > 0) {
                _lastSyncTime = ret;
            }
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


    private class MergeResultTimerTask extends TimerTask {

        public void mergeSessionResults() throws Exception {
            mergeAndUploadWithSessionIndex(_Current_sessionIndex.get().toString(), true);
        }

        /**
         * Exceptions are caught here because an exception escaping a TimerTask ends the Timer's
         * thread and stops all later merges. On failure the partial-merge busy flag is also
         * cleared.
         */
        @Override
        public void run() {
            try {
                mergeSessionResults();

            } catch (Exception e) {
                logData("StorageDrill", String.format(Locale.US, "mauss exception: %s", e.getMessage()));
                _isBusyWithPartialMerge.set(false);
            }
        }
    }


    /**
     * Pairs each local event file that has an online event with the same id with a merged
     * IncomingEvent for upload. Only local rows flagged NewlyAdded=1 are added to the online rows,
     * and only when no named online row has the same given and family name.
     */
    private List<AbstractMap.SimpleEntry<SmartabaseV1.IncomingEvent, File>>
    mergeFetchedAndLocalEvents(SmartabaseV1.EventExport webData, List<File> fileNames) throws Exception {

        List<AbstractMap.SimpleEntry<SmartabaseV1.IncomingEvent, File>> output = new ArrayList<>();

        for (File file : fileNames) {

            FileInputStream fis = null;
            byte[] buf = new byte[(int) file.length()];
            fis = new FileInputStream(file.getAbsolutePath());
            fis.read(buf);
            fis.close();

            SmartabaseV1.EventExport.OutgoingEvent localEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(buf);
            SmartabaseV1.EventExport.OutgoingEvent onlineEvent = null;

            // The loop does not break, so when several online events share the id, the last one
            // wins.
            for (SmartabaseV1.EventExport.OutgoingEvent webEvent : webData.getEventsList()) {

                if (webEvent.getId() == localEvent.getId()) {

                    onlineEvent = webEvent;
                }
            }

            // Local files with no online event of the same id are left out of the result.
            if (onlineEvent != null) {

                List<SmartabaseV1.DataRow> rows = new ArrayList<>(onlineEvent.getRowsList());

                for (SmartabaseV1.DataRow localRow : localEvent.getRowsList()) {

                    // Local rows without the flag are ignored, and the online data is kept as is.
                    String newlyAdded = getValueWithDataRowWithKey(localRow, "NewlyAdded");

                    if (newlyAdded != null && newlyAdded.equalsIgnoreCase("1")) {

                        String localFirstName = getValueWithDataRowWithKey(localRow, "Given name");
                        String localLastName = getValueWithDataRowWithKey(localRow, "Family name");

                        // The first online row without a name is reused for the new athlete
                        int targetRow = 0;
                        boolean foundSame = false;
                        boolean foundRFIDSame = false;

                        for (SmartabaseV1.DataRow onlineRow : rows) {

                            String onlineFirstName = getValueWithDataRowWithKey(onlineRow, "Given name");
                            String onlineLastName = getValueWithDataRowWithKey(onlineRow, "Family name");

                            // A row counts as named when either its given name or its family name
                            // is non-empty.
                            if (onlineFirstName != null && onlineFirstName.length() > 0 ||
                                    onlineLastName != null && onlineLastName.length() > 0) {

                                if (localFirstName.equalsIgnoreCase(onlineFirstName) &&
                                        localLastName.equalsIgnoreCase(onlineLastName)) {

                                    foundSame = true;
                                    break;
                                }

                                // A new athlete whose non-empty RFID already belongs to a named
                                // online row keeps the name but gets an empty RFID below, so one
                                // tag never ends up on two athletes.
                                String onlineRFID = getValueWithDataRowWithKey(onlineRow, "RFID");
                                String localRFID = getValueWithDataRowWithKey(localRow, "RFID");

                                if (onlineRFID != null && localRFID != null) {
                                    if (onlineRFID.length() > 0 && localRFID.length() > 0 &&
                                            onlineRFID.equalsIgnoreCase(localRFID)) {

                                        foundRFIDSame = true;
                                    }
                                }
                            } else {

                                // Only the first unnamed online row is taken as the target. A
                                // blank row numbered 0 is never picked, because 0 means "none
                                // found".
                                if (targetRow <= 0) {
                                    targetRow = onlineRow.getRow();
                                }
                            }
                        }

                        // When there is no blank online row, the value rows.size() marks an append
                        // rather than a replacement.
                        if (targetRow <= 0) {

                            targetRow = rows.size();
                        }

                        if (!foundSame) {

                            String localRFID = getValueWithDataRowWithKey(localRow, "RFID");
                            if (localRFID == null || foundRFIDSame) {

                                localRFID = "";
                            }

                            // Mass, DOB and Sex are passed through even when absent, while Height
                            // defaults to an empty string.
                            String localMass = getValueWithDataRowWithKey(localRow, "Mass");
                            String localHeight = getValueWithDataRowWithKey(localRow, "Height");
                            if (localHeight == null) {

                                localHeight = "";
                            }

                            String localDOB = getValueWithDataRowWithKey(localRow, "DOB");
                            String localSex = getValueWithDataRowWithKey(localRow, "Sex");


                            // The new row carries only these nine keys, so the NewlyAdded flag is
                            // not sent online.
                            Map<String, String> dictionary = new HashMap<>();
                            dictionary.put("Given name", getValueWithDataRowWithKey(localRow, "Given name"));
                            dictionary.put("Family name", getValueWithDataRowWithKey(localRow, "Family name"));
                            dictionary.put("Athlete id", getValueWithDataRowWithKey(localRow, "Athlete id"));
                            dictionary.put("RFID", localRFID);
                            dictionary.put("Player status", getValueWithDataRowWithKey(localRow, "Player status"));
                            dictionary.put("Mass", localMass);
                            dictionary.put("Height", localHeight);

                            dictionary.put("DOB", localDOB);
                            dictionary.put("Sex", localSex);

                            SmartabaseV1.DataRow newDataRow = dataRowWithRowIndexWithMap(targetRow, dictionary);

                            // Otherwise the element at position targetRow is replaced, so the list
                            // length stays the same.
                            if (targetRow == rows.size()) {

                                rows.add(newDataRow);

                            } else {

                                rows.remove(targetRow);
                                rows.add(targetRow, newDataRow);
                            }
                        }
                    }
                }

                // Unit pairs are added to the first row only, defaulting to Kilogram and
                // Centimetre when missing. Values that are already present are kept.
                SmartabaseV1.DataRow first = rows.get(0);
                List<SmartabaseV1.DataRow.Pair> pair = new ArrayList<>(first.getPairsList());

                String mass_unit = getValueWithDataRowWithKey(first, "Mass unit");
                if (mass_unit == null) {

                    pair.add(SmartabaseV1.DataRow.Pair.newBuilder()
                            .setKey("Mass unit")
                            .setValue("Kilogram")
                            .build()
                    );
                }

                String height_unit = getValueWithDataRowWithKey(first, "Height unit");
                if (height_unit == null) {

                    pair.add(SmartabaseV1.DataRow.Pair.newBuilder()
                            .setKey("Height unit")
                            .setValue("Centimetre")
                            .build()
                    );
                }

                // Protobuf messages are immutable, so the first row is rebuilt with its row number
                // and the extended pairs, then swapped in.
                SmartabaseV1.DataRow newFirst = SmartabaseV1.DataRow.newBuilder()
                        .setRow(first.getRow())
                        .addAllPairs(pair)
                        .build();

                rows.remove(0);
                rows.add(0, newFirst);

                // The header is copied from the online event (finish date and time are not) and
                // converted using the current site's user.
                SmartabaseV1.IncomingEvent event = IncomingFromOutgoingWithUserIdentification(
                        SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                                .setFormName(onlineEvent.getFormName())
                                .setStartDate(onlineEvent.getStartDate())
                                .setStartTime(onlineEvent.getStartTime())
                                .setUserId(onlineEvent.getUserId())
                                .setId(onlineEvent.getId())
                                .setEnteredByUserId(onlineEvent.getEnteredByUserId())
                                .addAllRows(rows)
                                .build(),

                        _Current_site
                );

                output.add(new AbstractMap.SimpleEntry<>(event, file));
            }
        }

        return output;
    }


    private void removeSuccessfullyUploadedFilesWithFormType(String formType) {

        // Files live in <home>/CURRENT_<formType>.
        String rootDirectory = homePath() + "/" + String.format(Locale.US, "%s_%s", "CURRENT", formType);
        File rootFile = new File(rootDirectory);

        if (!rootFile.exists()) { return; }

        File[] files = rootFile.listFiles();
        for (File f : files) {

            String name = f.getName();

            // A file is deleted when the second "_"-separated part of its name is UL in any case.
            // For example, "a_UL_b" is deleted, while names without "_" are kept.
            String[] parts = name.split("_");
            if (parts.length > 1) {

                String element = parts[1]; // uploaded status
                if (element.equalsIgnoreCase("UL")) {

                    f.delete();
                }
            }
        }
    }


    private void syncTimerEnable(boolean enable) {

        if (_Current_site == null) { return; }

        // Timer state is only changed from posts to the main looper, so enable and disable
        // requests run one at a time and in order.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (enable) {

                activateSyncTimerTask(true);
                // An existing timer is left running and is not rescheduled.
                if (_syncTimer == null) {

                    _syncTimer = new Timer();

                    // SYNC_DURATION is in seconds: 900 s, or 900000 ms. The first sync runs one
                    // full period after enabling, not at once.
                    long timeout = SYNC_DURATION * 1000L;
                    _syncTimer.scheduleAtFixedRate(_syncTimerTask, timeout, timeout);
                }

            } else {

                // The Timer is cancelled and dropped because a cancelled java.util.Timer cannot be
                // scheduled again. The next enable builds a new one.
                if (_syncTimer != null) {

                    _syncTimer.cancel();
                    _syncTimer = null;
                }

                activateSyncTimerTask(false);
            }
        });
    }


    protected void activateMergeResultTimerTask(boolean activate) {

        // A new task instance is needed on every activation because a TimerTask that has been
        // scheduled or cancelled cannot be scheduled again. This method does not schedule the task
        // itself.
        if (_mergeResultTimerTask != null) {

            _mergeResultTimerTask.cancel();
        }

        if (activate) {

            _mergeResultTimerTask = new MergeResultTimerTask();

        } else {

            _mergeResultTimerTask = null;
        }
    }


    protected void mergeResultTimerEnable(boolean enable) {

        // Merging needs a signed-in site, and null means offline.
        if (_Current_site == null) { return; }

        // Nothing is scheduled without a current site and a non-empty session index.
        if (_Current_sessionIndex != null && _Current_sessionIndex.get().toString().length() > 0) {

            new Handler(Looper.getMainLooper()).post(() -> {

                if (enable) {

                    activateMergeResultTimerTask(true);
                    // One timer is kept, and the fresh task is scheduled on it.
                    if (_mergeResultTimer == null) {

                        _mergeResultTimer = new Timer();
                    }
                    // The duration is in seconds, so 30 gives a 30000 ms delay and period. The
                    // 1000L keeps the product in long arithmetic, and the value must be above
                    // zero because Timer rejects a non-positive period.
                    _mergeResultTimer.scheduleAtFixedRate(_mergeResultTimerTask,
                            (_Current_syncSessionDuration.get()) * 1000L,
                            (_Current_syncSessionDuration.get()) * 1000L);

                } else {

                    if (_mergeResultTimer != null) {

                        _mergeResultTimer.cancel();
                        _mergeResultTimer = null;
                    }

                    activateMergeResultTimerTask(false);
                }
            });
        }
    }


    protected SmartabaseV1.UserIdentification userWithEmail(String emailAddress) throws Exception {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .build();
    }


    private SmartabaseV1.UserIdentification userWithEmail(String emailAddress, String displayName) {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setFirstName(displayName)
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .build();
    }


    /**
     * Also sets the user id and a fixed date of birth.
     */
    private SmartabaseV1.UserIdentification userWithEmail(String emailAddress, String displayName, int user_id) {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setFirstName(displayName)
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .setUserId(user_id)
                .setDob("01/01/1970")
                .build();
    }


    protected SmartabaseV1.UserIdentification userWithEmail(String emailAddress, String displayName, SmartabaseV1.GroupsAndRoles groupsAndRoles) throws Exception {

        if (!isValidEmailWithString(emailAddress)) { return null; }

        String username = usernameWithEmail(emailAddress);
        String lastname = "[" + emailAddress + "]";

        return SmartabaseV1.UserIdentification.newBuilder()
                .setFirstName(displayName)
                .setLastName(lastname)
                .setUsername(username)
                .setEmailAddress(emailAddress)
                .setGroupsAndRoles(groupsAndRoles)
                .build();
    }


    /**
     * An invalid email gives an empty string. Only '@' and '-' are removed.
     */
    private String usernameWithEmail(String emailAddress) {

        if (!isValidEmailWithString(emailAddress)) { return ""; }

        String username = emailAddress.replaceAll("@", "");
        username = username.replaceAll("-", "");

        return username;
    }


    /**
     * Sends one Registration event, dated now, to the events import endpoint, authenticated with
     * the user's username and the given password. The display name is taken from the user's first
     * name.
     */
    private void registrationAlertWithUserIdentification(SmartabaseV1.UserIdentification user_id, String password) throws Exception {

        Map<String, String> dictionary = new HashMap<>();
        dictionary.put("Display name", user_id.getFirstName());
        dictionary.put("Email", user_id.getEmailAddress());
        dictionary.put("Activated", "Yes");

        Date date = new Date();
        SmartabaseV1.IncomingEvent event = SmartabaseV1.IncomingEvent.newBuilder()
                .setFormName("Registration")
                .setStartDate(smartabaseStringFromDate(date))
                .setStartTime(smartabaseStringFromTime(date))
                .setUserId(user_id)
                .addRows(dataRowWithRowIndexWithMap(0, dictionary))
                .build();

        List<SmartabaseV1.IncomingEvent> events = new ArrayList<>();
        events.add(event);

        SmartabaseV1.EventImport outgoing = SmartabaseV1.EventImport.newBuilder()
                .addAllEvents(events)
                .build();

        logIncomingEvent(event);

        SmartabaseAPIReturn value = dataInterfaceProvider.getDataInterface()
                .RunCommandWithAuthentication("https://server.example/online",
                        user_id.getUsername(), password,
                        "/api/v1/eventsimport", outgoing.toByteArray());

        // Empty output is ignored. Non-empty output is parsed as import results only when
        // getTitleFromData finds no title, and a failed import is logged, not thrown.
        if (value.getOutput() != null &&
                value.getOutput().length > 0) {

            String title = getTitleFromData(value.getOutput());
            if (title == null || title.length() == 0) {

                SmartabaseV1.EventImportResultsMultipleForms result =
                        SmartabaseV1.EventImportResultsMultipleForms.parseFrom(value.getOutput());

                if (result.getResult().getState() == SmartabaseV1.EventImportResults.ImportState.SUCCESSFULLY_IMPORTED) {

                    logData("Storage", "Successfully imported!!!");

                } else {

                    logEventImportResultsMultipleForm(result);
                }
            }
        }
    }


    /**
     * Pairs in every row are searched first, case-insensitively, and the first match wins, so a
     * pair named like a header field hides that field. Numeric ids are formatted with Locale.US.
     * An unknown key gives "", not null.
     */
    protected String getValueWithEventWithKey(SmartabaseV1.EventExport.OutgoingEvent event,
                                              String key) {

        for (SmartabaseV1.DataRow row : event.getRowsList()) {
            for (SmartabaseV1.DataRow.Pair pair : row.getPairsList()) {
                if (pair.getKey().equalsIgnoreCase(key)) {

                    return pair.getValue();
                }
            }
        }

        if (key.equalsIgnoreCase("formName")) {

            return event.getFormName();

        } else if (key.equalsIgnoreCase("startDate")) {

            return event.getStartDate();

        } else if (key.equalsIgnoreCase("startTime")) {

            return event.getStartTime();

        } else if (key.equalsIgnoreCase("finishDate")) {

            return event.getFinishDate();

        } else if (key.equalsIgnoreCase("finishTime")) {

            return event.getFinishTime();

        } else if (key.equalsIgnoreCase("userId")) {

            return String.format(Locale.US, "%d", event.getUserId());

        } else if (key.equalsIgnoreCase("enteredByUserId")) {

            return String.format(Locale.US, "%d", event.getEnteredByUserId());

        } else if (key.equalsIgnoreCase("id")) {

            return String.format(Locale.US, "%d", event.getId());
        }

        return "";
    }


    protected List<OutgoingEventPack> readFilesWithDirectory(String directory,
                                                             Map<String, String> inputMap,
                                                             int maximumResults,
                                                             boolean assending) throws Exception {

        // User id 0 reads the top-level folder with no per-user subfolder.
        return readFilesWithDirectory(directory, inputMap, maximumResults, assending, 0);
    }


    protected List<OutgoingEventPack> readFilesWithDirectory(String directory,
                                                             Map<String, String> inputMap,
                                                             int maximumResults,
                                                             boolean assending,
                                                             int stb_user_id) throws Exception {

        logData("StorageDrill", "readFilesWithDirectory");

        List<OutgoingEventPack> output = new ArrayList<>();

        // The CURRENT folders are used when a site is signed in, and the OFFLINE folders
        // otherwise.
        String site = "OFFLINE";
        if (_Current_site != null) {

            site = "CURRENT";
        }

        File rootFile;
        if (stb_user_id > 0) {

            // The path is <home>/<SITE>_<directory>, with /<user id> appended when the id is above
            // 0, for example CURRENT_Results/42.
            String rootDirectory = String.format(Locale.US, "/%s_%s/%d", site, directory, stb_user_id);
            rootFile = new File(homePath() + rootDirectory);

        } else {

            String rootDirectory = String.format(Locale.US, "/%s_%s", site, directory);
            rootFile = new File(homePath() + rootDirectory);
        }

        // A missing folder gives null, not an empty list, and callers must handle both.
        if (!rootFile.exists()) { return null; }

        File[] files = rootFile.listFiles();

        // Long.compare returns -1, 0 or 1, so multiplying by -1 reverses the order without
        // overflow.
        Arrays.sort(files, (o1, o2) -> {

            if (assending) {

                return Long.compare(o1.lastModified(), o2.lastModified());

            } else {

                return (Long.compare(o1.lastModified(), o2.lastModified()) * - 1);
            }
        });

        if (files != null) {

            for (File file : files) {

                // Images, names listed in _NonProtobufFiles and subfolders are skipped. Every
                // other file is expected to hold one OutgoingEvent.
                boolean isEligible = true;
                if (isImageFile(file)) {

                    isEligible = false;
                }

                if (_NonProtobufFiles.contains(file.getName())) {

                    isEligible = false;
                }

                if (file.isDirectory()) {

                    isEligible = false;
                }

                if (isEligible) {

                    byte[] buf = new byte[(int) file.length()];

                    FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                    fis.read(buf);
                    fis.close();

                    // Row pairs are searched before header fields: a header field such as formName
                    // is compared only when no row of the event has a pair with that key.
                    SmartabaseV1.EventExport.OutgoingEvent event = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(buf);

                    if (inputMap != null) {

                        // Counts the filter keys that match; -1 excludes the file
                        int eligiblePairs = 0;

                        for (String filterKey : inputMap.keySet()) {

                            boolean continueToNextKey = false;

                            for (SmartabaseV1.DataRow row : event.getRowsList()) {

                                for (SmartabaseV1.DataRow.Pair pair : row.getPairsList()) {

                                    if (pair.getKey().equalsIgnoreCase(filterKey)) {

                                        // Name keys are compared row by row, so the name may match
                                        // in any row that carries it. A mismatch only stops the
                                        // search in that row, and the file is excluded when no row
                                        // matches.
                                        if (filterKey.equalsIgnoreCase("Given name") ||
                                                filterKey.equalsIgnoreCase("Family name")) {

                                            if (!pair.getValue().equalsIgnoreCase(inputMap.get(filterKey))) {

                                                break;
                                            }

                                            eligiblePairs += 1;

                                        } else {

                                            if (!pair.getValue().equalsIgnoreCase(inputMap.get(filterKey))) {

                                                eligiblePairs = -1;

                                            } else {

                                                eligiblePairs += 1;
                                            }
                                        }

                                        continueToNextKey = true;
                                        break;
                                    }
                                }

                                // Each filter key counts once, from the first row that settles it.
                                if (continueToNextKey) { break; }
                            }

                            if (!continueToNextKey) {

                                if (filterKey.equalsIgnoreCase("formName")) {

                                    if (event.getFormName().equalsIgnoreCase(inputMap.get("formName"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("startDate")) {

                                    if (event.getStartDate().equalsIgnoreCase(inputMap.get("startDate"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("startTime")) {

                                    if (event.getStartTime().equalsIgnoreCase(inputMap.get("startTime"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("finishDate")) {

                                    if (event.getFinishDate().equalsIgnoreCase(inputMap.get("finishDate"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("finishTime")) {

                                    if (event.getFinishTime().equalsIgnoreCase(inputMap.get("finishTime"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("userId")) {

                                    if (String.format(Locale.US, "%d", event.getUserId()).equalsIgnoreCase(inputMap.get("userId"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("enteredByUserId")) {

                                    if (String.format(Locale.US, "%d", event.getEnteredByUserId()).equalsIgnoreCase(inputMap.get("enteredByUserId"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else if (filterKey.equalsIgnoreCase("id")) {

                                    if (String.format(Locale.US, "%d", event.getId()).equalsIgnoreCase(inputMap.get("id"))) {

                                        eligiblePairs += 1;

                                    } else {

                                        eligiblePairs = -1;
                                        break;
                                    }

                                } else {

                                    // Key not found in the event
                                    eligiblePairs = -1;
                                    break;
                                }
                            }

                            if (eligiblePairs < 0) { break; }
                        }

                        // A file is kept only when the count equals the number of filter keys. For
                        // example, the filter {formName, Given name} needs exactly 2.
                        if (eligiblePairs == inputMap.size()) {

                            NetTransferReturn ntr = netTransferFromString(file.getName());
                            // Files whose name starts with "_" get an empty source and a null
                            // transfer date, but still take the session id from the name.
                            if (file.getName().substring(0,1).equalsIgnoreCase("_")) {

                                output.add(new OutgoingEventPack(event, "", null, file, ntr.getSessionId()));

                            } else {

                                output.add(new OutgoingEventPack(event, ntr.getSource(), ntr.getTransferDate(), file, ntr.getSessionId()));
                            }
                        }

                    } else {

                        NetTransferReturn ntr = netTransferFromString(file.getName());
                        if (file.getName().substring(0,1).equalsIgnoreCase("_")) {

                            output.add(new OutgoingEventPack(event, "", null, file, ntr.getSessionId()));

                        } else {

                            output.add(new OutgoingEventPack(event, ntr.getSource(), ntr.getTransferDate(), file, ntr.getSessionId()));
                        }
                    }

                    // A limit of 0 or less means no limit. The limit counts kept files in sorted
                    // order, so a descending read returns the newest N matches.
                    if (maximumResults > 0 && output.size() == maximumResults) { break; }
                }
            }
        }

        return output;
    }


    /**
     * Returns the value of the first pair whose key matches case-insensitively, or null when there
     * is none.
     */
    protected String getValueWithDataRowWithKey(SmartabaseV1.DataRow dataRow, String key) {

        for (SmartabaseV1.DataRow.Pair pair : dataRow.getPairsList()) {
            if (pair.getKey().equalsIgnoreCase(key)) {

                return pair.getValue();
            }
        }

        return null;
    }


    protected List<OutgoingEventPack> readFilesWithDirectory(String directory,
                                                             boolean assending) throws Exception {

        // Returns all eligible files with no filter and no limit, from the top-level folder.
        return readFilesWithDirectory(directory, null, -1, assending, 0);
    }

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
        fileStream.close();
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
                    deleteFileOrChildren(file);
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
        deleteFileOrChildren(file);
        return null;
    }

    /**
     * A plain file is deleted. For a directory, only its direct children are deleted: the
     * directory itself stays, and non-empty subfolders fail to delete.
     */
    protected void deleteFileOrChildren(File file) {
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
            inputStream.close();
            SmartabaseV1.EventExport.OutgoingEvent event = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(data);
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
        deleteFileOrChildren(sourceFile);
    }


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
                sessionStream.close();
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
                // A session event without rows gives an empty first row numbered 0.
                SmartabaseV1.DataRow sessionEventInfoRow = SmartabaseV1.DataRow.getDefaultInstance();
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
                    uFileStream.close();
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
                    vFileStream.close();
                    String line = new String(vBuffer);
                    // The "fvpCsvRow," prefix is stripped so each V file adds plain CSV text under
                    // the header.
                    videoRowStringBuilder.append(line.replace("fvpCsvRow,", ""));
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
                    hFileStream.close();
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
                    pFileStream.close();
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
                    sFileStream.close();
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
                    int existingPreviousRowCount = 0;
                    // Modified rows are only reported when the event file already exists.
                    int existingModifiedRowCount = 0;
                    // -1 remains when there is no event file yet. Any id of 0 or less builds an
                    // event without an id.
                    int id = -1;
                    if(outgoingEventFile.exists() == true){
                        byte[] eveBuffer = new byte[(int) outgoingEventFile.length()];
                        InputStream eveFileStream = new FileInputStream(outgoingEventFile);
                        eveFileStream.read(eveBuffer);
                        eveFileStream.close();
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
                        existingPreviousRowCount = existingEvent.getRowsCount() - waitingForSync;
                        existingModifiedRowCount = modifiedCount;
                    }

                    SmartabaseV1.DataRow.Pair previousRowCountP = SmartabaseV1.DataRow.Pair.newBuilder().setValue(String.format(Locale.US, "%d", existingPreviousRowCount)).setKey("previousRowCount").build();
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
        sFileStream.close();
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
                fileStream.close();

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
            FileInputStream inputStream = new FileInputStream(firstHeaderItemFile); inputStream.read(nboBytes); inputStream.close();
            DataRow firstRow = DataRow.parseFrom(nboBytes);
            if (getValueWithDataRowWithKey(firstRow, "Type").equalsIgnoreCase("ssPT")) systemType = "ssPT";
        }

        byte[] nboBytes = new byte[(int) sessionItemFile.length()];
        FileInputStream inputStream = new FileInputStream(sessionItemFile);
        inputStream.read(nboBytes);
        inputStream.close();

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
                inputStreamAthlete.close();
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
                batteryInputStream.close();

                String batteryLevelString = new String(batteryBytes);
                // The "batteryLog," prefix is stripped and the file contents are joined with no
                // separator, so each file must carry its own delimiters. The clock log below does
                // the same with "clockLog,".
                batteryLevelsBuilder.append(batteryLevelString.replace("batteryLog,", ""));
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
                clockInputStream.close();

                String clockLevelString = new String(clockBytes);
                clockDiffsBuilder.append(clockLevelString.replace("clockLog,", ""));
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
                inputStreamHeader.close();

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
        String _siteType = "OFFLINE";
        if (_Current_site != null) _siteType = "CURRENT";
        writeToFileWithData(outgoingArgument.toByteArray(), _siteType, "UsageLog", nameIncrement);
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
        inputStream.close();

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
        String _siteType = "OFFLINE";
        if (_Current_site != null) _siteType = "CURRENT";

        // This path is built from the same three parts passed to writeToFileWithData. The old file
        // is removed first so the new log replaces it. A failed delete is only logged, and the
        // write still goes ahead.
        File oldPolFile = new File(homePath() + "/" + String.format(Locale.US, "%s_%s/%s", _siteType, "ProtocolOptionsLog", nameIncrement));
        if (oldPolFile.exists()) {
            boolean result = oldPolFile.delete();
            if (result) Storage.logData("Storage", "POL removed successfully");
            else Storage.logData("Storage", "Failed to remove POL");
        }

        writeToFileWithData(_argument.toByteArray(), _siteType, "ProtocolOptionsLog", nameIncrement);
    }

    /**
     * Moves items of the temporary path to their directories.
     * @param _arg_sessionIndex If longer than 1 character, items whose name starts with it and "_" are moved; otherwise items whose first name part equals it are moved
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
            // Only names that start with the index and "_" match, so index "12" does not match
            // "112_SESSION".
            for (File item : temporaryPathItems)
                if (item.getName().startsWith(_arg_sessionIndex + "_")) {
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
        String _siteType = "OFFLINE";
        if (_Current_site != null) _siteType = "CURRENT";
        String argument = _siteType + "_" + _type;

        File itemPath = new File(homePath().getAbsolutePath() + "/" + argument);
        if (itemPath.exists()) deleteFileOrChildren(itemPath);

        // Options are restored from the factory copies
        if (_type.equalsIgnoreCase("Options")) copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", _siteType);
    }

    /**
     * Deletes every file in the Teams directory whose third "_"-separated name part equals _id
     * exactly, with case counting. For example, "a_b_42" matches "42". Names with fewer than three
     * parts are skipped.
     */
    private void removeEventWithFormType(String _id) {
        String _teamsDirectory = "OFFLINE";
        if (_Current_site != null) _teamsDirectory = "CURRENT";
        _teamsDirectory += "_Teams";

        File filePath = new File(homePath() + "/" + _teamsDirectory);
        if (!filePath.exists()) return;
        File[] listItems = filePath.listFiles();
        for (File item : listItems) {
            String[] nameParts = item.getName().split("_");
            if (nameParts.length > 2) {
                if (nameParts[2].equals(_id)) deleteFileOrChildren(item);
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
            byte[] _fileBytes = new byte[(int) logPath.length()];
            try {
                FileInputStream fileInputStream = new FileInputStream(logPath);
                fileInputStream.read(_fileBytes);
                fileInputStream.close();
                return OutgoingEvent.parseFrom(_fileBytes);
            } catch (Exception exception) {
                Storage.logData("StorageDrill", "Throw exception (getInternalUserOptions) : " + exception.getMessage());
                return null;
            }
        }
        return null;
    }


    /**
     * Saves the given rows as the "Options" event with id 1. An existing options event keeps its
     * user id; otherwise the site's user id is used, or -1 when offline.
     */
    private void setInternalUserOptions(List<SmartabaseV1.DataRow> rows) throws Exception {
        final SmartabaseV1.EventExport.OutgoingEvent outgoingEvent = getInternalUserOptions();
        final int userId;
        final String saveType;
        if (_Current_site != null) {
            saveType = "CURRENT";
            userId = _Current_site.getUserId();
        }
        else {
            saveType = "OFFLINE";
            userId = -1;
        }
        Storage.logData("Storage", "User Option Event ID is = " + Storage.getInternalUserOptionsEventID());

        int eventUserId = (outgoingEvent != null)?outgoingEvent.getUserId(): userId;

        SmartabaseV1.EventExport.OutgoingEvent userOptionEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName("Options")
                .setStartDate(smartabaseStringFromDate(new Date()))
                .setStartTime(smartabaseStringFromTime(new Date()))
                .setUserId(eventUserId)
                .setId(1)
                .addAllRows(rows)
                .build();

        writeToFileWithData(userOptionEvent.toByteArray(), saveType, userOptionEvent.getFormName(), "Current_Options");
    }

    /**
     * Returns the stored options event id as text, or null when no site is set or the file doesn't
     * exist. The path is <home>/CURRENT_Options/Current_OptionsEventID.
     */
    public static String getInternalUserOptionsEventID() throws Exception {
        String type;
        if (_Current_site != null)
            type = "CURRENT";
        else
            return null;

        String fileName = String.format(Locale.US, "%s_%s/%s", type, "Options", "Current_OptionsEventID");
        File file = new File(homePath() + "/" + fileName);
        if (file.exists()) {
            byte[] buffer = new byte[(int)file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer);
            fis.close();

            FileInputStream fin = new FileInputStream(file);
            fin.read(buffer);
            String targetString = new String(buffer, "UTF-8");

            fin.close();

            return targetString;
        }

        return null;

    }

    protected void setInternalUserOptionsEventID(int value) throws Exception {
        setInternalUserOptionsEventID(String.format(Locale.US,"%s",value));
    }

    /**
     * Has no effect without a site. The file is overwritten on each call, and mkdir creates only
     * the last folder level, so homePath() must already exist.
     */
    protected void setInternalUserOptionsEventID(String value) throws Exception {
        String type;
        if (_Current_site != null)
            type = "CURRENT";
        else
            return;

        File sessionFileLocation = new File(homePath() + "/" + String.format(Locale.US, "%s_%s", type, "Options"));
        if (!sessionFileLocation.exists()) {
            sessionFileLocation.mkdir();
        }

        File outputFile = new File(sessionFileLocation + "/Current_OptionsEventID");

        FileOutputStream fin = new FileOutputStream(outputFile);
        fin.write(String.format(Locale.US,"%s",value).getBytes(StandardCharsets.UTF_8));
        fin.flush();
        fin.close();
    }

    /**
     * Loads display and sync settings from the stored options event. When none is stored, it only
     * copies the FACTORY options into place, and none of the fields below are set by this call.
     */
    private void setTemporaryUserOptions() throws Exception {
        final SmartabaseV1.EventExport.OutgoingEvent options = getInternalUserOptions();
        String distUnit;
        String dateFormat;
        String timeFormat;
        String backupFrequency;

        if (options != null) {
            dateFormat = getValueWithEventWithKey(options, "Date format");

            timeFormat = getValueWithEventWithKey(options, "Time format");

            if (dateFormat.equalsIgnoreCase("yyyy/MM/dd")) {
                _Current_dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (dateFormat.equalsIgnoreCase("MM/dd/yyyy")) {
                _Current_dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            } else {
                _Current_dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }

            if (timeFormat.equalsIgnoreCase("12-hour")) {
                _Current_timeFormat = new SimpleDateFormat("hh:mm a");
            } else {
                _Current_timeFormat = new SimpleDateFormat("HH:mm");
            }

            distUnit = getValueWithEventWithKey(options, "Units");
            if (distUnit.equalsIgnoreCase("Imperial")) {
                _Current_distanceUnit = "Imperial";
            }
            else {
                _Current_distanceUnit = "Metric";
            }

            _Current_stbUrl = getValueWithEventWithKey(options, "Link Smartabase");

            backupFrequency = getValueWithEventWithKey(options, "Sychronise active session");

            if (_Current_syncSessionDuration == null) {
                _Current_syncSessionDuration = new AtomicInteger(0);
            }

            // The duration is in seconds: 300 is 5 minutes, 900 is 15 minutes. 0 turns the merge
            // timer off in setCurrentSessionWithName.
            if (backupFrequency.equalsIgnoreCase("Every 5 minutes")) {
                _Current_syncSessionDuration.set(300);
            } else if (backupFrequency.equalsIgnoreCase("Every 15 minutes")) {
                _Current_syncSessionDuration.set(900);
            }
            else {
                _Current_syncSessionDuration.set(0);
            }
        }
        else {
            String saveType = (_Current_site != null)?"CURRENT":"OFFLINE";
            copyItemsWithTypeWithTargetDirectory("Options", "FACTORY", saveType);
        }
    }

    /**
     * Only runs with a site, and a stored options event is required. An IllegalStateException from
     * the send is caught and ignored, so the options then stay only local.
     */
    private void syncUserOptions() throws Exception {
        if (_Current_site == null)
            return;

        SmartabaseV1.EventExport.OutgoingEvent options = getInternalUserOptions();
        Objects.requireNonNull(options);
        SmartabaseV1.IncomingEvent event = IncomingFromOutgoingWithUserIdentification(options, _Current_site);

        try {
            dataInterfaceProvider.getDataInterface().SendUserOptions(event);
            Storage.logData("Storage", "Successfully imported User Options!!!");

        } catch (IllegalStateException exception) {
        }
    }

    /**
     * The && chain stops at the first failed write, so keys stored before the failure remain set.
     */
    private boolean setStoredAuthentication(String email, String displayName, String password) {
        return Tools.keyStoreSetForKey(email, "SSOnlineLoginEmail")
                && Tools.keyStoreSetForKey(displayName, "SSOnlineLoginDisplayName")
                && Tools.keyStoreSetForKey(password, "SSOnlineLoginPassword");
    }

    private void restoreTeamsFrom(Date date) throws Exception {
        if (_Current_site == null) {
            return;
        }
        String target = "CURRENT";
        // Current teams are cleared before the backup copy, so the result holds only what the
        // backup holds.
        removeItemsinCurrentDirectoryWithType("Teams");

        String backupFolder = backupDirectoryWithDate(date);
        String typeName = "Teams";

        copyItemsWithTypeWithTargetDirectory(typeName, backupFolder, target);
    }

    private void restoreSessionsWithBackupDate(Date date) throws Exception {
        if (_Current_site == null) {
            return;
        }
        String target = "CURRENT";
        String typeName = "Sessions";

        removeItemsinCurrentDirectoryWithType("Sessions");
        String backupFolder = backupDirectoryWithDate(date);
        copyItemsWithTypeWithTargetDirectory(typeName, backupFolder, target);
    }

    private void restoreAllWithBackupDate(Date date) throws Exception {
        if (_Current_site == null) {
            return;
        }
        restoreTeamsFrom(date);
        restoreSessionsWithBackupDate(date);

        String target = "CURRENT";
        String backupFolder = backupDirectoryWithDate(date);
        String typeName = "Options";

        // Clearing the folder puts the factory options back, so the options file is deleted
        // after it, and only then is the backup copied in.
        File targetOptionFile = new File (homePath() + String.format(Locale.US,"/%s_%s/%s", target, typeName, "Current_Options"));
        removeItemsinCurrentDirectoryWithType(typeName);
        deleteFileOrChildren(targetOptionFile);
        copyItemsWithTypeWithTargetDirectory(typeName, backupFolder, target);
    }

    protected int incrementRowIndex() {
        if (_Current_rowIndex == null) {
            _Current_rowIndex = new AtomicInteger(0);
        }

        // Returns the value before the increment: the first call after a reset returns 0 and
        // leaves the counter at 1.
        int ret = _Current_rowIndex.getAndIncrement();
        logData("StorageDrill","incrementRowIndex insideTheObject. ret = " + ret + ", _CurrentRowIndex = " + _Current_rowIndex.get());
        return ret;
    }

    protected void resetRowIndex() {
        if (_Current_rowIndex == null) {
            _Current_rowIndex = new AtomicInteger(0);
        }
        else {
            _Current_rowIndex.set(0);
        }
    }

    /**
     * Starts a new session: a fresh UUID code, a form name, reset row counters and a temp file
     * "<uuid>_SESSION" holding one row. _Current_syncSessionDuration and partialMergeIndexInc must
     * be set before calling.
     */
    public void setCurrentSessionWithName(String name,
                                          int numOfGates,
                                          String type,
                                          String startMode,
                                          int splitsTag,
                                          String controller,
                                          String team,
                                          String hiddenSubdrillId) throws Exception {
        Date timeNow = new Date();

        UUID uuid = UUID.randomUUID();
        if (_Current_sessionIndex == null) {
            _Current_sessionIndex = new AtomicReference();
        }
        _Current_sessionIndex.set(uuid.toString());
        _Current_type = type;

        if (_Current_type.equalsIgnoreCase("One-way")) {
            // One-way accepts 2 to 12 gates, and any other count becomes "12-gate one-way".
            // setResultsRow reads the gate count back from the text before the first "-", so this
            // format has to stay.
            if (numOfGates > 1 && numOfGates < 13) {
                _Current_formName = String.format(Locale.US, "%d%s", numOfGates, "-gate one-way");
            }
            else {
                _Current_formName = String.format(Locale.US, "12%s", "-gate one-way");
            }
        }
        else if (_Current_type.equalsIgnoreCase("Free")) {
            // Free accepts 1 to 8 gates, and any other count becomes "8-gate free". Other types
            // leave _Current_formName as it was.
            if (numOfGates > 0 && numOfGates < 9) {
                _Current_formName = String.format(Locale.US, "%d%s", numOfGates, "-gate free");
            }
            else {
                _Current_formName = String.format(Locale.US, "8%s", "-gate free");
            }
        }

        resetRowIndex();

        _Current_resultRowCount = 0;
        _Current_userOptionsRowCount = 0;
        _Current_fvpResultsRowCount = 0;
        _Current_fvpCsvRowCount = 0;
        _Current_inSessionBattRowCount = 0;
        _Current_inSessionClockRowCount = 0;

        int userId;
        if (_Current_site != null)
            userId = _Current_site.getUserId();
        else
            userId = -1;

        //This map will be used only to save the values to Session temp file.
        HashMap<String, String> sessionValuesMap = new HashMap<>();
        if (controller != null) {
            sessionValuesMap.put("Controller", controller);
        }
        else {
            sessionValuesMap.put("Controller", deviceName());
        }
        sessionValuesMap.put("Team", team);
        sessionValuesMap.put("Name", name);
        sessionValuesMap.put("Start mode", startMode);
        sessionValuesMap.put("Show hardware information", "No");
        sessionValuesMap.put("Session time", smartabaseStringFromTime(timeNow));
        sessionValuesMap.put("Hidden Subdrill Id", hiddenSubdrillId);
        sessionValuesMap.put("Session code", _Current_sessionIndex.get().toString());

        // Gravity and Pi are stored as fixed strings in the session row.
        if (_Current_type.equalsIgnoreCase("Jumping test")) {
            sessionValuesMap.put("Gravity", "9.81");
            sessionValuesMap.put("Pi", "3.14");

            sessionValuesMap.put("Mass unit", _Current_massUnit);
            sessionValuesMap.put("Height unit", _Current_heightUnit);
        }

        if (_Current_type.contains("Timed pacing")) {
            sessionValuesMap.put("Distance unit", "Metric");
        }

        // These types need _Current_distanceUnit to be set, and the velocity unit always follows
        // it.
        if (_Current_type.contains("One-way") ||
                _Current_type.contains("Traffic light sprint") ||
                _Current_type.contains("Lap timing") ||
                _Current_type.contains("Intervals protocol")) {

            sessionValuesMap.put("Distance unit", _Current_distanceUnit);
            if (_Current_distanceUnit.equalsIgnoreCase("Imperial")) {
                sessionValuesMap.put("Velocity unit", "miles/hour");
            }
            else {
                sessionValuesMap.put("Velocity unit", "kilometer/hour");
            }
        }

        SmartabaseV1.EventExport.OutgoingEvent event = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName(_Current_formName)
                .setStartDate(smartabaseStringFromDate(timeNow))
                .setStartTime(smartabaseStringFromTime(timeNow))
                .setUserId(userId)
                .addRows(dataRowWithRowIndexWithMap(0, sessionValuesMap))
                .build();

        writeToTempWithData(event.toByteArray(), String.format(Locale.US, "%s_SESSION", _Current_sessionIndex.get().toString()));

        // The merge timer runs only when a positive sync duration is configured.
        mergeResultTimerEnable(!(_Current_syncSessionDuration.get() <= 0));

        partialMergeIndexInc.set(0);
    }

    /**
     * Input is comma separated with 8 fields per record. The first field of each record is
     * skipped, the next six are ID to Type, and the seventh is the battery value. Example: 16
     * fields give two rows, written as <session>_H0 and <session>_H1; 15 fields give one.
     */
    public void setHardwaresInfo(String fvpChunk) throws Exception {
        String[] hwsArray = fvpChunk.split(",");

        if (hwsArray.length < 8)
            return;

        int i = 0;
        int counter = 0;
        // Each hardware record spans 8 fields; the battery date is read from the first field of the next record
        while (hwsArray.length >= i + 8) {
            HashMap<String, String> fvp = new HashMap<>();
            int index = incrementRowIndex();
            int hardwareIndex = i + 1;

            String id = hwsArray[hardwareIndex++];
            String serial = hwsArray[hardwareIndex++];
            String firmware = hwsArray[hardwareIndex++];
            String networkId = hwsArray[hardwareIndex++];
            String revision = hwsArray[hardwareIndex++];
            String hardwareType = hwsArray[hardwareIndex++];
            String batteryStatus;
            String s;

            fvp.put("ID", id); //Hardware ID
            fvp.put("Serial", serial); //Serial
            fvp.put("Firmware", firmware); //Firmware
            fvp.put("Network ID", networkId); //Network ID
            fvp.put("Revision", revision); //Revision
            fvp.put("Type", hardwareType); //Type

            // These types report battery as a percentage, e.g. "85" becomes "85%". All others are
            // volts, e.g. "3.7V".
            if (hardwareType.equalsIgnoreCase("ssPT")
                    || hardwareType.equalsIgnoreCase("PDA(iPAQ)")
                    || hardwareType.equalsIgnoreCase("iPod (Video)")
                    || hardwareType.equalsIgnoreCase("SmartHUB")) {
                s = "%s%%";
            }
            else {
                s = "%sV";
            }

            batteryStatus = String.format(s, hwsArray[hardwareIndex++]);

            fvp.put("Battery", batteryStatus); //Battery
            // The last record has no next field, so its date becomes "-".
            if (hwsArray.length > hardwareIndex) {
                fvp.put("Battery date", hwsArray[hardwareIndex]); //Battery date
            }
            else {
                fvp.put("Battery date", "-"); //Battery date
            }

            writeToTempWithData(dataRowWithRowIndexWithMap(index, fvp).toByteArray(), String.format(Locale.US, "%s_H%d", _Current_sessionIndex.get().toString(), counter));
            counter++;
            i += 8;
        }
    }

    /**
     * Fields: 1 index, 2 hidden user id, 3 given name, 4 family name, 5 trial, then type-specific
     * fields from 6 on. A hidden user id of "0" still writes the D row but never the Smartabase R
     * row.
     */
    public void setResultsRow(String split) throws Exception {
        String[] splits = split.split(",");
        if (splits.length < 6)
            return;

        int index = incrementRowIndex();
        // Captured before the count is incremented, so the D file and the R file of one result
        // share the same suffix.
        int resultIndex = _Current_resultRowCount;

        HashMap<String, String> results = new HashMap<>();
        results.put("Index", splits[1]);
        results.put("Given name", splits[3]);
        results.put("Family name", splits[4]);
        results.put("Trial", splits[5]);
        results.put("Hidden User Id", splits[2]);
        results.put("RecordedUTC", Instant.now().toString());
        int i = 6;

        boolean parsedResult = !splits[2].equalsIgnoreCase("0");
        if (_Current_stbSelectedTeamId != null) {
            results.put("Hidden Group Id", _Current_stbSelectedTeamId);
        }

        if (_Current_type.equalsIgnoreCase("One-way")) {
            // Example for "4-gate one-way": fields 6-8 are splits, 9-11 cumulatives, 12 the total,
            // 13-15 distances, 16-18 velocities and 19 the tag. The gate count must parse as an
            // int.
            if (!_Current_formName.equalsIgnoreCase("2-gate one-way")) {
                int numOfGates = Integer.parseInt(_Current_formName.split("-")[0]);

                int j;

                for (j = 0; j< numOfGates - 1; j++) {
                    if (splits.length > i) {
                        results.put(String.format(Locale.US, "%s%d", "Split ", j + 1), splits[i++]);
                    }
                }

                for (j = 0; j< numOfGates - 1; j++) {
                    if (splits.length > i) {
                        results.put(String.format(Locale.US, "%s%d", "CumulativeFromApp ", j + 1), splits[i++]);
                    }
                }
                if (splits.length > i) {
                    results.put("TotalFromApp", splits[i]);
                    results.put("Total", splits[i]);
                    i++;
                }

                // Tag is written, falling back to "Valid", only when enough fields remain for both
                // the distance and the velocity blocks. Shorter rows carry no Tag.
                if (splits.length >= i+numOfGates -1) {
                    for (j = 0; j < numOfGates - 1; j++) {
                        if (splits.length > i) {
                            results.put(String.format(Locale.US, "%s%d", "Distance ", j + 1), splits[i++]);
                        }
                    }

                    if (splits.length >= i+numOfGates -1) {
                        for (j = 0; j < numOfGates - 1; j++) {
                            if (splits.length > i) {
                                results.put(String.format(Locale.US, "%s%d", "Velocity ", j + 1), splits[i++]);
                            }
                        }

                        if (splits.length > i) {
                            results.put("Tag", splits[i]);
                        }
                        else {
                            results.put("Tag", "Valid");
                        }
                    }
                }
            }
            else {
                // Two gates give a single split, so field 6 is used as the split, the cumulative
                // and the total.
                int j = 1;
                results.put(String.format(Locale.US, "%s%d", "Split ", j), splits[6]);

                results.put(String.format(Locale.US, "%s%d", "CumulativeFromApp ", j), splits[6]);

                results.put("TotalFromApp", splits[6]);
                results.put("Total", splits[6]);

                if (splits.length > 7) {
                    results.put(String.format(Locale.US, "%s%d", "Distance ", j), splits[7]);
                }
                if (splits.length > 8) {
                    results.put(String.format(Locale.US, "%s%d", "Velocity ", j), splits[8]);
                }

                if (splits.length > 9) {
                    results.put("Tag", splits[9]);
                }
                else {
                    results.put("Tag", "Valid");
                }
            }
        }
        else if (_Current_type.equalsIgnoreCase("Free")) {
            // Free fields: 6 split index, 7 gate index, 8 split, 9 cumulative, 10 tag. Each is
            // written only when present, and a missing tag becomes "Valid".
            if (splits.length > 6) {
                results.put("Split index", splits[6]);
            }
            if (splits.length > 7) {
                results.put("Gate index", splits[7]);
            }
            if (splits.length > 8) {
                results.put("Split", splits[8]);
            }
            if (splits.length > 9) {
                results.put("Cumulative", splits[9]);
            }
            if (splits.length > 10) {
                results.put("Tag", splits[10]);
            }
            else {
                results.put("Tag", "Valid");
            }

            results.put("Split type", "SPLIT");

        }

        writeToTempWithData(dataRowWithRowIndexWithMap(index, results).toByteArray(), String.format(Locale.US, "%s_D%d", _Current_sessionIndex.get().toString(), resultIndex));
        // Without a mapping the name is "", and an empty or missing page name skips the R row.
        final String smartabaseEventName = (_Current_StbMapping != null)?_Current_StbMapping.get("Smartabase Event Page Name"):"";
        if (_Current_stbSite != null && parsedResult && smartabaseEventName != null && smartabaseEventName.length() > 0) {
            Map<String, String> stbResult = mapStbResultsWithDictionary(results, _Current_StbMapping);
            writeToTempWithData(dataRowWithRowIndexWithMap(index, stbResult).toByteArray(), String.format(Locale.US, "%s_R%d", _Current_sessionIndex.get().toString(), resultIndex));
        }

        _Current_resultRowCount++;
    }


	/**
	 * Parses a comma-separated message in which field 0 is ignored and fields 1 to 6 are required.
	 * The result code is 1 for too few fields, 9 for the preset team, 6 for a team not found, 7
	 * for a duplicate name, 8 for a duplicate RFID and 10 for success.
	 */
	public FunctionReturn addPlayer(String message) throws Exception {
		Map<String, String> arguments = new HashMap<String, String>();
		String[] splitStr;

		splitStr = message.split(",");
		if (splitStr.length < 7) {
			arguments.put("updatedTeamName", "");
			return new FunctionReturn(FR_INCORRECT_PARAMETER_LENGTH, arguments);
		}

		String teamName = splitStr[1];
		String givenName = splitStr[2];
		String familyName = splitStr[3];
		String userId = splitStr[4];
		String sex = splitStr[5];
		String dob = splitStr[6];
		String rfidId = "";
		// RFID is the tenth field, and "0" means no RFID.
		if (splitStr.length > 9) {
			if (!splitStr[9].equalsIgnoreCase("0")) rfidId = splitStr[9];
		}
		String mass = "70";
		String height = "180";
		if (splitStr.length > 7) mass = splitStr[7];
		// Mass is taken as sent, but height falls back to 180 when it is below 40 or cannot be
		// parsed. An empty height field also keeps 180.
		if (splitStr.length > 8) {
			if (!splitStr[8].equalsIgnoreCase("")) {
				try {
					double tmpH = Double.parseDouble(splitStr[8]);
					if (tmpH < 40.0) {
						height = "180";
					} else {
						height = splitStr[8];
					}
				} catch (Exception e) {
					height = "180";
				}
			}
		}

		if (teamName.equalsIgnoreCase("Preset team")) {
			arguments.put("updatedTeamName", "");
			return new FunctionReturn(FR_ADDPLAYER_PRESET_TEAM_DENIED, arguments);
		}

		Map<String, String> info = new HashMap<String, String>();
		info.put("Name", teamName);
		List<OutgoingEventPack> eventPacks = readFilesWithDirectory("Teams", info, 1, true);
		if ((eventPacks == null) || (eventPacks.size() <= 0)) {
			arguments.put("updatedTeamName", "");
			return new FunctionReturn(FR_ADDPLAYER_TEAM_NOT_FOUND, arguments);
		}

		OutgoingEventPack teamPack = eventPacks.get(0);
		// The new player goes right after the last row that has both name keys. For example, with
		// 5 rows of which rows 0 to 2 are named, playerIndex is 3 and unnamed row 3 is replaced,
		// so the team keeps 5 rows. With no named rows, or a named last row, the player is
		// appended.
		int playerIndex = teamPack.getOutgoingEvent().getRowsList().size();
		for (int index = 0; index < teamPack.getOutgoingEvent().getRowsList().size(); index++) {
			SmartabaseV1.DataRow dRow = teamPack.getOutgoingEvent().getRowsList().get(index);
			if (getValueWithDataRowWithKey(dRow, "Given name") != null &&
					getValueWithDataRowWithKey(dRow, "Family name") != null) {
				playerIndex = index + 1;
				// Names and RFID are compared case-insensitively. The name check only covers rows
				// that have both name keys.
				if (getValueWithDataRowWithKey(dRow, "Given name").equalsIgnoreCase(givenName) &&
						getValueWithDataRowWithKey(dRow, "Family name").equalsIgnoreCase(familyName)) {
					arguments.put("updatedTeamName", "");
					return new FunctionReturn(FR_ADDPLAYER_DUPLICATE_NAME, arguments);
				}
			}

			if (!rfidId.isEmpty() && getValueWithDataRowWithKey(dRow, "RFID") != null &&
					getValueWithDataRowWithKey(dRow, "RFID").equalsIgnoreCase(rfidId)) {
				arguments.put("updatedTeamName", "");
				return new FunctionReturn(FR_ADDPLAYER_DUPLICATE_RFID, arguments);
			}
		}

		Map<String, String> newPlayer = new HashMap<String, String>();
		newPlayer.put("Given name", givenName);
		newPlayer.put("Family name", familyName);
		newPlayer.put("Athlete id", userId);
		newPlayer.put("RFID", rfidId);
		newPlayer.put("Player status", "Active");
		newPlayer.put("Mass", mass);
		newPlayer.put("Height", height);
		newPlayer.put("DOB", dob);
		newPlayer.put("Sex", sex);
		newPlayer.put("NewlyAdded", "1");

		List<SmartabaseV1.DataRow> newListRows;
		List<SmartabaseV1.DataRow> origListRows = teamPack.getOutgoingEvent().getRowsList();
		newListRows = new ArrayList<>();
		SmartabaseV1.DataRow newRow = dataRowWithRowIndexWithMap(playerIndex, newPlayer);
		for (int i = 0; i < origListRows.size(); i++) {
			if (i == playerIndex) {
				newListRows.add(newRow);
			} else {
				newListRows.add(origListRows.get(i));
			}
		}
		// When playerIndex equals the row count, the copy loop never reached that slot, so the row
		// is appended. This also makes row 0 exist for the step below, even for an empty team.
		if (playerIndex >= origListRows.size()) {
			newListRows.add(newRow);
		}

		// add mass unit and height unit to the first row if they are not set.
		SmartabaseV1.DataRow oldRowZero = newListRows.get(0);
		List<SmartabaseV1.DataRow.Pair> massAndHeightPairs = new ArrayList<>(oldRowZero.getPairsList());
		try {
			if (getValueWithDataRowWithKey(oldRowZero, "Mass unit") == null) {
				SmartabaseV1.DataRow.Pair addMassPair = SmartabaseV1.DataRow.Pair.newBuilder().setKey("Mass unit").setValue("Kilogram").build();
				massAndHeightPairs.add(addMassPair);
			}

			if (getValueWithDataRowWithKey(oldRowZero, "Height unit") == null) {
				SmartabaseV1.DataRow.Pair addHeightPair = SmartabaseV1.DataRow.Pair.newBuilder().setKey("Height unit").setValue("Centimetre").build();
				massAndHeightPairs.add(addHeightPair);
			}
		} catch (Exception e) {
			Storage.logData("StorageDrill", "Throw exception (addPlayer get mass and height) : " + e.getMessage());
		}
		// Protobuf rows are immutable, so row 0 is rebuilt with the same row number and swapped
		// in.
		SmartabaseV1.DataRow newRowZero = SmartabaseV1.DataRow.newBuilder()
				.setRow(oldRowZero.getRow())
				.addAllPairs(massAndHeightPairs)
				.build();
		newListRows.remove(0);
		newListRows.add(0, newRowZero);

		SmartabaseV1.EventExport.OutgoingEvent outgoingEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
				.setFormName("Teams")
				.setStartDate(teamPack.getOutgoingEvent().getStartDate())
				.setStartTime(teamPack.getOutgoingEvent().getStartTime())
				.setUserId(_Current_site.getUserId())
				.setId(teamPack.getOutgoingEvent().getId())
				.setEnteredByUserId(teamPack.getOutgoingEvent().getEnteredByUserId())
				.addAllRows(newListRows)
				.build();
		// The file is written under its current name first and renamed after. A name that already
		// starts with '_' is kept as is.
		writeToFileWithData(outgoingEvent.toByteArray(), "CURRENT", "Teams", teamPack.getFile().getName());
		if (teamPack.getFile().getName().charAt(0) != '_') {
			String newFileName = String.format(Locale.US, "%s/%s_%s/_%s", homePath(), "CURRENT", "Teams", teamPack.getFile().getName());
			File newFileFD = new File(newFileName);
			teamPack.getFile().renameTo(newFileFD);
		}
		arguments.put("updatedTeamName", "");
		return new FunctionReturn(FR_ADDPLAYER_SUCCEED_OFFLINE, arguments);
	} // end of addPlayer

	public List<Map<String, Object>> getTeams() throws Exception {
		SmartabaseV1.EventExport.OutgoingEvent event;
		List<Map<String, Object>> teamList = new ArrayList<Map<String, Object>>();
		List<OutgoingEventPack> eventPacks; //File content + File.

		eventPacks = readFilesWithDirectory("Teams", false);

		for (OutgoingEventPack pack : eventPacks) {
			List<Map<String, String>> playerList = new ArrayList<Map<String, String>>();
			String playerUserId, givenName, familyName, height, mass, rfid;

			event = pack.getOutgoingEvent();
			// Teams whose Status is not Active are skipped entirely. A team event with no Status
			// value would throw here.
			if (!getValueWithEventWithKey(event, "Status").equalsIgnoreCase("Active")) continue;
			String massUnit = getValueWithEventWithKey(event, "Mass unit");
			if (massUnit == null || massUnit.length() <= 0) massUnit = "Kilogram";
			String heightUnit = getValueWithEventWithKey(event, "Height unit");
			if (heightUnit == null || heightUnit.length() <= 0) heightUnit = "Centimetre";
			// Metre is always reported as Centimetre. Player heights are passed through without
			// conversion.
			if (heightUnit.equalsIgnoreCase("Metre")) heightUnit = "Centimetre";
			int playerCountInTeam = 0;
			for (SmartabaseV1.DataRow dRow : event.getRowsList()) {
				givenName = getValueWithDataRowWithKey(dRow, "Given name");
				familyName = getValueWithDataRowWithKey(dRow, "Family name");
				playerUserId = getValueWithDataRowWithKey(dRow, "Athlete id");

				// set height and mass default value if value is 0
				height = getValueWithDataRowWithKey(dRow, "Height");
				// Only a literal "0" gets the default. A missing Height or Mass stays null in the
				// player map.
				if (height != null && height.equals("0")) height = "180";
				mass = getValueWithDataRowWithKey(dRow, "Mass");
				if (mass != null && mass.equals("0")) mass = "70";
				rfid = getValueWithDataRowWithKey(dRow, "RFID");

				// Players without both names, or not marked Active, are left out of both the list
				// and playerCount.
				if (givenName != null && givenName.length() > 0 && familyName != null && familyName.length() > 0) {
					if (getValueWithDataRowWithKey(dRow, "Player status") != null &&
					getValueWithDataRowWithKey(dRow, "Player status").equalsIgnoreCase("Active")) {
						playerCountInTeam++;
						Map<String, String> playerSet = new HashMap<String, String>();
						playerSet.put("Given_name", givenName);
						playerSet.put("Family_name", familyName);
						playerSet.put("userId", playerUserId);
						playerSet.put("Height", height);
						playerSet.put("Mass", mass);
						playerSet.put("RFID", rfid);
						playerList.add(playerSet);
					}
				}
			}

			Map<String, Object> teamSet = new HashMap<String, Object>();
			teamSet.put("players", playerList);
			teamSet.put("Team id", getValueWithEventWithKey(event, "form_id_override"));
			teamSet.put("Name", getValueWithEventWithKey(event, "Name"));
			teamSet.put("playerCount", String.format(Locale.US, "%d", playerCountInTeam));
			teamSet.put("Mass_unit", massUnit);
			teamSet.put("Height_unit", heightUnit);
			teamList.add(teamSet);
		}
		return teamList;
	}

	public Map<String, String> getUserOptions() throws Exception {
		SmartabaseV1.EventExport.OutgoingEvent event = getInternalUserOptions();
		if (event != null) {
			// Only the first row is used. Software_version always reflects the running app rather
			// than the stored value.
			Map<String, String> dic = dictionariesArrayWithEvent(event).get(0);
			dic.remove("Software_version");
			dic.put("Software_version", appVersion());
			return dic;
		}
		return null;
	}

	public void setUserOptions(String p) throws Exception {
		String splitStr[];
		splitStr = p.split(",");

		// Fields 1 and 3 to 9 are required, and fields 0 and 2 are unused. Each option is
		// normalised to a fixed spelling, and unknown input falls back to its default.
		if (splitStr.length < 10) return;

		String updateStr = splitStr[3];
		if (updateStr.equalsIgnoreCase("No")) updateStr = "No";
		else updateStr = "Yes";

		String dateFormat = splitStr[4];
		if (dateFormat.equalsIgnoreCase("yyyy/MM/dd")) dateFormat = "yyyy/MM/dd";
		else if (dateFormat.equalsIgnoreCase("MM/dd/yyyy")) dateFormat = "MM/dd/yyyy";
		else dateFormat = "dd/MM/yyyy";

		String timeFormat = splitStr[5];
		if (timeFormat.equalsIgnoreCase("12-hour")) timeFormat = "12-hour";
		else timeFormat = "24-hour";

		String breakAlgorithm = splitStr[6];
		if (breakAlgorithm.equalsIgnoreCase("Off")) breakAlgorithm = "Off";
		else breakAlgorithm = "On";

		String platform = splitStr[7];
		String osVersion = splitStr[8];
		String deviceModel = splitStr[9];
		String version = appVersion();
		String ledBrightness = "10";
		String units = "Metric";
		if (splitStr.length > 10) ledBrightness = splitStr[10];
		if (splitStr.length > 11) {
			if (splitStr[11].equalsIgnoreCase("Imperial")) units = "Imperial";
			else units = "Metric";
		}

		String linkSmartabase = "";
		if (splitStr.length > 12) {
			linkSmartabase = splitStr[12];
			// A present but empty Link Smartabase field logs the Smartabase user out before
			// saving.
			if (linkSmartabase.length() <= 0) {
				stbUserLogout();
			}
		}

		String endSequenceFlash = "Disabled";
		if (splitStr.length > 13) {
			if (splitStr[13].equalsIgnoreCase("Fast")) endSequenceFlash = "Fast";
			else if (splitStr[13].equalsIgnoreCase("Disabled")) endSequenceFlash = "Disabled";
			else endSequenceFlash = "Standard";
		} else {
			endSequenceFlash = "Standard";
		}

		String language = "English";
		if (splitStr.length > 14) language = splitStr[14];

		String pulseMode = "No pulse";
		if (splitStr.length > 15) pulseMode = splitStr[15];

		String pulseDuration = "800";
		if (splitStr.length > 16) pulseDuration = splitStr[16];

		Map<String, String> dic = new HashMap<String, String>();
		dic.put("Controller", splitStr[1]);
		dic.put("Software version", version);
		dic.put("Check update", updateStr);
		dic.put("Date format", dateFormat);
		dic.put("Time format", timeFormat);
		dic.put("Break algorithm", breakAlgorithm);
		dic.put("Device model", deviceModel);
		dic.put("Operating system version", osVersion);
		dic.put("Platform", platform);
		dic.put("LED brightness", ledBrightness);
		dic.put("Units", units);
		dic.put("Link Smartabase", linkSmartabase);
		dic.put("End sequence flash", endSequenceFlash);
		dic.put("Language", language);
		dic.put("Pulse mode", pulseMode);
		dic.put("Pulse duration", pulseDuration);
		dic.put("form_id_override", getInternalUserOptionsEventID());

		List<SmartabaseV1.DataRow> rows = new ArrayList<SmartabaseV1.DataRow>();
		SmartabaseV1.DataRow row = dataRowWithRowIndexWithMap(0, dic);
		rows.add(row);
		// The stored options are written first, then the temporary copy, then the sync, so each
		// later step sees the new values.
		setInternalUserOptions(rows);
		setTemporaryUserOptions();
		syncUserOptions();
		return;
	}

	public JSONArray getTeam(String p) throws Exception {
		String splitStr[];
		splitStr = p.split(",");

		// Returns null for a short message or an unknown team, and an empty array when the team
		// has no active named players.
		if (splitStr.length < 2) return null;

		String name = splitStr[1];

		Map<String, String> zero = new HashMap<String, String>();
		zero.put("Name", name);
		List<OutgoingEventPack> eventPacks = readFilesWithDirectory("Teams", zero, 1, true);

		JSONArray jsonArray = new JSONArray();
		if (eventPacks != null && eventPacks.size() > 0) {
			OutgoingEventPack oePack = eventPacks.get(0);
			for (SmartabaseV1.DataRow dRow : oePack.getOutgoingEvent().getRowsList()) {
				JSONObject jObject = new JSONObject();
				jObject.put("function", "5");

				String givenName = getValueWithDataRowWithKey(dRow, "Given name");
				String familyName = getValueWithDataRowWithKey(dRow, "Family name");
				String playerStatus = getValueWithDataRowWithKey(dRow, "Player status");
				if (!(givenName != null && givenName.length() > 0 && familyName != null && familyName.length() > 0)) continue;
				if (!(playerStatus != null && playerStatus.equalsIgnoreCase("Active"))) continue;
				jObject.put("Given_name", givenName);
				jObject.put("Family_name", familyName);

				String RFID = getValueWithDataRowWithKey(dRow, "RFID");
				if (RFID == null) RFID = "";
				jObject.put("RFID", RFID);

				// mass unit of the team, Kilogram by default
				String massUnit = getValueWithEventWithKey(oePack.getOutgoingEvent(), "Mass unit");
				if (massUnit == null || massUnit.length() <= 0) massUnit = "Kilogram";
				jObject.put("Mass_unit", massUnit);

				// height unit of the team, Centimetre by default and in place of Metre
				String heightUnit = getValueWithEventWithKey(oePack.getOutgoingEvent(), "Height unit");
				if (heightUnit == null || heightUnit.length() <= 0) heightUnit = "Centimetre";
				if (heightUnit.equalsIgnoreCase("Metre")) heightUnit = "Centimetre";
				jObject.put("Height_unit", heightUnit);

				String mass = getValueWithDataRowWithKey(dRow, "Mass");
				// Unlike getTeams, mass and height here default when missing or empty rather than
				// when "0". Height follows the same below-40 rule as addPlayer.
				if (mass == null || mass.length() <= 0) mass = "70";
				jObject.put("Mass", mass);

				// default height if missing, unparsable or below 40
				String height = getValueWithDataRowWithKey(dRow, "Height");
				if (height != null && height.length() > 0) {
					try {
						double tmpH = Double.parseDouble(height);
						if (tmpH < 40.0) {
							height = "180";
						}
					} catch (Exception e) {
						height = "180";
					}
				} else {
					height = "180";
				}
				jObject.put("Height", height);

				String playerUserId = getValueWithDataRowWithKey(dRow, "Athlete id");
				if (playerUserId != null) jObject.put("userId", playerUserId);

				jsonArray.put(jObject);
			}
			return jsonArray;
		}
		return null;
	}

	public List<Map<String, String>> getSessionNames() throws Exception {
		// Local sessions come first, followed by the signed-in Smartabase user's sessions when
		// there is one.
		List<Map<String, String>> roughResult = getSessionNames(0);

		if (_Current_stbSite != null) {
			roughResult.addAll(getSessionNames(_Current_stbSite.getUserId()));
		}

		return roughResult;
	}

	public List<Map<String, String>> getSessionNames(int requiredUserId) throws Exception {
		List<Map<String, String>> roughResult = new ArrayList<Map<String, String>>();
		List<OutgoingEventPack> eventPacks;

		// Only a positive user id reads that user's sessions and adds stbUploadStatus. A non-empty
		// pack source sets uploadStatus to "1".
		if (requiredUserId > 0) {
			eventPacks = readFilesWithDirectory("Sessions", false, requiredUserId);
		} else {
			eventPacks = readFilesWithDirectory("Sessions", false);
		}
		if (eventPacks != null) {
			for (OutgoingEventPack pack : eventPacks) {
				SmartabaseV1.EventExport.OutgoingEvent oe = pack.getOutgoingEvent();
				String uploadStatus = "0";
				if (pack.getSource().length() > 0) uploadStatus = "1";

				Map<String, String> V = new HashMap<String, String>();
				logData("Storage", "Import start time is " + printTimeFromSmartabaseString(getValueWithEventWithKey(oe, "startTime")));
				V.put("startDate", printDateFromSmartabaseString(getValueWithEventWithKey(oe, "startDate")));
				V.put("startTime", printTimeFromSmartabaseString(getValueWithEventWithKey(oe, "startTime")));
				V.put("Name", getValueWithEventWithKey(oe, "Name"));
				V.put("uploadStatus", uploadStatus);

				if (requiredUserId > 0) {
					String stbUploadStatus = verifySessionsStatusWithSessionID(pack.getSessionId());
					V.put("stbUploadStatus", stbUploadStatus);
				}

				roughResult.add(V);
			}
		}

		return roughResult;
	}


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
            fileInputStream.close();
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
            deleteFileOrChildren(userIDFile);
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
            return (new UserLoginReturn((short) LOGIN_CUSTOM, ""));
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

        File currentTeams = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "CURRENT", "Teams"));
        if (currentTeams.exists()) {
            deleteFileOrChildren(currentTeams);
        }
        File currentSessions = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "CURRENT", "Sessions"));
        if (currentSessions.exists()) {
            deleteFileOrChildren(currentSessions);
        }
        File currentOptions = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s", "CURRENT", "Options"));
        if (currentOptions.exists()) {
            deleteFileOrChildren(new File(currentOptions.getAbsolutePath() + "/Current_Options"));
            deleteFileOrChildren(new File(currentOptions.getAbsolutePath() + "/Current_LastSyncEpoch"));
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

        SimpleDateFormat dateFormat = _Current_dateFormat;
        SimpleDateFormat timeFormat = _Current_timeFormat;


        // The combined pattern is the current date pattern, a space, then the time pattern,
        // matching dt built above. Text that does not match throws ParseException.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern());

        Date dateFrom = dateTimeFormat.parse(dt);

        restoreAllWithBackupDate(dateFrom);
        // apply inital settings:
        setTemporaryUserOptions();
        syncUserOptions();
    }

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

            // Only one full merge uploads at a time. The flag is checked and set in one step, and
            // cleared on normal completion and in the catch block before rethrowing.
            if (!_highPriorityAPITaskOccupied.compareAndSet(0, 1)) {
                logData("Storage", "Merge called.  Avoid double-run.");
                return;
            } else {
                logData("Storage", "Merge ready to go");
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

        // The flag is checked and set in one step, so two calls cannot both pass. Every return
        // below, and an exception, clears it again, so later partial merges are not turned away.
        if (!_isBusyWithPartialMerge.compareAndSet(false, true)) {
            logData("StorageDrill", String.format(Locale.US, "mauss %d is busy wait for next", partialMergeIndex));
            return;
        }

        try {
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
                fileInputStream.close();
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
                            SmartabaseV1.DataRow.Pair waitingPair = SmartabaseV1.DataRow.Pair.newBuilder()
                                    .setKey("pmau_rowsWaitingForSync")
                                    .setValue(c_diff)
                                    .build();
                            pairs.add(waitingPair);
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
        } catch (Exception e) {
            _isBusyWithPartialMerge.set(false);
            throw e;
        }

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



    /**
     * Creates the counter on first use; otherwise rewinds it to 0.
     */
    protected void resetClockRowIndex() {
        if (_Current_clockRowIndex == null) { _Current_clockRowIndex = new AtomicInteger(0); }
        else { _Current_clockRowIndex.set(0); }
    }
    protected int incrementBatteryTestFeedbackRowIndex() {
        if (_Current_batteryTestFeedbackIndex == null) { _Current_batteryTestFeedbackIndex =  new AtomicInteger(0); }
        // Returns the value before incrementing, so the first call after a reset gives 0.
        return _Current_batteryTestFeedbackIndex.getAndIncrement();
    }
    protected void resetBatteryTestFeedbackRowIndex() {
        if (_Current_batteryTestFeedbackIndex == null) { _Current_batteryTestFeedbackIndex = new AtomicInteger(0); }
        else { _Current_batteryTestFeedbackIndex.set(0); }
    }

    protected void writeToTempWithString(String value, String fileName)  throws Exception {
        File checkDirectory = new File(Storage.homePath().getAbsolutePath() + "/_TEMPORARY");
        // The directory is created only when there is something to write.
        if (value != null && value.length() > 0) {
            if (!checkDirectory.exists()) {  checkDirectory.mkdir();}
        }
        File checkForFile = new File(checkDirectory.getAbsolutePath() + "/" + fileName);
        // An existing file is never overwritten, so a reused name keeps its first content.
        if (!checkForFile.exists()) {
            FileOutputStream stream = new FileOutputStream(checkForFile);
            try {
                stream.write(value.getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
            finally {stream.close();}
        }
    }
    /**
     * The new test index is stored before the input is checked, so it changes even when false is
     * returned.
     */
    public boolean setCurrentBatteryTest(final String packedBatteryTest) throws Exception {
        UUID guid = UUID.randomUUID();
        if (_Current_batteryTestIndex == null) { _Current_batteryTestIndex = new AtomicReference(); }
        _Current_batteryTestIndex.set(guid.toString());

        // Field 0 is skipped; the rest are read as name,value pairs, e.g.
        // "x,Athlete,Ann,Distance,20" gives Athlete=Ann and Distance=20. A trailing name without a
        // value is dropped.
        String[] tempSplit = packedBatteryTest.split(",");
        if (tempSplit.length < 3) { return false; }
        Map<String, String> basePairs = new HashMap<>();
        int i = 1;
        while (tempSplit.length >= i + 2) {
            String name = tempSplit[i]; i++;
            String value = tempSplit[i]; i++;
            basePairs.put(name, value);
        }
        int userID = _Current_site != null ? _Current_site.getUserId() : -1;
        Date now = new Date();
        // The fixed pairs are added after the parsed ones, so they replace any parsed pair with
        // the same name.
        Map<String, String> pairs = new HashMap<>(basePairs);
        pairs.put("Controller", deviceName());
        pairs.put("Show hardware information","No");
        pairs.put("Show time series data","No");
        pairs.put("Test index", _Current_batteryTestIndex.get().toString());
        pairs.put("Test time", smartabaseStringFromTime(now));
        SmartabaseV1.EventExport.OutgoingEvent outgoingEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                .setFormName("Battery test")
                .setStartDate(smartabaseStringFromDate(now))
                .setStartTime(smartabaseStringFromTime(now))
                .setUserId(userID)
                .addRows(dataRowWithRowIndexWithMap(0, pairs))
                .build();

        byte[] bytes = outgoingEvent.toByteArray();
        writeToTempWithData(bytes, String.format(Locale.US, "%s_BATTERYTEST", _Current_batteryTestIndex.get().toString()));

        // Counters are reset after the header file is written so the rows of this test are
        // numbered from 0.
        resetBatteryRowIndex();
        resetClockRowIndex();
        resetBatteryTestFeedbackRowIndex();

        return  true;
    }
    public void setBatteryTestHardwareInfo(String batteryTestHardwareInfoArray) throws Exception {
        String[] tempSplit = batteryTestHardwareInfoArray.split(",");
        if (tempSplit.length < 7) { return; }
        int startInfoIndex = 0;
        int hardwareIndex = 0;

        // Records are taken with a stride of 7; fields are read at offsets 1 to 6, and the battery
        // value at offset 7 of each record, so a record needs that field too.
        while (tempSplit.length > startInfoIndex + 7) {
            Map<String, String> pairs = new HashMap<>();
            int rowIndex = incrementRowIndex();
            pairs.put("ID", tempSplit[startInfoIndex + 1]);
            pairs.put("Serial", tempSplit[startInfoIndex + 2]);
            pairs.put("Firmware", tempSplit[startInfoIndex + 3]);
            pairs.put("Network ID", tempSplit[startInfoIndex + 4]);
            pairs.put("Revision", tempSplit[startInfoIndex + 5]);
            String deviceType = tempSplit[startInfoIndex + 6];
            pairs.put("Type", deviceType);

            String batteryDisplayType = "%sV";
            if (deviceType.equalsIgnoreCase("ssPT") ||
                    deviceType.equalsIgnoreCase("PDA(iPAQ)") ||
                    deviceType.equalsIgnoreCase("iPod (Video)") ||
                    deviceType.equalsIgnoreCase("SmartHUB")) {
                batteryDisplayType = "%s%%";
            }
            // Listed handheld and hub types report battery as a percentage, others as volts; for
            // example "85" becomes "85%" and "3.9" becomes "3.9V". The doubled percent sign in the
            // format yields a literal percent.
            pairs.put("Battery", String.format(batteryDisplayType, tempSplit[startInfoIndex + 7]));

            SmartabaseV1.DataRow row = dataRowWithRowIndexWithMap(rowIndex, pairs);
            writeToTempWithData(row.toByteArray(), String.format(Locale.US, "%s_B%d", _Current_batteryTestIndex.get().toString(), hardwareIndex));
            hardwareIndex++;
            startInfoIndex = startInfoIndex + 7;
        }
    }
    public boolean setBatteryTestRow(final String row) throws Exception {

        // The AtomicReference itself is formatted here; its toString gives the held value, so the
        // name matches the "<uuid>_BATTERYTEST" prefix, e.g. "<uuid>_T0".
        writeToTempWithString(row, String.format(Locale.US, "%s_T%d", _Current_batteryTestIndex, incrementBatteryRowIndex()));
        return true;
    }
    public boolean setClockTestRow(final String row) throws Exception {
        writeToTempWithString(row, String.format(Locale.US, "%s_C%d", _Current_batteryTestIndex, incrementClockRowIndex()));
        return true;
    }
    public boolean setBatteryTestFeedback(final String batteryTestFeedback) throws Exception {
        writeToTempWithString(batteryTestFeedback, String.format(Locale.US, "%s_F%d", _Current_batteryTestIndex, incrementBatteryTestFeedbackRowIndex()));
        return true;
    }
    private List<String> getNewEventsWithForm(String forms) {
        List<String> fileStrings = new ArrayList<>();
        String state = _Current_site != null ? "CURRENT" : "OFFLINE";
        String dirString = String.format(Locale.US, "%s_%s", state, forms);

        File fileDirectory = new File(homePath() + "/" + dirString);
        // Returns null when the directory is missing, but an empty list when it exists without
        // matching files.
        if(!fileDirectory.exists()){return null;}

        for (File file : fileDirectory.listFiles()) {
            String substring = file.getName().substring(0, 1);
            // Only names starting with an underscore are collected, which is the form the merge
            // writes, e.g. "_<uuid>".
            if (substring.equalsIgnoreCase("_")) {
                fileStrings.add(file.getAbsolutePath());
            }
        }
        return fileStrings;
    }
    private void mergeBatteryTests() throws Exception {
        File tempDirectory = new File(homePath() + "/_TEMPORARY");
        if (!tempDirectory.exists()) { return; }
        List<File> pushFiles = new ArrayList<>();

        File[] fileArray = tempDirectory.listFiles();
        for (File file : fileArray) {
            if (!file.getName().contains("_BATTERYTEST")) { continue; }

            // The identifier is the text before the first underscore; a random UUID string holds
            // only hex digits and hyphens, so it is the whole test index from
            // setCurrentBatteryTest.
            String[] splitFile = file.getName().split("_");
            String batteryTestIdentifier = splitFile[0];

            byte[] testBytes = new byte[(int) file.length()];
            FileInputStream testStream = new FileInputStream(file);
            testStream.read(testBytes);
            testStream.close();
            final SmartabaseV1.EventExport.OutgoingEvent testEvent = SmartabaseV1.EventExport.OutgoingEvent.parseFrom(testBytes);
            SmartabaseV1.DataRow firstRow = null;
            if (testEvent.getRowsCount() > 0) { firstRow = testEvent.getRows(0); }

            List<SmartabaseV1.DataRow> newRows = new ArrayList<>();
            boolean endOfBatteryTestFiles = false;
            int batteryIndex = 0;
            // Hardware rows are renumbered from 1, because row 0 belongs to the test row taken
            // from the header event.
            int newRowIndex = 1;
            // Fragment files are read from index 0 upward and reading stops at the first missing
            // number, so the B, T, C and F files must be numbered contiguously from 0 or later
            // ones are ignored.
            while (!endOfBatteryTestFiles) {
                File checkBatteryFile =
                        new File(String.format(Locale.US, "%s/%s_B%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkBatteryFile.exists()) { endOfBatteryTestFiles = true; continue; }

                byte[] rowBytes = new byte[(int) checkBatteryFile.length()];
                FileInputStream rowStream = new FileInputStream(checkBatteryFile);
                rowStream.read(rowBytes);
                rowStream.close();
                SmartabaseV1.DataRow existingRow = SmartabaseV1.DataRow.parseFrom(rowBytes);

                List<SmartabaseV1.DataRow.Pair> pairs = new ArrayList<>(existingRow.getPairsList());
                if (newRowIndex == 0 && firstRow != null) { pairs.addAll(firstRow.getPairsList()); }

                SmartabaseV1.DataRow newDataRow = SmartabaseV1.DataRow.newBuilder()
                        .setRow(newRowIndex) .addAllPairs(pairs) .build();
                newRows.add(newDataRow);
                newRowIndex++;
                batteryIndex++;
            }

            StringBuilder batteryTestCSV = new StringBuilder();
            boolean addedBatteryTestRows = false;
            boolean endOfBatteryTestRowFiles = false;
            batteryIndex = 0;
            while (!endOfBatteryTestRowFiles) {
                File checkBatteryTestFile =
                        new File(String.format(Locale.US, "%s/%s_T%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkBatteryTestFile.exists()) { endOfBatteryTestRowFiles = true; continue; }

                byte[] batteryTestFileBytes = new byte[(int) checkBatteryTestFile.length()];
                FileInputStream batteryTestFileStream = new FileInputStream(checkBatteryTestFile);
                batteryTestFileStream.read(batteryTestFileBytes);
                batteryTestFileStream.close();
                String readString = new String(batteryTestFileBytes);

                // Each fragment becomes one carriage-return terminated line with its leading tag
                // removed, e.g. "batteryTestRows,1,2.31" becomes "1,2.31\r".
                batteryTestCSV.append(String.format(Locale.US, "%s\r", readString.replace("batteryTestRows,","")));
                batteryIndex++;
                addedBatteryTestRows = true;
            }

            StringBuilder clockTestCSV = new StringBuilder();
            boolean endOfClockTestRowFiles = false;
            batteryIndex = 0;
            while (!endOfClockTestRowFiles) {
                File checkClockTestFile =
                        new File(String.format(Locale.US, "%s/%s_C%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkClockTestFile.exists()) { endOfClockTestRowFiles = true; continue; }

                byte[] clockTestFileBytes = new byte[(int) checkClockTestFile.length()];
                FileInputStream clockTestFileStream = new FileInputStream(checkClockTestFile);
                clockTestFileStream.read(clockTestFileBytes);
                clockTestFileStream.close();
                String readClockString = new String(clockTestFileBytes);

                clockTestCSV.append(String.format(Locale.US, "%s\r", readClockString.replace("clockTestRows,","")));
                batteryIndex++;
                addedBatteryTestRows = true;
            }

            StringBuilder batteryTestFeedback = new StringBuilder();
            boolean endOfBatteryTestFeedbackRowFiles = false;
            batteryIndex = 0;
            while (!endOfBatteryTestFeedbackRowFiles) {
                File checkBatteryTestFeedbackFile =
                        new File(String.format(Locale.US, "%s/%s_F%d", tempDirectory, batteryTestIdentifier, batteryIndex));
                if (!checkBatteryTestFeedbackFile.exists()) { endOfBatteryTestFeedbackRowFiles = true; continue; }

                byte[] batteryTestFeedbackBytes = new byte[(int) checkBatteryTestFeedbackFile.length()];
                FileInputStream batteryTestFeedbackStream = new FileInputStream(checkBatteryTestFeedbackFile);
                batteryTestFeedbackStream.read(batteryTestFeedbackBytes);
                batteryTestFeedbackStream.close();
                String readBatteryTestFeedbackString = new String(batteryTestFeedbackBytes);

                batteryTestFeedback.append(String.format(Locale.US, "%s\r", readBatteryTestFeedbackString.replace("endBatteryTest,","")));
                batteryIndex++;
            }

            // The merged test row keeps the header row's own index and gains the CSV, clock CSV
            // and feedback text as extra pairs.
            List<SmartabaseV1.DataRow.Pair> firstRowPairs = new ArrayList<>(firstRow.getPairsList());
            final int rowIndex = firstRow.getRow();
            firstRowPairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("CSV").setValue(batteryTestCSV.toString()).build());
            firstRowPairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Clock CSV").setValue(clockTestCSV.toString()).build());
            firstRowPairs.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("Test feedback").setValue(batteryTestFeedback.toString()).build());
            SmartabaseV1.DataRow finalRow = SmartabaseV1.DataRow.newBuilder().setRow(rowIndex).addAllPairs(firstRowPairs).build();
            newRows.add(finalRow);

            // Only battery or clock rows count as content; a test with feedback files alone is
            // logged as empty and not written out.
            if (addedBatteryTestRows) {
                SmartabaseV1.EventExport.OutgoingEvent newTestEvent = SmartabaseV1.EventExport.OutgoingEvent.newBuilder()
                        .setFormName(testEvent.getFormName())
                        .setStartDate(testEvent.getStartDate())
                        .setStartTime(testEvent.getStartTime())
                        .setUserId(testEvent.getUserId())
                        .addAllRows(newRows)
                        .build();
                logOutgoingEvent(newTestEvent);

                String fileName = String.format(Locale.US, "_%s", batteryTestIdentifier);
                String state = _Current_site != null ? "CURRENT" : "OFFLINE";
                writeToFileWithData(newTestEvent.toByteArray(), state, "Battery test", fileName);
                File newFileLocation = new File(homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", state, "Battery test", fileName));
                pushFiles.add(newFileLocation);
            }
            else {
                logData("Storage", "Empty test.");
            }

            // The temporary files of this test are moved whether or not a merged event was
            // written.
            moveFilesInTemporaryWithSessionIndex(batteryTestIdentifier);
        }
    }
    /**
     * The first matching branch wins, and the "contains" checks accept gate-count prefixes such as
     * "5-gate one-way". Unknown names give an empty string.
     */
    protected String baseIdWithType(String testID) {
        if (testID.equalsIgnoreCase("1-1-2 auto start")) {return "615930";}
        else if (testID.equalsIgnoreCase("0-1-3 traffic light start")) {return "615932";}
        else if (testID.equalsIgnoreCase("0-1-2-1 traffic light start")) {return "615933";}
        else if (testID.equalsIgnoreCase("0-1-2-3 traffic light start")) {return "615931";}
        else if (testID.equalsIgnoreCase("Jumping test")) {return "615943";}
        else if (testID.contains("-point grid") || testID.equalsIgnoreCase("Grid")) {return "615937";}
        else if (testID.equalsIgnoreCase("Pro agility drill")) {return "615942";}
        else if (testID.equalsIgnoreCase("Reactive pro agility drill") || testID.equalsIgnoreCase("Reactive pro agility")) {return "625139";}
        else if (testID.contains("-gate free") || testID.equalsIgnoreCase("Free")) {return  "615927";}
        else if (testID.contains("-gate timed pacing") || testID.equalsIgnoreCase("Timed pacing")) {return "625141";}
        else if (testID.contains("-gate interval protocol") || testID.equalsIgnoreCase("Intervals protocol (Fixed duration)") || testID.equalsIgnoreCase("Intervals protocol (Fixed recovery)")
                || testID.equalsIgnoreCase("Lap interval drill (Fixed duration)") || testID.equalsIgnoreCase("Lap interval drill (Fixed recovery)")) {return "615928";}
        else if (testID.contains("-gate lap timing") || testID.equalsIgnoreCase("Lap timing")) {return "615941";}
        else if (testID.contains("-gate traffic light sprint") || testID.equalsIgnoreCase("Traffic light sprint")) {return "615925";}
        else if (testID.contains("-gate serpentine") || testID.equalsIgnoreCase("Serpentine")) {return "615938";}
        else if (testID.contains("-gate one-way") || testID.equalsIgnoreCase("One-way")) {return "615924";}
        else if (testID.equalsIgnoreCase("FVP Sprint") || testID.equalsIgnoreCase("FVP.run")) {return "000002";}
        else if (testID.contains("-gate interval shuttle") || testID.equalsIgnoreCase("Interval shuttle")) {return "000003";}
        else if (testID.contains("-gate cut") || testID.equalsIgnoreCase("Cut")) {return "000004";}
        else if (testID.contains("Data entry") || testID.equalsIgnoreCase("Data entry")) {return "000005";}
        return "";
    }
    public RolesEnabledReturn verifyGroupsAndRoles() { return verifyGroupsAndRolesWithUser(_Current_site); }
    protected RolesEnabledReturn verifyGroupsAndRolesWithUser(final SmartabaseV1.UserIdentification userId) {
        boolean isPro = false;
        boolean isManager = false;
        boolean isModerator = false;
        boolean isAnalyzer = false;
        boolean isUser = false;
        String configType = "PT";

        // A null user gives every flag false and the "PT" configuration.
        if (userId != null) {
            SmartabaseV1.GroupsAndRoles groupsAndRoles = userId.getGroupsAndRoles();
            if (groupsAndRoles.getRoleCount() > 0) {
                for (SmartabaseV1.NameId role : groupsAndRoles.getRoleList()) {
                    // Roles are applied in list order, so when both configuration roles are
                    // present the later one in the list decides.
                    if (role.getId() == ROLE_ID_PRO || role.getId() == ROLE_ID_PRO_STAFF) { configType = "PRO"; }
                    if (role.getId() == ROLE_ID_PT) { configType = "PT"; }
                    if (role.getId() == 544) { isPro = true; }
                    if (role.getId() == 543) { isManager = true; }
                    if (role.getId() == 545) { isModerator = true; }
                    if (role.getId() == 549) { isAnalyzer = true; }
                    if (role.getId() == 558) { isUser = true; }
                }
            }
        }
        return new RolesEnabledReturn(configType, isManager, isPro, isModerator, isAnalyzer, isUser);
    }
    public Map<String, String> getSavedTrackOrder(String packedTracks) throws Exception {
        Map<String, String> trackOrders = new HashMap<>();
        File checkFile = new File(Storage.homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_SavedTrackOrder"));
        // A missing file gives an empty map.
        if (!checkFile.exists()) { return trackOrders; }

        byte[] existingFileBytes = new byte[(int) checkFile.length()];
        FileInputStream existingFileStream = new FileInputStream(checkFile);
        existingFileStream.read(existingFileBytes);
        existingFileStream.close();
        String readString = new String(existingFileBytes);
        // The file holds one track per carriage-return separated line, each starting with the
        // track name.
        String[] checkSplit = readString.split("\r");

        String[] tempSplit = packedTracks.split(",");
        // With no track named in field 1, every stored track is returned; otherwise only the first
        // line whose name matches, ignoring case. Keys are "trackOrder" plus the name, e.g.
        // "trackOrderT1".
        if (tempSplit.length < 2) {
            for (String trackString : checkSplit) {
                String[] checkTrack = trackString.split(",");
                if (checkTrack.length >= 2) {
                    trackOrders.put("trackOrder" + checkTrack[0], trackString);
                }
            }
        }
        else {
            String checkTrack = tempSplit[1];
            for (String trackString : checkSplit) {
                String[] tempTrack = trackString.split(",");
                if (tempTrack.length < 2) { continue; }
                if (tempTrack[0].equalsIgnoreCase(checkTrack)) { trackOrders.put("trackOrder" + tempTrack[0], trackString); return trackOrders; }
            }
        }
        return trackOrders;
    }

    public void setSavedTrackOrder(String packedFormat) throws Exception {
        String[] tempSplit = packedFormat.split(",");
        if (tempSplit.length < 2) { return; }
        String checkTrack = tempSplit[1];

        StringBuilder newTrackOrder = new StringBuilder();
        // Field 0 is dropped and a trailing comma is kept, e.g. "x,T1,3,1,2" is stored as
        // "T1,3,1,2,".
        for (int i = 1; i < tempSplit.length; i++) { newTrackOrder.append(tempSplit[i]).append(","); }

        File checkFile = new File(Storage.homePath().getAbsolutePath() + String.format(Locale.US, "/%s_%s/%s", "CURRENT", "Options", "Current_SavedTrackOrder"));

        if (!checkFile.exists()) {
            writeToFileWithString(newTrackOrder.toString(),"CURRENT", "Options", "Current_SavedTrackOrder");
        }
        else {
            StringBuilder trackString = new StringBuilder();
            boolean foundIndex = false;
            byte[] existingFileBytes = new byte[(int) checkFile.length()];
            FileInputStream existingFileStream = new FileInputStream(checkFile);
            existingFileStream.read(existingFileBytes);
            existingFileStream.close();
            String readString = new String(existingFileBytes);

            String[] checkSplit = readString.split("\r");
            for (String trackIndex : checkSplit) {
                String[] tempTrack = trackIndex.split(",");
                if (tempTrack.length < 2) { continue; }
                // Every line with the same track name is replaced; lines with fewer than two
                // fields are dropped on rewrite.
                if (tempTrack[0].equalsIgnoreCase(checkTrack)) {
                    trackString.append(newTrackOrder).append("\r"); foundIndex = true;
                }
                else {
                    trackString.append(trackIndex).append("\r");
                }
            }
            // A track not yet stored is appended at the end.
            if (!foundIndex) {
                trackString.append(newTrackOrder).append("\r");
            }

            writeToFileWithString(trackString.toString(),"CURRENT", "Options", "Current_SavedTrackOrder");
        }
    }
    /**
     * True means only that the request was issued without an IllegalStateException or
     * TimeoutException; failures inside the callback are just logged.
     */
    protected boolean downloadDrillSubs(String gooroo) throws Exception {
        if(_Current_site == null){ return false; }

        try {
            dataInterfaceProvider.getDataInterface().RetrieveTestTypes(gooroo, callback -> {
                logData("SmartabaseAPI", "");
                try {
                    // Stored drill subs are cleared before the received set is written, so the
                    // directory holds only the latest download.
                    removeItemsinCurrentDirectoryWithType("DrillSubs");
                    int newDrillID = 0;
                    for (SmartabaseV1.EventExport.OutgoingEvent outgoingEvent : callback.getEventsList()) {
                        // The counter starts at 1 and is the fallback name for events without an
                        // overridden form id or an id.
                        newDrillID++;
                        writeDrillWithDrill(outgoingEvent,newDrillID);
                    }
                }
                catch(Exception e1){
                    logData("Retrieve Test Types","Threw exception");
                }
            });
        }
        catch(IllegalStateException | TimeoutException e){ return false; }
        return true;
    }
    protected boolean downloadPacingTapes() throws Exception {
        if(_Current_site == null){ return false; }

        // One prefix is computed before the request, so all tapes of one download share it.
        String curUID = netTransferFromDateWithType(new Date(), "DL");

        try {
            dataInterfaceProvider.getDataInterface()
                    .RetrievePacingTapes(callback -> {
                        try {
                            removeItemsinCurrentDirectoryWithType("PacingTapes");
                            for (SmartabaseV1.EventExport.OutgoingEvent outgoingEvent : callback.getEventsList()) {
                                writeToFileWithData(outgoingEvent.toByteArray(), "CURRENT", "PacingTapes", String.format(Locale.US, "%s%d", curUID, outgoingEvent.getId()));
                            }
                        }
                        catch (Exception e1) {};
                    });
        }
        catch(IllegalStateException | TimeoutException e){ return false; }
        return true;
    }
    protected void writeDrillWithDrill(SmartabaseV1.EventExport.OutgoingEvent outgoingEvent, int newDrillID) throws Exception {
        if(outgoingEvent == null){logData("StorageDrill", "outgoingevent is null.  Return."); return;}

        String dirString = "DrillSubs";
        // Base protocol drills go to "Drills", all others to "DrillSubs".
        if(outgoingEvent.getFormName().equalsIgnoreCase("Drill - Base protocols")){ dirString = "Drills"; }

        String sport = ValdDataInterface.GetOveriddenFormId(outgoingEvent);
        String curUID = netTransferFromDateWithType(new Date(), "DL");
        String name;

        // Name source in order of priority: overridden form id, event id, then the given counter.
        // The old drill with the same id is deleted first so only one copy remains.
        if(sport != null){ deleteDrillWithDrillID(sport); name = String.format(Locale.US, "%s%s", curUID, sport); }
        else if(outgoingEvent.hasId()){ deleteDrillWithDrillID( Integer.toString(outgoingEvent.getId()) ); name = String.format(Locale.US, "%s%d", curUID, outgoingEvent.getId()); }
        else{ deleteDrillWithDrillID( Integer.toString(newDrillID) ); name = String.format(Locale.US, "%s%d", curUID, newDrillID); }

        byte[] outgoingEventBytes = outgoingEvent.toByteArray();
        writeToFileWithData(outgoingEventBytes,"CURRENT", dirString, name );

        // Layout and device order images are fetched only when the event has a non-empty value for
        // the key, and are stored under the same name with "L" and "T".
        String downloadDescription = getValueWithEventWithKey(outgoingEvent, "*Layout");
        if (downloadDescription != null && downloadDescription.length() > 0) {
            List<String> directories = new ArrayList<>(); directories.add("CURRENT");
            writeToImageWithUrl( downloadDescription, "L", directories, dirString, -1, name );
        }

        downloadDescription = getValueWithEventWithKey(outgoingEvent, "*Device order");
        if (downloadDescription != null && downloadDescription.length() > 0) {
            List<String> directories = new ArrayList<>(); directories.add("CURRENT");
            writeToImageWithUrl( downloadDescription, "T", directories, dirString, -1, name );
        }
    }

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
            Bitmap numberedImage = getImageFromURL(testUrl);
            // Stops at the first numbered URL that fails to open or decode. A missing "a2"
            // therefore hides any "a3".
            while (numberedImage != null) {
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
                    writeToImageWithBitmap(numberedImage, saveImage);

                    logData("StorageDrill", "write image to file DONE!");
                }

                startIndex++;
                testUrl = String.format(Locale.US, "%s%d.%s", splitBaseImage, startIndex, splitBaseImageExtension);
                numberedImage = getImageFromURL(testUrl);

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
            input.close();
            connection.disconnect();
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
            deleteFileOrChildren(oep.getFile());
        }

        logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", oep.getFile().getAbsolutePath()));
        if (fileLayout.exists()) {
            // delete layout file
            deleteFileOrChildren(fileLayout);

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
                    deleteFileOrChildren(fileSub);

                    logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", fileSub.getAbsolutePath()));
                    i = i + 1;
                    fileSub = new File(String.format(Locale.US, "%s_%s_%d.%s", oep.getFile().getAbsolutePath(), "L", i, timingFileExtension.substring(timingFileExtension.lastIndexOf('.') + 1)));
                }

            }
        }

        if (fileTiming.exists()) {
            // delete device file
            deleteFileOrChildren(fileTiming);

            logData("StorageDrill", String.format(Locale.US, "Deleting file: %s", fileTiming.getAbsolutePath()));

            if (startDeviceCount > 0) {
                File fileSub = new File(String.format(Locale.US, "%s_%s_%d.%s", oep.getFile().getAbsolutePath(), "T", startDeviceCount, timingFileExtension.substring(timingFileExtension.lastIndexOf('.') + 1)));

                int i = startDeviceCount;
                while (fileSub.exists()) {
                    deleteFileOrChildren(fileSub);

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
        // for the group "Under 18". Input with no comma, or no STB site, returns an empty array.
        String[] segment = teamName.split(",");
        if (segment.length < 2 || _Current_stbSite == null) {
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
            fis.close();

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
            fis.close();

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
            for (Map.Entry<String, String> actionEntry : actionDict.entrySet()) {
                String actionKey = actionEntry.getKey();
                if (actionKey.equalsIgnoreCase(key)) {
                    rtnDict.put(actionDict.get(actionKey), dataRow.get(key));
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
                    String actionKey = oneItem.getKey();
                    if (actionKey.equalsIgnoreCase(pairIn.getKey())) {
                        isFound = true;
                        pr = SmartabaseV1.DataRow.Pair.newBuilder().setKey(actionDict.get(actionKey)).setValue(pairIn.getValue()).build();
                        pair.add(pr);
                        break;
                    }
                }
            }

            // Without a mapping every pair is kept as it is.
            if (!isFound) {
                pair.add(pairIn);
            }
        }

        // The rebuilt row always has row number 0, whatever curRow held. Pairs keep their original
        // order.
        SmartabaseV1.DataRow alteredRow = SmartabaseV1.DataRow.newBuilder().setRow(0).addAllPairs(pair).build();

        return alteredRow;

    }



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
        updatedDetailsInputStream.close();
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
        if(staticEventPageName == null || staticEventPageName.length() == 0){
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
                reader.close();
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
                        byte[] incomingEventBuffer = new byte[(int)fileWithUser.length()];
                        FileInputStream incomingEventReader = new FileInputStream(fileWithUser);
                        incomingEventReader.read(incomingEventBuffer);
                        incomingEventReader.close();
                        IncomingEvent readEvent = IncomingEvent.parseFrom(incomingEventBuffer);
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
        List<OutgoingEventPack> mappingPacks = readFilesWithDirectory("DrillSubs", true);
        List<OutgoingEventPack> dataEntryPacks = readFilesWithDirectory("DataEntries", true);
        if(dataEntryPacks != null){
            mappingPacks.addAll(dataEntryPacks);
        }
        if(mappingPacks == null){
            return stbSessionContent;
        }
        for(OutgoingEventPack eventPack : mappingPacks){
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
            List<OutgoingEvent> events = eventExport == null ? new ArrayList<>() : eventExport.getEventsList();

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
	/// ---- END class variables |

	private SmartabaseV1.AddUserResponse addUserResponseFromJson(byte[] jData) throws Exception {
		// Null or empty input gives null rather than a response.
		if (jData != null && jData.length > 0) {
			String jsString = new String(jData, StandardCharsets.UTF_8);
			JSONObject jobj = new JSONObject(jsString);
			String errMsg = jobj.has("errorMessage") ? jobj.getString("errorMessage") : "";
			SmartabaseV1.AddUserResponse rv = null;
			// Without a result the response carries only the error message, which is empty if
			// absent; with a result a missing userId or name field throws.
			if (jobj.has("result")) {
				JSONObject jres = jobj.getJSONObject("result");
				int userId = jres.getInt("userId");
				rv = SmartabaseV1.AddUserResponse.newBuilder()
					.setErrorMessage(errMsg)
					.setResult(SmartabaseV1.UserIdentification.newBuilder()
						.setEmailAddress(jres.getString("emailAddress"))
						.setLastName(jres.getString("lastName"))
						.setFirstName(jres.getString("firstName"))
						.setUserId(userId)
						.setUsername(jres.getString("username"))
					.build()).build();
			}
			else {
				rv = SmartabaseV1.AddUserResponse.newBuilder().setErrorMessage(errMsg).build();
			}
			return rv;
		}
		return null;
	}

	private SmartabaseV1.GenericResponse genericResponseFromJson(byte[] jData) throws Exception {
		if (jData != null && jData.length > 0) {
			String jsString = new String(jData, StandardCharsets.UTF_8);
			JSONObject jobj = new JSONObject(jsString);
			String message = jobj.has("message") ? jobj.getString("message") : "";
			// A missing state counts as SUCCESS; any other text, compared ignoring case, becomes
			// FAILURE.
			String state = jobj.has("state") ? jobj.getString("state") : "SUCCESS";
			SmartabaseV1.GenericResponse.State rvState = SmartabaseV1.GenericResponse.State.FAILURE;
			if (state.equalsIgnoreCase("SUCCESS")) {
				rvState = SmartabaseV1.GenericResponse.State.SUCCESS;
			}
			SmartabaseV1.GenericResponse rv = SmartabaseV1.GenericResponse.newBuilder().setState(rvState)
					.setMessage(message).build();
			return rv;
		}
		return null;
	}



	private byte[] jsonFromUserIdentification(SmartabaseV1.UserIdentification user) {
		byte[] jsonBytes = null;
		if (user == null) {
			return jsonBytes;
		}
		// Any sex other than FEMALE is written as MALE.
		String strSex = user.getSex() == SmartabaseV1.Sex.FEMALE ? "FEMALE" : "MALE";
		SmartabaseV1.GroupsAndRoles gRoles = user.getGroupsAndRoles();
		Map groupsAndRoles = new HashMap<>();
		List arrRolesItems = new ArrayList();
		int rCount = gRoles.getRoleCount();
		// Group and role keys are left out entirely when their list is empty.
		if (rCount > 0) {
			for (SmartabaseV1.NameId rItem : gRoles.getRoleList()) {
				Map mp = new HashMap<>();
				mp.put("id", rItem.getId());
				mp.put("name", rItem.getName());
				arrRolesItems.add(mp);
			}
			groupsAndRoles.put("role", arrRolesItems);
		}
		List arrCGItems = new ArrayList();
		rCount = gRoles.getCoachGroupsCount();
		if (rCount > 0) {
			for (SmartabaseV1.NameId rItem : gRoles.getCoachGroupsList()) {
				Map mp = new HashMap<>();
				mp.put("id", rItem.getId());
				mp.put("name", rItem.getName());
				arrCGItems.add(mp);
			}
			groupsAndRoles.put("coachGroups", arrCGItems);
		}
		List arrAGItems = new ArrayList();
		rCount = gRoles.getAthleteGroupsCount();
		if (rCount > 0) {
			for (SmartabaseV1.NameId rItem : gRoles.getAthleteGroupsList()) {
				Map mp = new HashMap<>();
				mp.put("id", rItem.getId());
				mp.put("name", rItem.getName());
				arrAGItems.add(mp);
			}
			groupsAndRoles.put("athleteGroups", arrAGItems);
		}
		Map bjson = new HashMap<>();
		bjson.put("userId", user.getUserId());
		bjson.put("firstName", user.getFirstName());
		bjson.put("lastName", user.getLastName());
		bjson.put("emailAddress", user.getEmailAddress());
		bjson.put("username", user.getUsername());
		bjson.put("sex", strSex);
		bjson.put("groupsAndRoles", groupsAndRoles);
		if (user.hasKnownAs())
			bjson.put("knownAs", user.getKnownAs());
		if (user.hasDob()) {
			bjson.put("dob", user.getDob());
		}
		else {
			// An unset dob is written as "01/01/1970"; other optional fields are written only when
			// set.
			bjson.put("dob", "01/01/1970");
		}
		if (user.hasUuid())
			bjson.put("uuid", user.getUuid());
		if (user.hasMiddleName())
			bjson.put("middleName", user.getMiddleName());
		JSONObject jsobj = new JSONObject(bjson);
		String jsonStr = jsobj.toString();
		// The full JSON, including email address and names, goes to the log.
		logData("StorageDrill", String.format(Locale.US, "JsonString from getJson: %s", jsonStr));
		jsonBytes = jsobj.toString().getBytes(StandardCharsets.UTF_8);
    	return jsonBytes;
	}


	private SmartabaseV1.UserIdentification userIdentificationFromJson(byte[] jData) throws Exception {
		if (jData != null && jData.length > 0) {
			String jsString = new String(jData, StandardCharsets.UTF_8);
			JSONObject jobj = new JSONObject(jsString);
			SmartabaseV1.GroupsAndRoles grRoles =
					SmartabaseV1.GroupsAndRoles.newBuilder().build();
			if (jobj.has("groupsAndRoles")) {
				JSONObject grObj = jobj.getJSONObject("groupsAndRoles");
				List rolesList = new ArrayList();
				if (grObj.has("role")) {
					JSONArray jRoleObj = grObj.getJSONArray("role");
					for (int i=0; i<jRoleObj.length(); i++) {
						JSONObject rObj = jRoleObj.getJSONObject(i);
						SmartabaseV1.NameId rMsg = SmartabaseV1.NameId.newBuilder()
								.setId(rObj.getInt("id")).setName(rObj.getString("name"))
								.build();
						rolesList.add(rMsg);
					}
				}
				// athleteGroups fills gRolesItems and coachGroups fills athleteGRoles; the builder
				// call below maps each list back to the key it was read from.
				List gRolesItems = new ArrayList<>();
				if (grObj.has("athleteGroups")) {
					JSONArray jRoleObj = grObj.getJSONArray("athleteGroups");
					for (int i=0; i<jRoleObj.length(); i++) {
						JSONObject rObj = jRoleObj.getJSONObject(i);
						SmartabaseV1.NameId rMsg = SmartabaseV1.NameId.newBuilder()
								.setId(rObj.getInt("id")).setName(rObj.getString("name"))
								.build();
						gRolesItems.add(rMsg);
					}
				}
				List athleteGRoles = new ArrayList<>();
				if (grObj.has("coachGroups")) {
					JSONArray jRoleObj = grObj.getJSONArray("coachGroups");
					for (int i=0; i<jRoleObj.length(); i++) {
						JSONObject rObj = jRoleObj.getJSONObject(i);
						SmartabaseV1.NameId rMsg = SmartabaseV1.NameId.newBuilder()
								.setId(rObj.getInt("id")).setName(rObj.getString("name"))
								.build();
						athleteGRoles.add(rMsg);
					}
				}
				grRoles = SmartabaseV1.GroupsAndRoles.newBuilder().addAllRole(rolesList)
						.addAllAthleteGroups(gRolesItems).addAllCoachGroups(athleteGRoles)
						.build();
			}
			// sex, uuid and the name and email fields are required here and getString throws if
			// one is missing; knownAs, dob and middleName are not read back.
			String gender = jobj.getString("sex");
			SmartabaseV1.Sex sex = SmartabaseV1.Sex.MALE;
			if (gender.equalsIgnoreCase("FEMALE")) {
				sex = SmartabaseV1.Sex.FEMALE;
			}
			SmartabaseV1.UserIdentification user = SmartabaseV1.UserIdentification.newBuilder()
					.setUserId(jobj.getInt("userId"))
					.setFirstName(jobj.getString("firstName"))
					.setEmailAddress(jobj.getString("emailAddress"))
					.setUsername(jobj.getString("username"))
					.setUuid(jobj.getString("uuid"))
					.setLastName(jobj.getString("lastName"))
					.setSex(sex)
					.setGroupsAndRoles(grRoles)
					.build();
			return user;
		}
		return null;
	}

	protected Map<String, String> drillDictionaryFromEvent(OutgoingEventPack oep, String drillsType, String drillSingleSubScript) throws Exception {
		SmartabaseV1.EventExport.OutgoingEvent evt = oep.getOutgoingEvent();
		// An event pack without an event yields null instead of a map.
		if (oep.getOutgoingEvent() != null) {
			evt = oep.getOutgoingEvent();
		}
		else {
			return null;
		}
		Map<String, String> drill = new HashMap<>();
		SmartabaseV1.DataRow drillRow = null;
		for (SmartabaseV1.DataRow dataRow: evt.getRowsList()) {
			// Row 0 holds the drill settings. An event without a row 0 leaves drillRow null and
			// the pair loop below throws.
			if (dataRow.getRow() == 0) {
				drillRow = dataRow;
				break;
			}
		}
		drill.put("id", String.format(Locale.US, "%d", evt.getId()));
		for (SmartabaseV1.DataRow.Pair pair: drillRow.getPairsList()) {
			// Layout and Device order keys are never copied as they are; a derived file path is
			// put in their place further down. Only non-Drills types also drop *Script.
			if (drillsType.equalsIgnoreCase("Drills")) {
				if (!(pair.getKey().equalsIgnoreCase("Choices Count") || pair.getKey().equalsIgnoreCase("Layout") || pair.getKey().equalsIgnoreCase("Device order") || pair.getKey().equalsIgnoreCase("*Layout") || pair.getKey().equalsIgnoreCase("*Device order"))) {
					String kv = pair.getValue();
					drill.put(keyRemoveSpace(pair.getKey()), kv);
				}
			}
			else {
				if (!(pair.getKey().equalsIgnoreCase("Choices Count") || pair.getKey().equalsIgnoreCase("Layout") || pair.getKey().equalsIgnoreCase("Device order") || pair.getKey().equalsIgnoreCase("*Script") || pair.getKey().equalsIgnoreCase("*Layout") || pair.getKey().equalsIgnoreCase("*Device order"))) {
					drill.put(keyRemoveSpace(pair.getKey()), pair.getValue());
				}
			}

			// For DrillSubs the stored *Script value is replaced by the script passed in.
			if (drillsType.equalsIgnoreCase("DrillSubs") && pair.getKey().equalsIgnoreCase("*Script")) {
				drill.put(keyRemoveSpace("*Script"), drillSingleSubScript);
			}
			if (pair.getKey().equalsIgnoreCase("Layout")) {
				String layStr = getValueWithEventWithKey(evt, "Layout");
				if (layStr != null && layStr.length() > 0) {
					// Only the text after the last '.' is kept, or the whole value if it has none.
					// Layout "grid.json" on file /a/b gives "/a/b_L.json"; Device order uses "_T"
					// instead.
					String layOut = layStr.substring(layStr.lastIndexOf('.') + 1);
					drill.put("Layout", String.format(Locale.US,"%s_%s.%s", oep.getFile().getAbsolutePath(), "L", layOut));
				}
			}
			if (pair.getKey().equalsIgnoreCase("*Layout")) {
				String layStr = getValueWithEventWithKey(evt, "*Layout");
				if (layStr != null && layStr.length() > 0) {
					String layOut = layStr.substring(layStr.lastIndexOf('.') + 1);
					String layoutPath = String.format(Locale.US,"%s_%s.%s", oep.getFile().getAbsolutePath(), "L", layOut);
					drill.put(keyRemoveSpace("*Layout"), layoutPath);
				}
			}
			if (pair.getKey().equalsIgnoreCase("Device order")) {
				String layStr = getValueWithEventWithKey(evt, "Device order");
				if (layStr != null && layStr.length() > 0) {
					String layOut = layStr.substring(layStr.lastIndexOf('.') + 1);
					drill.put("Device order", String.format(Locale.US,"%s_%s.%s", oep.getFile().getAbsolutePath(), "T", layOut));
				}
			}
			if (pair.getKey().equalsIgnoreCase("*Device order")) {
				String layStr = getValueWithEventWithKey(evt, "*Device order");
				if (layStr != null && layStr.length() > 0) {
					String layOut = layStr.substring(layStr.lastIndexOf('.') + 1);
					String deviceOrderPath = String.format(Locale.US,"%s_%s.%s", oep.getFile().getAbsolutePath(), "T", layOut);
					drill.put(keyRemoveSpace("*Device order"), deviceOrderPath);
				}
			}
			// A form_id_override pair replaces the numeric id set before the loop.
			if (pair.getKey().equalsIgnoreCase("form_id_override")) {
				drill.put("id", pair.getValue());
			}
		}

		if (evt.getFormName().equalsIgnoreCase("My data entries")) {
			StringBuilder entriesB = new StringBuilder();
			StringBuilder minB = new StringBuilder();
			StringBuilder preB = new StringBuilder();
			// Entries skips empty rows, but the minimum and maximum lists add a line for every
			// row, blank if missing, so their line n stays aligned with row n. Rows with minimums
			// "1", none, "3" give "1\n\n3\n".
			for (SmartabaseV1.DataRow eRow : evt.getRowsList()) {
				String entry = getValueWithDataRowWithKey(eRow, "Entries");
				entry = entry == null ? "" : entry;
				if (entry.length() > 0) {
					entriesB.append(String.format(Locale.US, "%s\n", entry));
				}
				entry = getValueWithDataRowWithKey(eRow, "Minimum value");
				entry = entry == null ? "" : entry;
				if (entry.length() > 0) {
					minB.append(String.format(Locale.US, "%s\n", entry));
				}
				else {
					minB.append("\n");
				}
				entry = getValueWithDataRowWithKey(eRow, "Maximum value");
				entry = entry == null ? "" : entry;
				if (entry.length() > 0) {
					preB.append(String.format(Locale.US, "%s\n", entry));
				}
				else {
					preB.append("\n");
				}
			}
			drill.put("Entries", entriesB.toString());
			drill.put("Minimum_value", minB.toString());
			drill.put("Maximum_value", preB.toString());
			String ev = getValueWithDataRowWithKey(drillRow, "Entry validation");
			// A missing or empty Entry validation is stored as OFF.
			if (ev == null || ev.equals("")) ev = "OFF";
			drill.put("Entry_validation", ev);
		}
		return drill;
	}

	public List<Map<String, String>> getCombines() throws Exception {
		List<OutgoingEventPack> olist = readFilesWithDirectory("Combines", true);
		List<Map<String, String>> combines = new ArrayList<>();
		if (olist != null && olist.size() > 0) {
			for (OutgoingEventPack oep: olist) {
				Map<String, String> drill = new HashMap<>();
				drill.put("id", String.format(Locale.US,"%d", oep.getOutgoingEvent().getId()));
				drill.put("Name", getValueWithEventWithKey(oep.getOutgoingEvent(), "Name"));
				drill.put("Team", getValueWithEventWithKey(oep.getOutgoingEvent(), "Team"));
				// A non-null overridden form id replaces the event id.
				String fId_over = ValdDataInterface.GetOveriddenFormId(oep.getOutgoingEvent());
				if (fId_over != null) {
					drill.put("id", fId_over);
				}

				StringBuilder newStationString = new StringBuilder();
				for (SmartabaseV1.DataRow stationRow : oep.getOutgoingEvent().getRowsList()) {
					String stationName = getValueWithDataRowWithKey(stationRow, "Stations");
					stationName = stationName == null ? "" : stationName;
					if (stationName.length() > 0) {
						// Stations holds one name per line; rows without a station add nothing.
						newStationString.append(String.format(Locale.US, "%s\n", stationName));
					}
				}
				drill.put("Stations", newStationString.toString());
				combines.add(drill);
			}
		}
		return combines;
	}

	public boolean downloadCombines() throws Exception {
		// Nothing is requested until a site is selected.
		if (_Current_site == null) {
			return false;
		}
		try {
			final String transferKey = netTransferFromDateWithType(new Date(), "DL");
			dataInterfaceProvider.getDataInterface().RetrieveCombines(combines -> {
				try {
					// Stored combines are cleared before the new ones are written, so a failure
					// inside this callback can leave only part of the list on disk. Such failures
					// are only logged.
					removeItemsinCurrentDirectoryWithType("Combines");
					for(SmartabaseV1.EventExport.OutgoingEvent oevt: combines.getEventsList()) {
						// Each file is named by the transfer key followed by the event id.
						writeToFileWithData(oevt.toByteArray(), "CURRENT", "Combines", String.format(Locale.US, "%s%d", transferKey, oevt.getId()));
					}
				}
				catch (Exception ex) {
					logData("Retrieve Combines", "Threw exception");
				}
			});
		}
		catch (IllegalStateException | TimeoutException ex) {
			return false;
		}
		// True only means RetrieveCombines returned without IllegalStateException or
		// TimeoutException, not that any file was written.
		return true;
	}

	public List<Map<String, String>> getDataEntries() throws Exception {
		List<OutgoingEventPack> olist = readFilesWithDirectory("DataEntries", true);
		List<Map<String, String>> dataEntries = new ArrayList<>();
		if (olist != null && olist.size() > 0) {
			for (OutgoingEventPack oep: olist) {
				Map<String, String> drill = drillDictionaryFromEvent(oep, "Drills", null);
				dataEntries.add(drill);
			}
		}
		return dataEntries;
	}
	public boolean modifyStoredDataEntryWithInfo(String modifiedEntryString, char entryType) throws Exception {
		// The entry string is split on commas, so no field may contain a comma; field 0 is never
		// read. Java's split drops trailing empty strings, so an entry ending in empty fields
		// yields fewer than 8 parts and is rejected.
		String[] parts = modifiedEntryString.split(",");
		// fields 1 to 7 are read below
		if (parts.length < 8) {
			return false;
		}
		String firstNameSub = parts[1];		String lastNameSub = parts[2];		String idSub = parts[3];
		String entrySub = parts[4];		String entryTypeSub = parts[5];
		String entryValSub = parts[6];		String tagSub = parts[7];
		File dir = new File(homePath()+"/_TEMPORARY");
		if (!dir.exists()) {
			return false;
		}
		File[] children = dir.listFiles();
		boolean found = false;
		for (File child : children) {
			// Files are chosen by the prefix session index, underscore and entry type; index 12
			// with type 'A' gives "12_A", which "1_A..." files do not match.
			if (child.getName().startsWith(String.format(Locale.US,"%s_%c", _Current_sessionIndex.get().toString(), entryType))) {
				byte[] contents = new byte[(int) child.length()];
				FileInputStream stream = new FileInputStream(child);
				stream.read(contents);
				stream.close();
				SmartabaseV1.DataRow temp = SmartabaseV1.DataRow.parseFrom(contents);
				int matchCount = 0;
				for (SmartabaseV1.DataRow.Pair pair : temp.getPairsList()) {
					// Field 1 is compared with Index, field 2 with Given name, field 3 with Family
					// name and field 4 with Entry, all ignoring case.
					if (pair.getKey().equalsIgnoreCase("Index") && pair.getValue().equalsIgnoreCase(firstNameSub)) {
						matchCount++;
					}
					if (pair.getKey().equalsIgnoreCase("Given name") && pair.getValue().equalsIgnoreCase(lastNameSub)) {
						matchCount++;
					}
					if (pair.getKey().equalsIgnoreCase("Family name") && pair.getValue().equalsIgnoreCase(idSub)) {
						matchCount++;
					}
					if (pair.getKey().equalsIgnoreCase("Entry") && pair.getValue().equalsIgnoreCase(entrySub)) {
						matchCount++;
					}
				}
				// A row matches when at least four of the checks above hit.
				if (matchCount >= 4) {
					List<SmartabaseV1.DataRow.Pair> pairList = new ArrayList<>(temp.getPairsList());
					for (int i = 0; i < pairList.size(); i++) {
						SmartabaseV1.DataRow.Pair thisPair = pairList.get(i);
						if (thisPair.getKey().equalsIgnoreCase("Entry type")) {
							pairList.remove(i);
							pairList.add(i, SmartabaseV1.DataRow.Pair.newBuilder().setKey("Entry type").setValue(entryTypeSub).build());
						}
						if (thisPair.getKey().equalsIgnoreCase("Entry value")) {
							pairList.remove(i);
							pairList.add(i, SmartabaseV1.DataRow.Pair.newBuilder().setKey("Entry value").setValue(entryValSub).build());
						}
						if (thisPair.getKey().equalsIgnoreCase("Tag")) {
							pairList.remove(i);
							pairList.add(i, SmartabaseV1.DataRow.Pair.newBuilder().setKey("Tag").setValue(tagSub).build());
						}
						if (thisPair.getKey().equalsIgnoreCase("pmau_rowModifiedMergeIndex")) {
							pairList.remove(i);
						}
					}
					// The merge index is appended last with the current value of
					// partialMergeIndexInc, which this method does not increment.
					pairList.add(SmartabaseV1.DataRow.Pair.newBuilder().setKey("pmau_rowModifiedMergeIndex").setValue(String.format(Locale.US, "%d", partialMergeIndexInc.get())).build());
					temp = SmartabaseV1.DataRow.newBuilder().setRow(temp.getRow()).addAllPairs(pairList).build();
					found = true;
					// Deleting and then writing under the same name replaces the stored row in
					// place.
					deleteFileOrChildren(child);
					writeToTempWithData(temp.toByteArray(), child.getName());
				}
				// Only the first matching file is rewritten.
				if (found) {
					break;
				}
			}
		}
		// True is also returned when no file matched; false only means too few fields or no
		// _TEMPORARY directory.
		return true;
	}


    public FunctionReturn updateAthleteDetails(String mtuPayload) throws Exception
    {
        Map<String, String> _returnMessage = new HashMap<>();

        // payload: ?,team,given name,family name,mass,height,RFID,new mass,new height[,new RFID]
        String[] _payloadList = mtuPayload.split(",");
        // Trailing empty fields are dropped by split, so "x,team,g,f,70,180,tag,," yields 7 fields
        // and returns 1. With exactly 9 fields the new RFID becomes "", which clears the RFID on a
        // matching row.
        if (_payloadList.length < 9)
            return new FunctionReturn(FR_INCORRECT_PARAMETER_LENGTH, _returnMessage);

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
            return new FunctionReturn(FR_ADDPLAYER_PRESET_TEAM_DENIED, _returnMessage);

        // read details.
        Map<String, String> _likeDictionary = new HashMap<>();
        _likeDictionary.put("Name", _teamName);
        List<OutgoingEventPack> _teamList = readFilesWithDirectory("Teams", _likeDictionary, 1, true);
        if (_teamList == null || _teamList.size() <= 0)
            return new FunctionReturn(FR_ADDPLAYER_TEAM_NOT_FOUND, _returnMessage);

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
                    return new FunctionReturn(FR_CUSTOM, _returnMessage);
                } catch (TimeoutException te) {
                    return new FunctionReturn((short) 1, _returnMessage);
                } catch (RuntimeException le) {
                    return new FunctionReturn(FR_CUSTOM, _returnMessage);
                }
            }
        }
        // No athlete matched the original details.
        return new FunctionReturn(FR_CUSTOM, _returnMessage);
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
            return new FunctionReturn(FR_INCORRECT_PARAMETER_LENGTH, _returnMessage);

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
            return new FunctionReturn(FR_SUCCEED, _returnMessage);

        } catch (IllegalStateException ise) {
            return new FunctionReturn(FR_CUSTOM, _returnMessage);
        } catch (TimeoutException te) {
            //  keep the pack locally, pending upload
            writeToFileWithData(_combine.toByteArray(), "CURRENT", "Combines", _combinePackName);
            return new FunctionReturn((short) 1, _returnMessage);
        } catch (RuntimeException le) {
            //  keep the pack locally, pending upload
            writeToFileWithData(_combine.toByteArray(), "CURRENT", "Combines", _combinePackName);
            return new FunctionReturn(FR_CUSTOM, _returnMessage);
        }
    }

    public boolean renewHardwareLockInfo() throws Exception
    {
        new Tools.hardwareLockUpdateTimerTask().renewHardwareLockInfo();
        return true;
    }

    private int trySmartbaseUserId()
    {
        // the user id is the name of the only folder under the STB teams folder.
        if (_Current_site == null)
            return -1;
        // A known STB site takes precedence over the folder lookup.
        if (_Current_stbSite != null)
            return _Current_stbSite.getUserId();

        File _stbSiteFolder = new File(homePath() + String.format(Locale.US, "/%s_%s", "STB", "Teams"));
        if (!_stbSiteFolder.exists())
            return -1;
        File[] _stbSiteFolderChildren = _stbSiteFolder.listFiles();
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
            try (FileInputStream _segmentStream = new FileInputStream(_segmentFile)) { _segmentStream.read(_data); }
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
