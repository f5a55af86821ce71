/*
 * Checks that queued commands run in order and that a failure is logged without stopping the
 * queue. An empty array is reported as malformed, and an unknown name and a String where
 * changePace needs a Boolean are logged as errors. The setConfig after them still sets
 * trackingMode to 0.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandTaskTest extends CommandTestCase {
    @Test
    public void runsCommandsInOrderAndGoesOnAfterErrors() throws Exception {
        run("['setConfig',{'isMoving':true}]");
        assertTrue(config().getIsMoving());

        run("[[],['nonsense'],['changePace','yes'],['setConfig',{'trackingMode':0}]]");
        assertTrue(log().contains("Error: Command failed: Malformed command\n"
                + "Run command nonsense (null)\nError: Command failed: Unknown command nonsense; the queue goes on\n"
                + "Run command changePace (yes)\nError: Command failed: changePace needs an argument of class "
                + "java.lang.Boolean, but got class java.lang.String; the queue goes on\nRun command setConfig"));
        assertEquals(0, config().getTrackingMode());
    }
}
