package cn.lordavio.tv;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Tells a passing network failure from an answer that will not change on a second read. */
final class ReadRetry {
    private ReadRetry() {}

    interface Operation<T> {
        T run() throws Exception;
    }

    /** A temporary or throttled answer (for example HTTP 429 or 503). */
    static final class TemporaryResponse extends IOException {
        TemporaryResponse(String message) { super(message); }
    }

    /**
     * Temporary answers, timeouts, refused or reset connections, failed name lookups and bodies
     * cut short count; any other IOException is an answer and is not.
     */
    static boolean recoverable(IOException error) {
        return error instanceof TemporaryResponse || error instanceof SocketTimeoutException
                || error instanceof SocketException || error instanceof UnknownHostException
                || error instanceof EOFException;
    }
}
