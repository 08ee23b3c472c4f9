/*
 * Reads and writes resume positions as decimal-keyed entries in a history record's positions
 * object. When that object is absent, read builds a new one from the record's older single episode
 * and position fields; the result isn't stored back into history. Only values from one second to
 * 24 hours count: save removes the key for any other value, and position reports 0. Episode
 * numbers outside 1–10 000 are ignored.
 */
package cn.lordavio.tv;

import org.json.JSONException;
import org.json.JSONObject;

// Per-episode resume positions in milliseconds, keyed by episode number.
final class EpisodeProgress {
	static final String FIELD = "episode_positions";
	private static final int MAX_EPISODE = 10_000;
	private static final int MIN_RESUME_MS = 1_000, MAX_RESUME_MS = 24 * 60 * 60_000;

	static JSONObject read(JSONObject history) {
		JSONObject positions = history == null ? null : history.optJSONObject(FIELD);
		if (positions != null) return positions;
		JSONObject migrated = new JSONObject();
		if (history != null) save(migrated, history.optInt("episode"),
				history.optLong("position"));
		return migrated;
	}

	static int position(JSONObject positions, int episode) {
		if (episode < 1 || episode > MAX_EPISODE) return 0;
		long value = positions.optLong(Integer.toString(episode));
		return valid(value) ? (int) value : 0;
	}

	static void save(JSONObject positions, int episode, long positionMs) {
		if (episode < 1 || episode > MAX_EPISODE) return;
		String key = Integer.toString(episode);
		if (!valid(positionMs)) {
			positions.remove(key);
			return;
		}
		try {
			positions.put(key, positionMs);
		} catch (JSONException never) {
			// A long value under a string key raises no JSONException here, so the checked
			// exception is rethrown unchecked.
			throw new IllegalStateException(never);
		}
	}

	private static boolean valid(long positionMs) {
		return positionMs >= MIN_RESUME_MS && positionMs <= MAX_RESUME_MS;
	}
}
