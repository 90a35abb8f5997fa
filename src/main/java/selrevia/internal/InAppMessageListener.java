package selrevia.internal;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface InAppMessageListener {

    /**
     * Notifies of a successful in-app message trigger.
     *
     * @param data trigger data.
     */
    void onMessageTrigger(InAppMessageData data);

    /**
     * Notifies of an in-app message click.
     *
     * @param data click data.
     */
    void onMessageClick(InAppMessageData data);

    /**
     * Notifies of an in-app message dismiss event.
     *
     * @param data dismiss data.
     */
    void onMessageDismiss(InAppMessageData data);

    /**
     * Notifies of an in-app message error.
     *
     * @param error error enum.
     * @param message error message.
     */
    void onError(InAppError error, @Nullable String message);

    /**
     * Error kinds passed to onError. The accompanying message may be null.
     */
    enum InAppError {
        MISSING_BINDING_ERROR,
        MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
        DEVICE_FAILED_TO_RESOLVE_INTENT_ERROR,
        UNSPECIFIED_IMAGE_RENDER_ERROR,
        IMAGE_FETCH_ERROR,
        IMAGE_DISPLAY_ERROR,
        IMAGE_UNSUPPORTED_FORMAT
    }
}
