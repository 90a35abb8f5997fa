/*
 * Wraps the string map of one incoming push into a message: the constructor reads id, title, text,
 * sound and badge and parses link, media, buttons and custom data once, keeping the map itself for
 * key lookups. Parceling writes only that map, so CREATOR rebuilds an object by running the same
 * parsing again. Buttons forward clicks to their owner message, which uses index 0 for the message
 * body and 1 upward for buttons, and records the click either as an event or, before
 * initialization, through InboxMessageHelper.
 */
package selrevia.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a single message delivered via the push notification system.
 */
@SuppressWarnings("checkstyle:MemberName")
class PushMessageImpl implements PushHandler.Message {
    /**
     * Reads back the map written by writeToParcel and passes it to the constructor, so every
     * derived field is recomputed rather than read from the parcel.
     */
    public static final Parcelable.Creator<PushMessageImpl> CREATOR = new Parcelable.Creator<PushMessageImpl>() {
        @Override
        public PushMessageImpl createFromParcel(final Parcel source) {
            final HashMap<String, String> data = new HashMap<>();
            source.readMap(data, ClassLoader.getSystemClassLoader());
            PushSdk.getInstance().logger.debug("<PushMessageImpl> read: " + data.get("id"));
            return new PushMessageImpl(data);
        }

        @Override
        public PushMessageImpl[] newArray(final int size) {
            return new PushMessageImpl[size];
        }
    };
    /**
     * Also the only input to hashCode and the value sent as "i" with click events.
     */
    final String messageId;
    /**
     * Raw payload map, kept for dataKeys, has, data and writeToParcel.
     */
    private final Map data;
    private final String title;
    private final String message;
    private final String sound;
    private final Integer badge;
    private final Uri link;
    private final URL media;
    private final List buttons;
    private final Map customData;

    /**
     * Constructs a message from the incoming map.
     *
     * @param data The state map from the incoming push. Must not be null.
     */
    @SuppressWarnings("unchecked")
    PushMessageImpl(final Map data) {
        this.data = data;
        this.messageId = (String) data.get("id");
        this.title     = (String) data.get("title");
        this.message     = (String) data.get("message");
        this.sound     = (String) data.get("sound");
        PushSdk.getInstance().logger.debug("<PushMessageImpl> constructed: " + this.messageId);

        Integer badge;
        // An absent badge and a non-numeric one both end as null; for example "5" gives 5, while
        // "five" throws NumberFormatException, logs a warning and leaves null.
        try {
            if (data.containsKey("badge")) {
                badge = Integer.parseInt((String) data.get("badge"));
            } else {
                badge = null;
            }
        } catch (final NumberFormatException e) {
            PushSdk.getInstance().logger.warn("<PushMessageImpl> Bad badge value received, ignoring");
            badge = null;
        }
        this.badge = badge;

        Uri parsedLink;
        // The link is parsed only when its value is non-null, and any Throwable from parsing
        // yields a null link instead of failing construction.
        if (data.get("link") != null) {
            try {
                parsedLink = Uri.parse((String) data.get("link"));
            } catch (final Throwable e) {
                PushSdk.getInstance().logger.warning("<PushMessageImpl> Cannot parse message link", e);
                parsedLink = null;
            }
        } else {
            parsedLink = null;
        }
        this.link = parsedLink;

        URL parsedMedia;
        try {
            // Media is parsed only when the key exists; a value that new URL rejects, such as one
            // without a protocol, is logged and dropped as null.
            if (data.containsKey("media")) {
                parsedMedia = new URL((String) data.get("media"));
            } else {
                parsedMedia = null;
            }
        } catch (final MalformedURLException e) {
            PushSdk.getInstance().logger.warn("<PushMessageImpl> Bad media value received, ignoring");
            parsedMedia = null;
        }
        this.media = parsedMedia;

        // Always non-null; stays empty when the payload has no buttons or they cannot be parsed.
        this.buttons = new ArrayList<>();
        String buttonJSON = (String) data.get("buttons");
        if (buttonJSON != null) {
            // One try covers the whole array, so an error on a later element stops parsing but
            // keeps the buttons already added.
            try {
                final JSONArray buttonsJSONArray = new JSONArray(buttonJSON);
                for (int i = 0; i < buttonsJSONArray.length(); i++) {
                    final JSONObject buttonJSONObject = buttonsJSONArray.getJSONObject(i);
                    // Entries lacking a title "t" or link "l" are skipped yet still use up their
                    // position: for [{t,l}, {t}, {t,l}] the buttons get indices 1 and 3.
                    if (buttonJSONObject.has("t") && buttonJSONObject.has("l")) {
                        Uri buttonLink;
                        final String linkString = buttonJSONObject.getString("l");
                        if (linkString != null) {
                            try {
                                buttonLink = Uri.parse(linkString);
                            } catch (final Throwable e) {
                                PushSdk.getInstance().logger.warning("<PushMessageImpl> Cannot parse message link", e);
                                buttonLink = null;
                            }
                        } else {
                            buttonLink = null;
                        }
                        // Index is array position plus one, keeping 0 free for a click on the
                        // message itself.
                        buttons.add(new PushButtonImpl(this, i + 1, buttonJSONObject.getString("t"), buttonLink));
                    }
                }
            } catch (final Throwable e) {
                PushSdk.getInstance().logger.warning("<PushMessageImpl> Failed to parse buttons JSON", e);
            }
        }

        // Stays null, not an empty map, when customData is missing or not a valid JSON object.
        Map<String, Object> customData = null;
        String customJSONMap = (String) data.get("customData");
        if (customJSONMap != null) {
            try {
                customData = EventSanitizer.toMap(new JSONObject(customJSONMap));
            } catch (final Throwable e) {
                PushSdk.getInstance().logger.warning("<PushMessageImpl> Failed to parse custom data JSON", e);
            }
        }

        this.customData = customData;
    }

