package selrevia.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user id plus the profile that identify and updateProfile send with it.
 */
public class UserDetails {
    public String userId;
    public Map<String, Object> profile;

    public UserDetails() {
    }

    /**
     * A profile update needs a profile; a login needs only the id, checked by its caller.
     */
    boolean validate(boolean trackInBackground, Boolean isUpdate) {
        // A null isUpdate counts as a login. An empty profile fails an update just like a missing
        // one.
        if (Boolean.TRUE.equals(isUpdate) && (profile == null || profile.isEmpty())) {
            PushSdk.getInstance().logger.error("<MUser> a profile is required to update the user");
            return false;
        }
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        // With no profile the key is left out, and fromJson reads that back as a null profile.
        if (profile != null) {
            json.put("profile", new JSONObject(profile));
        }
        return json;
    }

    static UserDetails fromJson(JSONObject json) throws JSONException {
        UserDetails details = new UserDetails();
        // A missing userId stays null instead of becoming a string.
        details.userId = json.optString("userId", null);
        JSONObject profile = json.optJSONObject("profile");
        details.profile = profile == null ? null : new HashMap<>(EventSanitizer.toMap(profile));
        return details;
    }
}
