/*
 * Implements the data interface by handing each call to one or both of two held implementations.
 * Retrievals, SynchroniseTeams, SendSingleTestResult and RunCommandWithAuthentication go only to
 * smartSpeedOnlineDataInterface. SetBearerToken goes only to valdIntegration. The combine, team,
 * battery-test, log, user-option and test-result sends go to both, one after the other, and the
 * order depends on the method. No call is wrapped in a try, so if the first target throws, the
 * second one is never called. The same onSuccess runnable is given to both targets.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

public class CombinedDataInterface implements ISmartSpeedDataInterface {
    private SmartSpeedOnlineDataInterface smartSpeedOnlineDataInterface;
    private ValdDataInterface valdIntegration;
    /**
     * Both targets are created here with no arguments, so each instance owns its own pair and
     * shares no state with other instances.
     */
    public CombinedDataInterface(String teamId)
    {
        smartSpeedOnlineDataInterface = new SmartSpeedOnlineDataInterface();
        valdIntegration = new ValdDataInterface();
    }

    /**
     * The token reaches only valdIntegration. Nothing here passes a token to the online target.
     */
    public void SetBearerToken(String bearerToken)
    {
        valdIntegration.SetBearerToken(bearerToken);
    }
    public SmartabaseV1.SynchroniseResponse SynchroniseTeams(SmartabaseV1.SynchroniseRequest sr) throws Exception {
        return smartSpeedOnlineDataInterface.SynchroniseTeams(sr);
    }
    /**
     * The online target is called first. If it throws, valdIntegration never receives the event.
     */
    public void SendCombines(SmartabaseV1.EventImport event, Runnable onSuccess) throws Exception {
        smartSpeedOnlineDataInterface.SendCombines(event,onSuccess);
        valdIntegration.SendCombines(event,onSuccess);
    }
    public void SendCombines(SmartabaseV1.IncomingEvent event) throws Exception{
        smartSpeedOnlineDataInterface.SendCombines(event);
        valdIntegration.SendCombines(event);
    }
    public void RetrieveTeams(ValdGetSuccessCallback callback) throws Exception {
        smartSpeedOnlineDataInterface.RetrieveTeams(callback);
    }
    public SmartabaseV1.EventExport RetrieveTeamsSync() throws Exception {
        return smartSpeedOnlineDataInterface.RetrieveTeamsSync();
    }
    public void RetrieveCombines(ValdGetSuccessCallback callback)throws Exception {
        smartSpeedOnlineDataInterface.RetrieveCombines(callback);
    }
    public void RetrieveTestTypes(String systemType, ValdGetSuccessCallback callback)throws Exception{
        smartSpeedOnlineDataInterface.RetrieveTestTypes(systemType,callback);
    }

    public void RetrievePacingTapes(ValdGetSuccessCallback callback)throws Exception{
        smartSpeedOnlineDataInterface.RetrievePacingTapes(callback);
    }
    public void RetrieveUserOptions(ValdGetSuccessCallback callback)throws Exception{
        smartSpeedOnlineDataInterface.RetrieveUserOptions(callback);
    }
    public void SendTeamsSync(SmartabaseV1.IncomingEvent event)throws Exception{
        smartSpeedOnlineDataInterface.SendTeamsSync(event);
        valdIntegration.SendTeamsSync(event);
    }
    public void SendBatteryTest(SmartabaseV1.EventImport event, Runnable onSuccess)throws Exception{
        smartSpeedOnlineDataInterface.SendBatteryTest(event,onSuccess);
        valdIntegration.SendBatteryTest(event, onSuccess);
    }

    /**
     * This method and the three after it reverse the order: valdIntegration runs first, and if it
     * throws, the online send is skipped.
     */
    public void SendProtocolOptionsLog(SmartabaseV1.EventImport event, Runnable onSuccess)throws Exception{
        valdIntegration.SendProtocolOptionsLog(event,onSuccess);
        smartSpeedOnlineDataInterface.SendProtocolOptionsLog(event,onSuccess);
    }
    public void SendUsageLog(SmartabaseV1.EventImport event, Runnable onSuccess)throws Exception{
        valdIntegration.SendUsageLog(event,onSuccess);
        smartSpeedOnlineDataInterface.SendUsageLog(event,onSuccess);
    }
    public void SendUserOptions(SmartabaseV1.IncomingEvent event)throws Exception{
        valdIntegration.SendUserOptions(event);
        smartSpeedOnlineDataInterface.SendUserOptions(event);
    }
    public void SendTestResults(SmartabaseV1.EventImport event, Runnable onSuccess)throws Exception{
        valdIntegration.SendTestResults(event,onSuccess);
        smartSpeedOnlineDataInterface.SendTestResults(event,onSuccess);
    }
    /**
     * Only the online target's results come back. valdIntegration is not sent this event.
     */
    public SmartabaseV1.EventImportResults SendSingleTestResult(SmartabaseV1.IncomingEvent event)throws Exception{
        return smartSpeedOnlineDataInterface.SendSingleTestResult(event);
    }
    public SmartabaseAPIReturn RunCommandWithAuthentication(String serverUrl, String email, String password, String command, byte[] input)throws Exception{
        return smartSpeedOnlineDataInterface.RunCommandWithAuthentication(serverUrl,email,password,command,input);
    }

}
