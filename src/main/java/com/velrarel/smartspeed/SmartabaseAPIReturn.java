/*
 * Holds one request's reply: the raw body (null on timeout or error), the elapsed milliseconds,
 * and an error code that is -1 unless one is given.
 */
package com.velrarel.smartspeed;

public class SmartabaseAPIReturn {
    private final byte[] _output;
    private final long _timeTaken;
    private final int _errorCode;

    public SmartabaseAPIReturn(byte[] output, long timeTaken){
        _output = output;
        _timeTaken = timeTaken;
        _errorCode = -1;
    };

    public SmartabaseAPIReturn(byte[] output, long timeTaken, int errorCode){
        _output = output;
        _timeTaken = timeTaken;
        _errorCode = errorCode;
    };

    public byte[] getOutput(){return _output;}
    public long getTimeTaken(){return _timeTaken;}
    public int getErrorCode(){return  _errorCode;}
}
