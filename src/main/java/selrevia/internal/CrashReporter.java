package selrevia.internal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a crash request for each exception the app reports, and with crash reporting on, for
 * each uncaught one.
 */
class CrashReporter {
    private final PushSdk sdk;

    CrashReporter(PushSdk sdk) {
        this.sdk = sdk;
    }

    void recordHandled(Throwable error) throws JSONException {
        record(error, true);
    }

    void recordUnhandled(Throwable error) throws JSONException {
        record(error, false);
    }

    /**
     * Records each uncaught exception as unhandled, so its request is stored before the process
     * goes down, then hands it on to the handler that was in place before.
     */
    void catchUncaught() {
        // Read before the replacement is set, so the handler that was there before still gets
        // every error.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                recordUnhandled(error);
            } catch (Exception e) {
                sdk.logger.error("<MCrash> recording the uncaught exception failed, " + e.getMessage());
            }
            // With no previous handler, the error stops here.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private void record(Throwable error, boolean handled) throws JSONException {
        sdk.logger.debug("<MCrash> recording " + (handled ? "handled" : "unhandled") + " exception");
        JSONObject crash = new JSONObject();
        crash.put("name", error.getClass().getName());
        // A null message makes JSONObject.put remove the key, so the crash then has no message
        // field.
        crash.put("message", error.getMessage());
        crash.put("error", Log.getStackTraceString(error));
        crash.put("handled", handled);
        sdk.sessionEvents.crash(crash);
    }
}
