/*
 * Talks to a remote REST service: it turns protobuf messages into compact JSON and posts them, or
 * fetches JSON and parses it into EventExport messages. Each request goes to
 * base/app/smartspeedapp/<endpoint> with a Bearer header built from the token given to
 * SetBearerToken and is sent asynchronously through DefaultHttpClient. The blocking methods wrap
 * these calls in AsyncToSync, which waits on the shared monitor until a callback notifies it or 30
 * s pass. In the Runnable-based paths, onSuccess runs only on success, so a failed blocking call
 * waits out the whole timeout.
 */
package com.velrarel.smartspeed;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.microsoft.appcenter.http.DefaultHttpClient;
import com.microsoft.appcenter.http.HttpClient;
import com.microsoft.appcenter.http.HttpException;
import com.microsoft.appcenter.http.ServiceCall;
import com.microsoft.appcenter.http.ServiceCallback;
import com.smartabase.api.v1.SmartabaseV1;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONException;

public class ValdDataInterface implements ISmartSpeedDataInterface {
    /**
     * Read once at class initialisation: timeoutInMilliseconds is computed from it then, so a
     * later change here would not alter the 30,000 ms wait.
     */
    private static int timeoutInSeconds = 30;
    private static int timeoutInMilliseconds = timeoutInSeconds * 1000;

    /**
     * Sent as "Bearer <token>". Until SetBearerToken is called, the header is "Bearer " with
     * nothing after it.
     */
    private String bearerToken = "";

    private static String  valdBaseUrl = "https://api.example";
    private static String  defaultVersion = "app";
    private static String  appRoute = "smartspeedapp";
    private static String tokenName = "Bearer";
    private static String testTypeEndpoint = "testtypes";
    /**
     * Protocol options logs are posted to the same path as test types.
     */
    private static String protocolOptionsLogEndpoint = testTypeEndpoint;
    private static String pacingTapeEndpoint = "pacingtapes";
    private static String settingsEndpoint = "settings";
    private static String  teamsEndpoint = "teams";
    private static String batteryTestEndpoint = "batterytest";
    private static String testEndpoint = "tests";
    private static String usageLogEndpoint = "usagelog";
    private static String combineEndpoint = "combines";
    /**
     * Lock shared by every blocking call: AsyncToSync waits on it, and the reply callbacks notify
     * through it.
     */
    private final Object monitor = new Object();


    /**
     * The first row's key/value pairs are collected into a map, and form_id_override wins if
     * present. Pairs {form_id_override: "57"} give "57"; with no override, event id 12 gives "12".
     * An empty row list makes get(0) throw, and a repeated key makes toMap throw
     * IllegalStateException.
     */
    public static String GetOveriddenFormId(SmartabaseV1.EventExport.OutgoingEvent oe){
        String overrideId = oe.getRowsList().get(0).getPairsList().stream()
                .collect(Collectors.toMap(pair -> pair.getKey(), pair -> pair.getValue())).get("form_id_override");

        if(overrideId != null){
            return overrideId;
        }

        return String.valueOf(oe.getId());
    }

    @Override
    public void SetBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Override
    public SmartabaseV1.SynchroniseResponse SynchroniseTeams(SmartabaseV1.SynchroniseRequest sr) throws Exception {
        // The request sr is not read. The response is stamped with the device's current time and
        // carries the teams export fetched by a blocking GET.
        SmartabaseV1.SynchroniseResponse.Builder response = SmartabaseV1.SynchroniseResponse.newBuilder();
        long millis = new Date().getTime();
        response.setLastSynchronisationTimeOnServer(millis);
        SmartabaseV1.EventExport teams = RetrieveTeamsSync();
        response.setExport(teams);

        return response.build();
    }

    /**
     * Returns at once. A serialisation error is dropped, and onSuccess runs only if the POST
     * succeeds.
     */
    @Override
    public void SendCombines(SmartabaseV1.EventImport event, Runnable onSuccess) {
        try {
            this.SendToValdApi(this.combineEndpoint, event, onSuccess);
        } catch (InvalidProtocolBufferException e) {
            return;
        }
    }

