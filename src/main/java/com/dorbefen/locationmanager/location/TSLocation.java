package com.dorbefen.locationmanager.location;

import android.location.Location;

/** A location that the tracking service received. */
public class TSLocation {
    private final Location location;

    /**
     * Keeps the given Location reference as is, without copying it.
     */
    public TSLocation(Location location) {
        this.location = location;
    }
}
