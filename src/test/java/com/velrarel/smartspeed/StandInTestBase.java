package com.velrarel.smartspeed;

import android.content.Context;

import com.velrarel.smartspeed.host.Device;
import com.velrarel.smartspeed.host.StandInServer;
import com.velrarel.smartspeed.host.StartExample;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.cordova.bluetooth.BluetoothWrapper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server with the start example's data and the app through BluetoothWrapper,
 * after resetting the static state that one test would leave to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected StandInServer server;
    protected Context context;
    protected StorageDrill storage;

    protected int role() {
        return 538;
    }

    @Before
    public void startApp() throws Exception {
        Storage._Current_site = null;
        Storage._Current_password = null;
        Storage._Current_commonUserId = 0;
        Field keystore = Tools.class.getDeclaredField("_keystore");
        keystore.setAccessible(true);
        keystore.set(null, null);
        SmartSpeedOnlineDataInterface._currentAsyncLocked.set(0);
        BluetoothWrapper.uiState = "splashscreen";

        server = StandInServer.start();
        StartExample.seed(server, role());
        context = RuntimeEnvironment.getApplication();
        storage = Device.startApp(context);
    }

    /** Signs the coach in through Vald and runs the first-run setup. */
    protected void signIn() throws Exception {
        storage.SetValdUserIdentification(StartExample.coach(role()), StartExample.TOKEN);
        storage.initUserLogin();
    }

    /** Signs the coach in and runs the first-login flow until the downloads have landed. */
    protected void signInAndDownload() throws Exception {
        signIn();
        storage.loginCompleteCheck();
        StartExample.waitForDownloads(server);
    }

    protected File current(String type) {
        return new File(Storage.homePath(), "CURRENT_" + type);
    }

    protected static String[] names(File folder) {
        String[] names = folder.list();
        java.util.Arrays.sort(names);
        return names;
    }
}
