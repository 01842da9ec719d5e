/*
 * Static helpers used across the app: recursive file and directory copying, a fixed default date,
 * null-guarded wrappers around one lazily created SSSecureKeyStore, and a repeating hardware-lock
 * refresh. hardwareLockUpdateTimerEnable schedules a TimerTask that fires every 30 s. Each tick
 * builds a JSON event search for the current user and starts UpTask, which posts it on a
 * background thread and writes a usable reply into the key store under Current_HardwareLock. The
 * key-store wrappers do nothing until keyStoreInit has run, so it must come first for the refresh
 * to find a fallback user or store a reply.
 */
package com.velrarel.smartspeed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Tools {

    /**
     * Tag used when logging the outgoing event-search command.
     */
    private static final String LOG_D_TAG = "Storage";

    /**
     * Generic class for misc operations.
     * To be used as a static function container.
     */

    private static SSSecureKeyStore _keystore = null;


 // --------------------------------------------------------------------
    // Housekeeping functions

    /**
     * Copies an entire directory from one location to another via copying it's contents.
     *
     * @param sourceLocation referencing a file of type directory/folder
     * @param targetLocation referencing a file of type directory/folder
     * @throws IOException if copying fails in any way, an exception is thrown.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // The log call dereferences both arguments, so a null location throws NullPointerException
        // before anything is copied.
        logData("StorageDrill", "Copy directory: "+sourceLocation.getAbsolutePath()+" "+targetLocation.getAbsolutePath());

        // A source that is not a directory, including a plain file, ends the call with nothing
        // copied. The recursion below relies on this to pass over the files already copied.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) { targetLocation.mkdir(); }
            if (!sourceLocation.exists()) { sourceLocation.mkdir(); }

            // Plain files at this level are copied first, each to the same name under the target.
            File[] childFiles = sourceLocation.listFiles();
            for (File file : childFiles) {
                // only copy files this time, directories next
                if (file.isFile()) { copyFile(new File(file.getAbsolutePath()), new File(targetLocation,  file.getName()));
                }
            }

            // list() returns every entry name, files included. For a file, the recursive call
            // fails the isDirectory check and returns, so only subdirectories are descended into,
            // each mirrored under the target with the same name.
            String[] children = sourceLocation.list();
            for (String child:children) {
                // then copy directories
                Tools.copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
            }
        }
    }

    /**
     * Copies a single file from one location to another.
     * Does nothing if the source is not a file.
     *
     * @param sourceLocation referencing a file of type file
     * @param targetLocation referencing a file of type file
     * @throws IOException if copying fails in any way, an exception is thrown.
     */
    public static void copyFile(File sourceLocation, File targetLocation) throws IOException {

        logData("StorageDrill", "Copy file: "+sourceLocation.getAbsolutePath()+" "+targetLocation.getAbsolutePath());

        // A source that is not a regular file, such as a directory or a missing path, is skipped
        // without an error.
        if (sourceLocation.isFile()) {
            // An existing target file is truncated and overwritten. Both streams close, also when
            // the copy fails.
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream. Each pass copies up to 1024 bytes and writes
                // only the bytes actually read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Returns the default date: 1 January 1970, 10 o'clock.
     *
     * @return the date to start using.
     */
    public static Date getDefaultDate() {
        Calendar prepCalendar = Calendar.getInstance();
        // clear() zeroes every field first, so minutes, seconds and milliseconds are 0 and AM_PM
        // is AM.
        prepCalendar.clear();
        prepCalendar.set(Calendar.YEAR, 1970);
        prepCalendar.set(Calendar.MONTH, 0);
        prepCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // HOUR is the 12-hour field; with AM_PM left at AM this gives 10:00 in the morning. The
        // time is in the device's default time zone, so the resulting millisecond value differs
        // between zones.
        prepCalendar.set(Calendar.HOUR, 10);
        return prepCalendar.getTime();
    }

    /**
     * Creates the key store if it does not exist yet.
     *
     * @param activity the activity context.
     */
    public static void keyStoreInit(Context activity) {
        // Only the first call builds the store; later calls, even with another context, keep the
        // existing instance.
        if (_keystore == null) {
            _keystore = new SSSecureKeyStore(activity);
        }
    }

    /**
     * Returns an empty string before keyStoreInit; otherwise whatever the store's get returns for
     * the key.
     */
    public static String keyStoreGet(String key) {
        if (_keystore == null)
            return "";

        return _keystore.get(key);
    }

    /**
     * The parameters run value then key, but they reach the store as key then value. Returns false
     * before keyStoreInit.
     */
    public static boolean keyStoreSetForKey(String value, String key) {
        if (_keystore == null)
            return false;

        return _keystore.set(key, value);
    }

    /**
     * Returns false before keyStoreInit.
     */
    public static boolean keyStoreRemove(String key) {
        if (_keystore == null)
            return false;

        return _keystore.remove(key);
    }

    /**
     * Passes the arguments to setLongKey in the same value, key order as received; returns false
     * before keyStoreInit.
     */
    public static boolean keyStoreSetUnencryptedForKey(String value, String key) {
        if (_keystore == null)
            return false;

        return _keystore.setLongKey(value, key);
    }

    /**
     * Returns an empty string before keyStoreInit. UpTask stores replies through the matching
     * setter under Current_HardwareLock.
     */
    public static String keyStoreGetUnencrypted(String key) {
        if (_keystore == null)
            return "";

        return _keystore.getLongKey(key);
    }
 // --------------------------------------------------------------------
    // Timer functions

    static class hardwareLockUpdateTimerTask extends TimerTask {
        /**
         * Runs on the Timer's background thread at each scheduled tick.
         */
        public void run() {
            renewHardwareLockInfo();
        }

        public void renewHardwareLockInfo() {
            // Every exception is swallowed so none escapes run(); an uncaught exception in a
            // TimerTask ends the Timer's thread and with it every later tick.
            try {
                // The in-memory user id is tried first. Formatted with %d it reads "0" when its
                // value is 0, and that triggers the fallback to the id saved in the key store.
                String  userIdToScanFor = String.format(Locale.US, "%d", Storage._Current_commonUserId);
                if  ((userIdToScanFor.length() <= 0) || userIdToScanFor.equalsIgnoreCase("0")) {
                    userIdToScanFor = Tools.keyStoreGet("Current_CommonUser");
                    // If neither source gives a non-empty id other than "0", the tick ends without
                    // sending a request.
                    if  ((userIdToScanFor == null) || (userIdToScanFor.length() <= 0) || userIdToScanFor.equalsIgnoreCase("0"))
                        return;
                }

                // The id is inserted unquoted into the userIds array, and a key-store value is
                // inserted verbatim. For id 42 the body is {"formNames":["Hardware
                // lock"],"userIds":[42]}.
                String  commandToSend = String.format(Locale.US, "{\"formNames\":[\"Hardware lock\"],\"userIds\":[%s]}", userIdToScanFor);
                byte[]  urlAsBytes = "https://lock-api.example/staging/api/v1/eventsearch".getBytes(StandardCharsets.UTF_8);
                byte[]  commandAsBytes = commandToSend.getBytes(StandardCharsets.UTF_8);
                Tools.logData(LOG_D_TAG, String.format(Locale.US, "runUpWithCommand: STB_CMD_EVENTSEARCH: %s", new String(commandAsBytes, StandardCharsets.US_ASCII)));
                // URL and body travel as byte arrays because UpTask takes byte[] parameters. The
                // request runs on AsyncTask's executor, so this tick returns at once.
                new UpTask().execute(urlAsBytes, commandAsBytes);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Both handles are static, so this class keeps at most one refresh Timer per process.
     * Disabling clears both so the next enable starts over.
     */
    private static Timer _hardwareLockUpdateTimer = null;
    private static TimerTask _hardwareLockUpdateTimerTask = null;

    public static void hardwareLockUpdateTimerEnable(final boolean enable) {

        if (enable) {
            if (_hardwareLockUpdateTimerTask != null) {
                _hardwareLockUpdateTimerTask.cancel();
                _hardwareLockUpdateTimerTask = null;
            }

            // A fresh task is needed because a cancelled TimerTask cannot be scheduled again. The
            // task is created on the caller's thread, while the Timer is created on the main
            // thread below.
            _hardwareLockUpdateTimerTask = new hardwareLockUpdateTimerTask();
        }

        // Starting and stopping are posted to the main looper, so they happen in posting order
        // even when calls come from different threads, and only after this method has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (enable) {
                // A Timer is created only when none exists, so a repeated enable keeps the running
                // schedule.
                if (_hardwareLockUpdateTimer == null)
                {
                    _hardwareLockUpdateTimer = new Timer();
                    // The first request goes out 30,000 ms after enabling and then every 30,000
                    // ms. At fixed rate, late ticks run in quick succession to catch up.
                    _hardwareLockUpdateTimer.scheduleAtFixedRate(_hardwareLockUpdateTimerTask, 30000, 30000);
                }
            }
            else {
                // Cancelling the Timer stops future ticks but does not stop a request that UpTask
                // has already started.
                if (_hardwareLockUpdateTimer != null) {
                    _hardwareLockUpdateTimer.cancel();
                    _hardwareLockUpdateTimer = null;
                }
                if (_hardwareLockUpdateTimerTask != null) {
                    _hardwareLockUpdateTimerTask.cancel();
                    _hardwareLockUpdateTimerTask = null;
                }
            }
        });
    }

    /// Extracts the first title found in the return string
    ///
    private static String getTitleFromData(byte[] htmlData) {
        // Both tags are searched from the start of the text, so only the first <title> and the
        // first </title> count. For "<title>Not Authorised</title>", idx1 is 0 and idx2 is 21;
        // adding 7, the length of "<title>", yields "Not Authorised".
        String htmlString = new String(htmlData, StandardCharsets.UTF_8);
        int     idx1 = htmlString.indexOf("<title>");
        int     idx2 = htmlString.indexOf("</title>");

        // Without both tags the result is empty, which UpTask reads as a reply to keep.
        if ((idx1 >= 0) && (idx2 >= 0))
            return htmlString.substring(idx1 + 7, idx2);
        else
           return "";
    }

 // --------------------------------------------------------------------
    // U/D functions

    private static class UpTask extends AsyncTask<byte[], Integer, Long> {
        /**
         * items[0] holds the URL and items[1] the request body, both as UTF-8 bytes. The result is
         * 1 only after a 200 reply that gets stored, 0 when nothing is stored or the status was
         * not 200, and null after an exception.
         */
        @Override protected Long doInBackground(byte[]... items) {
            // nanoTime measures elapsed time; dividing the difference by 1,000,000 further down
            // gives milliseconds.
            long            startMSec = System.nanoTime();

            try {
                logData("StorageDrill", "BGTASK UpTask starts.");
                appendLog("BGTASK UpTask starts.");

                String              urlToSend = new String(items[0], StandardCharsets.UTF_8);
                HttpURLConnection   conn = (HttpURLConnection) new URL(urlToSend).openConnection();

                byte[]              dataToSend_Data = items[1];
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setAllowUserInteraction(true);
                // The body is written and the stream closed before the status is read.
                conn.connect();
                OutputStream out = conn.getOutputStream();
                out.write(dataToSend_Data);
                out.flush();
                out.close();

                long    retCode = 0;
                int     serverResponseCode = -1;

                // If reading the status fails, it stays -1 and falls into the final else branch
                // below.
                try {
                    serverResponseCode = conn.getResponseCode();
                } catch (Exception ignored) {
                }

                ByteArrayOutputStream outputStream;
                // getInputStream throws for error statuses, so an empty buffer is used instead and
                // the status branches below decide the data.
                try {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    outputStream = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                }
                catch (Exception ignored) {
                    outputStream = new ByteArrayOutputStream();
                }

                byte[]  data;

                // 401 and 403 become a title page, so the title check below rejects them. 408
                // gives null, which the empty-output check rejects. Every other status, -1
                // included, passes the body on, but only 200 sets the result to 1.
                if (serverResponseCode == 401) {
                    data = "<title>Not Authorised</title>".getBytes();
                }
                else if (serverResponseCode == 403) {
                    data = "<title>Not Authorised</title>".getBytes();
                }
                else if (serverResponseCode == 408) {
                    data = null;
                }
                else if (serverResponseCode == 200) {
                    data = outputStream.toByteArray();
                    retCode = 1;
                }
                else {
                    data = outputStream.toByteArray();
                }
                outputStream.flush();
                outputStream.close();
                logData("StorageDrill", "BGTask data retrieved.");
                appendLog("BGTask data retrieved.");

                // Elapsed time runs from the start of the task to this point, in milliseconds.
                SmartabaseAPIReturn sapir = new SmartabaseAPIReturn(data, (System.nanoTime() - startMSec) / 1000000L);

                // Null or zero-length output, as after a 408 or an unreadable body, ends the task
                // with nothing stored.
                if ((sapir.getOutput() == null) || (sapir.getOutput().length <= 0)) {
                    logData("StorageDrill", "BGTask Output = null, return");
                    appendLog("BGTask Output = null, return");
                    return (long) 0;
                }

                // A reply containing both title tags is treated as an error page: it is logged and
                // not stored.
                String  output_text = getTitleFromData(sapir.getOutput());
                if (output_text.length() > 0) {
                    logData("StorageDrill", "BGTask Output_text="+output_text);
                    appendLog("BGTask Output_text="+output_text);
                    return (long) 0;
                }

                String  contentWeGot = new String(sapir.getOutput(), StandardCharsets.UTF_8);

                // The full reply text replaces the stored hardware-lock value, whatever the status
                // was, as long as it passed the two checks above.
                Tools.keyStoreSetUnencryptedForKey(contentWeGot, "Current_HardwareLock");

                String      contentWeGotSubString = contentWeGot;
                // Only a short prefix is logged. Text longer than 10 characters is cut to its
                // first 9, and text of 10 or fewer is logged whole.
                if (contentWeGotSubString.length() > 10)
                    contentWeGotSubString = contentWeGotSubString.substring(0, 9);

                appendLog("BGTask done.  Length= "+contentWeGot.length()+". Partial content= "+contentWeGotSubString);
                logData("StorageDrill", "BGTask done.  Length= "+contentWeGot.length()+". Partial content= "+contentWeGotSubString);

                return retCode;
            } catch (Exception e) {
                // appendLog declares Exception, so logging the failure is wrapped again to keep
                // the task from throwing.
                try {
                    logData("StorageDrill", "BGTask UpTask error."+e.getMessage());
                    appendLog("BGTask UpTask error."+e.getMessage());
                } catch (Exception ignored) {
                }
            }

            // Reached only through the catch above. onPostExecute has an empty body, so no caller
            // receives the result.
            return null;
        }

        @Override protected void onProgressUpdate(Integer... progress) {
        }

        @Override protected void onPostExecute(Long result) {
        }
    }

 // --------------------------------------------------------------------
    // Logging

    public static void appendLog(String text) throws Exception {
    }

    /**
     * Empty body, like appendLog, so every log call in this class has no effect. appendLog
     * declares Exception, which is why UpTask wraps its calls in try blocks.
     */
    public static void logData(String tag, String text) {
    }

}
