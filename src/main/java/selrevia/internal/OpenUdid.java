/*
 * Keeps one device identifier in a static field: initialize loads it from private preferences, and
 * only when none is stored derives one from ANDROID_ID or a random UUID and saves it, so later
 * runs reuse the same value.
 */
package selrevia.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

abstract class OpenUdid {
    public static String openUdid;

    public static void initialize(Context context) {
        // Once the field is set in this process, the value is reused and preferences are not read
        // again.
        if (openUdid != null) {
            return;
        }

        // Load stored OpenUDID.
        SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        openUdid = preferences.getString("openudid", null);
        if (openUdid == null || openUdid.isEmpty()) {
            generateOpenUdid(context);

            saveOpenUdid(context);
        }
        PushSdk.getInstance().logger.debug("<OpenUDID> ID: " + openUdid);
    }

    /**
     * Generate a new OpenUDID
     */
    private static void generateOpenUdid(Context context) {
        PushSdk.getInstance().logger.debug("<OpenUDID> Generating openUDID");

        // Try to get the ANDROID_ID
        openUdid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is replaced by a random UUID when it is null, equals the fixed value listed
        // here, or has fewer than 15 characters.
        if (openUdid == null
            || openUdid.equals("9774d56d682e549c")
            || openUdid.length() < 15) // missing, the known bad value, or too short: use a random UUID
        {
            openUdid = UUID.randomUUID().toString();
        }
    }

    /**
     * Save the openUDID in the SharedPreferences
     */
    private static void saveOpenUdid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("openudid", openUdid);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting failures.
        editor.apply();
    }
}
