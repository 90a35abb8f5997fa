package selrevia.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event as it is stored and sent. Its id makes a stored copy equal to the original,
 * which removeEvents relies on.
 */
class SdkEvent {
    final String id;
    String name;
    Map params;
    Map userParams;
    Map segments;
    Map extras;
    Map flags;
    Map tags;
    Map deviceParams;
    long timestamp;
    UserDetails userDetails;

    /**
     * A null id makes a new one.
     */
    SdkEvent(String id) {
        // fromJson passes the stored id back in, so a reloaded event stays equal to the one first
        // recorded.
        this.id = id != null ? id : UUID.randomUUID().toString();
    }

    /**
     * The typed segment maps are merged into one "segmentation" object.
     */
    @SuppressWarnings("unchecked")
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("key", name);
            json.put("timestamp", timestamp);
            Map segmentation = new HashMap();
            // Later maps win on a shared key: params {a:1} with tags {a:2} gives "a":2.
            for (Map part : new Map[]{params, userParams, segments, extras, flags, tags, deviceParams}) {
                if (part != null) segmentation.putAll(part);
            }
            json.put("segmentation", new JSONObject(segmentation));
            if (userDetails != null) {
                json.put("user_id", userDetails.userId);
                json.put("user", userDetails.toJson());
            }
        } catch (JSONException e) {
            // The partly filled object is still returned.
            PushSdk.getInstance().logger.error("<MEvents> event could not be written, " + e.getMessage());
        }
        return json;
    }

    /**
     * Null for an entry without an id or key.
     */
    static SdkEvent fromJson(JSONObject json) {
        try {
            // getString and getLong throw for a missing id, key or timestamp, which ends in the
            // null return.
            SdkEvent evt = new SdkEvent(json.getString("id"));
            evt.name = json.getString("key");
            evt.timestamp = json.getLong("timestamp");
            JSONObject segmentation = json.optJSONObject("segmentation");
            // All of segmentation comes back in params and the other maps stay null, so toJson of
            // the copy writes the same segmentation.
            evt.params = segmentation == null ? null : EventSanitizer.toMap(segmentation);
            JSONObject user = json.optJSONObject("user");
            evt.userDetails = user == null ? null : UserDetails.fromJson(user);
            return evt;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts; name and timestamp may differ.
        return o instanceof SdkEvent && ((SdkEvent) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
