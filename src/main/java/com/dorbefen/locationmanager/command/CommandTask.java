/*
 * Keeps a static FIFO queue of commands, each read from a JSON array of a command name and an
 * optional argument, and runs them one at a time on the BackgroundGeolocation thread pool. enqueue
 * parses one command or a batch, adds the tasks under the queue lock, and starts processNext only
 * if no run is already in progress. processNext removes the head task and hands it a callback, and
 * run dispatches on the name to a handler that reports exactly one success or failure. Either
 * outcome calls processNext again, so the chain goes on until the queue is empty and the running
 * flag is cleared.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs commands given as JSON arrays of [command, argument], queued and executed one after another.
 */
public class CommandTask implements Runnable {
    public static final String TAG = Application.decode("");

    private static final String PREFIX                = Application.decode("");
    /**
     * Pending tasks in arrival order, shared by every caller; every read and write happens inside
     * synchronized(queue).
     */
    private static final List<CommandTask> queue      = new ArrayList<>();
    /**
     * True from the moment an enqueue wins the compareAndSet until processNext finds the queue
     * empty, so at most one chain of tasks runs at a time.
     */
    private static final AtomicBoolean running        = new AtomicBoolean(false);

    /**
     * Held weakly so a task waiting in the queue does not keep the context alive; getContext fails
     * the command if it has been collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * Set by execute before the task is submitted; every handler must end with exactly one call to
     * it, or the queue stops advancing.
     */
    private CommandCallback callback;
    private String command;
    /**
     * Stays null when the JSON array had only one element; a JSON null second element is the
     * non-null JSONObject.NULL, not Java null.
     */
    private Object argument = null;

