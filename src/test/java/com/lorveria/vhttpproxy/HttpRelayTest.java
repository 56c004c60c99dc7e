/*
 * Relays an upstream HTTP resource through the daemon for whole-file and Range requests. The tests
 * check status, Content-Range, Content-Length and body against the upstream's bytes. They also
 * count upstream fetches to show when one upstream connection serves several player requests on a
 * keep-alive socket and when a new one is opened.
 */
package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

/** type=normal through the daemon: DataSourceHttpOne over HttpHelper. */
public class HttpRelayTest extends ProxyTestSupport {

	@Test
	public void wholeAndRange() throws Exception {
		byte[] content = bytes(100000, 2);
		try (Upstream up = new Upstream()) {
			up.put("/v/clip.mp4", content);
			String target = target(daemon.buildHttpUri(up.url("/v/clip.mp4")));

			// error answers, more of them than the connection pool holds for one host
			for (int i = 0; i < 3; i++) {
				assertEquals(404, get(target(daemon.buildHttpUri(up.url("/v/missing.mp4")))).status);
			}

			Response whole = get(target);
			assertEquals(200, whole.status);
			assertEquals("100000", whole.headers.get("content-length"));
			assertArrayEquals(content, whole.body);

			Response range = get(target, "Range: bytes=1000-1999");
			// The upstream is asked only for the open-ended "bytes=1000-"; the daemon itself cuts
			// the answer to the player's end of 1999.
			assertEquals("bytes=1000-", up.lastRange);
			assertEquals(206, range.status);
			// The total, 100000, is taken from the upstream's Content-Range.
			assertEquals("bytes 1000-1999/100000", range.headers.get("content-range"));
			assertEquals("1000", range.headers.get("content-length"));
			assertArrayEquals(slice(content, 1000, 2000), range.body);

			// an upstream that gives no total: "Content-Range: bytes 1000-99999/*"
			up.unknownTotal = true;
			range = get(target, "Range: bytes=1000-1999");
			assertEquals(206, range.status);
			// Even without an upstream total, exactly bytes 1000 to 1999 are returned.
			assertArrayEquals(slice(content, 1000, 2000), range.body);
		}
	}

	@Test
	public void keepAliveRangesOnOneConnection() throws Exception {
		byte[] content = bytes(1000, 9);
		try (Upstream up = new Upstream(); Socket s = connect()) {
			up.put("/keep.mp4", content);
			String target = target(daemon.buildHttpUri(up.url("/keep.mp4")));
			threeRangesOnOneConnection(s, target, content);
			// Ranges 0-99, 100-299 and 300- each start where the previous one ended, so a single
			// upstream fetch serves all three.
			assertEquals(1, up.fetches("/keep.mp4"));

			// a start behind the read position replaces the source
			send(s, "GET", target, "Range: bytes=50-99", "Connection: close");
			assertArrayEquals(slice(content, 50, 100), receive(s, Long.MAX_VALUE).body);
			// Going back to byte 50 makes a second upstream fetch.
			assertEquals(2, up.fetches("/keep.mp4"));
		}
	}
}
