/*
 * Shared fixture for the daemon tests. Before each test a daemon starts on a port the OS reported
 * free, and it is stopped after. Requests are written by hand as HTTP/1.1 over plain sockets, and
 * responses are parsed byte by byte so the same socket can carry several keep-alive exchanges.
 * Upstream is a small threaded HTTP server whose per-path fetch counts and versioned answers let
 * tests stage failures, refreshes and stalls.
 */
package com.lorveria.vhttpproxy;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Test helpers: a started daemon on a free port, a player that sends a built URI's path and query
 * to 127.0.0.1 over a socket, and an upstream HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProxyTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected int port;
	protected VHttpProxyDaemon daemon;

	@Before
	public void startDaemon() throws IOException {
		// Binding port 0 makes the OS choose a free port; the probe is closed so the daemon can
		// bind that number.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		daemon = new VHttpProxyDaemon(port);
		daemon.start();
	}

	@After
	public void stopDaemon() {
		// Each test gets its own daemon, which is stopped here.
		daemon.stop();
	}

	/**
	 * A seeded Random gives the same bytes for the same seed, so expected content can be rebuilt
	 * at any time.
	 */
	static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		new Random(seed).nextBytes(b);
		return b;
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/**
	 * The to index is exclusive, so slice(b, 1000, 2000) is 1000 bytes.
	 */
	static byte[] slice(byte[] b, int from, int to) {
		return Arrays.copyOfRange(b, from, to);
	}

	/**
	 * The file lives in the rule's temporary folder, which is removed after each test.
	 */
	File file(String name, byte[] content) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	/** The path and query of a URI that the daemon built, as a player sends them. */
	static String target(Uri uri) {
		String s = uri.toString();
		return s.substring(s.indexOf('/', "http://".length()));
	}

	Socket connect() throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		// A 15 s read timeout makes a stalled response fail the test instead of hanging it.
		s.setSoTimeout(15000);
		return s;
	}

	static void send(Socket s, String method, String target, String... headers) throws IOException {
		StringBuilder b = new StringBuilder(method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
		for (String h : headers) {
			b.append(h).append("\r\n");
		}
		OutputStream out = s.getOutputStream();
		// The empty line after the headers ends the request; no body is ever sent.
		out.write(b.append("\r\n").toString().getBytes(US_ASCII));
		out.flush();
	}

	static class Response {
		int status;
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;
	}

	/**
	 * Reads one response: its body is Content-Length bytes, at most limit (HLS announces
	 * 2147483647), or fewer if the connection closes first.
	 */
	static Response receive(Socket s, long limit) throws IOException {
		InputStream in = s.getInputStream();
		Response r = new Response();
		String line = readLine(in);
		// The status is the second space-separated token, so "HTTP/1.1 206 Partial Content" gives
		// 206.
		r.status = Integer.parseInt(line.split(" ")[1]);
		while (!(line = readLine(in)).isEmpty()) {
			int colon = line.indexOf(':');
			// Header names are lower-cased, so lookups must use lower-case keys; when a name
			// repeats, the last value wins.
			r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		// When there is no Content-Length, the body counts as empty.
		long length = Math.min(Long.parseLong(r.headers.getOrDefault("content-length", "0")), limit);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// The loop stops at the expected length or at end of stream, and it never reads past the
		// length. That leaves the next response's bytes on the socket for keep-alive use.
		while (body.size() < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - body.size()))) != -1) {
			body.write(buf, 0, n);
		}
		r.body = body.toByteArray();
		return r;
	}

	/** One request on a new connection that asks to be closed afterwards. */
	Response get(String target, String... headers) throws IOException {
		try (Socket s = connect()) {
			// "Connection: close" is appended after the caller's headers.
			String[] all = Arrays.copyOf(headers, headers.length + 1);
			all[headers.length] = "Connection: close";
			send(s, "GET", target, all);
			return receive(s, Long.MAX_VALUE);
		}
	}

	/**
	 * Sends bytes=0-99, bytes=100-299 and bytes=300- on the open connection s, and checks that
	 * each is answered 206 with its Content-Range, Content-Length and bytes.
	 */
	static void threeRangesOnOneConnection(Socket s, String target, byte[] content) throws IOException {
		// The third range's expected end is the last byte of the content, although it is sent
		// open-ended.
		int[][] ranges = { { 0, 99 }, { 100, 299 }, { 300, content.length - 1 } };
		for (int[] range : ranges) {
			// Only the range starting at 300 is sent without an end, as "bytes=300-".
			String end = range[0] == 300 ? "" : "" + range[1];
			send(s, "GET", target, "Range: bytes=" + range[0] + "-" + end);
			Response r = receive(s, Long.MAX_VALUE);
			assertEquals(206, r.status);
			assertEquals("bytes " + range[0] + "-" + range[1] + "/" + content.length,
					r.headers.get("content-range"));
			// The expected length is end - start + 1; for 100-299 that is 200.
			assertEquals("" + (range[1] - range[0] + 1), r.headers.get("content-length"));
			assertArrayEquals(slice(content, range[0], range[1] + 1), r.body);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		// Reading one byte at a time through read() keeps anything past the line unread, so the
		// body can then be read from the same stream.
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				// A connection that closes in the middle of a line fails the caller with an
				// IOException.
				throw new IOException("connection closed after: " + b);
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	/**
	 * An upstream HTTP server on 127.0.0.1 that keeps header names as written. The n-th fetch of a
	 * path gets its n-th version (the last repeats), a null version 404; "bytes=N-" is answered 206,
	 * with the total "*" when unknownTotal is set. With pauseAfter set, a body stops after that many
	 * bytes until resume is counted down.
	 */
	static class Upstream implements AutoCloseable {
		final ServerSocket server;
		/**
		 * Each path maps to its versions in fetch order.
		 */
		final Map<String, byte[][]> resources = new ConcurrentHashMap<String, byte[][]>();
		/**
		 * Per-path fetch counters start at zero and rise on every request, including 404 answers.
		 */
		final Map<String, AtomicInteger> fetches = new ConcurrentHashMap<String, AtomicInteger>();
		/**
		 * This field is written by server threads and read by the test thread, so it is volatile.
		 */
		volatile String lastRange;
		volatile boolean unknownTotal;
		/**
		 * A value of -1 means no pause.
		 */
		volatile int pauseAfter = -1;
		/**
		 * Counting down once releases every paused body at the same time.
		 */
		final CountDownLatch resume = new CountDownLatch(1);

		Upstream() throws IOException {
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							// Each accepted connection is served on its own thread, so a paused
							// body does not block other fetches.
							final Socket s = server.accept();
							new Thread(new Runnable() {
								public void run() {
									serve(s);
								}
							}).start();
						}
					} catch (IOException closed) {
						// server closed
					}
				}
			});
			// As a daemon thread, the accept loop does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getLocalPort() + path;
		}

		void put(String path, byte[]... versions) {
			resources.put(path, versions);
		}

		void put(String path, String... versions) {
			byte[][] v = new byte[versions.length][];
			for (int i = 0; i < v.length; i++) {
				v[i] = versions[i].getBytes(US_ASCII);
			}
			put(path, v);
		}

		int fetches(String path) {
			AtomicInteger n = fetches.get(path);
			return n == null ? 0 : n.get();
		}

		private void serve(Socket s) {
			try (Socket socket = s) {
				InputStream in = socket.getInputStream();
				// The second token of the request line is the target, with its query, and is used
				// as the path key.
				String path = readLine(in).split(" ")[1];
				String line;
				String range = null;
				while (!(line = readLine(in)).isEmpty()) {
					if (line.toLowerCase().startsWith("range:")) {
						// Header names are matched case-insensitively, and the 6 characters of
						// "range:" are cut off.
						range = lastRange = line.substring(6).trim();
					}
				}
				fetches.putIfAbsent(path, new AtomicInteger());
				// n is the zero-based index of this fetch of the path, so the third fetch gets n =
				// 2.
				int n = fetches.get(path).getAndIncrement();
				OutputStream out = socket.getOutputStream();
				byte[][] versions = resources.get(path);
				// Fetches beyond the last version repeat it; with 3 versions, the fifth fetch (n =
				// 4) gets versions[2].
				byte[] data = versions == null ? null : versions[Math.min(n, versions.length - 1)];
				if (data == null) {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(US_ASCII));
					return;
				}
				int start = 0;
				// Only the start of "bytes=N-" is parsed and any end is ignored. So
				// "bytes=1000-1999" on 100000 bytes answers Content-Range bytes 1000-99999/100000
				// with Content-Length 99000.
				Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
				String head = "HTTP/1.1 200 OK\r\n";
				if (m != null && m.find()) {
					start = Integer.parseInt(m.group(1));
					head = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + (data.length - 1) + "/"
							+ (unknownTotal ? "*" : "" + data.length) + "\r\n";
				}
				// Every response says "Connection: close", and the socket closes after it, so each
				// fetch uses a new connection.
				out.write((head + "Content-Length: " + (data.length - start) + "\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
				// pauseAfter is read once, so a change during this body does not affect it.
				int pause = pauseAfter;
				if (pause >= 0) {
					// pauseAfter counts from the range start; the flush gets those bytes to the
					// proxy before the wait of up to 30 s for resume.
					out.write(data, start, pause);
					out.flush();
					resume.await(30, TimeUnit.SECONDS);
					start += pause;
				}
				out.write(data, start, data.length - start);
				out.flush();
			} catch (Exception e) {
				// the proxy dropped the connection
			}
		}

		public void close() throws IOException {
			// Closing the server socket makes accept throw, which ends the accept loop;
			// connections already being served carry on.
			server.close();
		}
	}
}