    /**
     * Copies only the keys that are present into the builder, so absent keys keep the builder's
     * defaults and build() decides whether the result is valid. The flag values are cast straight
     * to Boolean and loiteringDelay to Integer, so they must already have those JSON types; radius
     * is read as a double and narrowed to float.
     */
    private static TSGeofence buildGeofence(JSONObject data) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (data.has(Application.decode("identifier"))) {
            builder.setIdentifier(data.getString(Application.decode("identifier")));
        }
        if (data.has(Application.decode("latitude"))) {
            builder.setLatitude(data.getDouble(Application.decode("latitude")));
        }
        if (data.has(Application.decode("longitude"))) {
            builder.setLongitude(data.getDouble(Application.decode("longitude")));
        }
        if (data.has(Application.decode("radius"))) {
            builder.setRadius((float)data.getDouble(Application.decode("radius")));
        }
        if (data.has(Application.decode("notifyOnEntry"))) {
            builder.setNotifyOnEntry((Boolean)data.get(Application.decode("notifyOnEntry")));
        }
        if (data.has(Application.decode("notifyOnExit"))) {
            builder.setNotifyOnExit((Boolean)data.get(Application.decode("notifyOnExit")));
        }
        if (data.has(Application.decode("notifyOnDwell"))) {
            builder.setNotifyOnDwell((Boolean)data.get(Application.decode("notifyOnDwell")));
        }
        if (data.has(Application.decode("loiteringDelay"))) {
            builder.setLoiteringDelay((Integer)data.get(Application.decode("loiteringDelay")));
        }
        if (data.has(Application.decode("extras"))) {
            builder.setExtras(data.getJSONObject(Application.decode("extras")));
        }
        return builder.build();
    }

    /**
     * Elements after index 1 are ignored, so ["changePace", true, 5] keeps only true as the
     * argument.
     */
    private CommandTask(JSONArray action) throws CommandException {
        try {
            command = action.getString(0);
            // A one-element array such as ["stop"] is allowed and leaves argument null.
            if (action.length() > 1) {
                argument = action.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decode("Malformed command"));
        }
    }

    /**
     * The callback field is assigned before the pool sees the task, so run always finds it set.
     */
    private void execute(final Context context, CommandCallback callback) {
        contextRef = new WeakReference<>(context);

        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * A first element that is itself an array marks a batch: [["start"],["changePace",true]]
     * queues two tasks, while ["stop"] queues one. An empty array makes get(0) throw, which is
     * logged and queues nothing. A malformed entry inside a batch is logged by addToQueue and
     * skipped without dropping the others.
     */
    public static void enqueue(final Context context, JSONArray action) {
        synchronized(queue) {
            try {
                if (action.get(0).getClass() == JSONArray.class) {
                    int len = action.length();
                    for (int i=0;i<len;i++) {
                        addToQueue(action.getJSONArray(i));
                    }
                } else {
                    addToQueue(action);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decode("Commands could not be read: ") + e.getMessage()));
            }
        }
        // Only the caller that flips the flag from false to true starts processing. The context
        // passed by later callers is not used while a run is in progress, because processNext
        // keeps passing on the context it was first given.
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Compares exact classes, so subclasses and other numeric types fail. For example, changePace
     * with 1 (an Integer) is rejected because it needs Boolean.
     */
    private void requireArgumentType(Class clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.decode(" needs an argument of ") + clazz + Application.decode(", but got none"));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(command + Application.decode(" needs an argument of ") + clazz + Application.decode(", but got ") + argument.getClass().toString());
        }
    }

    private static void addToQueue(JSONArray action) {
        try {
            CommandTask task = new CommandTask(action);
            queue.add(task);
        } catch (CommandTask.CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Applies the JSON object argument to the stored config.
     */
    private void updateConfig() throws CommandException {
        requireArgumentType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) argument);

        // Success is reported right after the synchronous config update, with no wait for any
        // effect of the change.
        callback.onSuccess();
    }

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decode("The context is gone"));
        }
        return context;
    }

    /**
     * Called with mode 1 for "start" and mode 0 for "startGeofences".
     */
    private void setTrackingMode(int mode) throws CommandException {
        final Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean enabled = config.getEnabled();
        // Computed before setTrackingMode overwrites the stored mode; read afterwards, it would
        // always be false.
        boolean configChanged = (config.getTrackingMode() != mode);

        config.setTrackingMode(mode);

        // Success waits for a location from the service; an error code is turned into the message
        // text of the failure.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override public void onError(Integer error) {
                callback.onFailure(new CommandException(error.toString()));
            }
        };
        // Only an enabled tracker whose mode actually changes is switched in place. For example,
        // enabled with mode 0 plus "start" calls changeTrackingMode, while a disabled tracker or
        // an unchanged mode calls TrackingService.start.
        if (!configChanged || !enabled) {
            TrackingService.start(context, locationCallback);
        } else {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        }
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());

        adapter.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Changes the moving state only when it differs from the configured one; a failure still continues the queue.
     * @throws CommandException
     */
    private void changePace() throws CommandException {
        requireArgumentType(Boolean.class);
        final Context context = getContext();

        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // requireArgumentType has already ensured a Boolean, so the unboxing cast cannot meet null
        // here.
        boolean isMoving = (boolean) argument;

        // When the configured state already matches, no adapter call is made and the queue moves
        // on at once.
        if (config.getIsMoving() != isMoving) {
            adapter.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * @throws CommandException
     */
    private void addGeofence() throws CommandException {
        requireArgumentType(JSONObject.class);

        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());

        // The geofence is added synchronously, so success is reported straight after; JSON or
        // builder errors become a failure instead of being thrown out of run.
        try {
            TSGeofence geofence = buildGeofence((JSONObject) argument);
            adapter.addGeofence(geofence);

            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * Builds every geofence before calling the adapter, so one bad entry fails the whole command
     * and none of the list is added. An empty array passes an empty list to the adapter.
     */
    private void addGeofences() throws CommandException {
        requireArgumentType(JSONArray.class);

        JSONArray geofenceData = (JSONArray) argument;
        int len = geofenceData.length();
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i=0;i<len;i++) {
            try {
                TSGeofence geofence = buildGeofence(geofenceData.getJSONObject(i));
                geofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                // Returns right after reporting, so the callback is not called a second time by
                // the adapter call below.
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());

        adapter.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The identifier must be a JSON string; a numeric identifier is rejected by
     * requireArgumentType.
     */
    private void removeGeofence() throws CommandException {
        requireArgumentType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);

        adapter.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                // Both outcomes continue the queue through onSuccess, so a removal error is not
                // logged by processNext.
                callback.onSuccess();
            }
        });
    }

    /**
     * A missing argument is turned into an empty array before the type check, so
     * ["removeGeofences"] passes an empty list to the adapter.
     */
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }

        requireArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray identifiersJson = (JSONArray) argument;
            int len = identifiersJson.length();
            for (int i = 0; i < len; i++) {
                // Each element is converted with toString, so [12, "home"] yields the identifiers
                // "12" and "home".
                identifiers.add(identifiersJson.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());
        adapter.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Takes no argument; any argument given is ignored.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());
        adapter.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The argument is the upload URL, passed unchanged together with a new SQLQuery from
     * SQLQuery.create().
     */
    private void uploadLog() throws CommandException {
        requireArgumentType(String.class);

        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Runs first from enqueue and then from each task's callback, on whichever thread the handler
     * reports from. Clearing running inside the same lock that enqueue uses to add tasks means a
     * task added at that moment is seen either here or by that enqueue's compareAndSet.
     */
    private static void processNext(final Context context) {
        synchronized(queue) {
            if (queue.isEmpty()) {
                running.set(false);
                return;
            }

            // Removing from index 0 keeps first-in, first-out order.
            CommandTask task = queue.remove(0);
            // Success and failure both advance the queue; a failure is only logged, so one failed
            // command never blocks the ones after it.
            task.execute(context, new CommandCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }

                @Override
                public void onFailure(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.decode("; the queue goes on")), e);
                    processNext(context);
                }
            });
        }
    }

    /**
     * Executes on a pool thread; any CommandException thrown by a handler is turned into one
     * failure callback.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.decode("Run command ") + command + Application.decode(" (") + argument + Application.decode(")"));
        try {
            // Names are matched ignoring case against each decoded name in turn, so "STOP" and
            // "stop" run the same handler.
            if (command.equalsIgnoreCase(Application.decode("stop"))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.decode("start"))) {
                setTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.decode("startGeofences"))) {
                setTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.decode("changePace"))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.decode("setConfig"))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.decode("addGeofence"))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.decode("addGeofences"))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.decode("removeGeofence"))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.decode("removeGeofences"))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.decode("uploadLog"))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.decode("destroyLog"))) {
                destroyLog();
            } else {
                // An unrecognised name still reports through the callback, so the queue moves past
                // it.
                this.callback.onFailure(new CommandException(Application.decode("Unknown command ") + command));
            }
        } catch (CommandException e) {
            this.callback.onFailure(e);
        }
    }
    /**
     * Each task's handler reports its single outcome here, and processNext uses it to start the
     * next task.
     */
    interface CommandCallback {
        public void onSuccess();
        public void onFailure(CommandException error);
    }

    class CommandException extends Exception {
        /**
         * The text is kept in this field rather than passed to the Exception constructor, so
         * toString carries it and getMessage does not.
         */
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @NonNull
        @Override
        public String toString() {
            // processNext logs this string, so every logged command error starts with the same
            // prefix.
            return Application.decode("Command failed: ") + message;
        }
    }
}
