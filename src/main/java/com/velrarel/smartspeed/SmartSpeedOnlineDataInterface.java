/*
 * Sends protobuf-encoded requests to a fixed online server by HTTP POST with user-name and
 * password authentication, and decodes the replies. Public methods map each operation to a form
 * name or endpoint path. Private helpers then serialize the request, call runCommandWithCommand,
 * treat null output as a timeout, treat a reply with a title as not authorised, and otherwise
 * parse it. runCommandWithAuth admits one request at a time through a static lock, starts a
 * SmartabaseTask and blocks the caller in 300 ms waits. The task fills the shared return and
 * completion fields and notifies the caller's thread.
 */
package com.velrarel.smartspeed;

import android.os.AsyncTask;

import com.smartabase.api.v1.SmartabaseV1;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.bluetooth.BluetoothWrapper;

public class SmartSpeedOnlineDataInterface
    implements ISmartSpeedDataInterface
{
    private static final String LOG_SB_TAG = "SmartabaseAPI";
    private static final String LOG_D_TAG = "Storage";
    protected static final String LOG_P_TAG = "StorageDrill";
    /**
     * How many times the authenticator supplies credentials in one request; STB_RETRIES replaces
     * it for user-authentication calls to other servers.
     */
    private static final int SSONLINE_RETRIES = 3;
    private static final int STB_RETRIES = 1;

    protected static final String DEFAULT_UP_URL = "https://gateway.example/staging";

    /**
     * Static and shared by all tasks. Each task overwrites it before connecting, and the
     * authenticator counts it down once per credential challenge.
     */
    private static int mRetriesLeft = SSONLINE_RETRIES - 1;
    /**
     * Thread that made the current request; its monitor carries the wait and notify between that
     * caller and the task.
     */
    Thread _currentAsyncThread;
    /**
     * Static, so it covers every instance: 1 while a request is in flight, 0 when free.
     */
    static final AtomicInteger _currentAsyncLocked = new AtomicInteger(0);
    /**
     * Set to 0 before a task starts and to 1 when the task publishes _currentAsyncReturn.
     */
    AtomicInteger _currentAsyncCompleted = new AtomicInteger(0);
    SmartabaseAPIReturn _currentAsyncReturn;

    /**
     * Does nothing; requests here authenticate with a user name and password instead.
     */
    @Override
    public void SetBearerToken(String token) {
    }

    public SmartabaseV1.SynchroniseResponse SynchroniseTeams(SmartabaseV1.SynchroniseRequest syncRequest) throws Exception {
        return SyncForm(syncRequest);
    }

    /**
     * reloadUI runs only after SendForm returns normally, so a timeout, an authorisation failure
     * or an import error skips it. SendBatteryTest, SendProtocolOptionsLog, SendUsageLog and
     * SendTestResults follow the same order.
     */
    public void SendCombines(SmartabaseV1.EventImport request, Runnable reloadUI) throws Exception {
        SendForm(request, "/api/v1/eventsimport");
        reloadUI.run();
    }

    /**
     * The import result is parsed but dropped; only the exceptions reach the caller.
     */
    public void SendCombines(SmartabaseV1.IncomingEvent request) throws Exception {
        SendSingleForm(request, "/api/v1/eventimport");
    }

    /**
     * The callback runs on the calling thread, once the blocking search has returned.
     */
    public void RetrieveTeams(ValdGetSuccessCallback getEvent) throws Exception {
        getEvent.onSuccess(GetForm("Teams"));
    }

    public SmartabaseV1.EventExport RetrieveTeamsSync() throws Exception {
        return GetForm("Teams");
    }

    public void RetrieveCombines(ValdGetSuccessCallback getEvent) throws Exception {
        getEvent.onSuccess(GetForm("My combines"));
    }

    /**
     * Every device gets five drill forms, and any deviceType other than "PT" (case ignored) adds
     * nine more. So "pt" searches 5 form names and "ST" searches 14.
     */
    public void RetrieveTestTypes(String deviceType, ValdGetSuccessCallback getEvent) throws Exception {
        final List<String> allTestTypes = new ArrayList<String>(
                Arrays.asList(
                        "Drill - Free Timing",
                        "Drill - One Way Timing",
                        "Drill - Force Velocity Profiling",
                        "Drill - Pro Agility",
                        "Drill - Jumping"));

        if(!deviceType.equalsIgnoreCase("PT")) {
            allTestTypes.addAll(Arrays.asList(
                    "Drill - Cut (Predefined)",
                    "Drill - Grid",
                    "Drill - Interval Protocol",
                    "Drill - Lap Timing",
                    "Drill - Pacing",
                    "Drill - Serpentine",
                    "Drill - Traffic Light Sprint",
                    "Drill - Interval Shuttle",
                    "Drill - Cut"));
        }

        // All names go into one search request rather than one request per form.
        getEvent.onSuccess(GetForms(allTestTypes));
    }

    public void RetrievePacingTapes(ValdGetSuccessCallback getEvent) throws Exception {
        getEvent.onSuccess(GetForm("My pacing tapes"));
    }

    public void RetrieveUserOptions(ValdGetSuccessCallback getEvent) throws Exception {
        getEvent.onSuccess(GetForm("Options"));
    }

    public void SendTeamsSync(SmartabaseV1.IncomingEvent request) throws Exception {
        SendSingleForm(request, "/api/v1/eventeditor");
    }

    public void SendBatteryTest(SmartabaseV1.EventImport request, Runnable reloadUI) throws Exception {
        SendForm(request, "/api/v1/eventsimport");

        reloadUI.run();
    }

    public void SendProtocolOptionsLog(SmartabaseV1.EventImport request, Runnable reloadUI) throws Exception {
        SendForm(request, "/api/v1/eventsimport");
        reloadUI.run();
    }

    public void SendUsageLog(SmartabaseV1.EventImport request, Runnable reloadUI) throws Exception {
        SendForm(request, "/api/v1/eventsimport");
        reloadUI.run();
    }

    public void SendUserOptions(SmartabaseV1.IncomingEvent request) throws Exception {
        SendSingleForm(request, "/api/v1/eventimport");
    }

    public void SendTestResults(SmartabaseV1.EventImport request, Runnable updateTestResults) throws Exception {
        SendForm(request, "/api/v1/eventsimport");
        updateTestResults.run();
    }

    /**
     * A request that carries an existing event id goes to the editor endpoint to update that
     * event; any other request is imported as new.
     */
    public SmartabaseV1.EventImportResults SendSingleTestResult(SmartabaseV1.IncomingEvent request) throws Exception {
        return SendSingleForm(request, (request.hasExistingEventId()) ? "/api/v1/eventeditor" : "/api/v1/eventimport");
    }

    /**
     * Takes the server and credentials from the caller rather than from Storage, but still queues
     * behind the same lock.
     */
    public SmartabaseAPIReturn RunCommandWithAuthentication(String server, String userName, String password, String command, byte[] byteToSend) throws Exception {
        return runCommandWithAuth(server, userName, password, command, byteToSend);
    }

    private void SendForm(SmartabaseV1.EventImport request, String command) throws Exception {
        SendForm(request.toByteArray(), command);
    }

    private SmartabaseV1.SynchroniseResponse SyncForm(SmartabaseV1.SynchroniseRequest syncRequest) throws Exception {
        // No leading slash; runCommandWithAuth adds one when the server does not end in '/'.
        String command = "api/v1/synchronise";

        SmartabaseAPIReturn r = runCommandWithCommand(command, syncRequest.toByteArray());

        // The task yields null output on 408, another error status or any exception, so all
        // surface as a timeout.
        if(r.getOutput()==null || r.getOutput().length <= 0) {
            throw new TimeoutException();
        } else {
            // The task sends a reply with a title on 401 or 403 and when the credential attempts
            // run out, so a non-empty title is read as not authenticated.
            final String title = Storage.getTitleFromData(r.getOutput());

            if(title != null && title.length() > 0) {

                BluetoothWrapper.getLastSyncDate("31");

                throw new IllegalStateException("The user was not authenticated");
            } else {
                return SmartabaseV1.SynchroniseResponse.parseFrom(r.getOutput());
            }
        }
    }

    /**
     * Unlike SendForm, the parsed import state is not checked here; the caller gets the results as
     * they are.
     */
    private SmartabaseV1.EventImportResults SendSingleForm(SmartabaseV1.IncomingEvent request, String command) throws Exception {

        SmartabaseAPIReturn r = runCommandWithCommand(command, request.toByteArray());

        if(r.getOutput()==null || r.getOutput().length <= 0) {
            throw new TimeoutException();
        } else {
            final String title = Storage.getTitleFromData(r.getOutput());

            if(title != null && title.length() > 0) {
                throw new IllegalStateException("User not Authorized");

            } else {
                return SmartabaseV1.EventImportResults.parseFrom(r.getOutput());
            }
        }
    }

    /**
     * Outcomes: null or empty output throws TimeoutException, and a title throws
     * IllegalStateException. PARTIAL_ERROR or UNEXPECTED_ERROR logs the message and throws
     * RuntimeException. Any other state returns normally.
     */
    private void SendForm(byte[] requestBytes, String command) throws Exception {

        SmartabaseAPIReturn r = runCommandWithCommand(command, requestBytes);

        if(r.getOutput()==null || r.getOutput().length <= 0) {
            Storage.logData(LOG_D_TAG, "importDataWithEvent - Return NULL");
            throw new TimeoutException();
        } else {
            final String title = Storage.getTitleFromData(r.getOutput());

            if(title != null && title.length() > 0) {
                throw new IllegalStateException("User not Authorized");
            } else {
                // Only the top-level result state is checked, not the results for each form.
                SmartabaseV1.EventImportResultsMultipleForms results= SmartabaseV1.EventImportResultsMultipleForms.parseFrom(r.getOutput());

                if(results.getResult().getState() == SmartabaseV1.EventImportResults.ImportState.SUCCESSFULLY_IMPORTED) {
                    Storage.logData(LOG_D_TAG, "Successfully imported!!!");
                } else if(results.getResult().getState() == SmartabaseV1.EventImportResults.ImportState.PARTIAL_ERROR){
                    Storage.logData(LOG_D_TAG, "Partial Error: " + results.getResult().getMessage() + "(the end).");
                    BluetoothWrapper.appCenterLog("Partial Error: " + results.getResult().getMessage() + "(the end).");

                    throw new RuntimeException("Partial error");
                } else if(results.getResult().getState() == SmartabaseV1.EventImportResults.ImportState.UNEXPECTED_ERROR){
                    Storage.logData(LOG_D_TAG, "Unexpected Error: " + results.getResult().getMessage() + "(the end).");
                    BluetoothWrapper.appCenterLog("Unexpected Error: " + results.getResult().getMessage() + "(the end).");

                    throw new RuntimeException("Unexpected error");
                }
            }
        }
    }

    private SmartabaseV1.EventExport GetForms(List<String> forms) throws Exception {
        // The search covers only the current site's user.
        SmartabaseV1.EventSearch searchRequest = SmartabaseV1.EventSearch.newBuilder()
                .addUserIds(Storage._Current_site.getUserId())
                .addAllFormNames(forms)
                .build();

        SmartabaseAPIReturn r = runCommandWithCommand("/api/v1/eventsearch", searchRequest.toByteArray());

        // Null output (a 408, an error status or an exception) is a timeout. An empty body skips
        // the title check and parses as an empty EventExport.
        if (r.getOutput() == null) {
            throw new TimeoutException();
        }
        if (r.getOutput().length > 0) {
            final String title = Storage.getTitleFromData(r.getOutput());

            if(title != null && title.length() > 0) {
                throw new IllegalStateException("User not authorised!");
            }
        }

        return SmartabaseV1.EventExport.parseFrom(r.getOutput());
    }

    /**
     * Same as GetForms, for a single form name.
     */
    private SmartabaseV1.EventExport GetForm(String formName) throws Exception {
        SmartabaseV1.EventSearch searchRequest = SmartabaseV1.EventSearch.newBuilder()
                .addUserIds(Storage._Current_site.getUserId())
                .addFormNames(formName)
                .build();

        SmartabaseAPIReturn r = runCommandWithCommand("/api/v1/eventsearch", searchRequest.toByteArray());

        if (r.getOutput() == null) {
            throw new TimeoutException();
        }
        if (r.getOutput().length > 0) {
            final String title = Storage.getTitleFromData(r.getOutput());

            if(title != null && title.length() > 0) {
                throw new IllegalStateException("User not authorised!");
            }
        }

        return SmartabaseV1.EventExport.parseFrom(r.getOutput());
    }

    /**
     * Uses the fixed online server with the current site's user name and the stored password. With
     * no current site selected it returns null without sending anything.
     */
    protected SmartabaseAPIReturn runCommandWithCommand(String command, byte[] byteToSend) throws Exception {
        if(Storage._Current_site!=null) {
            return runCommandWithAuth("https://smartspeed.example/online",
                    Storage._Current_site.getUsername(),
                    Storage._Current_password,
                    command,
                    byteToSend);
        }
        return null;
    }

    /**
     * Blocks until the task publishes a reply; there is no overall time limit. Example: server
     * "…/" with command "/api/v1/x" loses the command's slash, and a server without a trailing
     * slash with "api/v1/synchronise" gets "/api/v1/synchronise". An empty server or command
     * throws at charAt.
     */
    protected SmartabaseAPIReturn runCommandWithAuth(final String server, final String username, final String password, String command, byte[] byteToSend) throws Exception {
        // Wait until the previous one have finishes
        synchronized (_currentAsyncLocked) {
            // Polls every 300 ms until no other request holds the lock, and takes it in the same
            // step so that two callers cannot both take it.
            while(true) {
                if (_currentAsyncLocked.compareAndSet(0, 1))
                    break;

                // Waits up to 300 ms on this thread's own monitor before trying again. Other
                // callers stay blocked on the outer monitor in the meantime.
                synchronized (Thread.currentThread()) {
                    Thread.currentThread().wait(300);
                }
            }
        }

        try {
            // The task locks and notifies this thread to hand back its result.
            _currentAsyncThread = Thread.currentThread();

            // Adjust to the slashes
            if(server.charAt(server.length()-1) == '/') {
                if(command.charAt(0) == '/') {
                    command = command.substring(1);
                }
            } else {
                if(command.charAt(0) != '/') {
                    command = "/" + command;
                }
            }

            // AsyncTask takes one varargs type, so all four inputs travel as byte arrays, in the
            // order the task unpacks them.
            byte[] serverByte = (server+command).getBytes(StandardCharsets.UTF_8);
            byte[] userNameByte = username.getBytes(StandardCharsets.UTF_8);
            byte[] passwordByte = password.getBytes(StandardCharsets.UTF_8);

            // Cleared before the task starts, so a result left by an earlier request cannot be
            // returned for this one.
            _currentAsyncReturn = null;
            _currentAsyncCompleted.set(0);
            new SmartabaseTask().execute(userNameByte, passwordByte, serverByte, byteToSend);

            synchronized (_currentAsyncThread) {
                // Checks the flag again at least every 300 ms, so a notify that arrives before the
                // wait starts costs at most one interval.
                while (_currentAsyncCompleted.get() == 0)
                    _currentAsyncThread.wait(300);
            }

            return _currentAsyncReturn;
        } finally {
            // Released only after the result is in, so the next caller cannot reset it early, and
            // also when this request throws, so later requests do not wait for ever.
            _currentAsyncLocked.set(0);
        }
    }

    /**
     * Sends one POST on the AsyncTask background thread and publishes a SmartabaseAPIReturn
     * through the outer fields. It returns 1 for HTTP 200, 0 for other statuses and null after an
     * exception; nothing reads that value.
     */
    private class SmartabaseTask extends AsyncTask<byte[], Integer, Long> {
        // Set once this task has handed its caller a result. The caller may have left and a new
        // request reset the fields, so a task never publishes twice.
        private boolean mPublished;

        @Override
        protected Long doInBackground(byte[]... byteToSend) {
            long startTime = System.nanoTime();

            try {
                final String email = new String(byteToSend[0], StandardCharsets.UTF_8);
                final String password = new String(byteToSend[1], StandardCharsets.UTF_8);
                String url = new String(byteToSend[2], StandardCharsets.UTF_8);
                final byte[] dataToSend = byteToSend[3];

                int maxAttempts = SSONLINE_RETRIES;

                mRetriesLeft = maxAttempts;

                // Example: a user-authentication URL on another host gets 1 credential attempt,
                // while every other request gets 3.
                if(url.contains("/api/v1/userauthentication") && !url.contains("https://smartspeed.example/online")) {
                    mRetriesLeft = STB_RETRIES;
                }

                // Opened before the authenticator is installed, because the authenticator compares
                // its host with the requesting host.
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

                // Using a user name and a password
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        long thisPasswordTime = System.nanoTime();

                        // The authenticator is process-wide: other hosts get no credentials.
                        if (!connection.getURL().getHost().equalsIgnoreCase(getRequestingHost())) {
                            return null;
                        }

                        // With 3 attempts, the first three challenges get credentials (3→2→1→0).
                        // The fourth publishes the Not Authorised reply with status 401 and
                        // returns null, which ends the authentication.
                        if (mRetriesLeft > 0) {
                            mRetriesLeft--;
                            return new PasswordAuthentication(email, password.toCharArray());
                        } else {
                            synchronized (_currentAsyncThread) {
                                // The elapsed time here runs only from the start of this callback,
                                // in milliseconds.
                                _currentAsyncReturn = new SmartabaseAPIReturn("<title>Not Authorised</title>".getBytes(), (System.nanoTime() - thisPasswordTime)/1000000, HttpURLConnection.HTTP_UNAUTHORIZED);

                                _currentAsyncCompleted.set(1);
                                mPublished = true;

                                _currentAsyncThread.notifyAll();
                                return null;
                            }
                        }
                    }
                });

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "UTF-8");
                connection.setDoOutput(true);
                connection.setAllowUserInteraction(true);

                // Adjust the timeout (15s)
                connection.setConnectTimeout(15000);
                connection.connect();

                OutputStream output = connection.getOutputStream();

                output.write(dataToSend);

                output.flush();
                output.close();

                // Stays -1 if getResponseCode throws, which leads to the not-OK branch and null
                // output.
                int responseCode = -1;

                try{
                    responseCode = connection.getResponseCode();
                } catch(Exception e) {
                    // We will capture the error outside this catch
                }

                ByteArrayOutputStream byteArrayOutputStream;

                try{
                    // HttpURLConnection throws here for error statuses, so their body is replaced
                    // by an empty one.
                    InputStream input = connection.getInputStream();

                    // Copying input to the byte stream
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    while ((bytesRead = input.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    input.close();

                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                } catch(Exception e) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                }
                connection.disconnect();

                long result = 0;
                byte[] replyBytes;

                // 401 or 403 gives the titled placeholder, 408 and any other status but 200 give
                // null, and 200 gives the body, which may be empty.
                if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN){
                    Storage.logData(LOG_D_TAG, "Connection error(" + responseCode + ").  Not Authorised.");
                    replyBytes ="<title>Not Authorised</title>".getBytes();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    Storage.logData(LOG_D_TAG, "Connection error(" + responseCode + ").  Client timeout.");
                    replyBytes = null;

                } else if (responseCode != HttpURLConnection.HTTP_OK ) {
                    Storage.logData(LOG_D_TAG, "Connection error(" + responseCode + ").  Not OK.");
                    // Null output, as for a timeout, so an error is not read as an empty reply.
                    replyBytes = null;

                } else {
                    Storage.logData(LOG_D_TAG, "Connection succeed(" + responseCode + ").");
                    replyBytes = byteArrayOutputStream.toByteArray();

                    result = 1; // Just to indicate a success
                }

                // Skipped when the authenticator has already published, so a result handed over
                // earlier is never overwritten.
                if (!mPublished) synchronized (_currentAsyncThread) {
                    long endTime = System.nanoTime();

                    // The two-argument constructor records error code -1, even for a 200 reply.
                    _currentAsyncReturn = new SmartabaseAPIReturn(replyBytes, (endTime - startTime) / 1000000);

                    _currentAsyncCompleted.set(1);

                    _currentAsyncThread.notifyAll();
                }

                return result;
            } catch (Exception e) {
                Storage.logData(LOG_P_TAG, "Connection throw exception: "+e.getMessage());

                // Any exception, such as a failed connect or a malformed URL, publishes null
                // output with code -1, which callers treat as a timeout.
                if (!mPublished) synchronized (_currentAsyncThread) {
                    long endTime = System.nanoTime();

                    _currentAsyncReturn = new SmartabaseAPIReturn(null, (endTime - startTime)/1000000, -1);

                    _currentAsyncCompleted.set(1);

                    _currentAsyncThread.notifyAll();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }
}
