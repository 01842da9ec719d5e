/*
 * An immutable record of one transfer: its source, its date and three identifiers. The
 * two-argument constructor sets all three identifiers to empty strings, so on that path their
 * getters never return null.
 */
package com.velrarel.smartspeed;

import java.util.Date;

public class NetTransferReturn {
    private final String _source;
    private final Date _transferDate;
    private final String _SSOnlineId;
    private final String _sessionId;
    private final String _SmartabaseId;

    public NetTransferReturn(String src, Date tDate)
    {
        _source = src;
        _transferDate = tDate;
        _SSOnlineId = "";
        _sessionId = "";
        _SmartabaseId="";

    }
    /**
     * Identifiers are stored as given with no null check, so the getters can return null when a
     * caller passes null.
     */
    public NetTransferReturn(String src, Date tDate, String ssonlineId, String sessionId, String smartabaseId)
    {
        _source = src;
        _transferDate = tDate;
        _SSOnlineId = ssonlineId;
        _sessionId = sessionId;
        _SmartabaseId=smartabaseId;

    }
    public String getSource()
    {
        return _source;
    }
    public Date getTransferDate()
    {
        return _transferDate;
    }
    public String getSSOnlineId()
    {
        return _SSOnlineId;
    }
    public String getSessionId()
    {
        return _sessionId;
    }
    public String getSmartabaseId() {return _SmartabaseId;}

}
