/*
 * Bundles an outgoing event with its source, transfer date, file and session id, none of which can
 * change after construction. The four-argument constructor sets the session id to an empty string.
 * The five-argument constructor stores whatever it is given, including null. The Date is stored
 * without a copy and shared with the caller, so changes the caller makes to it show up through
 * getTransferDate.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

import java.io.File;
import java.util.Date;

public class OutgoingEventPack {
    private final SmartabaseV1.EventExport.OutgoingEvent _outgoingEvent;
    private final String _source;
    private final Date _transferDate;
    private final File _file;
    private final String _sessionId;

    public OutgoingEventPack(SmartabaseV1.EventExport.OutgoingEvent oe, String src, Date tDate, File file)
    {
        _outgoingEvent = oe;
        _source = src;
        _transferDate = tDate;
        _file = file;
        _sessionId = "";

    }
    public OutgoingEventPack(SmartabaseV1.EventExport.OutgoingEvent oe, String src, Date tDate, File file,String sessionId)
    {
        _outgoingEvent = oe;
        _source = src;
        _transferDate = tDate;
        _file = file;
        _sessionId = sessionId;

    }
    public SmartabaseV1.EventExport.OutgoingEvent getOutgoingEvent()
    {
        return _outgoingEvent;
    }
    public String getSource()
    {
        return _source;
    }
    public Date getTransferDate()
    {
        return _transferDate;
    }
    public File getFile()
    {
        return _file;
    }
    public String getSessionId()
    {
        return _sessionId;
    }
}
