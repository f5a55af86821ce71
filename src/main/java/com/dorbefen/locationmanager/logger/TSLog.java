/*
 * Sends each message to logcat under one tag and also stores it as a row in an SQLite database
 * held in memory for the life of the process. Each row gets a CURRENT_TIMESTAMP time. uploadLog
 * sends the rows back oldest first in an HTTP POST, one line of time, level and message per row,
 * and reports the outcome through a TSCallback. destroyLog deletes all rows.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The library's log: each entry goes to logcat and to the log table of an in-memory database. */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final SQLiteDatabase database = SQLiteDatabase.create(null);

    static {
        database.execSQL("CREATE TABLE log (time TEXT DEFAULT CURRENT_TIMESTAMP, level TEXT, message TEXT)");
    }

    /**
     * Static initializers run in textual order, so the table already exists by the time logger can
     * be used.
     */
    public static final Logger logger = new Logger();

    public static class Logger {
        public void info(String message) {
            Log.i(TAG, message);
            insert("INFO", message);
        }

        public void error(String message) {
            Log.e(TAG, message);
            insert("ERROR", message);
        }

        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            insert("ERROR", message);
        }
    }

    private static void insert(String level, String message) {
        // The arguments are bound, so quotes in a message are stored as plain text.
        database.execSQL("INSERT INTO log (level, message) VALUES (?, ?)", new Object[] {level, message});
    }

    /** Marks a message as an error. */
    public static String error(String message) {
        return "Error: " + message;
    }

    public static void destroyLog() {
        database.delete("log", null, null);
    }

    /** POSTs the entries that the query selects to the url, one entry a line. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        StringBuilder body = new StringBuilder();
        // The one column joins the three fields, and the default timestamp has the form date space
        // time, so a line reads date time INFO message; the body is read before connecting, so
        // entries logged during the upload are left out.
        try (Cursor cursor = database.query("log", new String[] {"time || ' ' || level || ' ' || message"}, null, null, null, null, query.getOrderBy())) {
            while (cursor.moveToNext()) {
                body.append(cursor.getString(0)).append('\n');
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and succeeds, 500 gives 5 and
            // fails.
            if (status / 100 == 2) {
                callback.onSuccess();
            } else {
                callback.onFailure("The log upload got HTTP status " + status);
            }
        } catch (IOException e) {
            callback.onFailure("The log upload failed: " + e.getMessage());
        }
    }
}
