/*
 * Stores drill sessions on the device and reads drill data back for the app. At construction it
 * copies the bundled firmware images into the firmware directory. setCurrentSessionWithName must
 * run before any row is written: it creates the session and data-entry UUIDs, resets the per-kind
 * row counters and derives the form name from the drill type and gate count. The set...Row methods
 * then split comma-separated rows, choose column keys with getColumnsArrayWithProDrillFormName and
 * write each row to a temp file named from the UUID, a kind letter and a counter. getSessionForPro
 * uses the same column lists to turn a stored session back into a flat string list, and
 * fillSCParametersWithMessage puts the current session UUID into outgoing commands.
 */
package com.velrarel.smartspeed;

import android.content.Context;

import com.smartabase.api.v1.SmartabaseV1.DataRow;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.vald.smartspeed.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.bluetooth.BluetoothWrapper;

/**
 * Extends Storage and works through its inherited _Current_ fields and file helpers. The instance
 * holds one current session at a time, so each call to setCurrentSessionWithName sends all later
 * rows to the new session's UUID.
 */
public class StorageDrill extends Storage {

    // pacing tapes
    private static final String STB_PACINGTAPE_NAME = "Name";
    /**
     * Keys read from the rows of a cached pacing-tape event; Name and Number of gates come from
     * the first row only, the rest from each active row. STB_PACINGTAPE_SPLITINDEX is also reused
     * as the "Split index" result column.
     */
    private static final String STB_PACINGTAPE_NUMBEROFGATES = "Number of gates";
    private static final String STB_PACINGTAPE_EVENTSTATUS = "Event status";
    private static final String STB_PACINGTAPE_SPLITINDEX = "Split index";
    private static final String STB_PACINGTAPE_GATE = "Gate";
    private static final String STB_PACINGTAPE_GATECOLOR = "Gate color";
    private static final String STB_PACINGTAPE_SIGNALTYPE = "Signal type";
    private static final String STB_PACINGTAPE_SIGNALMODE = "Signal mode";
    private static final String STB_PACINGTAPE_DISTANCE = "Distance";
    private static final String STB_PACINGTAPE_SPLIT = "Split";
    private static final String STB_PACINGTAPE_NOTES = "Notes";

    // drills
    private static final String STB_DRILLBASE_DRILLNAME = "Drill name";

    // sessions
    private static final String STB_SESSIONPRO_DIRECTION_NS = "Direction";
    /**
     * The trailing space matters: this prefix gets a number appended, giving keys such as
     * "Direction 1". The _NS variant without the space is used where a drill has a single
     * "Direction" column.
     */
    private static final String STB_SESSIONPRO_DIRECTION = "Direction ";
    private static final String STB_SESSIONPRO_SPLITTYPE = "Split type";
    private static final String STB_SESSIONPRO_LAP = "Lap";
    private static final String STB_SESSIONPRO_LAPTOTAL = "Lap total";
    /**
     * Also keeps its trailing space so that "%s%d" gives serpentine keys "Color 1", "Color 2" and
     * so on.
     */
    private static final String STB_SESSIONPRO_COLOR = "Color ";
    private static final String STB_SESSIONPRO_REST = "Rest";
    private static final String STB_SESSIONPRO_DISTANCE_NS = "Distance";
    private static final String STB_SESSIONPRO_PACING_GOALSPLIT = "Goal split";
    private static final String STB_SESSIONPRO_PACING_ACTUALSPLIT = "Actual split";
    private static final String STB_SESSIONPRO_PACING_CUMULATIVEGOAL = "Cumulative goal time";
    private static final String STB_SESSIONPRO_PACING_CUMULATIVEACTUAL = "Cumulative actual time";
    private static final String STB_SESSIONPRO_PACING_CUMULATIVEDISTANCE = "Cumulative distance";

    /**
     * Used only by the "Reactive pro agility" column list, between Direction and the four splits.
     */
    private static final String STB_SESSIONPRO_REACTIONTIME = "Reaction time";

    /**
     * Keys of the jumping-test columns, in the order getColumnsArrayWithProDrillFormName lists
     * them; setResultsRowForPro fills them from consecutive row fields in that same order.
     */
    private static final String STB_SESSIONPRO_JUMP_MASS = "Mass";
    private static final String STB_SESSIONPRO_JUMP_EXTERNALMASS = "External mass";
    private static final String STB_SESSIONPRO_JUMP_TOTALMASS = "Total mass";
    private static final String STB_SESSIONPRO_JUMP_JUMPINDEX = "Jump index";
    private static final String STB_SESSIONPRO_JUMP_CONTACTTIME = "Contact time";
    private static final String STB_SESSIONPRO_JUMP_FLIGHTTIME = "Flight time";
    private static final String STB_SESSIONPRO_JUMP_HEIGHT = "Height";
    private static final String STB_SESSIONPRO_JUMP_FTOVERCT = "Tf / Tc";
    private static final String STB_SESSIONPRO_JUMP_RSI = "RSI";
    private static final String STB_SESSIONPRO_JUMP_PPO = "PPO";
    private static final String STB_SESSIONPRO_JUMP_PPOOVERMASS = "PPO / Total mass";
    private static final String STB_SESSIONPRO_JUMP_LEGSTIFFNESS = "Leg Stiffness";
    private static final String STB_SESSIONPRO_JUMP_IMPULSE = "Impulse";
    private static final String STB_SESSIONPRO_JUMP_FTPLUSCT = "Tf + Tc";
    private static final String STB_SESSIONPRO_JUMP_DROPHEIGHT = "Drop height";

    /**
     * Column names for an FVP result row. setFvpRow pairs them by position with the fields after
     * the row prefix, so the order of the adds there decides which value lands under which name.
     */
    private static final String STB_SESSION_FVP_INDEX = "FVP Index";
    private static final String STB_SESSION_FVP_FULLNAME = "Full Name";
    private static final String STB_SESSION_FVP_TRIAL = "Trial";
    private static final String STB_SESSION_FVP_F0 = "F0";
    private static final String STB_SESSION_FVP_F0NORM = "F0 norm";
    private static final String STB_SESSION_FVP_V0 = "V0";
    private static final String STB_SESSION_FVP_SFV = "Sfv";
    private static final String STB_SESSION_FVP_PMAX = "Pmax";
    private static final String STB_SESSION_FVP_PMAXNORM = "Pmax norm";
    private static final String STB_SESSION_FVP_DRF = "DRF";
    private static final String STB_SESSION_FVP_RFMAX = "RFMax";
    private static final String STB_SESSION_FVP_TAU = "Tau";
    private static final String STB_SESSION_FVP_VMAX = "Vmax";
    private static final String STB_SESSION_FVP_MESSAGE = "message";

    /****************************************************************************************************************
     * Initialisation
     ****************************************************************************************************************/
    public StorageDrill(File _defaultPath, Context contextFromMain) throws Exception {
        // initialiseFactoryDrills reads the inherited _FirmwarePath and _context, so it runs after
        // the superclass constructor; any exception from copying the firmware propagates out and
        // the object is not created.
        super(_defaultPath, contextFromMain);
        initialiseFactoryDrills();
    }

    public void updateConnectedDevice(String device) {
        // Only stores the string in the inherited field; nothing here reads it back.
        _Current_ConnectedDevice = device;
    }

    /****************************************************************************************************************
     * Initial population of the firmware directory from the raw resources
     ****************************************************************************************************************/
    private void initialiseFactoryDrills() throws Exception {
        // The following raw firmware files are written from the apk into the firmware directory:
        // -- v2_2630
        // -- v1
        // -- lite
        // -- smartscore
        copyFirmwareFromResourcesToDirectory();
    }

    /**
     * Walks the generated raw-resource class by reflection rather than naming each resource id,
     * and copies only four firmware images. An existing file is left untouched, so a changed
     * resource with the same name does not replace a copy already on the device.
     */
    private void copyFirmwareFromResourcesToDirectory() throws Exception {
    	
        // getFields returns the public fields of R.raw, one int constant per raw resource; the
        // loop filters them by name below.
        Field[] fields = R.raw.class.getFields();
        String savePath = _FirmwarePath.getAbsolutePath() + "/";

        for (Field raw : fields) {

            // Synthetic fields are added by the compiler and are not resources, so they are
            // skipped before any name test.
            if (!raw.isSynthetic()) {
                String resourceName = raw.getName();

                // Names are compared ignoring case, so "v2_2630" and "V2_2630" both match the same
                // test; any other raw resource is skipped.
                if( resourceName.equalsIgnoreCase( "v1" ) ||
                        resourceName.equalsIgnoreCase( "v2_2630" ) ||
                        resourceName.equalsIgnoreCase( "V2_2630" ) ||
                        resourceName.equalsIgnoreCase( "lite" ) ||
                        resourceName.equalsIgnoreCase( "smartscore" ) ){

                    // Output names: v1 becomes "V1.ffp", v2_2630 becomes "V2_2630.ffp", and lite
                    // or smartscore keep the field's own spelling plus ".ffp", for example
                    // "lite.ffp".
                    String resourceNameSuffix;
                    if( resourceName.equalsIgnoreCase( "v1" ) )
                        resourceNameSuffix = "V1.ffp";
                    else{
                        if( resourceName.equalsIgnoreCase( "v2_2630" ) ){
                            resourceNameSuffix = "V2_2630.ffp";
                        }else{
                            resourceNameSuffix = resourceName + ".ffp";
                        }
                    } // if( resourceName.equalsIgnoreCase( "v1" ) )

                    // write the file only if it does not exist
                    if (!new File(savePath + resourceNameSuffix).exists())
                    {

                        logData("StorageDrill", String.format("Copy to %s : %s", "Firmware", resourceNameSuffix));
                        
                        // raw.getInt(raw) reads the static int resource id; for a static field,
                        // reflection ignores the object argument.
                        InputStream raw_firmware = _context.getResources().openRawResource(
                                raw.getInt(raw));

                        if (raw_firmware.markSupported()) raw_firmware.mark(0);

                        // The stream is closed only after the write returns. An exception from the
                        // write leaves this method and the constructor at once.
                        writeToFileWithData(raw_firmware, "Firmware", "", resourceNameSuffix);

                        raw_firmware.close();
                    }
                    else
                    {
                        logData("StorageDrill", String.format("File Exist in %s: %s", "Firmware", resourceNameSuffix));
                    }

                }
            } // if (!raw.isSynthetic())
        } // for (Field raw : fields)

    } // copyFirmwareFromResourcesToDirectory()

