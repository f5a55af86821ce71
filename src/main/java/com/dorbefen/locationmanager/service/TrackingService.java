/*
 * Starts and stops GPS updates from the device's LocationManager, keeping at most one static
 * listener, and each start removes the previous listener first. Every fix is logged, but only the
 * first fix reaches the callback. In tracking mode 0, updates are also removed after that first
 * fix. Callbacks run on the adapter's single-thread executor, and the three methods share one
 * class lock.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

/** Asks the device's LocationManager for GPS updates in the configured tracking mode. */
public class TrackingService {
    private static LocationListener listener;

    /** Replaces any running updates; the callback gets the first location only. */
    public static synchronized void start(Context context, final TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // The flag is set before stop, which only removes the listener and never touches the
        // config, so enabled stays true.
        config.setEnabled(true);
        stop(context);

        final LocationManager locationManager = context.getSystemService(LocationManager.class);
        // The mode is read once here, so a later change needs another start, as changeTrackingMode
        // does.
        final boolean geofencesOnly = (config.getTrackingMode() == 0);
        listener = new LocationListener() {
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLog.logger.info("Location " + location.getLatitude() + "," + location.getLongitude());
                if (first) {
                    first = false;
                    if (geofencesOnly) {
                        locationManager.removeUpdates(this);
                    }
                    callback.onLocation(new TSLocation(location));
                }
            }
        };
        // A minimum time and distance of 0 ask for every fix the provider gives.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, BackgroundGeolocation.getThreadPool(), listener);
    }

    public static synchronized void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }

    public static synchronized void stop(Context context) {
        if (listener != null) {
            context.getSystemService(LocationManager.class).removeUpdates(listener);
            listener = null;
        }
    }
}
