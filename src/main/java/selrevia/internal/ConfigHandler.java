package selrevia.internal;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the remote config that arrives on the config topic. Values keep their parsed JSON type.
 */
class ConfigHandler {
    private final PushSdk sdk;
    /**
     * The map is replaced whole and never changed in place, so a reader sees either the old config
     * or the new one. It is empty until the first config arrives.
     */
    private volatile Map<String, Object> values = Collections.emptyMap();

    ConfigHandler(PushSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * A config from the cache is not stored again.
     */
    void applyRemoteConfig(JSONObject config, boolean fromCache) throws JSONException {
        // Keys missing from the new config are dropped, not kept from the old one.
        values = EventSanitizer.toMap(config);
        if (!fromCache) {
            sdk.storage.setDynamicConfig(config.toString());
        }
        sdk.logger.debug("<MConfig> remote config applied " + config);
    }

    Object getValue(String key) {
        return values.get(key);
    }
}
