package org.apache.cordova.bluetooth;

import android.content.Context;
import android.util.Log;

import com.velrarel.smartspeed.StorageDrill;

import java.util.Map;

/**
 * The app's bridge to its UI. The UI itself is not part of this code, so its updates go to the
 * Android log under this class's tag.
 */
public class BluetoothWrapper {
    private static final String LOG_TAG = "BluetoothWrapper";

    /**
     * The screen the UI shows; the periodic sync runs only on "home" or "splashscreen".
     */
    public static String uiState = "splashscreen";

    private static StorageDrill storage;

    /**
     * Starts the app's storage in the app's files folder.
     */
    public static StorageDrill start(Context context) throws Exception {
        storage = new StorageDrill(context.getFilesDir(), context);
        return storage;
    }

    public static void uiUpdate(String function, Map<String, String> dict) {
        Log.i(LOG_TAG, "uiUpdate " + function + " " + dict);
    }

    public static void getLastSyncDate(String function) {
        try {
            uiUpdate(function, storage.getLastSyncDate());
        } catch (Exception e) {
            appCenterLog("getLastSyncDate: " + e.getMessage());
        }
    }

    public static void getStartSyncDate(String function) {
        try {
            uiUpdate(function, storage.getStartSyncDate());
        } catch (Exception e) {
            appCenterLog("getStartSyncDate: " + e.getMessage());
        }
    }

    public static void appCenterLog(String text) {
        Log.i(LOG_TAG, "appCenterLog " + text);
    }

    public static void writeDebugData(String text) {
        Log.d(LOG_TAG, "writeDebugData " + text);
    }
}
