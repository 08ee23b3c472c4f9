/*
 * Wraps an SSLSocketFactory so that each SSL socket it creates has TLS 1.2 as its only enabled
 * protocol. configure installs the wrapper on https connections below API 20. Every createSocket
 * overload goes to the delegate and passes the result through enable, and the cipher suite queries
 * are answered by the delegate directly. Creating a socket fails with IOException when the socket
 * doesn't support TLS 1.2.
 */
package cn.lordavio.tv;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Socket factory wrapper that restricts SSL sockets to TLS 1.2.
final class LegacyTls extends SSLSocketFactory {
	private final SSLSocketFactory delegate;
	LegacyTls(SSLSocketFactory delegate) { this.delegate = delegate; }

	/**
	 * API 16 to 19 support TLS 1.2 but leave it off by default; there https connections get this
	 * factory. Later versions and plain http are left alone.
	 */
	static void configure(HttpURLConnection connection) {
		if (connection instanceof HttpsURLConnection
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			HttpsURLConnection secure = (HttpsURLConnection) connection;
			// The connection's existing factory becomes the delegate, so its own setup still
			// creates the sockets.
			secure.setSSLSocketFactory(new LegacyTls(secure.getSSLSocketFactory()));
		}
	}

	private Socket enable(Socket socket) throws IOException {
		if (socket instanceof SSLSocket) {
			SSLSocket secure = (SSLSocket) socket;
			// The supported list is checked first, because setEnabledProtocols rejects a protocol
			// the socket doesn't support.
			for (String protocol : secure.getSupportedProtocols()) {
				if ("TLSv1.2".equals(protocol)) {
					// Only TLS 1.2 is enabled; the provider's cipher suites are left as they are.
					secure.setEnabledProtocols(new String[]{"TLSv1.2"});
					return socket;
				}
			}
			// The caller never receives this socket, so it is closed here before the failure is
			// reported.
			socket.close();
			throw new IOException("TLS 1.2 unavailable");
		}
		// Sockets that are not SSLSocket instances pass through unchanged.
		return socket;
	}

	@Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
	@Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
	@Override public Socket createSocket() throws IOException { return enable(delegate.createSocket()); }
	/**
	 * This layered overload wraps an already connected socket; autoClose decides whether closing
	 * the SSL socket also closes that one.
	 */
	@Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException { return enable(delegate.createSocket(socket, host, port, autoClose)); }
	@Override public Socket createSocket(String host, int port) throws IOException {
		return enable(delegate.createSocket(host, port)); }
	@Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
			throws IOException {
		return enable(delegate.createSocket(host, port, local, localPort)); }
	@Override public Socket createSocket(InetAddress host, int port) throws IOException {
		return enable(delegate.createSocket(host, port)); }
	@Override public Socket createSocket(InetAddress host, int port, InetAddress local,
			int localPort) throws IOException {
		return enable(delegate.createSocket(host, port, local, localPort)); }
}
