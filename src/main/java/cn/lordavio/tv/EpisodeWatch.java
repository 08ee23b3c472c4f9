/*
 * Keeps finished episodes in a history field, with bit episode - 1 set for each finished episode.
 * A field that is not a string or is too long reads as empty, and decode turns malformed Base64 or
 * oversized data into an empty set, so reads never throw. mark decodes the field, sets one bit and
 * re-encodes it without line wraps; an out-of-range episode returns the input unchanged.
 */
package cn.lordavio.tv;

import android.util.Base64;

import java.util.BitSet;

import org.json.JSONObject;

// Finished episodes stored as a Base64-encoded bitset.
final class EpisodeWatch {
	static final String FIELD = "finished_episodes";
	private static final int MAX_EPISODES = 10_000;
	private static final int MAX_BYTES = MAX_EPISODES / 8; // 1_250 bytes, 1_668 chars as Base64.

	static String stored(JSONObject history) {
		Object value = history == null ? null : history.opt(FIELD);
		return value instanceof String && ((String) value).length() <= 1_668 ? (String) value : "";
	}

	static BitSet read(JSONObject history) {
		return decode(stored(history));
	}

	// Whether the episode numbered episodeCount is marked finished.
	static boolean lastEpisodeFinished(JSONObject history, int episodeCount) {
		return episodeCount > 0 && episodeCount <= MAX_EPISODES
				&& read(history).get(episodeCount - 1);
	}

	static String mark(String stored, int episode) {
		if (episode < 1 || episode > MAX_EPISODES) return stored;
		BitSet watched = decode(stored);
		watched.set(episode - 1);
		// toByteArray drops trailing zero bytes, so marking only episode 9 encodes two bytes, with
		// bit 0 set in the second one.
		return Base64.encodeToString(watched.toByteArray(), Base64.NO_WRAP);
	}

	private static BitSet decode(String stored) {
		if (stored.isEmpty()) return new BitSet();
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			if (bytes.length <= MAX_BYTES) return BitSet.valueOf(bytes);
		} catch (IllegalArgumentException ignored) {
		}
		return new BitSet();
	}
}
