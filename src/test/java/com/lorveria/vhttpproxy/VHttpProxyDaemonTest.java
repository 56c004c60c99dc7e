/*
 * Tests the daemon's own jobs. It checks that stop releases the port and start binds it again, and
 * that a default source answers a bare "/". It reads the byte counters after a whole transfer.
 * Buffering is staged through an upstream that stalls after 16 KB, and the test watches the
 * listener calls and isBuffering. It also checks that the static log switches produce debug lines
 * in Robolectric's log.
 */
package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The daemon's own jobs: lifecycle, default source, buffering, status figures, log switches. */
public class VHttpProxyDaemonTest extends ProxyTestSupport {

	@Test
	public void stopFreesThePortAndStartListensAgain() throws Exception {
		daemon.stop();
		// A ServerSocket can bind the port only after the daemon has let it go; it is closed again
		// at once so the daemon can take the port back.
		new ServerSocket(port).close();

		daemon.start();
		byte[] content = bytes(1000, 12);
		assertArrayEquals(content, get(target(daemon.buildFileUri(file("again.ts", content).getPath()))).body);
	}

	@Test
	public void defaultSourceAnswersARequestWithoutQuery() throws Exception {
		byte[] content = bytes(5000, 3);
		File f = file("default.ts", content);
		daemon.setSource(f.getPath(), "local", 0);
		// A request with no query is served from the source set on the daemon.
		Response r = get("/");
		assertEquals(200, r.status);
		assertEquals("video/mp2t", r.headers.get("content-type"));
		assertArrayEquals(content, r.body);
	}

	@Test
	public void statusFiguresOfAFinishedTransfer() throws Exception {
		byte[] content = bytes(300000, 4);
		File f = file("figures.mp4", content);
		try (Socket s = connect()) {
			// There is no "Connection: close", so the session is still open while the figures are
			// read.
			send(s, "GET", target(daemon.buildFileUri(f.getPath())));
			assertArrayEquals(content, receive(s, Long.MAX_VALUE).body);
			assertEquals(300000, daemon.getTotalLength());
			assertEquals(300000, daemon.getBufferReadInBytes());
			assertEquals(300000, daemon.getBufferWriteOutBytes());
			// All 300000 bytes went in and out, so none are left in the buffer.
			assertEquals(0, daemon.getBufferAvaiableBytes());
		}
	}

	@Test
	public void startBufferingWaitsForTheBufferToFill() throws Exception {
		bufferThroughASlowRelay(false);
	}

	@Test
	public void autoBufferingStartsOnAnEmptyBuffer() throws Exception {
		bufferThroughASlowRelay(true);
	}

	/**
	 * A relay whose upstream stops after 16 KB until told to go on: buffering starts (by
	 * startBuffering, or by itself with auto-buffering), lasts while the upstream waits, and stops
	 * once the 128 KB buffer holds 64 KB; the listener sees start, updates, and a stop for each start.
	 */
	private void bufferThroughASlowRelay(boolean auto) throws Exception {
		// The listener is called from daemon threads while the test reads the list, so a
		// thread-safe list is used.
		final List<String> calls = new CopyOnWriteArrayList<String>();
		daemon.setOnBufferingStatusListener(new VHttpProxyDaemon.OnBufferingStatus() {
			public void onStartOfBuffering() {
				calls.add("start");
			}

			public void onStopOfBuffering() {
				calls.add("stop");
			}

			public void onUpdateBuffering(int percent) {
				calls.add("update");
			}
		});
		daemon.enableAutoBuffering(auto);
		daemon.setBufferSize(128 * 1024);
		byte[] content = bytes(256 * 1024, 5);
		try (Upstream up = new Upstream(); Socket s = connect()) {
			up.put("/slow.mp4", content);
			up.pauseAfter = 16 * 1024;
			send(s, "GET", target(daemon.buildHttpUri(up.url("/slow.mp4"))), "Connection: close");
			// with auto-buffering the first bytes may wait for the buffering to end
			byte[] first = receive(s, auto ? 0 : 16 * 1024).body;
			if (!auto) {
				assertFalse(daemon.isBuffering());
				// Without auto-buffering, the test starts buffering itself, and only after
				// checking that none is running.
				daemon.startBuffering();
			}
			long until = System.currentTimeMillis() + 5000;
			// The test polls for up to 5 s for buffering to begin.
			while (!daemon.isBuffering() && System.currentTimeMillis() < until) {
				Thread.sleep(20);
			}
			assertTrue(daemon.isBuffering());
			assertEquals("start", calls.get(0));
			// Releasing the upstream lets the remaining 240 KB flow, which fills the buffer far
			// enough for buffering to stop.
			up.resume.countDown();

			// The rest is whatever the first read did not take: 256 KB minus 16 KB, or all of it
			// with auto-buffering.
			byte[] rest = new byte[content.length - first.length];
			new DataInputStream(s.getInputStream()).readFully(rest);
			assertArrayEquals(content, join(first, rest));
			assertFalse(daemon.isBuffering());
			assertEquals("update", calls.get(1));
			assertEquals("stop", calls.get(calls.size() - 1));
			// The listener must see one stop for every start.
			assertEquals(Collections.frequency(calls, "start"), Collections.frequency(calls, "stop"));
		} finally {
			// The buffer size goes back to 0 even when an assertion fails.
			daemon.setBufferSize(0);
		}
	}

	@Test
	public void logSwitchesTurnOnTheDebugLogs() throws Exception {
		File f = file("logged.mp4", bytes(1000, 6));
		VHttpProxyDaemon.enableSessionLog(true);
		VHttpProxyDaemon.enableDataSourceLog(true);
		VHttpProxyDaemon.enableDataSourceBufferLog(true);
		VHttpProxyDaemon.enableDataSourceM3u8Log(true);
		try {
			assertEquals(206, get(target(daemon.buildFileUri(f.getPath())), "Range: bytes=10-").status);
		} finally {
			// The switches are static, so they are turned off again here to keep them from
			// reaching other tests.
			VHttpProxyDaemon.enableSessionLog(false);
			VHttpProxyDaemon.enableDataSourceLog(false);
			VHttpProxyDaemon.enableDataSourceBufferLog(false);
			VHttpProxyDaemon.enableDataSourceM3u8Log(false);
		}
		assertTrue(logged("VHttpProxySession", "OUT STATUS: 206"));
		assertTrue(logged("DataSourceFile", "set file source range start"));
		assertTrue(logged("DataSource", "read DataSource inputstream"));
	}

	private static boolean logged(String tag, String text) {
		// The check passes when any log item under the tag contains the text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
