package cn.lordavio.tv;

// Grid index arithmetic for D-pad focus moves.
public final class FocusGraph {
	// direction: 0 left, 1 right, 2 up, 3 down.
	public static int move(int index, int count, int columns, int direction) {
		// An empty grid has no cell to move to.
		if (count <= 0) return -1;
		if (index < 0 || index >= count || columns <= 0) throw new IllegalArgumentException();
		switch (direction) {
			case 0:
				return index % columns == 0 ? index : index - 1;
			case 1:
				return index % columns == columns - 1 || index + 1 >= count ? index : index + 1;
			case 2:
				return index < columns ? index : index - columns;
			case 3:
				if (index + columns < count) return index + columns;
				// From a row above the last one, fall to the last cell.
				return index / columns < (count - 1) / columns ? count - 1 : index;
			default:
				throw new IllegalArgumentException();
		}
	}

	public static long resume(long storedMillis, long durationMillis) {
		// Within 1.5 s of the end, playback restarts. Example: duration 60_000, stored 58_600
		// gives 0. A duration of 0 or less keeps the stored value, and negatives are clamped to 0.
		long value = durationMillis > 0 && storedMillis >= durationMillis - 1500
				? 0 : storedMillis;
		return Math.max(0, value);
	}
}
