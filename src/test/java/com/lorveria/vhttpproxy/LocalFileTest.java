/*
 * Serves a local file through the daemon. It checks the shape of the built URI and whole-file
 * responses with their headers. It also covers ranges that reuse or replace the source on one
 * keep-alive connection, a suffix range, offsets past 2 GB in a sparse file, and the 404, 400, 416
 * and 501 error answers.
 */
package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;

import org.junit.Test;

/** type=local through the daemon: DataSourceFile. */
public class LocalFileTest extends ProxyTestSupport {

	@Test
	public void wholeFileAndRanges() throws Exception {
		byte[] content = bytes(100000, 1);
		File f = file("clip.mp4", content);
		Uri uri = daemon.buildFileUri(f.getPath());
		// The host may be any dotted address; the path is URI-encoded, with its dots escaped for
		// the regex, and followed by type=local.
		assertTrue(uri.toString(), uri.toString().matches(
				"http://[0-9.]+:" + port + "/\\?source=" + Uri.encode(f.getPath()).replace(".", "\\.") + "&type=local"));

		Response whole = get(target(uri));
		assertEquals(200, whole.status);
		assertEquals("video/mp4", whole.headers.get("content-type"));
		// Both ETag and Last-Modified must be present; their values are not checked.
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
			send(s, "GET", target(uri), "Range: bytes=3000-3999");
			range = receive(s, Long.MAX_VALUE);
			assertEquals("bytes 3000-3999/100000", range.headers.get("content-range"));
			assertArrayEquals(slice(content, 3000, 4000), range.body);

			// no Range after ranges: the whole file again, on the same connection
			send(s, "GET", target(uri), "Connection: close");
			whole = receive(s, Long.MAX_VALUE);
			assertEquals(200, whole.status);
			assertArrayEquals(content, whole.body);
		}

		// A suffix range of -100 means the last 100 bytes: 100000 - 100 = 99900 to 99999.
		Response tail = get(target(uri), "Range: bytes=-100");
		assertEquals("bytes 99900-99999/100000", tail.headers.get("content-range"));
		assertArrayEquals(slice(content, 99900, 100000), tail.body);
	}

	@Test
	public void rangeFarBeyondTheReadPositionOfALargeFile() throws Exception {
		// a sparse file past 2 GB, with marked bytes at the far start
		File f = new File(tmp.getRoot(), "large.ts");
		byte[] mark = bytes(100, 11);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// At 3100000000 bytes, the length exceeds Integer.MAX_VALUE (2147483647), so these
			// offsets only fit in a long.
			raf.setLength(3100000000L);
			raf.seek(3000000000L);
			raf.write(mark);
		}
		try (Socket s = connect()) {
			String target = target(daemon.buildFileUri(f.getPath()));
			send(s, "GET", target, "Range: bytes=0-99");
			assertEquals(100, receive(s, Long.MAX_VALUE).body.length);
			// The jump from byte 100 to byte 3000000000 must land on the marked bytes.
			send(s, "GET", target, "Range: bytes=3000000000-3000000099", "Connection: close");
			assertArrayEquals(mark, receive(s, Long.MAX_VALUE).body);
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
		// A missing file answers 404.
		assertEquals(404, get(target(daemon.buildFileUri(new File(tmp.getRoot(), "missing.mp4").getPath()))).status);
		// A directory given as the source answers 400.
		assertEquals(400, get(target(daemon.buildFileUri(tmp.getRoot().getPath()))).status);
		// A start of 2000 lies past the end of a 1000-byte file, so the answer is 416.
		assertEquals(416, get(target(daemon.buildFileUri(f.getPath())), "Range: bytes=2000-").status);

		try (Socket s = connect()) {
			// A 3 s timeout makes the test fail quickly if the POST gets no answer.
			s.setSoTimeout(3000);
			send(s, "POST", target(daemon.buildFileUri(f.getPath())), "Content-Length: 0", "Connection: close");
			Response r = receive(s, Long.MAX_VALUE);
			assertEquals(501, r.status);
			// The 501 answer has an empty body, declared as Content-Length 0.
			assertEquals("0", r.headers.get("content-length"));
		}
	}
}
