/*
 * Tracks the activity that last resumed and shows an in-app message on it as a dialog built from
 * its title, its description and up to two buttons, always on the main thread. Callers must
 * forward onActivityResumed and onActivityPaused; without a current activity, show reports
 * MISSING_BINDING_ERROR. The optional listener hears each trigger, click, dismiss and error. Theme
 * colours arrive as strings, and any that fail to parse are dropped.
 */
package selrevia.internal.inappmessaging.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import selrevia.internal.InAppMessageData;
import selrevia.internal.InAppMessageListener;
import selrevia.internal.InAppMessageTheme;
import selrevia.internal.inappmessaging.FontFamily;

/**
 * Shows in-app messages as a plain dialog on the resumed activity, in the theme's font when it
 * names one that ships with the SDK (assets/fonts).
 */
public class InAppMessageDisplay {

    /**
     * This instance is replaced, not reused, when getInstance gets a different Application object;
     * the old display's listener and tracked activity go with it.
     */
    private static InAppMessageDisplay instance;

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InAppMessageListener listener;
    /**
     * Volatile because show may read it on a thread other than the one running the lifecycle
     * callbacks.
     */
    private volatile Activity currentActivity;

    private InAppMessageDisplay(Application application) {
        this.application = application;
    }

    /**
     * One display per application; a new application gets a new display.
     */
    public static synchronized InAppMessageDisplay getInstance(Application application) {
        if (instance == null || instance.application != application) {
            instance = new InAppMessageDisplay(application);
        }
        return instance;
    }

    public void setListener(InAppMessageListener listener) {
        this.listener = listener;
    }

    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    public void onActivityPaused(Activity activity) {
        // A late pause from an activity that is no longer current leaves the newer current
        // activity in place.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    /**
     * Returns false, after telling the listener, when no resumed activity can hold the message.
     * Off the main thread the dialog is posted there and true is returned.
     */
    public boolean show(final InAppMessageData data) {
        // Copied once, so the check and the posted display use the same activity even if a
        // lifecycle callback changes the field meanwhile.
        final Activity activity = this.currentActivity;
        if (activity == null || activity.isFinishing()) {
            error(InAppMessageListener.InAppError.MISSING_BINDING_ERROR, "<MInApp> no resumed activity to show the message on");
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showOn(activity, data);
        } else {
            // When the dialog is posted, true only means it was queued; showOn checks the activity
            // again when it runs.
            mainHandler.post(() -> showOn(activity, data));
        }
        return true;
    }

    private void showOn(Activity activity, final InAppMessageData data) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            error(InAppMessageListener.InAppError.MISSING_BINDING_ERROR, "<MInApp> the activity closed before the message showed");
            return;
        }
        // A missing theme becomes one with every colour and the font null, so all views keep the
        // platform defaults.
        InAppMessageTheme theme = data.theme != null ? data.theme : new InAppMessageTheme(null, null, null, null, null, null);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        // Any font other than IRANYEKAN, or none, leaves the platform typeface.
        Typeface font = theme.font == FontFamily.IRANYEKAN ? Typeface.createFromAsset(activity.getAssets(), "fonts/iranyekan.ttf") : null;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        addText(layout, data.title, theme.titleColor, 20, font);
        addText(layout, data.description, theme.descriptionColor, 16, font);

        // Created before the buttons so their click handlers can dismiss it. The buttons still
        // appear because they are added to the layout the dialog already holds.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
        addButton(activity, layout, dialog, data, data.primaryButtonLabel, data.primaryButtonOnClick, theme, font);
        addButton(activity, layout, dialog, data, data.secondaryButtonLabel, data.secondaryButtonOnClick, theme, font);
        Integer bgColor = parseColor(theme.bgColor);
        if (bgColor != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
        }
        // Fires for every dismissal, so a button tap reports click first and dismiss after.
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onMessageDismiss(data);
        });

        dialog.show();
        // The trigger is reported after show() returns.
        if (listener != null) listener.onMessageTrigger(data);
    }

    private void addText(LinearLayout layout, String text, String color, float sizeSp, Typeface font) {
        if (text == null || text.isEmpty()) return;
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        if (font != null) view.setTypeface(font);
        Integer textColor = parseColor(color);
        if (textColor != null) view.setTextColor(textColor);
        layout.addView(view);
    }

    // A tap tells the listener, opens the button's target when it has one, then dismisses.
    private void addButton(final Activity activity, LinearLayout layout, final AlertDialog dialog, final InAppMessageData data, String label, final String target, InAppMessageTheme theme, Typeface font) {
        if (label == null || label.isEmpty()) return;
        Button button = new Button(activity);
        button.setText(label);
        if (font != null) button.setTypeface(font);
        Integer labelColor = parseColor(theme.actionLabelColor);
        if (labelColor != null) button.setTextColor(labelColor);
        Integer bgColor = parseColor(theme.actionBgColor);
        if (bgColor != null) button.setBackgroundColor(bgColor);
        // Dismiss runs after the target is tried, whether or not an activity opened it.
        button.setOnClickListener(v -> {
            if (listener != null) listener.onMessageClick(data);
            if (target != null && !target.isEmpty()) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                } catch (ActivityNotFoundException e) {
                    // Only ActivityNotFoundException is caught here. The listener hears
                    // DEVICE_FAILED_TO_RESOLVE_INTENT_ERROR and the dialog still closes.
                    error(InAppMessageListener.InAppError.DEVICE_FAILED_TO_RESOLVE_INTENT_ERROR, "<MInApp> no activity opens " + target);
                }
            }
            dialog.dismiss();
        });
        layout.addView(button);
    }

    // Null for a missing or malformed colour, which is then left as the platform draws it.
    private static Integer parseColor(String color) {
        if (color == null) return null;
        try {
            // Accepts #RRGGBB, #AARRGGBB and some colour names such as red. A short form like #F00
            // throws, so null is returned.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void error(InAppMessageListener.InAppError error, String message) {
        // Without a listener, errors are dropped silently.
        if (listener != null) listener.onError(error, message);
    }
}
