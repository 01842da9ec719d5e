package com.velrarel.smartspeed.host;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: plays the host, starts the app through BluetoothWrapper and prints
 * the UI updates and the files that landed in the storage folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.startApp(context);

        System.out.println("== UI updates");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothWrapper")) {
            System.out.println(item.msg);
        }
        System.out.println("== Files in " + context.getFilesDir());
        File root = context.getFilesDir();
        try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(p -> System.out.println(root.toPath().relativize(p) + "  (" + p.toFile().length() + " bytes)"));
        }
    }
}
