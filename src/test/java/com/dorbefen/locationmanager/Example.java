/*
 * Runs a command batch taken from the system property commands. It then feeds six GPS fixes at the
 * point taken from the property location, 500 ms apart, and prints the stored enabled,
 * trackingMode and isMoving values. It asserts nothing, but lets the library run off a device with
 * its log visible.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the host's part. Runs -Dcommands, plays the GPS at -Dlocation=lat,lng for 3 s, prints the config.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends logcat output to standard output, so the library's log shows while it runs.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        CommandTask.enqueue(context, new JSONArray(System.getProperty("commands", "[['start'],['changePace',true]]")));
        // The value must contain a comma, since without one point[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] point = System.getProperty("location", "45.5,-73.6").split(",");
        for (int i = 0; i < 6; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(point[0]));
            location.setLongitude(Double.parseDouble(point[1]));
            shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
            Thread.sleep(500);
        }
        TSConfig config = TSConfig.getInstance(context);
        System.out.println("enabled " + config.getEnabled() + ", trackingMode " + config.getTrackingMode()
                + ", isMoving " + config.getIsMoving());
    }
}
