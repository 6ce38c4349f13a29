package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String-to-string map of the named options of a project, site, cell or antenna model. Entries keep
 * their insertion order.
 */
public final class KeyValueMap {

	public final Map<String, String> values = new LinkedHashMap<String, String>();

	public KeyValueMap() {
	}

	/** The value, or null when the key is absent. */
	public String get(String key) {
		return values.get(key);
	}

	/** The value, or "" when the key is absent. */
	public String getString(String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	/** A new map with the same entries, independent of this one. */
	public KeyValueMap copy() {
		KeyValueMap result = new KeyValueMap();
		result.values.putAll(values);
		return result;
	}

	/** key:value pairs joined with '|', as the Paste action of ProjectPanel parses them back. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (text.length() > 0)
				text.append('|');
			text.append(e.getKey()).append(':').append(e.getValue());
		}
		return text.toString();
	}
}
