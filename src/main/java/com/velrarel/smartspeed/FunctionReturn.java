/*
 * Pairs a short return code with an optional map of string parameters. Constructors that take a
 * message create a new HashMap and store the message under "message". Constructors that take a map
 * keep the caller's map itself, without copying it. Constructors that take only a code leave the
 * map null.
 */
package com.velrarel.smartspeed;

import java.util.HashMap;
import java.util.Map;

public class FunctionReturn {
    private final short _codeReturn;
    private final Map<String,String> _parameters;

    public FunctionReturn(short functionType, short codeReturn)
    {
        _codeReturn = codeReturn;
        _parameters = null;
    }
    public FunctionReturn(short functionType,short codeReturn, String errorMessage)
    {
        _codeReturn = codeReturn;
        _parameters = new HashMap<>();
        _parameters.put("message",errorMessage);
    }
    public FunctionReturn(short functionType, short codeReturn,Map<String,String> parameters)
    {
        _codeReturn = codeReturn;
        _parameters = parameters;
    }
    public FunctionReturn(short codeReturn)
    {
        _codeReturn = codeReturn;
        _parameters = null;
    }
    public FunctionReturn(short codeReturn, String errorMessage)
    {
        _codeReturn = codeReturn;
        _parameters = new HashMap<>();
        _parameters.put("message",errorMessage);
    }
    public FunctionReturn(short codeReturn,Map<String,String> parameters)
    {
        _codeReturn = codeReturn;
        _parameters = parameters;
    }


    public short getCodeReturn(){
        return _codeReturn;
    }
    /**
     * Returns null both when there is no map and when the map has no "message" entry, which can
     * happen after a map-taking constructor.
     */
    public String getMessage(){
        if(_parameters==null) {
            return null;
        }
        return _parameters.get("message");
    }
    /**
     * The result may be null, so check it before reading entries.
     */
    public Map<String,String> getParameters()
    {
        return _parameters;
    }
}
