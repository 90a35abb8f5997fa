/*
 * Turns a notification tap into an activity start: it reads the message and button index that
 * PushHandler put into the intent, records the action, then picks a link or the open intent.
 */
package selrevia.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Handles a notification tap that PushTrampolineActivity received.
 */
class PushIntentHandler {
    /**
     * Records the click, then opens the body's or button's link, else the open intent.
     */
    static void handle(Activity activity, Intent intent) {
        PushHandler.Message message = intent.getParcelableExtra(PushHandler.EXTRA_MESSAGE);
        // Without a message nothing is recorded or started.
        if (message == null) {
            return;
        }
        // Index 0 is the body tap, the value clickIntent stores for the content intent.
        int buttonIndex = intent.getIntExtra(PushHandler.EXTRA_BUTTON, 0);
        message.recordAction(activity, buttonIndex);

        Uri link = message.link();
        for (Object item : message.buttons()) {
            PushHandler.Button button = (PushHandler.Button) item;
            // A button with the tapped index replaces the body link, even with a null link, which
            // then falls back to the open intent.
            if (button.index() == buttonIndex) link = button.link();
        }
        Intent target = link != null ? new Intent(Intent.ACTION_VIEW, link) : (Intent) intent.getParcelableExtra(PushHandler.EXTRA_INTENT);
        if (target == null) {
            return;
        }
        if (PushHandler.useAdditionalIntentRedirectionChecks && !resolvesInsideApp(activity, target)) {
            PushSdk.getInstance().logger.warn("<MPush> intent resolves outside the app, not started");
            return;
        }
        activity.startActivity(target);
    }

    private static boolean resolvesInsideApp(Activity activity, Intent target) {
        ResolveInfo info = activity.getPackageManager().resolveActivity(target, 0);
        // False when no activity resolves, so the check blocks such intents.
        return info != null && info.activityInfo != null && activity.getPackageName().equals(info.activityInfo.packageName);
    }
}
