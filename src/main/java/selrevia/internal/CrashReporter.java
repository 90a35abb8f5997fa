package selrevia.internal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a crash request for each exception the app reports.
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

    private void record(Throwable error, boolean handled) throws JSONException {
        sdk.logger.debug("<MCrash> recording " + (handled ? "handled" : "unhandled") + " exception");
        JSONObject crash = new JSONObject();
        crash.put("name", error.getClass().getName());
        crash.put("message", error.getMessage());
        crash.put("error", Log.getStackTraceString(error));
        crash.put("handled", handled);
        sdk.sessionEvents.crash(crash);
    }
}
