/*
 * Holds a person's given name, family name and trial number, fixed at construction, with a public
 * row list that starts empty. No method here reads or changes that list.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

import java.util.ArrayList;
import java.util.List;

public class TempSubsession {

    private final String _givenName;
    private final String _familyName;
    public List<SmartabaseV1.DataRow> _subsessions;
    private final int _trial;

    public TempSubsession(String givenName, String familyName, int trial) {
        _givenName = givenName;
        _familyName = familyName;
        _trial = trial;

        _subsessions = new ArrayList<SmartabaseV1.DataRow>();
    }

    public String getGivenName() {
        return _givenName;
    }

    public String getFamilyName() {
        return _familyName;
    }

    public int getTrial() {
        return _trial;
    }
}
