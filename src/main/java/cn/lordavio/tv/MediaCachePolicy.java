package cn.lordavio.tv;

// Clears every cached entry whose key starts with the given prefix and a colon.
final class MediaCachePolicy {
	/**
	 * The three arrays are parallel and indexed alike. Cleared slots get an empty key, which never
	 * starts with the non-empty marker.
	 */
	static void invalidate(String prefix, String[] keys, String[] values, long[] expiresAt) {
		String marker = prefix + ":";
		for (int index = 0; index < keys.length; index++) if (keys[index].startsWith(marker)) {
			keys[index] = "";
			values[index] = "";
			expiresAt[index] = 0;
		}
	}
}
