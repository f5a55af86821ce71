/*
 * Drives geofence commands through the queue and checks the outcome by counting log entries. The
 * helper builds a complete geofence of radius 200 with the given identifier.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeofenceTest extends CommandTestCase {
    private static String geofence(String identifier) {
        return "{'identifier':'" + identifier + "','latitude':45.5,'longitude':-73.5,'radius':200}";
    }

    @Test
    public void addGeofenceKeepsEachIdentifierOnce() throws Exception {
        // Home is added twice, the second time with other values, and the map keeps one entry; so
        // removing everything with no argument logs one removal, and only the first, fully
        // populated add matches the expected line.
        run("[['addGeofence',{'identifier':'Home','latitude':1.5,'longitude':2,'radius':3,'notifyOnEntry':true,"
                + "'notifyOnExit':true,'notifyOnDwell':true,'loiteringDelay':30000,'extras':{'floor':2}}],"
                + "['addGeofence'," + geofence("Home") + "],['removeGeofences']]");
        assertEquals(1, count("Added geofence Home (latitude 1.5, longitude 2.0, radius 3.0, notifyOnEntry true, "
                + "notifyOnExit true, notifyOnDwell true, loiteringDelay 30000, extras {\"floor\":2})"));
        assertEquals(1, count("Removed geofence Home"));
    }

    @Test
    public void addGeofencesKeepsAllAndRefusesAnIncompleteOne() throws Exception {
        run("[['addGeofences',[" + geofence("A") + "," + geofence("B") + "]],['removeGeofences',['A','B']],"
                + "['addGeofence',{'identifier':'C','latitude':45.5,'longitude':-73.5}],['removeGeofence','C']]");
        assertEquals(2, count("Removed geofence "));
        assertEquals(1, count("Error: Command failed: A geofence needs a radius"));
        assertEquals(1, count("Run command removeGeofence (C)"));
    }

    @Test
    public void removeGeofenceRemovesOneAndGoesOnAfterAnUnknownOne() throws Exception {
        run("[['addGeofence'," + geofence("E") + "],['addGeofence'," + geofence("F") + "],['removeGeofence','E'],"
                + "['removeGeofence','E'],['removeGeofences',['G']],['removeGeofences']]");
        assertEquals(1, count("Removed geofence E"));
        assertEquals(1, count("Removed geofence F"));
        assertEquals(1, count("Error:")); // the end of the batch only
    }
}
