/*
 * Serves HLS playlists and slices from the test upstream and plays them through the daemon as one
 * MPEG-TS body. The tests cover variant choice from a master playlist and single-pass VOD
 * playback. They also cover a failed slice retried from another variant, seeking by a time offset,
 * a one-byte range, and live playlists whose sliding window is refreshed. Each upstream path can
 * serve a different version on each fetch, which is how failures and playlist refreshes are
 * staged.
 */
package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** type=hls through the daemon: DataSourceHttpLive. */
public class HlsTest extends ProxyTestSupport {

	private static final String MASTER = "#EXTM3U\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=800000,PROGRAM-ID=1\nhigh/index.m3u8\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=200000,PROGRAM-ID=1\nlow/index.m3u8\n";

	/**
	 * Builds a media playlist with the given first media sequence number, one EXTINF entry per
	 * slice, and an ENDLIST tag only when end is true. For example, playlist(2, "10", true,
	 * "s2.ts") yields sequence 2 with one 10-second slice and a closed list.
	 */
	private static String playlist(int firstSequence, String duration, boolean end, String... slices) {
		StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + firstSequence + "\n");
		for (String s : slices) {
			b.append("#EXTINF:").append(duration).append(",\n").append(s).append('\n');
		}
		return b.append(end ? "#EXT-X-ENDLIST\n" : "").toString();
	}

	/** A master playlist of two VOD variants of three 10 s slices each; returns the low variant's slices. */
	private byte[][] twoVariants(Upstream up) {
		up.put("/hls/master.m3u8", MASTER);
		byte[][] low = new byte[3][];
		for (String variant : new String[] { "high", "low" }) {
			up.put("/hls/" + variant + "/index.m3u8", playlist(0, "10", true, "s0.ts", "s1.ts", "s2.ts"));
			for (int i = 0; i < 3; i++) {
				// The seed includes the variant name's hash, so the same slice index holds
				// different bytes in the high and low variants.
				byte[] b = bytes(20000 + i, variant.hashCode() + i);
				up.put("/hls/" + variant + "/s" + i + ".ts", b);
				// The low variant is visited second, so the array returned holds its slices.
				low[i] = b;
			}
		}
		return low;
	}

	@Test
	public void masterPlaylistJoinsTheChosenVariant() throws Exception {
		try (Upstream up = new Upstream()) {
			byte[][] low = twoVariants(up);
			// The body must equal the low variant's three slices in order.
			Response r = get(target(daemon.buildHlsUri(up.url("/hls/master.m3u8"))));
			assertEquals(200, r.status);
			assertEquals("video/mp2t", r.headers.get("content-type"));
			// variants are sorted by bandwidth and a VOD starts on the lowest
			assertArrayEquals(join(low), r.body);
		}
	}

	@Test
	public void mediaPlaylistWithoutVariantsPlaysOnce() throws Exception {
		try (Upstream up = new Upstream()) {
			up.put("/vod/index.m3u8", playlist(0, "10", true, "s0.ts", "s1.ts", "s2.ts"));
			byte[][] slices = new byte[3][];
			for (int i = 0; i < 3; i++) {
				slices[i] = bytes(8000 + i, 30 + i);
				up.put("/vod/s" + i + ".ts", slices[i]);
			}
			Response r = get(target(daemon.buildHlsUri(up.url("/vod/index.m3u8"))));
			assertArrayEquals(join(slices), r.body);
			// An ended playlist is fetched only once; it is never refreshed.
			assertEquals(1, up.fetches("/vod/index.m3u8"));

			// a playlist that can't be had ends the stream
			assertEquals(0, get(target(daemon.buildHlsUri(up.url("/vod/missing.m3u8")))).body.length);
		}
	}

	@Test
	public void sliceMissingFromTheCurrentVariantComesFromTheVariantThatHoldsIt() throws Exception {
		try (Upstream up = new Upstream()) {
			up.put("/hls/master.m3u8", MASTER);
			up.put("/hls/low/index.m3u8", playlist(0, "10", true, "s0.ts", "s1.ts", "s2.ts"));
			// The high variant starts at sequence 2, so it holds slices 2 to 4 but not 0 or 1.
			up.put("/hls/high/index.m3u8", playlist(2, "10", true, "s2.ts", "s3.ts", "s4.ts"));
			byte[][] low = { bytes(9000, 50), bytes(9001, 51), bytes(9002, 52) };
			// the first fetch of slice 0 fails, and the retry goes to the high variant, which lacks it
			up.put("/hls/low/s0.ts", null, low[0]);
			up.put("/hls/low/s1.ts", low[1]);
			up.put("/hls/low/s2.ts", low[2]);
			Response r = get(target(daemon.buildHlsUri(up.url("/hls/master.m3u8"))));
			// The body is still the three low slices in order despite the failed fetch.
			assertArrayEquals(join(low), r.body);
		}
	}

	@Test
	public void anEndedVariantIsNotRefreshedWithAnotherVariantsPlaylist() throws Exception {
		try (Upstream up = new Upstream()) {
			// The VOD variant has the lower bandwidth, 200000, and the live one has 800000.
			up.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nvod/index.m3u8\n"
					+ "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlive/index.m3u8\n");
			// The VOD slices are numbered 100 to 102, while the live slices start at 0.
			up.put("/hls/vod/index.m3u8", playlist(100, "0.1", true, "s0.ts", "s1.ts", "s2.ts"));
			// Each fetch of the live playlist moves its three-slice window on by one; the third
			// version repeats after that.
			up.put("/hls/live/index.m3u8", playlist(0, "0.1", false, "s0.ts", "s1.ts", "s2.ts"),
					playlist(1, "0.1", false, "s1.ts", "s2.ts", "s3.ts"), playlist(2, "0.1", false, "s2.ts", "s3.ts", "s4.ts"));
			byte[][] vod = { bytes(7000, 60), bytes(7001, 61), bytes(7002, 62) };
			up.put("/hls/vod/s0.ts", vod[0]);
			// the retry of slice 101 waits 500 ms, while the live variant is refreshed every 200 ms
			up.put("/hls/vod/s1.ts", null, vod[1]);
			up.put("/hls/vod/s2.ts", vod[2]);
			// Only the VOD bytes may arrive, so no slice from the live playlist is mixed in.
			assertArrayEquals(join(vod), get(target(daemon.buildHlsUri(up.url("/hls/master.m3u8")))).body);
		}
	}

	@Test
	public void offsetStartsAtTheSliceThatHoldsIt() throws Exception {
		try (Upstream up = new Upstream(); Socket s = connect()) {
			byte[][] low = twoVariants(up);
			// With 10-second slices, an offset of 25 s falls in slice 2, which covers 20 to 30 s.
			String target = target(daemon.buildHlsUri(up.url("/hls/master.m3u8"), 25));
			assertTrue(target.endsWith("&type=hls&offset=25"));
			send(s, "GET", target);
			// The daemon announces a content length of 2147483647 for HLS and the connection stays
			// open, so the read is limited to the one slice expected.
			assertArrayEquals(low[2], receive(s, low[2].length).body);
			// The play offset is the start of the chosen slice, 20 s, and the duration is 3 × 10 =
			// 30 s.
			assertEquals(20, daemon.getPlayOffset());
			assertEquals(30, daemon.getHlsDuration());
		}
	}

	@Test
	public void zeroToZeroRangeGetsOneByte() throws Exception {
		try (Upstream up = new Upstream()) {
			twoVariants(up);
			// A range of bytes=0-0 must get a 206 with exactly one byte.
			Response r = get(target(daemon.buildHlsUri(up.url("/hls/master.m3u8"))), "Range: bytes=0-0");
			assertEquals(206, r.status);
			assertEquals("1", r.headers.get("content-length"));
			assertEquals(1, r.body.length);
			// answered without fetching the stream
			assertEquals(0, up.fetches("/hls/master.m3u8"));
		}
	}

	@Test
	public void liveRefreshAddsOnlyNewSlicesAndResolvesRelativeAndRootRelativeUrls() throws Exception {
		try (Upstream up = new Upstream()) {
			up.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nlive/index.m3u8\n");
			// Entries that start with "/" resolve against the host, and the rest resolve against
			// the playlist's directory, /hls/live/.
			String[] urls = { "s0.ts", "/media/s1.ts", "s2.ts", "/media/s3.ts", "s4.ts" };
			byte[][] slices = new byte[5][];
			for (int i = 0; i < 5; i++) {
				slices[i] = bytes(5000 + i, 40 + i);
				up.put(urls[i].startsWith("/") ? urls[i] : "/hls/live/" + urls[i], slices[i]);
			}
			// a sliding window of three slices, refreshed every 200 ms, ends on the third fetch
			up.put("/hls/live/index.m3u8", playlist(0, "0.1", false, urls[0], urls[1], urls[2]),
					playlist(1, "0.1", false, urls[1], urls[2], urls[3]),
					playlist(2, "0.1", true, urls[2], urls[3], urls[4]));

			Response r = get(target(daemon.buildHlsUri(up.url("/hls/master.m3u8"))));
			// Every refresh overlaps the previous window by two slices, yet each of the five
			// slices must appear exactly once, in order.
			assertArrayEquals(join(slices), r.body);
		}
	}
}
