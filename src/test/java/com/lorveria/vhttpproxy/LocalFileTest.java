package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.net.Socket;

import org.junit.Test;

/** type=local through the daemon: DataSourceFile. */
public class LocalFileTest extends ProxyTestSupport {

	@Test
	public void wholeFileAndRanges() throws Exception {
		byte[] content = bytes(100000, 1);
		File f = file("clip.mp4", content);
		Uri uri = daemon.buildFileUri(f.getPath());
		assertTrue(uri.toString(), uri.toString().matches(
				"http://[0-9.]+:" + port + "/\\?source=" + Uri.encode(f.getPath()).replace(".", "\\.") + "&type=local"));

		Response whole = get(target(uri));
		assertEquals(200, whole.status);
		assertEquals("video/mp4", whole.headers.get("content-type"));
		assertNotNull(whole.headers.get("etag"));
		assertNotNull(whole.headers.get("last-modified"));
		assertArrayEquals(content, whole.body);

		try (Socket s = connect()) {
			send(s, "GET", target(uri), "Range: bytes=1000-1999");
			Response range = receive(s, Long.MAX_VALUE);
			assertEquals(206, range.status);
			assertEquals("bytes 1000-1999/100000", range.headers.get("content-range"));
			assertArrayEquals(slice(content, 1000, 2000), range.body);

			// a start a little ahead of the read position reuses the source and skips to it
			send(s, "GET", target(uri), "Range: bytes=3000-3999", "Connection: close");
			range = receive(s, Long.MAX_VALUE);
			assertEquals("bytes 3000-3999/100000", range.headers.get("content-range"));
			assertArrayEquals(slice(content, 3000, 4000), range.body);
		}
	}

	@Test
	public void keepAliveRangesOnOneConnection() throws Exception {
		byte[] content = bytes(1000, 8);
		File f = file("keep.mp4", content);
		try (Socket s = connect()) {
			threeRangesOnOneConnection(s, target(daemon.buildFileUri(f.getPath())), content);
		}
	}

	@Test
	public void errorAnswers() throws Exception {
		File f = file("short.mp4", bytes(1000, 10));
		assertEquals(404, get(target(daemon.buildFileUri(new File(tmp.getRoot(), "missing.mp4").getPath()))).status);
		assertEquals(400, get(target(daemon.buildFileUri(tmp.getRoot().getPath()))).status);
		assertEquals(416, get(target(daemon.buildFileUri(f.getPath())), "Range: bytes=2000-").status);

		try (Socket s = connect()) {
			s.setSoTimeout(3000);
			send(s, "POST", target(daemon.buildFileUri(f.getPath())), "Content-Length: 0", "Connection: close");
			Response r = receive(s, Long.MAX_VALUE);
			assertEquals(501, r.status);
			assertEquals("0", r.headers.get("content-length"));
		}
	}
}