    // *****************************************************************************************************************/
    // OUTGOING DATA
    // *****************************************************************************************************************/

    // SITE-LEVEL ITEMS 
    //
    public List<List<String>> getPacingTapes() throws Exception {
        // Returns one string list per cached pacing-tape event, read from the "PacingTapes"
        // directory.
        logData("pacing_tapes", "Getting pacing tapes");

        // read the cached pacing tapes from disk
        List<OutgoingEventPack> outgoingEvents = readFilesWithDirectory("PacingTapes", true);

        // The result is never null. When the directory read returns null or nothing, the caller
        // gets an empty list.
        List<List<String>> pacingTapeArrays = new ArrayList<List<String>>();
        if (null != outgoingEvents) {
            if (outgoingEvents.size() > 0) {
                for (OutgoingEventPack outgoingEventPack : outgoingEvents) {
                    // An event pack with no event still adds an empty list at the end of the loop,
                    // so the outer list has one entry per file.
                    OutgoingEvent evt = outgoingEventPack.getOutgoingEvent();

                    List<String> pacingTapeArray = new ArrayList<String>();
                    if (null != evt) {
                        if (evt.getRowsList().size() > 0) {
                            // Layout of each tape list: name, number of gates, count of active
                            // rows, then the fields of each active row in key order. For example,
                            // tape "Warmup" with 4 gates and two fully filled active rows gives 3
                            // + 2×8 = 19 entries.
                            int PacingTapeIndex = 0;
                            // The first row carries the tape-wide name and gate count. It is also
                            // visited again by the row loop below, so it counts as a split row
                            // when its status is Active.
                            DataRow pacingTapeOverallRow = evt.getRowsList().get(0);

                            String pacingTapeName = getValueWithDataRowWithKey(pacingTapeOverallRow, STB_PACINGTAPE_NAME);
                            // Empty or missing values are not added. The entries that follow then
                            // move up a place, so positions are fixed only when every field is
                            // present. The later add(2, ...) needs at least two entries already in
                            // the list.
                            if (null != pacingTapeName && pacingTapeName.length() > 0) {
                                pacingTapeArray.add(pacingTapeName);
                            }

                            String numberOfGates = getValueWithDataRowWithKey(pacingTapeOverallRow, STB_PACINGTAPE_NUMBEROFGATES);
                            if (null != numberOfGates && numberOfGates.length() > 0) {
                                pacingTapeArray.add(numberOfGates);
                            }

                            // Rows whose status is not "Active" (any case) are ignored entirely
                            // and do not raise the count inserted at position 2.
                            for (DataRow pacingTapeRow : evt.getRowsList()) {
                                String eventStatus = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_EVENTSTATUS);
                                if ((null != eventStatus && eventStatus.length() > 0) && eventStatus.equalsIgnoreCase("Active")) {
                                    PacingTapeIndex++;

                                    String splitIndex = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_SPLITINDEX);
                                    if (null != splitIndex && splitIndex.length() > 0) {
                                        pacingTapeArray.add(splitIndex);
                                    }

                                    String gate = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_GATE);
                                    if (null != gate && gate.length() > 0) {
                                        pacingTapeArray.add(gate);
                                    }

                                    String gateColor = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_GATECOLOR);
                                    if (null != gateColor && gateColor.length() > 0) {
                                        pacingTapeArray.add(gateColor);
                                    }

                                    String signalType = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_SIGNALTYPE);
                                    if (null != signalType && signalType.length() > 0) {
                                        pacingTapeArray.add(signalType);
                                    }

                                    String signalMode = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_SIGNALMODE);
                                    if (null != signalMode && signalMode.length() > 0) {
                                        pacingTapeArray.add(signalMode);
                                    }

                                    String distance = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_DISTANCE);
                                    if (null != distance && distance.length() > 0) {
                                        pacingTapeArray.add(distance);
                                    }

                                    String split = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_SPLIT);
                                    if (null != split && split.length() > 0) {
                                        pacingTapeArray.add(split);
                                    }

