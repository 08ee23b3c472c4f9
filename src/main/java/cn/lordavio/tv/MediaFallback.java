/*
 * Gives up before any read if the thread is already interrupted. A primary IOException goes to the
 * fallback only when the thread isn't interrupted and ReadRetry counts it recoverable, or its
 * message is exactly the track-budget text; any other exception propagates. If the fallback
 * reports PlaybackUnavailable after a TemporaryResponse, the primary failure is what gets wrapped
 * and thrown.
 */
package cn.lordavio.tv;

import java.io.IOException;
import java.io.InterruptedIOException;

// Runs the primary read and, after a recoverable failure is recorded, the fallback read.
final class MediaFallback {
	interface Failure { void record(IOException exception); }

	static <T> T load(ReadRetry.Operation<T> read, ReadRetry.Operation<T> fallback,
			Failure primaryFailure) throws Exception {
		if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
		try {
			return read.run();
		} catch (IOException exception) {
			if (Thread.currentThread().isInterrupted()
					|| (!ReadRetry.recoverable(exception)
					&& !"No supported media track within budget".equals(exception.getMessage())))
				throw exception;
			primaryFailure.record(exception);
			try {
				return fallback.run();
			} catch (PlaybackUnavailable failure) {
				if (exception instanceof ReadRetry.TemporaryResponse)
					throw new PlaybackUnavailable(exception);
				throw failure;
			}
		}
	}
}
