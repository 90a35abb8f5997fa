/*
 * Static helpers shape event segments before use: keys are trimmed, reserved keys dropped and
 * values split into maps by Java type, while parsed JSON is turned into plain maps and lists and
 * push payload strings are tested for fixed values. The methods share no state; sanitizeSegments
 * and removeReservedKeys change the map they get, and splitByType only fills the maps passed in.
 */
package selrevia.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that prepare event keys and segments and read push payload flags.
 */
class EventSanitizer {
    static String sanitizeKey(String key) {
        // A null key stays null; " buy " becomes "buy".
        return key == null ? null : key.trim();
    }

    /**
     * Trims the keys in place.
     */
    static void sanitizeSegments(Map<String, Object> segments) {
        // Iterates a copy of the keys, since the loop removes and adds keys in the map itself.
        for (String key : new ArrayList<>(segments.keySet())) {
            if (key != null && !key.equals(key.trim())) {
                // remove runs first and hands its value to put; if the trimmed key was already
                // present, its value is replaced, so " a"=1 and "a"=2 end as "a"=1.
                segments.put(key.trim(), segments.remove(key));
            }
        }
    }

    static void removeReservedKeys(Map<String, Object> segments, String[] reservedKeys) {
        for (String key : reservedKeys) {
            segments.remove(key);
        }
    }

    /**
     * Sorts each value into the map of its type; any other type goes to unsupported.
     */
    static void splitByType(Map<String, Object> segments, Map<String, String> strings, Map<String, Integer> ints, Map<String, Double> doubles, Map<String, Long> longs, Map<String, Float> floats, Map<String, Byte> bytes, Map<String, Short> shorts, Map<String, Object> unsupported) {
        // A null value fails every instanceof and goes to unsupported, as does a Boolean.
        for (Map.Entry<String, Object> entry : segments.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                strings.put(key, (String) value);
            } else if (value instanceof Integer) {
                ints.put(key, (Integer) value);
            } else if (value instanceof Double) {
                doubles.put(key, (Double) value);
            } else if (value instanceof Long) {
                longs.put(key, (Long) value);
            } else if (value instanceof Float) {
                floats.put(key, (Float) value);
            } else if (value instanceof Byte) {
                bytes.put(key, (Byte) value);
            } else if (value instanceof Short) {
                shorts.put(key, (Short) value);
            } else {
                unsupported.put(key, value);
            }
        }
    }

    /**
     * Nested objects become maps and arrays lists; other values keep their parsed type.
     */
    static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            // Each element is converted the same way, so an array of objects becomes a list of
            // maps.
            for (int i = 0; i < array.length(); i++) list.add(fromJsonValue(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes a Java null in the map.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * A silent push carries pushType SILENT and shows nothing.
     */
    static boolean isSilentPush(Map<String, String> data) {
        // A missing key yields null and so false; the match is exact and case-sensitive.
        return "SILENT".equals(data.get("pushType"));
    }

    static boolean hasDebugFlag(Map<String, String> data) {
        return "true".equals(data.get("debug"));
    }

    static String summarize(List<String> ids) {
        // ["a", "b"] gives "2 [a, b]"; an empty list gives "0 []".
        return ids.size() + " [" + String.join(", ", ids) + "]";
    }
}
