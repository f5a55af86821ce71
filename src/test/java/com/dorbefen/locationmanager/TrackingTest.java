/*
 * Checks start, startGeofences, stop and changePace by feeding GPS fixes and counting logged
 * locations. With gps true, run feeds a fix every 100 ms while it waits, and the first test
 * expects start to let the next command run only after the first fix.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackingTest extends CommandTestCase {
    /** Logged locations after one more. */
    private int locatedAfterOneMore() throws Exception {
        // Feeds one fix, then runs a setConfig batch that changes nothing, so the count is taken
        // after that batch finishes: while tracking continues the count grows by 1, and after stop
        // or in mode 0 it stays the same.
        feed();
        run("['setConfig',{}]");
        return count("Location 45.5,-73.5");
    }

    @Test
    public void startRunsTheNextCommandOnTheFirstLocation() throws Exception {
        run("[['start'],['setConfig',{'isMoving':true}]]", true);
        assertTrue(config().getEnabled() && config().getIsMoving());
        assertEquals(1, config().getTrackingMode());
        assertTrue(log().indexOf("Location 45.5,-73.5") < log().indexOf("Run command setConfig"));
        assertEquals(count("Location 45.5,-73.5") + 1, locatedAfterOneMore());
    }

    @Test
    public void startGeofencesSwitchesModeAndStopsAfterTheFirstFix() throws Exception {
        run("[['start'],['startGeofences']]", true);
        assertTrue(config().getEnabled());
        assertEquals(0, config().getTrackingMode());
        assertEquals(count("Location 45.5,-73.5"), locatedAfterOneMore());
    }

    @Test
    public void stopEndsTheUpdates() throws Exception {
        run("[['start'],['stop']]", true);
        assertFalse(config().getEnabled());
        assertEquals(count("Location 45.5,-73.5"), locatedAfterOneMore());
    }

    @Test
    public void changePaceOnlyWhileEnabled() throws Exception {
        // changePace before start fails because enabled is still false, so isMoving stays false;
        // after start, the second changePace succeeds.
        run("[['changePace',true],['start']]", true);
        assertFalse(config().getIsMoving());
        run("['changePace',true]");
        assertTrue(config().getIsMoving());
    }

    @Test
    public void setConfigMergesEachObjectGiven() throws Exception {
        run("[['setConfig',{'isMoving':true}],['setConfig',{'trackingMode':0}],['setConfig']]");
        assertTrue(config().getIsMoving());
        assertEquals(0, config().getTrackingMode());
        // setConfig with no argument fails, while the two objects given before it merge into the
        // stored config.
        assertEquals(1, count("Error: Command failed: setConfig needs an argument of class org.json.JSONObject, but got none"));
    }
}
