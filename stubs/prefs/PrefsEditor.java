// Stand-in for a preferences library's editor (not shipped with this app): a map-backed editor
// that stores and removes values; asMap gives a copy, so it may be walked while editing.
package prefs;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PrefsEditor {
    private final Map<PrefKey, Object> values = new LinkedHashMap<>();

    public Map asMap() {
        return new LinkedHashMap<>(values);
    }

    public void set(PrefKey key, Object value) {
        values.put(key, value);
    }

    public void remove(PrefKey key) {
        values.remove(key);
    }
}
