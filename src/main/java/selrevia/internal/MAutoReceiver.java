package selrevia.internal;

import android.content.BroadcastReceiver;
import android.content.Context;

abstract class MAutoReceiver extends BroadcastReceiver {
    /**
     * Returns the stored referrer from SDK storage when it exists. Otherwise it reads through
     * InboxMessageHelper with the context. PushSdk.getInstance() must not be null.
     */
    public static String getInstallReferrer(Context context) {
        if (PushSdk.getInstance().storage != null) {
            return PushSdk.getInstance().storage.getStoredReferrer();
        }
        return InboxMessageHelper.getInstallReferrer(context);
    }

    public static void clearInstallReferrer(Context context) {
        if (PushSdk.getInstance().storage != null) {
            PushSdk.getInstance().storage.clearStoredReferrer();
        } else {
            InboxMessageHelper.clearInstallReferrer(context);
        }
    }
}
