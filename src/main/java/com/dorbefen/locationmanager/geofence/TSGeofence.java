/*
 * Describes a circular region by identifier, centre and radius, plus entry, exit and dwell flags,
 * a loitering delay and JSON extras. Values are set through the nested Builder, and build throws
 * the nested Exception type when any of the four required fields is missing. toString renders
 * every field on one line, and the adapter writes that line to the log.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/** A circular region, built with {@link Builder}. */
public class TSGeofence {
    private String identifier;
    /**
     * Boxed types, so that null marks a value the builder never received; the flags and the delay
     * default to false and 0.
     */
    private Double latitude;
    private Double longitude;
    private Float radius;
    private boolean notifyOnEntry;
    private boolean notifyOnExit;
    private boolean notifyOnDwell;
    private int loiteringDelay;
    private JSONObject extras;

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // A boxed Double prints with a decimal point, so a longitude given as 2 appears as 2.0,
        // and null extras print as null.
        return identifier + " (latitude " + latitude + ", longitude " + longitude + ", radius " + radius
                + ", notifyOnEntry " + notifyOnEntry + ", notifyOnExit " + notifyOnExit + ", notifyOnDwell " + notifyOnDwell
                + ", loiteringDelay " + loiteringDelay + ", extras " + extras + ")";
    }

    public static class Builder {
        private final TSGeofence geofence = new TSGeofence();

        public void setIdentifier(String identifier) {
            geofence.identifier = identifier;
        }

        public void setLatitude(double latitude) {
            geofence.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            geofence.longitude = longitude;
        }

        public void setRadius(float radius) {
            geofence.radius = radius;
        }

        public void setNotifyOnEntry(boolean notifyOnEntry) {
            geofence.notifyOnEntry = notifyOnEntry;
        }

        public void setNotifyOnExit(boolean notifyOnExit) {
            geofence.notifyOnExit = notifyOnExit;
        }

        public void setNotifyOnDwell(boolean notifyOnDwell) {
            geofence.notifyOnDwell = notifyOnDwell;
        }

        public void setLoiteringDelay(int loiteringDelay) {
            geofence.loiteringDelay = loiteringDelay;
        }

        public void setExtras(JSONObject extras) {
            geofence.extras = extras;
        }

        /** @throws Exception when identifier, latitude, longitude or radius was not given */
        public TSGeofence build() throws Exception {
            // The checks run in a fixed order and report only the first gap: a geofence with
            // identifier, latitude and longitude but no radius throws A geofence needs a radius.
            String missing = (geofence.identifier == null) ? "identifier"
                    : (geofence.latitude == null) ? "latitude"
                    : (geofence.longitude == null) ? "longitude"
                    : (geofence.radius == null) ? "radius" : null;
            if (missing != null) {
                throw new Exception("A geofence needs a " + missing);
            }
            return geofence;
        }
    }

    /**
     * Inside TSGeofence the simple name Exception means this class, so build throws it rather than
     * java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
