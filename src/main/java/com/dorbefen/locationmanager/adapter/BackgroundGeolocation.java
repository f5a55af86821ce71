/*
 * Holds one shared adapter whose methods carry out library commands and report each outcome
 * through a TSCallback, as success or as failure with a message. Stopping and pace changes go
 * through TrackingService and the SharedPreferences-backed TSConfig, and changePace is refused
 * unless the stored enabled flag is true. Geofences live only in this object's in-memory map keyed
 * by identifier, and each add or removal is written to TSLog. TrackingService hands the
 * single-thread executor exposed here to the LocationManager for location callbacks.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The library's adapter: tracking, pace, geofences and the log. */
public class BackgroundGeolocation {
    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private static BackgroundGeolocation instance;

    private Context context;
    private final Map<String, TSGeofence> geofences = new LinkedHashMap<>();

    /** Runs the commands and delivers the locations. */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * The instance is created on the first call, but every call repoints it at the given context's
     * application context, so a later caller's context replaces an earlier one.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("The pace can't change while tracking is off");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        // A repeated identifier replaces the earlier geofence but keeps its original position in
        // the LinkedHashMap, and the add is logged each time.
        geofences.put(geofence.getIdentifier(), geofence);
        TSLog.logger.info("Added geofence " + geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (remove(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /** Removes the geofences named, or all of them when none is named. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // The keys are copied first because remove changes the map, and removing while iterating
        // its live key set would throw ConcurrentModificationException; unknown identifiers are
        // skipped without a failure, unlike removeGeofence.
        for (String identifier : identifiers.isEmpty() ? new ArrayList<>(geofences.keySet()) : identifiers) {
            remove(identifier);
        }
        callback.onSuccess();
    }

    private boolean remove(String identifier) {
        boolean removed = (geofences.remove(identifier) != null);
        if (removed) {
            TSLog.logger.info("Removed geofence " + identifier);
        }
        return removed;
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }
}
