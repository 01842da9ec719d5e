/*
 * Gathers result rows for one person, known by given name, family name and user id, which are
 * fixed at construction. The row list starts empty, and the add methods append to it in order.
 * getResultRows and the public field expose the same list, so changes made through either show up
 * here.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

import java.util.ArrayList;
import java.util.List;

public class TempSmartabaseEvent {

    private final String _givenName;
    private final String _familyName;
    public List<SmartabaseV1.DataRow> _resultRows;
    private final int _userId;

    public TempSmartabaseEvent(String givenName, String familyName, int userId) {
        _givenName = givenName;
        _familyName = familyName;
        _userId = userId;

        _resultRows = new ArrayList<SmartabaseV1.DataRow>();
    }

    public String getGivenName() {
        return _givenName;
    }

    public String getFamilyName() {
        return _familyName;
    }

    public int getUserId() {
        return _userId;
    }

    public List<SmartabaseV1.DataRow> getResultRows() {
        return _resultRows;
    }

    public void addResultRows(SmartabaseV1.DataRow row) {
        _resultRows.add(row);
    }

    public void addMultipleResultRows(List<SmartabaseV1.DataRow> rows) {
        _resultRows.addAll(rows);
    }

    public void clearResultRows() {
        _resultRows.clear();
    }
}