    @Override
    public void SendCombines(SmartabaseV1.IncomingEvent event) {
        try {
            this.SendToValdApi(this.combineEndpoint, event, new Runnable() { @Override public void run() {}});
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void RetrieveTeams(ValdGetSuccessCallback callback) {
        this.GetFromValdApi(this.teamsEndpoint, callback);
    }

    @Override
    public SmartabaseV1.EventExport RetrieveTeamsSync() throws Exception {
        return this.GetFromValdApiSync(this.teamsEndpoint);
    }

    @Override
    public void RetrieveCombines(ValdGetSuccessCallback callback) {
        this.GetFromValdApi(this.combineEndpoint, callback);
    }

    @Override
    public void RetrieveTestTypes(String systemType, ValdGetSuccessCallback callback) {
        this.GetFromValdApi(this.testTypeEndpoint, callback);
    }

    @Override
    public void RetrievePacingTapes(ValdGetSuccessCallback callback) {
        this.GetFromValdApi(this.pacingTapeEndpoint, callback);
    }

    @Override
    public void RetrieveUserOptions(ValdGetSuccessCallback callback) {
       this.GetFromValdApi(this.settingsEndpoint, callback);
    }

    @Override
    public void SendTeamsSync(SmartabaseV1.IncomingEvent event) throws Exception {
       this.SendToValdApiSync(this.teamsEndpoint, event);
    }

   public void SendTeams(SmartabaseV1.IncomingEvent event, Runnable onSuccess) {
      try {
         this.SendToValdApi(this.teamsEndpoint, event, onSuccess);
      } catch (Exception e) {
         return;
      }
   }

    @Override
    public void SendBatteryTest(SmartabaseV1.EventImport event, Runnable onSuccess) {
        try {
            this.SendToValdApi(this.batteryTestEndpoint, event, onSuccess);
        } catch (InvalidProtocolBufferException e) {
            return;
        }
    }

    @Override
    public void SendProtocolOptionsLog(SmartabaseV1.EventImport event, Runnable onSuccess) {
       try {
          this.SendToValdApiSync(this.protocolOptionsLogEndpoint, event, onSuccess);
       } catch (Exception e) {
          return;
       }
    }

    @Override
    public void SendUsageLog(SmartabaseV1.EventImport event, Runnable onSuccess) {
        try {
            this.SendToValdApi(this.usageLogEndpoint, event, onSuccess);
        } catch (InvalidProtocolBufferException e) {
            return;
        }
    }

    @Override
    public void SendUserOptions(SmartabaseV1.IncomingEvent event) {
        try {
            this.SendToValdApi(this.settingsEndpoint, event, new Runnable() { @Override public void run() {}});
        } catch (InvalidProtocolBufferException e){
            return;
        }
    }

    @Override
    public void SendTestResults(SmartabaseV1.EventImport event, Runnable onSuccess) {
        try {
            this.SendToValdApi(this.testEndpoint, event, onSuccess);
        } catch (InvalidProtocolBufferException e) {
            return;
        }
    }

    /**
     * No reply within the timeout, or a failed call, throws TimeoutException.
     */
    @Override
    public SmartabaseV1.EventImportResults SendSingleTestResult(SmartabaseV1.IncomingEvent event) throws Exception {
        // The reply is JSON parsed into EventImportResults, with unknown fields ignored.
        Object reply = this.SendToValdApiSync(this.testEndpoint, JsonFormat.printer().omittingInsignificantWhitespace().print(event));
        if (!(reply instanceof String)) {
            throw new TimeoutException();
        }
        SmartabaseV1.EventImportResults.Builder builder = SmartabaseV1.EventImportResults.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge((String) reply, builder);
        return builder.build();
    }

    /**
     * data holds a UserAuthentication, posted as JSON to the endpoint named by the command's last
     * path segment. A 401 or 403 reply gives the Not Authorised page, and no reply null output.
     */
    @Override
    public SmartabaseAPIReturn RunCommandWithAuthentication(String router, String email, String password, String command, byte[] data) throws Exception {
        long startTime = System.nanoTime();
        // data is decoded as a protobuf UserAuthentication and re-encoded as compact JSON. router,
        // email and password are not read.
        String json = JsonFormat.printer().omittingInsignificantWhitespace().print(SmartabaseV1.UserAuthentication.parseFrom(data));
        // Only the text after the last '/' names the endpoint, so "api/v1/userlogin" posts to
        // "userlogin". With no slash, lastIndexOf gives -1 and the whole command is used.
        Object reply = this.SendToValdApiSync(command.substring(command.lastIndexOf('/') + 1), json);
        long timeTaken = (System.nanoTime() - startTime) / 1000000;
        if (reply instanceof HttpException && (((HttpException) reply).getStatusCode() == 401 || ((HttpException) reply).getStatusCode() == 403)) {
            return new SmartabaseAPIReturn("<title>Not Authorised</title>".getBytes(), timeTaken, ((HttpException) reply).getStatusCode());
        }
        if (!(reply instanceof String)) {
            return new SmartabaseAPIReturn(null, timeTaken);
        }
        SmartabaseV1.UserIdentification.Builder builder = SmartabaseV1.UserIdentification.newBuilder();
        JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();
        parser.merge((String) reply, builder);
        SmartabaseV1.UserIdentification user = builder.build();
        // A successful JSON reply is parsed into UserIdentification, ignoring unknown fields, and
        // returned as protobuf bytes with the elapsed milliseconds.
        return new SmartabaseAPIReturn(user.toByteArray(), timeTaken);
    }


    private String formatBaseVersionUrl(String endpointUrl){
        // For "teams" this gives <base>/app/smartspeedapp/teams.
        return String.format("%s/%s/%s/%s", valdBaseUrl, defaultVersion, appRoute, endpointUrl);
    }

    private SmartabaseV1.EventExport GetFromValdApiSync(String endpointUrl) throws Exception {
        // The wrapper holds the result across the callback and the waiting thread. On a failed
        // call or a parse error the callback never runs, so the wait lasts the full 30 s and the
        // wrapper is returned without a result set.
        EventExportWrapper exportWrapper = new EventExportWrapper();

       this.AsyncToSync(() -> {
          return GetFromValdApi(endpointUrl, (exportResult) -> {
             synchronized (this.monitor){
                exportWrapper.setEventExport(exportResult);
                this.monitor.notifyAll();
             }

             return;
          });
       });

       return exportWrapper.getEventExport();
    }

    private void SendSyncRequestToValdApi(SmartabaseV1.SynchroniseRequest request, Runnable onSuccess) throws Exception {
            // Posts the synchronise request as JSON to the teams endpoint.
            String json = JsonFormat.printer().omittingInsignificantWhitespace().print(request);

            this.SendToValdApi("teams", json, onSuccess);
    }

    private void SendToValdApiSync(String endpointUrl, SmartabaseV1.IncomingEvent event) throws Exception {
        // Only a successful POST notifies, so a failure returns after the timeout with no signal
        // to the caller.
        this.AsyncToSync(() -> {
            return SendToValdApi(endpointUrl, event, () -> {
                synchronized (this.monitor){
                    this.monitor.notifyAll();
                }
            });
        });
    }

    private void SendToValdApiSync(String endpointUrl, SmartabaseV1.EventImport event) throws Exception {
      // Same as the overload above, for an EventImport body.
      this.AsyncToSync(() -> {
         return SendToValdApi(endpointUrl, event, () -> {
            synchronized (this.monitor){
               this.monitor.notifyAll();
            }
         });
      });
   }

    private void SendToValdApiSync(String endpointUrl, SmartabaseV1.EventImport event, Runnable onSuccess) throws Exception {
      this.AsyncToSync(() -> {
         // onSuccess runs under the monitor before the waiting thread is woken, so it completes
         // before the blocking call returns.
         return SendToValdApi(endpointUrl, event, () -> {
            synchronized (this.monitor){
               onSuccess.run();
               this.monitor.notifyAll();
            }
         });
      });
   }

    /**
     * Posts the body and waits for the reply: its payload, the exception of a failed call, or null
     * when none came within the timeout.
     */
    private Object SendToValdApiSync(String endpointUrl, String body) throws Exception {
        // A one-element array lets the anonymous callback hand back a value; a captured local
        // variable cannot be reassigned.
        final Object[] reply = new Object[1];
        this.AsyncToSync(() -> {
            return SendToValdApi(endpointUrl, body, new ServiceCallback() {
                @Override public void onCallSucceeded(String payload, Map<String, String> headers) {
                    this.setReply(payload);
                }
                @Override public void onCallFailed(Exception e) {
                    this.setReply(e);
                }
                private void setReply(Object result) {
                    synchronized (monitor) {
                        reply[0] = result;
                        monitor.notifyAll();
                    }
                }
            });
        });
        // Read after the wait. It is null when no callback came within the timeout.
        return reply[0];
    }

    /**
     * The call starts while the monitor is held. The wait releases it so the callbacks can enter
     * and notify, and it also returns after 30,000 ms with no reply. Blocking calls on one
     * instance run one at a time, so one call's reply cannot wake another call's wait.
     */
    private synchronized void AsyncToSync(Callable async) throws Exception {
       synchronized (this.monitor){
          // The value returned by the callable is discarded; only the callbacks' notify ends the
          // wait early.
          async.call();
          this.monitor.wait(this.timeoutInMilliseconds);
       }
    }

    private ServiceCall SendToValdApi(String endpointUrl, SmartabaseV1.EventImport event, Runnable onSuccess) throws InvalidProtocolBufferException {
        // Compact JSON keeps the request body free of whitespace; the printer throws
        // InvalidProtocolBufferException if the message cannot be printed.
        String json = JsonFormat.printer().omittingInsignificantWhitespace().print(event);

        return this.SendToValdApi(endpointUrl, json, onSuccess);
    }

    private ServiceCall SendToValdApi(String endpointUrl, SmartabaseV1.IncomingEvent event, Runnable onSuccess) throws InvalidProtocolBufferException {
       // Same conversion as the overload above, for an IncomingEvent.
       String json = JsonFormat.printer().omittingInsignificantWhitespace().print(event);

       return this.SendToValdApi(endpointUrl, json, onSuccess);
    }

    private ServiceCall SendToValdApi(String endpointUrl, String body, Runnable onSuccess) {
        // Failures are dropped here, so onSuccess is the only outcome a caller can observe.
        return this.SendToValdApi(endpointUrl, body, new ServiceCallback() {
            @Override public void onCallSucceeded(String payload, Map<String, String> headers) {
                onSuccess.run();
            }
            @Override public void onCallFailed(Exception e) {
                return;
            }
        });
    }

    private ServiceCall SendToValdApi(String endpointUrl, String body, ServiceCallback serviceCallback) {
        // A new client is built per request. The body reaches it through
        // CallTemplate.buildRequestBody, and the returned ServiceCall is the handle of the pending
        // request.
        HttpClient httpClient = new DefaultHttpClient();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", tokenName + " " + bearerToken);
        return httpClient.callAsync(
            formatBaseVersionUrl(endpointUrl),
            "POST",
            headers,
            new HttpClient.CallTemplate(){
                @Override
                public void onBeforeCalling(URL url, Map<String, String> headers) {

                }

                @Override
                public String buildRequestBody() throws JSONException {
                    return body;
                }
            },
            serviceCallback
        );
    }

    private ServiceCall GetFromValdApi(String endpointUrl, ValdGetSuccessCallback callback) {
        HttpClient httpClient = new DefaultHttpClient();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", tokenName + " " + bearerToken);
        // GET with a null body. The success callback parses the payload into an EventExport,
        // ignoring unknown fields, before handing it on.
        return httpClient.callAsync(
            formatBaseVersionUrl(endpointUrl),
            "GET",
            headers,
            new HttpClient.CallTemplate() {
                @Override
                public void onBeforeCalling(URL url, Map<String, String> headers) {

                }

                @Override
                public String buildRequestBody() throws JSONException {
                    return null;
                }
            },
            new ServiceCallback(){
                @Override public void onCallSucceeded(String payload, Map<String, String> headers) {
                    SmartabaseV1.EventExport.Builder eventExportBuilder = SmartabaseV1.EventExport.newBuilder();
                    try {
                        JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();
                        parser.merge(payload, eventExportBuilder);
                        SmartabaseV1.EventExport eventExport = eventExportBuilder.build();
                        // The callback runs only when parsing succeeds; a parse error or a failed
                        // call never reaches it.
                        callback.onSuccess(eventExport);
                    } catch (InvalidProtocolBufferException e) {
                        return;
                    }
                }
                @Override public void onCallFailed(Exception e) {
                    return;
                }
            }
        );
    }


}
