package selrevia.internal;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Records screen views and the data kept for each screen.
 */
class ScreenTracker {
    private final PushSdk sdk;
    /**
     * One ScreenData per ScreenUnion key; only the synchronized updateData reads or writes this
     * map.
     */
    private final Map<ScreenUnion, ScreenData> screens = new HashMap<>();

    ScreenTracker(PushSdk sdk) {
        this.sdk = sdk;
    }

    void navigatedTo(String name) {
        navigatedTo(name, null);
    }

    /**
     * Records a view event and tells the in-app module, which may show a message for it.
     */
    void navigatedTo(String name, Map<String, Object> data) {
        // The event carries a copy of data plus "name", so the caller's map is not changed.
        sdk.getEvents().trackEventWithSegments(EventRecorder.systemEventPrefix + "view", withName(name, data));
        sdk.inAppMessages.trackScreen(name);
    }

    void updateData(String name, Map<String, Object> data) {
        updateData(new ScreenUnion(name), data);
    }

    void updateData(Activity activity, Map<String, Object> data) {
        updateData(new ScreenUnion(activity), data);
    }

    void updateData(Fragment fragment, Map<String, Object> data) {
        updateData(new ScreenUnion(fragment), data);
    }

    /**
     * Replaces the data kept for the screen and reports it.
     */
    private synchronized void updateData(ScreenUnion screen, Map<String, Object> data) {
        ScreenData screenData = screens.get(screen);
        if (screenData == null) {
            screenData = new ScreenData();
            screens.put(screen, screenData);
        }
        screenData.setExtras(data);
        // The event is sent even for null data, carrying only the screen name.
        sdk.getEvents().trackEventWithSegments(EventRecorder.systemEventPrefix + "screen_data", withName(screen.getScreenName(), data));
    }

    private static Map<String, Object> withName(String name, Map<String, Object> data) {
        Map<String, Object> segments = data == null ? new HashMap<>() : new HashMap<>(data);
        // This overwrites any "name" key the caller passed.
        segments.put("name", name);
        return segments;
    }
}