                                    String notes = getValueWithDataRowWithKey(pacingTapeRow, STB_PACINGTAPE_NOTES);
                                    if (null != notes && notes.length() > 0) {
                                        pacingTapeArray.add(notes);
                                    } else {
                                        // Notes always take a slot, with an empty string when
                                        // missing, so each active row ends with exactly one notes
                                        // entry even though the other fields may be left out.
                                        pacingTapeArray.add("");
                                    }
                                } // if (null != eventStatus ... if ( eventStatus.equalsIgnoreCase ("Active") )
                            } // for (DataRow pacingTapeRow : evt.getRowsList())

                            // insert the count of active rows after the name and the number of gates
                            pacingTapeArray.add(2, Integer.toString(PacingTapeIndex));
                        } // if (evt.getRowsList().size() > 0)
                    } // if (null != evt)
                    pacingTapeArrays.add(pacingTapeArray);
                } // for (OutgoingEventPack outgoingEventPack : outgoingEvents)
            } // if (outgoingEvents.size() > 0)
        } // if (null != outgoingEvents)
        return pacingTapeArrays;
    } // getPacingTapes()

    public void setCurrentSessionWithName(String sessionName, int devices, String sessionType,
                String startMode, int buttons, String controller, String team, String hiddenSubdrillId,
                int gatesPerTrack, String massUnits,
                String smartspeedLiveID, String deviceModel,
                String deviceOperatingSystemVersion, String platform,
                String softwareVersion, String geolocationCity,
                String geolocationRegion, String geolocationCountry,
                String runMode, String radioChannel, String radioPanID, String heightUnits,
                String combinedName, String teamId) throws Exception {

        // One timestamp is used for the "Session time" value and for the start date and time of
        // both events, so the session and its data-entry form carry identical times.
        Date now = new Date();

        //create sessionIndex as UUID.
        UUID sessionIndexUUID = UUID.randomUUID();
        // The reference is created lazily on first use. fillSCParametersWithMessage checks it for
        // null, so before the first session it sends "EMPTY_SID".
        if (null == _Current_sessionIndex) _Current_sessionIndex = new AtomicReference<>();
        _Current_sessionIndex.set(sessionIndexUUID.toString());

        // combinedName must not be null here or length() throws. A data-entry index is created
        // only when a combined name is given and the session itself is not a data-entry session.
        if((combinedName.length() > 0) && !sessionType.equalsIgnoreCase("Data entry")) {
            //create dataEntryIndex as UUID.
            UUID dataEntryIndexUUID = UUID.randomUUID();
            if (null == _Current_dataEntryIndex) _Current_dataEntryIndex = new AtomicReference<>();
            _Current_dataEntryIndex.set(dataEntryIndexUUID.toString());
        } else {
            if (null == _Current_dataEntryIndex) _Current_dataEntryIndex = new AtomicReference<>();
            // The empty string is the "no linked data entry" marker: setResultsRowForPro returns
            // early for data-entry rows when it sees it.
            _Current_dataEntryIndex.set("");
        }

        // set the rest of the new session properties
        _Current_type = sessionType;

        String newStartMode = "Standard";
        // An empty start mode falls back to "Standard"; a null one would throw on length().
        if (startMode.length() > 0) newStartMode = startMode;

        _Current_massUnit = massUnits;
        _Current_heightUnit = heightUnits;

        // Reset counters
        resetRowIndex();

        // Every per-kind counter restarts at zero because the file names below combine the new
        // UUID with these counters, e.g. "<uuid>_D0", "<uuid>_U0".
        _Current_resultRowCount = 0;
        _Current_dataEntryRowCount = 0;
        _Current_userOptionsRowCount = 0;
        _Current_fvpResultsRowCount = 0;
        _Current_fvpCsvRowCount = 0;
        _Current_inSessionBattRowCount = 0;
        _Current_inSessionClockRowCount = 0;



        // Example: gatesPerTrack 0 with 5 devices gives 5, so a One-way session is named "5-gate
        // one-way". A negative value is treated the same way as zero.
        int gatesPerSmartone = gatesPerTrack;
        // The gates-per-track number is passed unless it is zero, when we use the total gates number instead
        if (gatesPerSmartone <= 0) gatesPerSmartone = devices;



        // create the form name from the session type
        if (_Current_type.equalsIgnoreCase("One-way")) {
            // One-way names accept 2 to 12 gates; any other count, including 1 or 13, is named
            // "12-gate one-way".
            if ((gatesPerSmartone > 1) && (gatesPerSmartone < 13)) {
                _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate one-way");
            } else {
                _Current_formName = String.format(Locale.US, "12%s", "-gate one-way");
            }
        } else if(_Current_type.equalsIgnoreCase("Free")) {
            // Free names accept 1 to 8 gates; 0 or 9 and above become "8-gate free".
            if ((gatesPerSmartone > 0) && (gatesPerSmartone < 9)) {
                _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate free");
            } else {
                _Current_formName = String.format(Locale.US, "8%s", "-gate free");
            }
        } else if(_Current_type.equalsIgnoreCase("Traffic light sprint")) {
            // The remaining "N-gate" names use the count unchanged. The number before the first
            // "-" is parsed back by setResultsRowForPro and getSessionForPro, so these names must
            // keep that "N-..." shape.
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate traffic light sprint");
        } else if (_Current_type.equalsIgnoreCase("Reactive/mat start")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate reactive/mat start");
        } else if (_Current_type.equalsIgnoreCase("Intervals protocol (Fixed duration)") ||
                _Current_type.equalsIgnoreCase("Intervals protocol (Fixed recovery)") ||
                _Current_type.equalsIgnoreCase("Lap interval drill (Fixed duration)") ||
                _Current_type.equalsIgnoreCase("Lap interval drill (Fixed recovery)")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate interval protocol");
        } else if (_Current_type.equalsIgnoreCase("Grid")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-point grid");
        } else if (_Current_type.equalsIgnoreCase("Serpentine")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate serpentine");
        } else if (_Current_type.equalsIgnoreCase("Lap timing")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate lap timing");
        } else if (_Current_type.equalsIgnoreCase("Reactive pro agility drill")) {
            // This name has no gate count. setResultsRowForPro passes it to the column builder,
            // which selects the "Reactive pro agility" list with Reaction time and the Total 1_2
            // style columns.
            _Current_formName = "Reactive pro agility";
        } else if (_Current_type.equalsIgnoreCase("Timed pacing")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate timed pacing");
        } else if (_Current_type.equalsIgnoreCase("Interval shuttle")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate interval shuttle");
        } else if (_Current_type.equalsIgnoreCase("Cut")) {
            _Current_formName = String.format(Locale.US, "%d%s", gatesPerSmartone, "-gate cut");
        } else if (_Current_type.equalsIgnoreCase("FVP Sprint") || _Current_type.equalsIgnoreCase("FVP.run")) {
            _Current_formName = "FVP Sprint";
        } else if (_Current_type.equalsIgnoreCase("Data entry")) {
            _Current_formName = "Data entry";
        } else {
            // Types with no branch keep their type as the form name, e.g. "Jumping test" or "1-1-2
            // auto start". getSessionForPro recognises these exact names when reading back.
            _Current_formName = _Current_type;
        }

        int siteUserId = -1;
        // -1 is written as the event user id when no site is set.
        if (null != _Current_site) siteUserId = _Current_site.getUserId();

        // Create and write Session file
        HashMap<String, String> userOptionsDataRowMstr = new HashMap<>();
        // A null controller falls back to deviceName(); an empty string is stored as given.
        if (null != controller) {
            userOptionsDataRowMstr.put("Controller", controller);
        } else {
            userOptionsDataRowMstr.put("Controller", deviceName());
        }

        userOptionsDataRowMstr.put("Team", team);
        userOptionsDataRowMstr.put("Name", sessionName);
        userOptionsDataRowMstr.put("Start mode", newStartMode);
        userOptionsDataRowMstr.put("Show hardware information", "No");
        userOptionsDataRowMstr.put("Session time", smartabaseStringFromTime(now));
        // The session UUID doubles as the "Session code" value inside the first row.
        userOptionsDataRowMstr.put("Session code", _Current_sessionIndex.get().toString());

        userOptionsDataRowMstr.put("Smartspeed Live ID", smartspeedLiveID);
        userOptionsDataRowMstr.put("Device model", deviceModel);
        userOptionsDataRowMstr.put("Operating system version", deviceOperatingSystemVersion);
        userOptionsDataRowMstr.put("Platform", platform);
        userOptionsDataRowMstr.put("Software version", softwareVersion);
        userOptionsDataRowMstr.put("Geolocation city", geolocationCity);
        userOptionsDataRowMstr.put("Geolocation region", geolocationRegion);
        userOptionsDataRowMstr.put("Geolocation country", geolocationCountry);
        userOptionsDataRowMstr.put("Run mode", runMode);

        userOptionsDataRowMstr.put("Units", _Current_distanceUnit);

        userOptionsDataRowMstr.put("Hidden Subdrill Id", hiddenSubdrillId);
        userOptionsDataRowMstr.put("Smartspeed drill", _Current_formName);

        userOptionsDataRowMstr.put("Hub channel", radioChannel);
        userOptionsDataRowMstr.put("Hub pan ID", radioPanID);
        userOptionsDataRowMstr.put("Team id", teamId);
        // The drill id is derived from the session type, not from the form name built above.
        userOptionsDataRowMstr.put("Smartspeed Drill ID", baseIdWithType(_Current_type));

        // Gravity and Pi go into the options row as fixed strings alongside the unit settings.
        if (_Current_type.equalsIgnoreCase("Jumping test")) {
            userOptionsDataRowMstr.put("Gravity", "9.81");
            userOptionsDataRowMstr.put("Pi", "3.14");
            userOptionsDataRowMstr.put("Mass unit", this._Current_massUnit);
            userOptionsDataRowMstr.put("Height unit", this._Current_heightUnit);
        }

        // contains is case-sensitive, unlike the equalsIgnoreCase tests used for the form name, so
        // "timed pacing" in lower case would get a form name here but no "Distance unit" entry.
        if (_Current_type.contains("Timed pacing")) {
            userOptionsDataRowMstr.put("Distance unit", "Metric");
        }

        // Independent of the test above. Any distance unit other than "Imperial" (ignoring case)
        // gets kilometres per hour; _Current_distanceUnit must be non-null here.
        if (_Current_type.contains("One-way") || _Current_type.contains("Traffic light sprint") || _Current_type.contains("Lap timing") || _Current_type.contains("Intervals protocol")) {
            userOptionsDataRowMstr.put("Distance unit", _Current_distanceUnit);
            if (_Current_distanceUnit.equalsIgnoreCase("Imperial")) {
                userOptionsDataRowMstr.put("Velocity unit", "miles/hour");
            } else {
                userOptionsDataRowMstr.put("Velocity unit", "kilometer/hour");
            }
        }

        if( _Current_type.equalsIgnoreCase( "FVP Sprint" ) || _Current_type.equalsIgnoreCase( "FVP.run" ) ){
            userOptionsDataRowMstr.put("Show raw results", "Yes");
            userOptionsDataRowMstr.put("Show FVP results", "Yes");
        }

        // The session options always go in row index 0 of the session event.
        DataRow userOptionsDataRow = dataRowWithRowIndexWithMap(0, userOptionsDataRowMstr);

        OutgoingEvent oe = OutgoingEvent.newBuilder()
                .setFormName(_Current_formName)
                .setStartDate(smartabaseStringFromDate(now))
                .setStartTime(smartabaseStringFromTime(now))
                .setUserId(siteUserId)
                .addRows(userOptionsDataRow)
                .build();

        // The session event goes to "<session uuid>_SESSION" in the temp area; later result rows
        // go to separate files with the same prefix.
        writeToTempWithData(oe.toByteArray(), String.format(Locale.US, "%s_SESSION", _Current_sessionIndex.get().toString()));

        // Write a data entry form to the outgoing TEMP if needed
        if( (combinedName.length() > 0) && !sessionType.equalsIgnoreCase("Data entry")) {

            // Write the same information
            Map<String, String> dataEntryFormMstr = (HashMap)userOptionsDataRowMstr.clone();

            // change the session code and the name
            dataEntryFormMstr.put("Session code", _Current_dataEntryIndex.get().toString() );
            // The clone is a separate map, so changing the session code and name here leaves the
            // drill session's map unchanged. Example: session "Sprint" with combined name "Team A"
            // becomes "Sprint (Team A)".
            dataEntryFormMstr.put("Name", sessionName + " (" + combinedName + ")" );

            // store the index of the drill session this data entry links to
            dataEntryFormMstr.put("Drill session code", _Current_sessionIndex.get().toString() );

            // create the data entry form
            DataRow dataEntryFormDataRow = dataRowWithRowIndexWithMap(0, dataEntryFormMstr);

            // The data-entry form has the same timestamps and user id as the session event but the
            // fixed form name "Data entry", and it is stored under its own UUID.
            OutgoingEvent dataEntryEvent = OutgoingEvent.newBuilder()
                    .setFormName("Data entry")
                    .setStartDate(smartabaseStringFromDate(now))
                    .setStartTime(smartabaseStringFromTime(now))
                    .setUserId( siteUserId )
                    .addRows(dataEntryFormDataRow)
                    .build();

            // write this form to the local store
            writeToTempWithData(dataEntryEvent.toByteArray(), String.format(Locale.US, "%s_SESSION", _Current_dataEntryIndex.get().toString()));
        }


        // Enable the timer to write a partial merge every period
        if( _Current_syncSessionDuration.get() > 0 )
            mergeResultTimerEnable(true);
        else
            mergeResultTimerEnable(false);


        // Reset the index for merging directory to zero
        partialMergeIndexInc.set(0);
    } // setCurrentSessionWithName()

    /**
     * Builds one dictionary per sub-drill found in "DrillSubs", attaching the script of the base
     * drill whose type matches.
     */
    public List<Map<String, String>> getDrillsSub() throws Exception {

        List<OutgoingEventPack> subEvents = readFilesWithDirectory("DrillSubs", true);

        List<Map<String, String>> drillDicts = new ArrayList<>();

        if (null != subEvents) {

            if (subEvents.size() > 0) {
                for (OutgoingEventPack outgoingEventPack : subEvents) {
                    // A sub with no matching base drill gets no script.
                    String drillName = null;
                    OutgoingEvent outgoingEvent = outgoingEventPack.getOutgoingEvent();
                    // The sub's "Drill type" value is used both to query the base drills and as
                    // their expected name.
                    String drillType = getValueWithEventWithKey(outgoingEvent, "Drill type");

                    Map<String, String> queryDictionary = new HashMap<>();
                    // The query needs both keys to equal the sub's drill type, so a base drill
                    // whose name differs from its type does not match.
                    queryDictionary.put("Drill type", drillType);
                    queryDictionary.put("Drill name", drillType);

                    // The result is capped at one event, so with several matches only the first
                    // one the directory read returns supplies the script.
                    List<OutgoingEventPack> drillEvents = readFilesWithDirectory("Drills", queryDictionary, 1, true);
                    if ((null != drillEvents) && (drillEvents.size() > 0)) {
                        // take the script of the first matching drill
                        drillName = getValueWithEventWithKey(drillEvents.get(0).getOutgoingEvent(), "*Script");
                    }

                    // The looked-up script value is passed in the drillName slot; when nothing
                    // matched it stays null.
                    Map<String, String> drillMap = drillDictionaryFromEvent(outgoingEventPack, "DrillSubs", drillName);

                    drillDicts.add(drillMap);
                }
            }
        }

        // Returns an empty list, not null, when there are no subs.
        return drillDicts;
    } // getDrillsSub()

    /**
     * Row layout: field 0 is not read, 1 index, 2 hidden user id ("0" means none), 3 given name, 4
     * family name, 5 trial for most drills, then drill-specific values. Each row goes to
     * "<index>_D<count>", plus "<index>_R<count>" in Smartabase column names when mapping applies.
     */
    public void setResultsRowForPro(String resultsRowPro, boolean isDataEntry) throws Exception {

        String _Current_IndexTostore;
        int _Current_RowTPStore;
        String stringDrillType;

        if( isDataEntry ){
            // A data-entry row with no linked data-entry session (empty index from
            // setCurrentSessionWithName) is dropped without writing anything.
            if( _Current_dataEntryIndex.get().toString().length() <= 0 )
                return;

            _Current_IndexTostore = _Current_dataEntryIndex.get().toString();
            _Current_RowTPStore = _Current_dataEntryRowCount;
            stringDrillType = "Data entry";
        } else {
            _Current_IndexTostore = _Current_sessionIndex.get().toString();
            _Current_RowTPStore = _Current_resultRowCount;
            stringDrillType = _Current_type;
        }

        String regularSplit = ",";
        // Java's split without a limit drops trailing empty fields, so "…,1.23,," arrives two
        // fields short. The loops below fill each missing column with "".
        String[] rowSplit = resultsRowPro.split(regularSplit);

        // make sure we've got something to store
        if (rowSplit.length < 5) return;

        // The index is taken before the map is filled so that both the _D and the _R copies of
        // this result carry the same row index.
        int incrementedRowIndex = incrementRowIndex();

        Map<String, String> resultsMapMstr = new HashMap<>();
        resultsMapMstr.put("Index", rowSplit[1]);
        resultsMapMstr.put("Hidden User Id", rowSplit[2]);
        // Instant.toString gives an ISO-8601 UTC time such as "2020-01-01T10:00:00Z", set when the
        // row is stored rather than when it was recorded.
        resultsMapMstr.put("RecordedUTC", Instant.now().toString());

        // Only the exact user id "0" counts as having no Smartabase user; any other value,
        // including an empty field, counts as a user.
        boolean hasStbUser = !rowSplit[2].equalsIgnoreCase("0");
        resultsMapMstr.put("Given name", rowSplit[3]);
        resultsMapMstr.put("Family name", rowSplit[4]);

        // Add trial for all drills except Jump test and Data entry
        if (!stringDrillType.equalsIgnoreCase("Jumping test") && !stringDrillType.equalsIgnoreCase("Data entry")) {
            // For FVP drills this value is later replaced, because their column list also has a
            // "Trial" key filled from field 7.
            resultsMapMstr.put("Trial", rowSplit[5]);
        }

        BluetoothWrapper.writeDebugData("setResultsRowForPro _Current_formName: " +  _Current_formName);

        String stringSplitGate = "Split ";
        if (stringDrillType.equalsIgnoreCase("Traffic light sprint")) {
            // The gate count comes from the form name set for the session, e.g. "3-gate traffic
            // light sprint" gives 3. A form name without a leading number makes parseInt throw.
            int gates = Integer.parseInt(_Current_formName.split("-")[0]);

            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, gates, true);

            // With one gate, field 6 is stored as both "Split 1" and "Total", and field 7, if
            // present, as the tag.
            if (gates == 1) {
                if (rowSplit.length > 6) {
                    resultsMapMstr.put(String.format(Locale.US, "%s%d", stringSplitGate, 1), rowSplit[6]);
                    resultsMapMstr.put("Total", rowSplit[6]);
                }

                if (rowSplit.length > 7) {
                    resultsMapMstr.put("Tag", rowSplit[7]);
                }
            } else {

                // Columns fill from field 6 in list order. For 3 gates: Split 1..3, Total, Tag
                // from fields 6 to 10, with "" for any field past the end.
                int i = 6;
                for (String key : splitColumns) {
                    if (i < rowSplit.length) {
                        resultsMapMstr.put(key, rowSplit[i]);
                    } else {
                        resultsMapMstr.put(key, "");
                    }
                    i++;
                }
            } // if (gates == 1) {

        } else if (stringDrillType.equalsIgnoreCase("Reactive/mat start") || stringDrillType.equalsIgnoreCase("Serpentine")) {
            // Serpentine with 5 gates uses Color 1..4, Split 1..4, Total and Tag, so the row needs
            // ten values after the trial.
            int gates = Integer.parseInt(_Current_formName.split("-")[0]);

            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, gates, true);
            int i = 6;
            for (String key : splitColumns) {
                if (i < rowSplit.length) {
                    resultsMapMstr.put(key, rowSplit[i]);
                } else {
                    resultsMapMstr.put(key, "");
                }
                i++;
            }
        } else if ((stringDrillType.equalsIgnoreCase("1-1-2 auto start")) || (stringDrillType.equalsIgnoreCase("0-1-3 traffic light start")) ||
                (stringDrillType.equalsIgnoreCase("0-1-2-1 traffic light start")) || (stringDrillType.equalsIgnoreCase("0-1-2-3 traffic light start")) ||
                stringDrillType.equalsIgnoreCase("Reactive shuttle") || stringDrillType.equalsIgnoreCase("Reactive shuttle interval") ||
                stringDrillType.equalsIgnoreCase("Reaction time cut") || stringDrillType.equalsIgnoreCase("Grid") ||
                stringDrillType.equalsIgnoreCase("Pro agility drill") || stringDrillType.equalsIgnoreCase("Reactive pro agility drill") ||
                stringDrillType.equalsIgnoreCase("Timed pacing")) {

            // These drills have fixed column lists, so the gate number 4 passed here does not
            // affect the result.
            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, 4, true);
            if (stringDrillType.equalsIgnoreCase("Reactive pro agility drill")) {
                // For this drill the columns come from the form name "Reactive pro agility", which
                // adds Reaction time and the Total 1_2 style columns to the list.
                splitColumns = getColumnsArrayWithProDrillFormName(_Current_formName, 4, true);
            }

            int i = 6;
            for (String key : splitColumns) {
                if (i < rowSplit.length) {
                    resultsMapMstr.put(key, rowSplit[i]);
                } else {
                    resultsMapMstr.put(key, "");
                }
                i++;
            }
        } else if (stringDrillType.equalsIgnoreCase("Jumping test")) {
            List<String> jumpColumns = getColumnsArrayWithProDrillFormName(stringDrillType, 4, true);

            // Jumping rows have no trial prefix, so columns start at field 5; the list's own
            // "Trial" key picks up field 8.
            int i = 5;
            for (String key : jumpColumns) {
                String value;

                if (i < rowSplit.length) {
                    value = rowSplit[i];
                } else {
                    value = "";
                }

                if (key.equalsIgnoreCase("Mass") || key.equalsIgnoreCase("External mass")) {
                    // Mass values are truncated to whole numbers, e.g. "72.8" becomes "72". An
                    // empty or non-numeric mass makes Double.valueOf throw, so the row is not
                    // stored.
                    value = String.valueOf(Double.valueOf(value).intValue());
                }

                resultsMapMstr.put(key, value);
                i++;
            }
        } else if (stringDrillType.equalsIgnoreCase("Intervals protocol (Fixed duration)") ||
                stringDrillType.equalsIgnoreCase("Intervals protocol (Fixed recovery)") ||
                stringDrillType.equalsIgnoreCase("Lap interval drill (Fixed duration)") ||
                stringDrillType.equalsIgnoreCase("Lap interval drill (Fixed recovery)")) {

            int gates = Integer.parseInt(_Current_formName.split("-")[0]);
            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, gates, true);

            // With two gates or fewer, field 7 is stored as both the split and the total. The
            // fixed indices need at least ten fields, or the array access throws.
            if (gates <= 2) {
                resultsMapMstr.put(splitColumns.get(0), rowSplit[6]); //lap
                resultsMapMstr.put(splitColumns.get(1), rowSplit[7]); //split
                resultsMapMstr.put(splitColumns.get(2), rowSplit[7]); //total
                resultsMapMstr.put(splitColumns.get(3), rowSplit[8]); //rest
                resultsMapMstr.put(splitColumns.get(4), rowSplit[9]); //direction
                if (rowSplit.length > 10) {
                    resultsMapMstr.put(splitColumns.get(5), rowSplit[10]); //tag
                } else {
                    resultsMapMstr.put(splitColumns.get(5), ""); //tag
                }
            } else {

                // Example: "4-gate interval protocol" gives Lap, Split 1..3, Total, Rest,
                // Direction, Tag from fields 6 to 13.
                int i = 6;
                for (String key : splitColumns) {
                    if (i < rowSplit.length) {
                        resultsMapMstr.put(key, rowSplit[i]);
                    } else {
                        resultsMapMstr.put(key, "");
                    }
                    i++;
                }
            }
        } else if (stringDrillType.equalsIgnoreCase("Lap timing")) {
            int gates = Integer.parseInt(_Current_formName.split("-")[0]);
            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, gates, true);

            // One-gate lap timing reuses field 7 for both "Split 1" and "Lap total"; fields 8 and
            // 9 become Total and Tag. The columns are Lap, Split 1, Lap total, Total, Tag.
            if (gates <= 1) {
                resultsMapMstr.put(splitColumns.get(0), rowSplit[6]);
                resultsMapMstr.put(splitColumns.get(1), rowSplit[7]);
                resultsMapMstr.put(splitColumns.get(2), rowSplit[7]);
                resultsMapMstr.put(splitColumns.get(3), rowSplit[8]);

                if (rowSplit.length > 9) {
                    resultsMapMstr.put(splitColumns.get(4), rowSplit[9]);
                } else {
                    resultsMapMstr.put(splitColumns.get(4), "");
                }
            } else {

                int i = 6;
                for (String key : splitColumns) {
                    if (i < rowSplit.length) {
                        resultsMapMstr.put(key, rowSplit[i]);
                    } else {
                        resultsMapMstr.put(key, "");
                    }
                    i++;
                }
            }
        } else if( stringDrillType.equalsIgnoreCase( "FVP Sprint" ) || stringDrillType.equalsIgnoreCase( "FVP.run" ) ) {

            // FVP columns start at field 5: Height, Mass, Trial, Split index, Distance, Split,
            // Cumulative, Tag. The Trial written earlier from field 5 is overwritten with field 7.
            List<String> jumpColumns = getColumnsArrayWithProDrillFormName(stringDrillType, 5, true);

            int i = 5;
            for (String key : jumpColumns) {
                String value;

                if (i < rowSplit.length) {
                    value = rowSplit[i];
                } else {
                    value = "";
                }

                if (key.equalsIgnoreCase("Mass") || key.equalsIgnoreCase("External mass")) {
                    // Same truncation as for jumping, here by an int cast: "70.9" becomes "70".
                    value = String.valueOf((int) Double.parseDouble( value ));
                }

                resultsMapMstr.put(key, value);
                i++;
            }

        } else if (stringDrillType.equalsIgnoreCase("Cut")) {
            int gates = Integer.parseInt(_Current_formName.split("-")[0]);

            // With two or fewer gates: 6 goes to "Direction 1", 7 is both split and total, 8 is
            // the tag. The row needs at least eight fields, as an empty tag is dropped by split.
            if (gates <= 2) {
                resultsMapMstr.put(String.format(Locale.US, "%s1", STB_SESSIONPRO_DIRECTION), rowSplit[6]); //direction
                resultsMapMstr.put(String.format(Locale.US, "%s1", stringSplitGate), rowSplit[7]); //split
                resultsMapMstr.put("Total", rowSplit[7]); //total
                if (rowSplit.length > 8) {
                    resultsMapMstr.put("Tag", rowSplit[8]); //tag
                }
            } else {

                List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, gates, true);

                int i = 6;
                for (String key : splitColumns) {
                    if (i < rowSplit.length) {
                        resultsMapMstr.put(key, rowSplit[i]);
                    } else {
                        resultsMapMstr.put(key, "");
                    }
                    i++;
                }
            }
        } else if (stringDrillType.equalsIgnoreCase("Interval shuttle")) {
            // The number 6 does not affect the fixed Interval shuttle list: Lap, Split index, Gate
            // index, Split, Cumulative, Rest, Tag from field 6.
            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, 6, true);
            int i = 6;
            for (String key : splitColumns) {
                if (i < rowSplit.length) {
                    resultsMapMstr.put(key, rowSplit[i]);
                } else {
                    resultsMapMstr.put(key, "");
                }
                i++;
            }
        } else if (stringDrillType.equalsIgnoreCase("Data entry" ) ){
            List<String> splitColumns = getColumnsArrayWithProDrillFormName(stringDrillType, 5, true);
            // Data-entry rows have no trial, so Entry, Entry type, Entry value and Tag take fields
            // 5 to 8.
            int i = 5;
            for (String key : splitColumns) {
                if (i < rowSplit.length) {
                    resultsMapMstr.put(key, rowSplit[i]);
                } else {
                    resultsMapMstr.put(key, "");
                }
                i++;
            }
        } // if (stringDrillType.equalsIgnoreCase("Traffic light sprint"))

        // Any drill type without a branch above still writes a row holding only the common fields.
        DataRow resultsDataRowMstr = dataRowWithRowIndexWithMap(incrementedRowIndex, resultsMapMstr);

        // Write drill results to templates_merge using IQ column header
        writeToTempWithData(resultsDataRowMstr.toByteArray(),
                String.format(Locale.US, "%s_D%d", _Current_IndexTostore, _Current_RowTPStore));

        // Write a result to templates_merge using Smartabase column headers
        // if in smartbase mode and got a stb user
        String stbEventPageName = "";
        // Without a Smartabase mapping the page name stays empty and no _R file is written.
        if(null != _Current_StbMapping) {
            // Get Smartabase results mapping
            stbEventPageName = _Current_StbMapping.get("Smartabase Event Page Name");
        }


        // The mapped copy needs a Smartabase site, a drill (not data-entry) row, a user id other
        // than "0" and a non-empty event page name.
        if (null != _Current_stbSite && !isDataEntry && hasStbUser && null != stbEventPageName && stbEventPageName.length() > 0) {
            // write drill results to temporary

            DataRow stbResultsDataRowMstr = dataRowWithRowIndexWithMap(incrementedRowIndex, mapStbResultsWithDictionary(resultsMapMstr, _Current_StbMapping));
            writeToTempWithData(stbResultsDataRowMstr.toByteArray(), String.format(Locale.US, "%s_R%d", _Current_IndexTostore, _Current_RowTPStore));
        }

        // The row index is advanced a second time after the writes, in addition to the call made
        // before the map was filled.
        incrementRowIndex();
        // Counters advance only after a successful write, so a row that threw leaves its slot
        // number free for the next one.
        if( isDataEntry && _Current_dataEntryIndex.get().toString().length() > 0 )
            _Current_dataEntryRowCount++;
        else
            _Current_resultRowCount++;
    } // setResultsRowForPro()

    // set user options row
    public void setUserOptionsRow(String rowString) throws Exception {
        // Format: a prefix field, the row number, then alternating key and value fields.
        String regularSplit = ",";
        String[] rowSplit = rowString.split(regularSplit);

        // At least four fields are needed, which is the prefix, the row number and one key/value
        // pair.
        if (rowSplit.length < 4) return;

        int rowNumber = Integer.parseInt(rowSplit[1]);

        // the remaining fields are key/value pairs
        Map<String, String> userOptionsDataRowMstr = new HashMap<>();
        int index = 2;
        // Takes fields two at a time while a full pair remains; a trailing key with no value is
        // ignored. Example: "U,3,Team,A,Units" stores row 3 as {Team: A}.
        while (rowSplit.length >= index + 2) {
            userOptionsDataRowMstr.put(rowSplit[index], rowSplit[index + 1]);
            index += 2;
        }

        // Write user options to temporary
        DataRow userOptionsDataRow = dataRowWithRowIndexWithMap(rowNumber, userOptionsDataRowMstr);

        // The options go to "<session uuid>_U<count>"; the row number inside the DataRow comes
        // from the message, not from the counter.
        writeToTempWithData(userOptionsDataRow.toByteArray(), String.format(Locale.US, "%s_U%d", _Current_sessionIndex.get().toString(), _Current_userOptionsRowCount));

        _Current_userOptionsRowCount++;
    } // setUserOptionsRow()

    public void setFvpRow(String rowString ) throws Exception {
        String regularSplit = ",";
        String[] rowSplit = rowString.split(regularSplit);

        // At least 14 fields are needed: a prefix plus values for FVP Index through Vmax.
        if (rowSplit.length < 14) return;

        List<String> fvpColumns = new ArrayList<String>();
        fvpColumns.add( STB_SESSION_FVP_INDEX );
        fvpColumns.add( STB_SESSION_FVP_FULLNAME );
        fvpColumns.add( STB_SESSION_FVP_TRIAL );
        fvpColumns.add( STB_SESSION_FVP_F0 );
        fvpColumns.add( STB_SESSION_FVP_F0NORM );
        fvpColumns.add( STB_SESSION_FVP_V0 );
        fvpColumns.add( STB_SESSION_FVP_SFV );
        fvpColumns.add( STB_SESSION_FVP_PMAX );
        fvpColumns.add( STB_SESSION_FVP_PMAXNORM );
        fvpColumns.add( STB_SESSION_FVP_DRF );
        fvpColumns.add( STB_SESSION_FVP_RFMAX );
        fvpColumns.add( STB_SESSION_FVP_TAU );
        fvpColumns.add( STB_SESSION_FVP_VMAX );
        fvpColumns.add( STB_SESSION_FVP_MESSAGE );
        fvpColumns.add( "Hidden User Id" );

        // map each column to the field after the row prefix
        Map<String, String> fvpResultMap = new HashMap<>();
        // Column i gets field i + 1, stopping at the last field. 14 fields fill up to Vmax, 15 add
        // message, 16 add Hidden User Id; a longer row runs past the 15 column names and get
        // throws.
        for( int iIndex = 0; iIndex < rowSplit.length; iIndex++ ) {
            if( iIndex + 1 > ( rowSplit.length - 1 ) )
                break;

            fvpResultMap.put( fvpColumns.get( iIndex ), rowSplit[iIndex + 1] );
        } // for( int iIndex = 0; iIndex < rowSplit.length; iIndex++ ) {

        // The DataRow index is field 1, which is the same value stored under "FVP Index".
        DataRow fvpDataRowMstr = dataRowWithRowIndexWithMap( Integer.parseInt( rowSplit[1] ), fvpResultMap );
        writeToTempWithData( fvpDataRowMstr.toByteArray(),
                String.format(Locale.US, "%s_P%d", _Current_sessionIndex.get().toString(), _Current_fvpResultsRowCount));

        _Current_fvpResultsRowCount++;
    } // setFvpRow(...)

    // set fvp csv file row
    public void setFvpCsvRow(String rowString ) throws Exception {

        // The CSV line is stored as given, without parsing, under "<session uuid>_V<count>".
        writeToTempWithString(rowString, String.format(Locale.US, "%s_V%d", _Current_sessionIndex.get().toString(), _Current_fvpCsvRowCount));
        _Current_fvpCsvRowCount++;
    } // setFvpCsvRow()

    // set in session batt row
    public void setInSessionBattRow(String rowString ) throws Exception {

        // Battery rows are stored as given under "<session uuid>_A<count>", with their own
        // counter.
        writeToTempWithString(rowString, String.format(Locale.US, "%s_A%d", _Current_sessionIndex.get().toString(), _Current_inSessionBattRowCount));
        _Current_inSessionBattRowCount++;
    } // setInSessionBattRow()

    // set in session clock row
    public void setInSessionClockRow(String rowString ) throws Exception {

        // Clock rows follow the same pattern under "<session uuid>_L<count>".
        writeToTempWithString(rowString, String.format(Locale.US, "%s_L%d", _Current_sessionIndex.get().toString(), _Current_inSessionClockRowCount));
        _Current_inSessionClockRowCount++;
    } // setInSessionClockRow()

    /**
     * Finds a stored session by name, print date and print time, and flattens it: drill id, gates,
     * name, controller, team, start mode, then per result the index, names, trial where used, and
     * drill columns. Returns null when nothing matches.
     */
    public List<String> getSessionForPro(String sessionCode) throws Exception {
        String regularSplit = ",";
        String[] sessionArray = sessionCode.split(regularSplit);

        // Fields 1 to 3 are name, date and time; fewer than four fields returns null without
        // searching.
        if (sessionArray.length < 4) return null;

        String nameOfSession = sessionArray[1];
        // The printed date and time are converted to the Smartabase string forms so they can match
        // the event's startDate and startTime.
        String dateOfSession = smartabaseStringFromPrintDate(sessionArray[2]);
        String timeOfSession = smartabaseStringFromPrintTime(sessionArray[3]);

        logData("StorageDrill", "sessionArray = " + nameOfSession + ", " + dateOfSession + ", " + timeOfSession);

        Map<String, String> sessionFilter = new HashMap<>();
        sessionFilter.put("Name", nameOfSession);
        sessionFilter.put("startDate", dateOfSession);
        sessionFilter.put("startTime", timeOfSession);

        // The search is capped at one event, and only the first match is used.
        List<OutgoingEventPack> outgoingEventPacks = readFilesWithDirectory("Sessions", sessionFilter, 1, true);
        //  if nothing found in session directory check in sites directory
        if ((outgoingEventPacks == null) || (outgoingEventPacks.size() <= 0)) {
            // The second search passes the Smartabase site's user id; without that site the result
            // stays empty and the method returns null.
            if (null != _Current_stbSite) outgoingEventPacks = readFilesWithDirectory("Sessions", sessionFilter, 1, true, _Current_stbSite.getUserId());

        }

        if ((null != outgoingEventPacks) && (outgoingEventPacks.size() > 0)) {
            OutgoingEvent evt = outgoingEventPacks.get(0).getOutgoingEvent();

            String s_Current_type;
            // Free and one-way sessions are handed whole to getSession and do not use the column
            // logic below.
            if ((evt.getFormName().contains("-gate free")) || (evt.getFormName().contains("-gate one-way"))) {
                //For free and one way work with single session
                return getSession(sessionCode);
            }
            int gates = 1;
            // gate count used to build the columns; only parsed from the form name for some drills
            String gatesString = "4";
            // For these fixed-layout drills the reported gate count is 1, and the form name itself
            // selects the column list. The column builder still gets the default 4, which these
            // lists ignore.
            if (evt.getFormName().equalsIgnoreCase("1-1-2 auto start") || (evt.getFormName().equalsIgnoreCase("0-1-3 traffic light start")) || (evt.getFormName().equalsIgnoreCase("0-1-2-1 traffic light start")) ||
                    (evt.getFormName().equalsIgnoreCase("0-1-2-3 traffic light start")) || evt.getFormName().equalsIgnoreCase("Reactive pro agility drill") ||
                    evt.getFormName().equalsIgnoreCase("Reactive pro agility") || evt.getFormName().equalsIgnoreCase("Pro agility drill") ||
                    evt.getFormName().equalsIgnoreCase("Reactive shuttle") || evt.getFormName().equalsIgnoreCase("Reactive shuttle interval") ||
                    evt.getFormName().equalsIgnoreCase("Reaction time cut")) {
                gates = 1;
                s_Current_type = evt.getFormName();
            } else if (evt.getFormName().contains("-gate interval protocol") || evt.getFormName().equalsIgnoreCase("Intervals protocol (Fixed duration)") ||
                    evt.getFormName().equalsIgnoreCase("Intervals protocol (Fixed recovery)") || evt.getFormName().equalsIgnoreCase("Lap interval drill (Fixed duration)") ||
                    evt.getFormName().equalsIgnoreCase("Lap interval drill (Fixed recovery)")) {
                // Example: "4-gate interval protocol" gives gatesString "4", so the columns come
                // from 4 gates while the reported count is 3.
                gatesString = evt.getFormName().replace("-gate interval protocol", "");
                gates = Integer.parseInt(gatesString);
                gates -= 1;
                s_Current_type = "Intervals protocol (Fixed duration)";
            } else if (evt.getFormName().contains("-gate traffic light sprint")) {
                gatesString = evt.getFormName().replace("-gate traffic light sprint", "");
                gates = Integer.parseInt(gatesString);
                s_Current_type = "Traffic light sprint";
            } else if (evt.getFormName().contains("-gate serpentine")) {
                // Same as intervals: "5-gate serpentine" reports 4 gates but builds columns from
                // 5, matching the Color 1..4 and Split 1..4 keys the rows were written with.
                gatesString = evt.getFormName().replace("-gate serpentine", "");
                gates = Integer.parseInt(gatesString);
                gates -= 1;
                s_Current_type = "Serpentine";
            } else if (evt.getFormName().contains("-gate timed pacing")) {
                // Timed pacing, grid, jumping, FVP, interval shuttle and data entry keep gates 1
                // and gatesString "4", since their column lists don't depend on the count.
                s_Current_type = "Timed pacing";
            } else if (evt.getFormName().contains("-point grid")) {
                s_Current_type = "Grid";
            } else if (evt.getFormName().contains("Jumping test")) {
                s_Current_type = "Jumping test";
            } else if (evt.getFormName().contains("-gate lap timing")) {
                gatesString = evt.getFormName().replace("-gate lap timing", "");
                gates = Integer.parseInt(gatesString);
                s_Current_type = "Lap timing";
            } else if ( evt.getFormName().contains("FVP Sprint") ) {
                s_Current_type = "FVP Sprint";
            } else if( evt.getFormName().contains( "-gate interval shuttle" ) ) {
                s_Current_type = "Interval shuttle";
            } else if( evt.getFormName().contains( "-gate cut" ) ){
                gatesString = evt.getFormName().replace("-gate cut", "");
                gates = Integer.parseInt( gatesString );
                s_Current_type = "Cut";
            } else if( evt.getFormName().contains( "Data entry" ) ) {
                s_Current_type = "Data entry";
            } else {
                // Any unrecognised form name is read with the Free column list.
                s_Current_type = "Free";
            }


            // The drill id is derived from the form name here, whereas setCurrentSessionWithName
            // derives it from the session type.
            String sessionIndex = baseIdWithType(evt.getFormName());

            //Session array list [0]:Drill id; [1]:Gates; [2]:Name; [3]:Controller; [4]:Team; [5]:Start mode; then results parameters
            List<String> proArray = new ArrayList<>();
            proArray.add(sessionIndex);
            proArray.add(String.format(Locale.US, "%d", gates));
            proArray.add(getValueWithEventWithKey(evt, "Name"));
            proArray.add(getValueWithEventWithKey(evt, "Controller"));
            proArray.add(getValueWithEventWithKey(evt, "Team"));
            proArray.add(getValueWithEventWithKey(evt, "Start mode"));

            // Only 1:N is supported. No loop over more than one session.
            logOutgoingEvent( evt );

            logData("StorageDrill", "oe size =  " + evt.getRowsList().size());
            for (int iEventRow = 0; iEventRow < evt.getRowsList().size(); iEventRow++) {
                DataRow resRow = evt.getRows(iEventRow);
                // Only rows with an "Index" value are result rows, so the options row at index 0
                // without that key is skipped.
                if (null != getValueWithDataRowWithKey(resRow, "Index")) {
                    proArray.add(getValueWithDataRowWithKey(resRow, "Index"));
                    proArray.add(getValueWithDataRowWithKey(resRow, "Given name"));
                    proArray.add(getValueWithDataRowWithKey(resRow, "Family name"));
                    // These drill types do not get a separate trial entry; jumping and FVP rows
                    // carry "Trial" inside their column list instead.
                    if (!s_Current_type.equalsIgnoreCase("Jumping test") &&
                            !s_Current_type.equalsIgnoreCase("FVP Sprint") &&
                            !s_Current_type.equalsIgnoreCase("FVP.run") &&
                            !s_Current_type.equalsIgnoreCase("Data entry")) {
                        proArray.add(getValueWithDataRowWithKey(resRow, "Trial"));
                    }

                    // Add in the drill-specific columns
                    List<String> splitColumns = getColumnsArrayWithProDrillFormName(s_Current_type, Integer.parseInt(gatesString), false);

                    // Reading uses the non-reference column lists, so for few gates some split
                    // columns are left out. Missing or empty values become "", which keeps every
                    // result the same length.
                    for (String column : splitColumns) {
                        String value = getValueWithDataRowWithKey(resRow, column);
                        if (null != value && value.length() > 0) {
                            proArray.add(getValueWithDataRowWithKey(resRow, column));
                        } else {
                            proArray.add("");
                        }
                    }
                }
            }
            return proArray;
        }
        return null;
    }

    /**
     * Maps a drill type or form name to its result column keys in order. The flag is true when
     * writing rows and false when reading them back; it changes only interval, lap timing, traffic
     * light sprint, serpentine and one-way lists. An unknown name gives an empty list.
     */
    public List<String> getColumnsArrayWithProDrillFormName(String drillName, int gateNumber, boolean reference2CProStructure) {
        List<String> splitColumns = new ArrayList<>();

        // The first group of lists ignores gateNumber; every list ends with "Total" and "Tag"
        // except the jumping, grid, interval shuttle, FVP and data-entry lists.
        if (drillName.equalsIgnoreCase("1-1-2 auto start") || drillName.equalsIgnoreCase("0-1-3 traffic light start")) {
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add(STB_SESSIONPRO_DIRECTION_NS);
            splitColumns.add("Total");
            splitColumns.add("Tag");

        } else if (drillName.equalsIgnoreCase("0-1-2-1 traffic light start")) {
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add(String.format(Locale.US, "%s3", "Split "));
            splitColumns.add(STB_SESSIONPRO_DIRECTION_NS);
            splitColumns.add("Total");
            splitColumns.add("Tag");

        } else if (drillName.equalsIgnoreCase("0-1-2-3 traffic light start")) {
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add(String.format(Locale.US, "%s3", "Split "));
            // This drill has two numbered directions, "Direction 1" and "Direction 2", where the
            // two drills above use a single "Direction".
            splitColumns.add(String.format(Locale.US, "%s1", STB_SESSIONPRO_DIRECTION));
            splitColumns.add(String.format(Locale.US, "%s2", STB_SESSIONPRO_DIRECTION));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Reactive shuttle")) {
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add("Gate index");
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Reactive shuttle interval")) {
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add("Gate index");
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Reaction time cut")) {
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add("Gate index");
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add(String.format(Locale.US, "%s3", "Split "));
            splitColumns.add(String.format(Locale.US, "%s4", "Split "));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Jumping test")) {
            splitColumns.add(STB_SESSIONPRO_JUMP_MASS);
            splitColumns.add(STB_SESSIONPRO_JUMP_EXTERNALMASS);
            splitColumns.add(STB_SESSIONPRO_JUMP_TOTALMASS);
            // "Trial" sits inside the jump list, so jumping rows get their trial at this position
            // rather than in the common prefix.
            splitColumns.add("Trial");
            splitColumns.add(STB_SESSIONPRO_JUMP_JUMPINDEX);
            splitColumns.add(STB_SESSIONPRO_JUMP_CONTACTTIME);
            splitColumns.add(STB_SESSIONPRO_JUMP_FLIGHTTIME);
            splitColumns.add(STB_SESSIONPRO_JUMP_HEIGHT);
            splitColumns.add(STB_SESSIONPRO_JUMP_FTOVERCT);
            splitColumns.add(STB_SESSIONPRO_JUMP_RSI);
            splitColumns.add(STB_SESSIONPRO_JUMP_PPO);
            splitColumns.add(STB_SESSIONPRO_JUMP_PPOOVERMASS);
            splitColumns.add(STB_SESSIONPRO_JUMP_LEGSTIFFNESS);
            splitColumns.add(STB_SESSIONPRO_JUMP_IMPULSE);
            splitColumns.add(STB_SESSIONPRO_JUMP_FTPLUSCT);
            splitColumns.add("Tag");
            splitColumns.add(STB_SESSIONPRO_JUMP_DROPHEIGHT);
        } else if (drillName.contains("-point grid") || drillName.equalsIgnoreCase("Grid")) {
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add("Gate index");
            splitColumns.add(STB_SESSIONPRO_DISTANCE_NS);
            splitColumns.add("Split");
            splitColumns.add("Cumulative");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Pro agility drill")) {
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Reactive pro agility drill")) {
            splitColumns.add(STB_SESSIONPRO_DIRECTION_NS);
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add(String.format(Locale.US, "%s3", "Split "));
            splitColumns.add(String.format(Locale.US, "%s4", "Split "));
            splitColumns.add(String.format(Locale.US, "%s5", "Split "));
            splitColumns.add(String.format(Locale.US, "%s1", "Cumulative "));
            splitColumns.add(String.format(Locale.US, "%s2", "Cumulative "));
            splitColumns.add(String.format(Locale.US, "%s3", "Cumulative "));
            splitColumns.add(String.format(Locale.US, "%s4", "Cumulative "));
            splitColumns.add(String.format(Locale.US, "%s5", "Cumulative "));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.equalsIgnoreCase("Reactive pro agility")) {
            // This list is chosen through the form name "Reactive pro agility", which
            // setCurrentSessionWithName gives to the "Reactive pro agility drill" type.
            splitColumns.add(STB_SESSIONPRO_DIRECTION_NS);
            splitColumns.add(STB_SESSIONPRO_REACTIONTIME);
            splitColumns.add(String.format(Locale.US, "%s1", "Split "));
            splitColumns.add(String.format(Locale.US, "%s2", "Split "));
            splitColumns.add(String.format(Locale.US, "%s3", "Split "));
            splitColumns.add(String.format(Locale.US, "%s4", "Split "));
            // Produces the keys "Total 1", "Total 1_2", "Total 1_3", "Total 1_4" and "Total 3_4"
            // ahead of the plain "Total".
            splitColumns.add(String.format(Locale.US, "%s 1", "Total"));
            splitColumns.add(String.format(Locale.US, "%s 1_2", "Total"));
            splitColumns.add(String.format(Locale.US, "%s 1_3", "Total"));
            splitColumns.add(String.format(Locale.US, "%s 1_4", "Total"));
            splitColumns.add(String.format(Locale.US, "%s 3_4", "Total"));
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate free") || drillName.equalsIgnoreCase("Free")) {
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add("Gate index");
            splitColumns.add(STB_SESSIONPRO_SPLITTYPE );
            splitColumns.add("Split");
            splitColumns.add("Cumulative");
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate timed pacing") || drillName.equalsIgnoreCase("Timed pacing")) {
            splitColumns.add("Split index");
            splitColumns.add("Gate index");
            splitColumns.add(STB_SESSIONPRO_PACING_GOALSPLIT);
            splitColumns.add(STB_SESSIONPRO_PACING_ACTUALSPLIT);
            splitColumns.add(STB_SESSIONPRO_DISTANCE_NS);
            splitColumns.add(STB_SESSIONPRO_PACING_CUMULATIVEGOAL);
            splitColumns.add(STB_SESSIONPRO_PACING_CUMULATIVEACTUAL);
            splitColumns.add(STB_SESSIONPRO_PACING_CUMULATIVEDISTANCE);
            splitColumns.add("Notes");
            splitColumns.add("Tag");

        } else if (drillName.contains("-gate interval protocol") ||
                drillName.equalsIgnoreCase("Intervals protocol (Fixed duration)") ||
                drillName.equalsIgnoreCase("Intervals protocol (Fixed recovery)") ||
                drillName.equalsIgnoreCase("Lap interval drill (Fixed duration)") ||
                drillName.equalsIgnoreCase("Lap interval drill (Fixed recovery)")) {
            splitColumns.add(STB_SESSIONPRO_LAP);
            // Writing with 4 gates gives Lap, Split 1..3, Total, Rest, Direction, Tag. With 2
            // gates or fewer there is one "Split 1".
            if (reference2CProStructure) {
                if (gateNumber <= 2) {
                    splitColumns.add(String.format(Locale.US, "%s1", "Split "));
                } else {
                    for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
                    }
                }
            } else {
                // Reading with 2 gates or fewer has no split column at all: Lap, Total, Rest,
                // Direction, Tag.
                if (gateNumber > 2) {
                    for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
                    }
                }
            }
            splitColumns.add("Total");
            splitColumns.add(STB_SESSIONPRO_REST);
            splitColumns.add(STB_SESSIONPRO_DIRECTION_NS);
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate lap timing") || drillName.equalsIgnoreCase("Lap timing")) {
            splitColumns.add(STB_SESSIONPRO_LAP);
            if (reference2CProStructure) {
                // Lap timing has one split per gate: 3 gates gives Split 1..3 between Lap and Lap
                // total.
                for (int iLoop = 0; iLoop < gateNumber; iLoop++) {
                    splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop + 1));
                }
            } else {
                // When reading one-gate lap timing, the Split 1 column is left out.
                if (gateNumber > 1) {
                    for (int iLoop = 0; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop + 1));
                    }
                }
            }
            splitColumns.add(STB_SESSIONPRO_LAPTOTAL);
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate traffic light sprint") || drillName.equalsIgnoreCase("Traffic light sprint")) {
            if (reference2CProStructure) {
                // One split per gate when writing; when reading a single gate, only Total and Tag
                // remain.
                for (int iLoop = 0; iLoop < gateNumber; iLoop++) {
                    splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop + 1));
                }
            } else {
                if (gateNumber > 1) {
                    for (int iLoop = 0; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop + 1));
                    }
                }
            }
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate serpentine") || drillName.equalsIgnoreCase("Serpentine")) {
            if (reference2CProStructure) {
                // Serpentine uses gateNumber − 1 colours followed by the same number of splits: 5
                // gates gives Color 1..4 and Split 1..4.
                for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                    splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_COLOR, iLoop));
                }
                for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                    splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
                }
            } else {
                if (gateNumber > 2) {
                    for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_COLOR, iLoop));
                    }
                    for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
                    }
                } else {
                    // When reading with 2 gates or fewer, only "Color 1" is listed, ahead of Total
                    // and Tag.
                    splitColumns.add(String.format(Locale.US, "%s1", STB_SESSIONPRO_COLOR));
                }
            }
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate one-way") || drillName.equalsIgnoreCase("One-way")) {
            if (reference2CProStructure) {
                // One-way has gateNumber − 1 splits; when reading with 2 gates or fewer there are
                // none, only Total and Tag.
                for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                    splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
                }
            } else {
                if (gateNumber > 2) {
                    for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
                    }
                }
            }
            splitColumns.add("Total");
            splitColumns.add("Tag");
        } else if (drillName.contains("-gate cut") || drillName.equalsIgnoreCase("Cut")) {
            // Cut has gateNumber − 1 splits, then the direction columns chosen by the switch.
            for (int iLoop = 1; iLoop < gateNumber; iLoop++) {
                splitColumns.add(String.format(Locale.US, "%s%d", "Split ", iLoop));
            }
            // the number of direction columns depends on the gate count
            switch (gateNumber) {
                // Direction columns by gate count: 2 or 3 gates give 1, 4 or 5 give 2, 6 or 7 give
                // 3, 8 gives 4. Any other count adds no direction column.
                case 2:
                    for (int iLoop = 1; iLoop < 2; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
                case 3:
                    for (int iLoop = 1; iLoop < 2; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
                case 4:
                    for (int iLoop = 1; iLoop < 3; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
                case 5:
                    for (int iLoop = 1; iLoop < 3; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
                case 6:
                    for (int iLoop = 1; iLoop < 4; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
                case 7:
                    for (int iLoop = 1; iLoop < 4; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
                case 8:
                    for (int iLoop = 1; iLoop < 5; iLoop++) {
                        splitColumns.add(String.format(Locale.US, "%s%d", STB_SESSIONPRO_DIRECTION, iLoop));
                    }
                    break;
            }

            splitColumns.add("Total");
            splitColumns.add("Tag");

        } else if (drillName.contains("-gate interval shuttle") || drillName.equalsIgnoreCase("Interval shuttle")) {
            splitColumns.add(STB_SESSIONPRO_LAP);
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add("Gate index");
            splitColumns.add("Split");
            splitColumns.add("Cumulative");
            splitColumns.add("Rest");
            splitColumns.add("Tag");

        } else if( drillName.contains( "FVP Sprint" ) || drillName.equalsIgnoreCase( "FVP.run" ) ) {
            // The FVP list starts with Height and Mass, which setResultsRowForPro fills from
            // fields 5 and 6.
            splitColumns.add("Height");
            splitColumns.add("Mass");
            splitColumns.add("Trial");
            splitColumns.add(STB_PACINGTAPE_SPLITINDEX);
            splitColumns.add(STB_SESSIONPRO_DISTANCE_NS);
            splitColumns.add("Split");
            splitColumns.add("Cumulative");
            splitColumns.add("Tag");

        } else if (drillName.equalsIgnoreCase("Data entry")) {
            // The data-entry list has four columns, filled from field 5 onward when writing.
            splitColumns.add("Entry");
            splitColumns.add("Entry type");
            splitColumns.add("Entry value");
            splitColumns.add("Tag");
        } // if (drillName.equalsIgnoreCase("1-1-2 auto start"))

        // Returns a new list on each call, so callers can modify it.
        return splitColumns;
    } // getColumnsArrayWithProDrillFormName()

    // this is used to parse a SmartSpeed command containing references to platform specific
    // information, that must be filled in for the hardware - the session id, or else the team id
    public String fillSCParametersWithMessage(String message) {

        // Matches "[ENV," followed by any two characters, ",{G00", any four characters, then
        // "0[SID]^" and one more character; only messages of this shape get the session id.
        String sessionFillPattern = "\\[ENV,..,\\{G00....0\\[SID\\]\\^.";
        Pattern sessionPattern = Pattern.compile(sessionFillPattern);
        Matcher sessionMatcher = sessionPattern.matcher(message);

        // find() searches anywhere in the message, and replace then replaces every "[SID]" in the
        // whole message, not only the one matched.
        if (sessionMatcher.find()) {
            if (null != _Current_sessionIndex) {
                // Put in the UUID from the last setCurrentSessionWithName; if the reference exists
                // but was never set, get() returns null and toString throws.
                return message.replace("[SID]", _Current_sessionIndex.get().toString());
            }
            // Before any session has been created, the literal "EMPTY_SID" is inserted.
            return message.replace("[SID]", "EMPTY_SID");
        } else {
            // Same shape as the session pattern, but with "2[TID]" where that pattern has
            // "0[SID]".
            String teamFillPattern = "(\\[ENV,..,\\{G00....2\\[TID\\]\\^.)";
            Pattern teamPattern = Pattern.compile(teamFillPattern);
            Matcher teamMatcher = teamPattern.matcher(message);

            if (teamMatcher.find()) {
                // Every "[TID]" is replaced with the literal text "TEAM_ID"; no stored team value
                // is read here.
                return message.replace("[TID]", "TEAM_ID");
            } else {
                // A message matching neither pattern is returned unchanged.
                return message;
            }
        }
    }

}