    @Override
    public String id() {
        return messageId;
    }
    @Override
    public String title() {
        return title;
    }
    @Override
    public String message() {
        return message;
    }
    @Override
    public String sound() {
        return sound;
    }
    @Override
    public Integer badge() {
        return badge;
    }
    @Override
    public Uri link() {
        return link;
    }
    @Override
    public URL media() {
        return media;
    }
    @SuppressWarnings("unchecked")
    @Override
    public List buttons() {
        return buttons;
    }
    @SuppressWarnings("unchecked")
    @Override
    public Set dataKeys() {
        return data.keySet();
    }
    @Override
    public Map customData() {
        return customData;
    }
    @Override
    public boolean has(String key) {
        return data.containsKey(key);
    }
    @SuppressWarnings("unchecked")
    @Override
    public String data(String key) {
        // Returns the stored value for key, or null when the key is absent.
        return ((Map<String, String>) data).get(key);
    }

    @Override
    public void recordAction(final Context context) {

        // Index 0 marks a click on the notification body rather than a button.
        recordAction(context, 0);
    }

    @Override
    public void recordAction(final Context context, final int buttonIndex) {
        // Record the click event directly once initialized, otherwise hand it to the inbox helper
        if (PushSdk.getInstance().isInitialized()) {
            // The event carries the message id under "i" and the button index, converted to a
            // string, under "b"; for example button 2 of message m1 gives {i=m1, b=2}.
            HashMap<String, Object> eventProps = new HashMap<>();
            eventProps.put("i", messageId);
            eventProps.put("b", String.valueOf(buttonIndex));
            PushSdk.getInstance().getEvents().trackEventWithSegments("push_notification_click", eventProps);
        } else {
            // The click time passed along is the current wall-clock time in milliseconds.
            InboxMessageHelper.addClickedPushEvent(this.messageId, String.valueOf(buttonIndex), new Date().getTime(), context);
        }
    }

    @Override
    public int hashCode() {
        // Only messageId feeds the hash, so messages with equal ids hash alike; a null id hashes
        // to 0.
        return messageId == null ? 0 : messageId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes only the raw map; flags are not used.
        dest.writeMap(data);

        PushSdk.getInstance().logger.debug("<PushMessageImpl> written: " + data.get("id"));
    }

    /**
     * Button view tied to its owner message; it holds no click logic of its own and forwards
     * recordAction to the owner with its index.
     */
    static class PushButtonImpl implements PushHandler.Button {

        private final PushHandler.Message owner;
        private final int buttonIndex;
        private final String buttonTitle;
        private final Uri buttonLink;
        private final int buttonIcon;

        PushButtonImpl(final PushHandler.Message owner, final int buttonIndex, final String buttonTitle, final Uri buttonLink) {
            this.owner = owner;
            this.buttonIndex = buttonIndex;
            this.buttonTitle = buttonTitle;
            this.buttonLink = buttonLink;
            // Icon is always 0, since no constructor argument sets it.
            this.buttonIcon = 0;
        }

        @Override
        public int index() {
            return buttonIndex;
        }

        @Override
        public String title() {
            return buttonTitle;
        }

        @Override
        public Uri link() {
            return buttonLink;
        }

        @Override
        public void recordAction(final Context context) {
            owner.recordAction(context, buttonIndex);
        }
        @Override
        public int icon() {
            return buttonIcon;
        }
        /**
         * Two buttons are equal when index, title, link and icon match, with null matching only
         * null; the owner message is not compared.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (o != null && o instanceof PushButtonImpl) {
                final PushButtonImpl other = (PushButtonImpl) o;
                equal = other.buttonIndex == this.buttonIndex && (other.buttonTitle == null ? this.buttonTitle == null : other.buttonTitle.equals(this.buttonTitle)) && (other.buttonLink == null ? this.buttonLink == null : other.buttonLink.equals(this.buttonLink)) && (other.buttonIcon == (this.buttonIcon));
            }
            return equal;
        }
    }
}
