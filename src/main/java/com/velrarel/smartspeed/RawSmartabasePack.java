/*
 * An immutable holder for raw bytes together with their source, transfer date, file, session id
 * and stbId, all set by its single constructor.
 */
package com.velrarel.smartspeed;

import java.io.File;
import java.util.Date;

public class RawSmartabasePack {
    private final byte[] _rawSmartabase;
    private final String _source;
    private final Date _transferDate;
    private final File _file;
    private final String _sessionId;
    private final String _stbId;

    public RawSmartabasePack(byte[] bytes, String src, Date tDate, File file,String sessionId, String stbId)
    {
        _rawSmartabase = bytes;
        _source = src;
        _transferDate = tDate;
        _file = file;
        _sessionId = sessionId;
        _stbId=stbId;

    }
    /**
     * Returns the stored array itself, so anything a caller writes into it changes this pack's
     * contents.
     */
    public byte[] getRawSmartabase()
    {
        return _rawSmartabase;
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
    public String getSessionid()
    {
        return _sessionId;
    }
    public String getStbId()
    {
        return _stbId;
    }
}
