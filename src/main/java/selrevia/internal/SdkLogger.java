/*
 * Writes SDK log messages to Logcat and, separately, forwards them to a remote log server. Each
 * level method first hands the message to logAtLevel, which forwards it remotely when the level
 * meets the remotely configured threshold, and only after that checks the local gates before
 * printing. Remote sending reads flags and identity values from the PushSdk singleton, builds a
 * Loki push payload, and posts it on a background executor, swallowing exceptions along the remote
 * path.
 */
package selrevia.internal;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class SdkLogger {

/**
 * Declaration order matters: ordinals 0 to 4 are compared with the remote logLevel and added to
 * Log.VERBOSE to get the Logcat priority.
 */
public enum LogLevel { Verbose, Debug, Info, Warning, Error }

// Forwards messages at or above the remotely configured level to the log server
private void logAtLevel(final String message, final LogLevel level) {
    // The configured threshold is an ordinal; with a value of 2, Info (2), Warning and Error are
    // forwarded, while Verbose (0) and Debug (1) are not. A null or non-Integer value throws
    // inside the try, and the message is simply not forwarded.
    try {
        int configuredLevel = (Integer) PushSdk.getInstance().configHandler.getValue("logLevel");
        if (level.ordinal() >= configuredLevel) {
            logToRemote("[LEVEL " + level.toString() + "] " + message);
        }
    } catch (Exception ignored) {}
}

// ---- Internal Logging ----
private void formatWithStackTrace(String message, final Throwable error, final LogLevel level) {
    // A null message becomes empty so the concatenation and Log.println always get a string.
    if (message == null) {
        message = "";
    }
    if (error != null) {
        try {
            // The stack trace is appended with no separator, so a message that needs a line break
            // before it must end with one.
            message += Log.getStackTraceString(error);
        } catch (Exception ignored) {
        }
    }
    // Priorities run from Log.VERBOSE=2 to Log.ERROR=6, in the same order as LogLevel.
    Log.println(Log.VERBOSE + level.ordinal(), PushSdk.TAG, message);
}

void setListener(LogListener listener) {
    // No-op.
}
// --- Public Interface ---

public void verbose(final String message) {
    // Remote forwarding happens before the local gates and independently of them, so a message can
    // reach the server even when nothing is printed.
    logAtLevel(message, LogLevel.Verbose);
    // Verbose, debug and info print only when both debug mode and logging are on.
    if (!isLogEnabled() || !isLoggable()) {
        return;
    }
    formatWithStackTrace(message, null, LogLevel.Verbose);
}

public void debug(final String message) {
    logAtLevel(message, LogLevel.Debug);
    if (!isLogEnabled() || !isLoggable()) {
        return;
    }
    formatWithStackTrace(message, null, LogLevel.Debug);
}

public void info(final String message) {
    logAtLevel(message, LogLevel.Info);
    if (!isLogEnabled() || !isLoggable()) {
        return;
    }
    formatWithStackTrace(message, null, LogLevel.Info);
}

public void warn(final String message) {
    warning(message, null);
}

public void warning(final String message, final Throwable error) {
    logAtLevel(message, LogLevel.Warning);
    // Warnings and errors need only logging to be on, not debug mode.
    if (!isLoggable()) {
        return;
    }
    formatWithStackTrace(message, error, LogLevel.Warning);
}

public void error(final String message) {
    logError(message, null);
}

public void logError(final String message, final Throwable error) {
    logAtLevel(message, LogLevel.Error);
    if (!isLoggable()) {
        return;
    }
    formatWithStackTrace(message, error, LogLevel.Error);
}

/**
 * Both gates are read from PushSdk on every call, so a change there takes effect for the next
 * message.
 */
public boolean isLoggable() {
    return PushSdk.getInstance().isLoggingEnabled();
}

public boolean isLogEnabled() {
    return PushSdk.getInstance().isDebugEnabled();
}
public void logToRemote(String message) {
    JSONObject remoteLog;
    try {
        // The remote flag is read as a boolean; a missing or non-boolean value throws, and the
        // message is dropped.
        if (!(boolean)PushSdk.getInstance().configHandler.getValue("logIsEnable")) return;
        remoteLog = new JSONObject();
    } catch (Exception e) {return;}

    // The text goes under the key message; sendLogEntry later merges this object's keys into the
    // entry.
    try {remoteLog.put("message", message);}catch (Exception ignored){}
    try { sendLogEntry(remoteLog); } catch (Exception ignored) {}

}

// All calls share one single-thread executor, so the network work never runs on the caller's
// thread and no thread is left behind per message.
private static final Executor executor = Executors.newSingleThreadExecutor(); // Executor for non-blocking execution

/**
 * The server URL is read on the caller's thread and captured by the task, and entries are posted
 * one at a time in submission order because the executor has a single thread.
 */
public void sendLogEntry(JSONObject remoteLog) {
    String logServerUrl = PushSdk.getInstance().getConfig().logServerUrl;

    // A null or empty URL means remote logging is off, so no task is queued.
    if (logServerUrl == null || logServerUrl.isEmpty()) {
        return;
    }

    executor.execute(() -> {
        HttpURLConnection con = null;
        try {

            // The fixed push path is appended to the configured base URL, so a base URL ending in
            // a slash yields a double slash.
            URL url = new URL(logServerUrl + "/loki/api/v1/push");

            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);

            // Get timestamp in nanoseconds
            long currentTimeInNano = new Date().getTime() * 1000000;

            // Construct the JSON object for the request payload
            JSONObject jsonObject = new JSONObject();
            JSONArray streamsArray = new JSONArray();
            JSONObject streamObject = new JSONObject();
            JSONObject streamLabels = new JSONObject();
            JSONArray valuesArray = new JSONArray();
            JSONArray innerValuesArray = new JSONArray();
            JSONObject logEntry = new JSONObject();

            // Adding log data
            logEntry.put("sdk_version", PushSdk.getInstance().sdkVersion);

            // User and device ids are included only when non-null, so an entry may lack them.
            String userId = PushSdk.getInstance().getUserId();
            if (userId != null) {logEntry.put("user_id", userId);}
            String deviceId = PushSdk.getInstance().getDeviceId();
            if (deviceId != null) {logEntry.put("device_id", deviceId);}

            String key = PushSdk.getInstance().getConfig().projectId;
            if (key != null) {logEntry.put("app_key", key);}

            // Identity fields are added first and the keys from remoteLog are copied after them,
            // so a remoteLog key such as user_id would replace the identity value.
            for (Iterator<String> iter = remoteLog.keys(); iter.hasNext(); ) {
                String k = iter.next();
                logEntry.put(k, remoteLog.get(k));
            }
            // Each value pair is a nanosecond timestamp string followed by the entry JSON as a
            // string; a time of 1,500 ms since the epoch becomes 1500000000.
            innerValuesArray.put(Long.toString(currentTimeInNano)); // Timestamp in nanoseconds
            innerValuesArray.put(logEntry.toString());

            // The payload takes the shape streams: [{stream: {sdk: ...}, values: [[timestamp,
            // entry]]}], with one stream holding one value per request.
            valuesArray.put(innerValuesArray);

            // Adding labels
            streamLabels.put("sdk", "MAuto_" + PushSdk.getInstance().sdkFlavor);

            // Adding stream object to the array
            streamObject.put("stream", streamLabels);
            streamObject.put("values", valuesArray);

            // Adding stream to the streams array
            streamsArray.put(streamObject);

            // Adding streams array to the main JSON object
            jsonObject.put("streams", streamsArray);

            // Convert the JSON object to a string and send it
            String jsonString = jsonObject.toString();

            // Send HTTP POST request
            try (OutputStream os = con.getOutputStream()) {
                byte[] input = jsonString.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // Reading the response code makes the connection complete the request and wait for the
            // reply; the code itself is ignored.
            con.getResponseCode();

        } catch (Exception ignored) {
        }finally {
            // Disconnecting in finally releases the connection whether the post succeeded or
            // threw.
            if (con != null) {
                con.disconnect();
            }
        }
    });
}

}
