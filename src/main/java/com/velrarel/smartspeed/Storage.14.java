package com.velrarel.smartspeed;

import android.app.Activity;
import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;

public class Storage extends Activity {
	/// Internal data structures required by class
	static SmartabaseV1.UserIdentification _Current_site;
	protected AtomicReference _Current_sessionIndex;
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
		String eventDevice = getValueWithEventWithKey(evt, "Device");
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
					String drName2 = String.format(Locale.US,"%s_%s.%s", oep.getFile().getAbsolutePath(), "L", layOut);
					drill.put(keyRemoveSpace("*Layout"), drName2);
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
					String drName2 = String.format(Locale.US,"%s_%s.%s", oep.getFile().getAbsolutePath(), "T", layOut);
					drill.put(keyRemoveSpace("*Device order"), drName2);
				}
			}
			// A form_id_override pair replaces the numeric id set before the loop.
			if (pair.getKey().equalsIgnoreCase("form_id_override")) {
				drill.put("id", String.format(Locale.US, "%s", pair.getValue()));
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

	protected AtomicInteger partialMergeIndexInc;
	protected DataInterfaceProvider dataInterfaceProvider;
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
				SmartabaseV1.DataRow temp = SmartabaseV1.DataRow.parseFrom(contents);
				int found2 = 0;
				for (SmartabaseV1.DataRow.Pair pair : temp.getPairsList()) {
					// Field 1 is compared with Index, field 2 with Given name, field 3 with Family
					// name and field 4 with Entry, all ignoring case.
					if (pair.getKey().equalsIgnoreCase("Index") && pair.getValue().equalsIgnoreCase(firstNameSub)) {
						found2++;
					}
					if (pair.getKey().equalsIgnoreCase("Given name") && pair.getValue().equalsIgnoreCase(lastNameSub)) {
						found2++;
					}
					if (pair.getKey().equalsIgnoreCase("Family name") && pair.getValue().equalsIgnoreCase(idSub)) {
						found2++;
					}
					if (pair.getKey().equalsIgnoreCase("Entry") && pair.getValue().equalsIgnoreCase(entrySub)) {
						found2++;
					}
				}
				// A row matches when at least four of the checks above hit.
				if (found2 >= 4) {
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
					delete2(child);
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

}
