/*
 * Immutable result of a login attempt: a short code plus an optional user identification, offline
 * session list, display name, message and URL. Each field is filled by whichever constructor the
 * caller picks. Constructors that do not take a message or URL set them to empty strings, and the
 * session list to null.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

import java.util.List;

public class UserLoginReturn {
    /**
    *  Class carrying the result of a user-login operation.
    */

    private final SmartabaseV1.UserIdentification  _userIdentification;
    /**
     * The code is stored as given; this class does not interpret it.
     */
    private final short               _codeReturn;
    private final List<String>        _offlineSessionArray;
    private final String              _displayName;
    private final String              _message;
    private final String              _url;

    public UserLoginReturn(short code, String displayName) {
        _userIdentification = null;
        _codeReturn = code;
        _offlineSessionArray = null;
        _displayName = displayName;
        _message = "";
        _url = "";
    }

    /**
     * The display name comes from the username here, or is empty when no user is given. The
     * message and URL are kept as passed, null included.
     */
    public UserLoginReturn(short code, SmartabaseV1.UserIdentification userIdentification, String reason, String urlToOpenPage) {
        _userIdentification = userIdentification;
        _codeReturn = code;
        _offlineSessionArray = null;
        if (userIdentification != null)
            _displayName = userIdentification.getUsername();
        else
            _displayName = "";
        _message = reason;
        _url = urlToOpenPage;
    }

    public UserLoginReturn(short code, String displayName, String message) {
        _userIdentification = null;
        _codeReturn = code;
        _offlineSessionArray = null;
        _displayName = displayName;
        _message = message;
        _url = "";
    }

    /**
     * This constructor and the two below take the display name from the first name, so the user
     * must not be null, or getFirstName throws NullPointerException.
     */
    public UserLoginReturn(short code, SmartabaseV1.UserIdentification userIdentification, List<String> offlineSessionArray) {
        _userIdentification = userIdentification;
        _codeReturn = code;
        _offlineSessionArray = offlineSessionArray;
        _displayName = userIdentification.getFirstName();
        _message = "";
        _url = "";
    }

    public UserLoginReturn(short code, SmartabaseV1.UserIdentification userIdentification, List<String> offlineSessionArray, String message) {
        _userIdentification = userIdentification;
        _codeReturn = code;
        _offlineSessionArray = offlineSessionArray;
        _displayName = userIdentification.getFirstName();
        _message = message;
        _url = "";
    }

    public UserLoginReturn(short code, SmartabaseV1.UserIdentification userIdentification) {
        _userIdentification = userIdentification;
        _codeReturn = code;
        _offlineSessionArray = null;
        _displayName = userIdentification.getFirstName();
        _message = "";
        _url = "";
    }

    /**
     * Getters return the stored references. The session list is not copied, so a change made
     * through one getter result is seen by every holder.
     */
    public SmartabaseV1.UserIdentification getUser() {
        return _userIdentification;
    }
    public short getCodeReturn() {
        return _codeReturn;
    }
    public List<String> getOfflineSessionArray() {
        return _offlineSessionArray;
    }
    public String getDisplayName() { return _displayName; }
    public String getMessage() { return _message; }
    public String getUrl() { return _url; }
}
