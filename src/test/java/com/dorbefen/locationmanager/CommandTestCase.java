/*
 * Base for Robolectric tests that drive the library only through CommandTask and check results in
 * the captured logcat text and the stored config. run enqueues a batch followed by the command
 * end, which the library rejects as unknown, and that extra Unknown command end entry marks the
 * batch as finished.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;

import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public abstract class CommandTestCase {
    /** Enqueues the commands and "end", and waits for the error that ends the batch, feeding locations if asked. */
    protected void run(String commands, boolean gps) throws Exception {
        // Counting from the current total keeps entries from earlier batches out; polling up to
        // 100 times at 100 ms allows about 10 s, and a fix is fed each round when gps is true.
        int done = count("Unknown command end") + 1;
        CommandTask.enqueue(RuntimeEnvironment.getApplication(), new JSONArray(commands));
        CommandTask.enqueue(RuntimeEnvironment.getApplication(), new JSONArray("['end']"));
        for (int i = 0; i < 100 && count("Unknown command end") < done; i++) {
            if (gps) {
                feed();
            }
            Thread.sleep(100);
        }
        assertEquals(done, count("Unknown command end"));
    }

    protected void run(String commands) throws Exception {
        run(commands, false);
    }

    protected void feed() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.5);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    protected TSConfig config() {
        return TSConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static String log() {
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogs().forEach(item -> log.append(item.msg).append('\n'));
        return log.toString();
    }

    protected static int count(String text) {
        // Limit -1 keeps trailing empty parts, so the number of parts minus one is the number of
        // occurrences: two occurrences give 3 parts and so 2; quote makes characters such as
        // parentheses literal.
        return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
