/*
 * Exercises in-app messaging in a Robolectric sandbox. Message lists arrive as IN_APP push
 * payloads, are stored per device id and are reloaded after a restart. They are shown as themed
 * dialogs when a matching screen is reached or a matching event is tracked. One shared listener
 * appends a line per callback to told, so each test asserts the exact order of trigger, click,
 * dismiss and error callbacks. Init enables the module with provider details, which it needs in
 * order to switch on.
 */
package selrevia.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InAppTest extends SdkTestBase {
    /**
     * HOME triggers on the Home screen and has two buttons and a theme. PURCHASE triggers on the
     * purchase event and may show twice. EXPIRED has an expiresAt long past, so it is never
     * stored.
     */
    private static final String HOME = "{\"id\":\"m1\",\"triggerScreen\":\"Home\",\"title\":\"Hello\",\"description\":\"World\","
            + "\"primaryButtonLabel\":\"Open\",\"primaryButtonOnClick\":\"https://example.org/x\",\"secondaryButtonLabel\":\"Later\","
            + "\"theme\":{\"bgColor\":\"#112233\",\"titleColor\":\"#FF0000\"}}";
    private static final String PURCHASE = "{\"id\":\"m2\",\"triggerEvent\":\"purchase\",\"title\":\"Thanks\",\"maxShows\":2}";
    private static final String EXPIRED = "{\"id\":\"m3\",\"triggerScreen\":\"Home\",\"title\":\"Old\",\"expiresAt\":1000}";

    /**
     * Callback log in arrival order. JUnit makes a new test instance per method, so each test
     * starts with an empty list.
     */
    final List<String> told = new ArrayList<>();

    final InAppMessageListener listener = new InAppMessageListener() {
        public void onMessageTrigger(InAppMessageData data) { told.add("trigger " + data.id); }
        public void onMessageClick(InAppMessageData data) { told.add("click " + data.id); }
        public void onMessageDismiss(InAppMessageData data) { told.add("dismiss " + data.id); }
        public void onError(InAppError error, String message) { told.add("error " + error); }
    };

    private void initWithInApp() {
        CoreProxy.init(config().activateDebug().setInternalProvider("user", "127.0.0.1", "token").activateInAppMessaging().setInAppListener(listener));
    }

    private Boolean push(String messages) {
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "IN_APP");
        data.put("messages", messages);
        return CoreProxy.displayPushMessage(app, data, "news", 0, null);
    }

    /**
     * Depth-first collection of every TextView text under the view. It lets the test check that
     * title, description and both button labels are in the dialog.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void messagesAreStoredPerDeviceAndSurviveRestart() {
        initWithInApp();
        // Three messages are pushed but two are stored, because the expired m3 is left out.
        assertEquals(Boolean.TRUE, push("[" + HOME + "," + PURCHASE + "," + EXPIRED + "]"));
        LinkedHashMap stored = PushSdk.getInstance().storage.loadInAppMessages(CoreProxy.getDeviceId());
        assertEquals(2, stored.size());
        assertFalse(stored.containsKey("m3"));

        // After the SDK is restarted, a new init finds both stored messages again.
        restartSdk();
        initWithInApp();
        assertEquals(2, PushSdk.getInstance().inAppMessages.storedMessages.size());
    }

    @Test
    public void emptyOrMalformedMessagesAreRefused() {
        initWithInApp();
        // The empty string and the broken JSON each fail. The log must hold both the general
        // failure line and the empty-value line, and nothing is stored.
        push("");
        push("{not json");
        assertEquals(0, PushSdk.getInstance().inAppMessages.storedMessages.size());
        assertTrue(ShadowLog.getLogsForTag(PushSdk.TAG).stream().anyMatch(l -> l.msg.contains("updating inApp Messages failed")));
        assertTrue(ShadowLog.getLogsForTag(PushSdk.TAG).stream().anyMatch(l -> l.msg.contains("empty or null value")));
    }

    @Test
    public void screenMessageShowsThemedOnItsScreenOnly() {
        initWithInApp();
        push("[" + HOME + "]");
        // An activity is needed for a dialog to appear. Navigating to Cart shows nothing, since
        // HOME matches only Home.
        Robolectric.buildActivity(Activity.class).setup();
        CoreProxy.customNavigatedTo("Cart");
        assertNull(ShadowDialog.getLatestDialog());

        CoreProxy.customNavigatedTo("Home");
        // Runs the pending main-looper work so the dialog exists before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("Hello", "World", "Open", "Later")));
        // The theme's bgColor #112233 becomes the opaque ARGB value 0xFF112233 on the window
        // background.
        assertEquals(0xFF112233, ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());
        // The theme gives no font, so title and buttons use the font bundled in the app's assets.
        Typeface shipped = Typeface.createFromAsset(app.getAssets(), "fonts/iranyekan.ttf");
        assertEquals("the default theme's font", shipped, findText(dialog.getWindow().getDecorView(), "Hello").getTypeface());
        assertEquals(shipped, findText(dialog.getWindow().getDecorView(), "Open").getTypeface());
        assertEquals(List.of("trigger m1"), told);

        // A second visit to Home adds no trigger, because a message shows once unless it sets a
        // limit.
        CoreProxy.customNavigatedTo("Home");
        assertEquals("shown once by default", 1, told.size());
    }

    @Test
    public void eventMessageShowsUpToItsLimitAndButtonOpensTarget() {
        initWithInApp();
        push("[" + HOME + "," + PURCHASE + "]");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A non-matching event triggers nothing. Three purchase events trigger m2 only twice,
        // because its maxShows is 2.
        CoreProxy.track("browse");
        assertTrue(told.isEmpty());
        for (int i = 0; i < 3; i++) CoreProxy.track("purchase");
        assertEquals(List.of("trigger m2", "trigger m2"), told);

        told.clear();
        CoreProxy.customNavigatedTo("Home");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View open = findText(dialog.getWindow().getDecorView(), "Open");
        // Clicking the primary button reports a click and then a dismiss after the trigger. It
        // also starts an activity whose data is the button's onClick link.
        open.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("trigger m1", "click m1", "dismiss m1"), told);
        assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly. Returns null
     * if there is none.
     */
    private static TextView findText(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Resuming an activity of this class counts as reaching the Home screen, so no
     * customNavigatedTo call is needed.
     */
    public static class Home extends Activity {
    }

    @Test
    public void resumedActivityIsAScreenWithAutoTracking() {
        initWithInApp();
        push("[" + HOME + "]");
        Robolectric.buildActivity(Home.class).setup();
        assertEquals(List.of("trigger m1"), told);
    }

    @Test
    public void noActivityMeansError() {
        initWithInApp();
        push("[" + PURCHASE + "]");
        // No activity was built, so the triggered message has nowhere to show and the listener
        // receives MISSING_BINDING_ERROR instead of a trigger.
        CoreProxy.track("purchase");
        assertEquals(List.of("error MISSING_BINDING_ERROR"), told);
    }

    @Test
    public void withoutProviderDetailsTheModuleStaysOff() {
        // Init has no setInternalProvider call, so the module is requested but has no provider
        // details.
        CoreProxy.init(config().activateDebug().activateInAppMessaging());
        assertFalse(PushSdk.getInstance().inAppMessages.enabled);
        assertTrue(ShadowLog.getLogsForTag(PushSdk.TAG).stream().anyMatch(l -> l.msg.contains("don't have provider details")));
    }
}
