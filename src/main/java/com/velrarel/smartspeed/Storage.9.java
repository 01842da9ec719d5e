package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Team, session and option data are kept as Smartabase OutgoingEvent files under homePath();
 * _Current_site must be set before addPlayer runs, because its user id is written into the rebuilt
 * team event.
 */
public class Storage extends Activity {

	static SmartabaseV1.UserIdentification _Current_site = null;
	protected SmartabaseV1.UserIdentification _Current_stbSite = null;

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
			return new FunctionReturn((short) 1, arguments);
		}

		String teamName = splitStr[1];
		String givenName = splitStr[2];
		String familyName = splitStr[3];
		String userId = splitStr[4];
		String sex = splitStr[5];
		String dob = splitStr[6];
		String rfidId = "";
		// RFID is read only when there are more than 10 fields, and "0" means no RFID.
		if (splitStr.length > 10) {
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
			return new FunctionReturn((short) 9, arguments);
		}

		Map<String, String> info = new HashMap<String, String>();
		info.put("Name", teamName);
		List<OutgoingEventPack> eventPacks = readFilesWithDirectory("Teams", info, 1, true);
		if ((eventPacks == null) || (eventPacks.size() <= 0)) {
			arguments.put("updatedTeamName", "");
			return new FunctionReturn((short) 6, arguments);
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
					return new FunctionReturn((short) 7, arguments);
				}
			}

			if (!rfidId.isEmpty() && getValueWithDataRowWithKey(dRow, "RFID") != null &&
					getValueWithDataRowWithKey(dRow, "RFID").equalsIgnoreCase(rfidId)) {
				arguments.put("updatedTeamName", "");
				return new FunctionReturn((short) 8, arguments);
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
				SmartabaseV1.DataRow.Pair addMassPiar = SmartabaseV1.DataRow.Pair.newBuilder().setKey("Mass unit").setValue("Kilogram").build();
				massAndHeightPairs.add(addMassPiar);
			}

			if (getValueWithDataRowWithKey(oldRowZero, "Height unit") == null) {
				SmartabaseV1.DataRow.Pair addHeightPiar = SmartabaseV1.DataRow.Pair.newBuilder().setKey("Height unit").setValue("Centimetre").build();
				massAndHeightPairs.add(addHeightPiar);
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
		return new FunctionReturn((short) 10, arguments);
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

}//class end
