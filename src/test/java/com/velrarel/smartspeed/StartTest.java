/*
 * Checks that starting the app copies four firmware images byte for byte from the raw resources
 * into the Firmware folder, and that a second start leaves an existing firmware file as it is.
 */
package com.velrarel.smartspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.vald.smartspeed.R;
import com.velrarel.smartspeed.host.Device;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCopiesFirmwareOnceFromTheRawResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.startApp(context);

        File firmware = new File(context.getFilesDir(), "Firmware");
        // ids and names are parallel arrays, and each resource is compared with the file at the
        // same position.
        int[] ids = {R.raw.v1, R.raw.v2_2630, R.raw.lite, R.raw.smartscore};
        String[] names = {"V1.ffp", "V2_2630.ffp", "lite.ffp", "smartscore.ffp"};
        for (int i = 0; i < ids.length; i++) {
            try (InputStream in = context.getResources().openRawResource(ids[i])) {
                assertArrayEquals(names[i], in.readAllBytes(), Files.readAllBytes(new File(firmware, names[i]).toPath()));
            }
        }

        File v1 = new File(firmware, "V1.ffp");
        // Writing other content into V1.ffp before the second start shows that start does not copy
        // over a file that is already there.
        Files.write(v1.toPath(), "kept".getBytes());
        Device.startApp(context);
        assertEquals("kept", new String(Files.readAllBytes(v1.toPath())));
    }
}
