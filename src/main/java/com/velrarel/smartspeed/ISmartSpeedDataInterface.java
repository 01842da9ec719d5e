/*
 * Contract for a data backend that synchronises teams, retrieves teams, combines, test types,
 * pacing tapes and user options, and sends events, logs and test results. Most operations run
 * asynchronously. Retrievals report through a ValdGetSuccessCallback, and sends of an EventImport
 * take a Runnable onSuccess. SynchroniseTeams, RetrieveTeamsSync, SendSingleTestResult and
 * RunCommandWithAuthentication return their result directly. Every method except SetBearerToken
 * declares throws Exception.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

public interface ISmartSpeedDataInterface {
    void SetBearerToken(String bearerToken);
    SmartabaseV1.SynchroniseResponse SynchroniseTeams(SmartabaseV1.SynchroniseRequest sr) throws Exception;
    void SendCombines(SmartabaseV1.EventImport event, Runnable onSuccess) throws Exception;
    /**
     * An overload that takes an IncomingEvent and has no completion callback.
     */
    void SendCombines(SmartabaseV1.IncomingEvent event) throws Exception;
    void RetrieveTeams(ValdGetSuccessCallback callback) throws Exception;
    SmartabaseV1.EventExport RetrieveTeamsSync() throws Exception;
    void RetrieveCombines(ValdGetSuccessCallback callback) throws Exception;
    void RetrieveTestTypes(String systemType, ValdGetSuccessCallback callback) throws Exception;
    void RetrievePacingTapes(ValdGetSuccessCallback callback)throws Exception;
    void RetrieveUserOptions(ValdGetSuccessCallback callback)throws Exception;
    void SendTeamsSync(SmartabaseV1.IncomingEvent event)throws Exception;
    void SendBatteryTest(SmartabaseV1.EventImport event,Runnable onSuccess)throws Exception;
    void SendProtocolOptionsLog(SmartabaseV1.EventImport event,Runnable onSuccess)throws Exception;
    void SendUsageLog(SmartabaseV1.EventImport event,Runnable onSuccess)throws Exception;
    void SendUserOptions(SmartabaseV1.IncomingEvent event)throws Exception;
    void SendTestResults(SmartabaseV1.EventImport event,Runnable onSuccess)throws Exception;
    SmartabaseV1.EventImportResults SendSingleTestResult(SmartabaseV1.IncomingEvent event)throws Exception;
    /**
     * Unlike the other methods, this one takes the server address and credentials on every call.
     */
    SmartabaseAPIReturn RunCommandWithAuthentication(String serverUrl, String email, String password, String command, byte[] incoming)throws Exception;

}
