/*
 * An immutable result that pairs a role string with five feature flags, all fixed at construction.
 */
package com.velrarel.smartspeed;

public class RolesEnabledReturn {
    private final String _role;
    private final boolean _onlineProEnabled;
    private final boolean _fvpEnabled;
    private final boolean _rAndDEnabled;
    private final boolean _betaEnabled;
    private final boolean _athlonCombineEnabled;

    /**
     * The five booleans are positional and share one type, so swapping two of them still compiles.
     * Keep the order onlinePro, fvp, rAndD, beta, athlonCombine.
     */
    public RolesEnabledReturn(String role,boolean onlineProEnabled,boolean fvpEnabled,boolean rAndDEnabled,boolean betaEnabled,boolean athlonCombineEnabled)
    {
        _role = role;
        _onlineProEnabled = onlineProEnabled;
        _fvpEnabled = fvpEnabled;
        _rAndDEnabled = rAndDEnabled;
        _betaEnabled = betaEnabled;
        _athlonCombineEnabled = athlonCombineEnabled;

    }
    public String getRole(){
        return _role;
    }
    public boolean getOnlineProEnabled()
    {
        return _onlineProEnabled;
    }
    public boolean getFvpEnabled()
    {
        return _fvpEnabled;
    }
    public boolean getRAndDEnabled()
    {
        return _rAndDEnabled;
    }
    public boolean getBetaEnabled()
    {
        return _betaEnabled;
    }
    public boolean getAthlonCombineEnabled()
    {
        return _athlonCombineEnabled;
    }


}
