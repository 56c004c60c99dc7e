package com.lorveria.vhttpproxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: it plays the app's part, with Robolectric as its Android host. It is left
 * out of the plain test run and started by name:
 *
 * mvn -B test -Dtest=VHttpProxyExample -Dexample.port=8080 -Dexample.seconds=120
 *     -Dexample.file=PATH -Dexample.http=URL -Dexample.hls=URL -Dexample.offset=SECONDS
 *
 * A player (curl here) then sends a printed URI's path and query to 127.0.0.1 at that port.
 */
@RunWith(RobolectricTestRunner.class)
public class VHttpProxyExample {

	@Test
	public void run() throws Exception {
		// The port defaults to 8080 and the run time to 120 s. File, http and hls are optional,
		// and a URI is printed only for those given.
		int port = Integer.getInteger("example.port", 8080);
		int seconds = Integer.getInteger("example.seconds", 120);
		String file = System.getProperty("example.file");
		String http = System.getProperty("example.http");
		String hls = System.getProperty("example.hls");
		// Null when unset, so the offset URI is printed only when an offset is given.
		Integer offset = Integer.getInteger("example.offset");

		VHttpProxyDaemon daemon = new VHttpProxyDaemon(port);
		daemon.setOnBufferingStatusListener(new VHttpProxyDaemon.OnBufferingStatus() {
			public void onStartOfBuffering() {
				System.out.println("buffering start");
			}

			public void onStopOfBuffering() {
				System.out.println("buffering stop");
			}

			public void onUpdateBuffering(int percent) {
				System.out.println("buffering update " + percent + "%");
			}
		});
		daemon.start();

		if (file != null) {
			// The file also becomes the default source, so a request for "/" plays it.
			daemon.setSource(file, "local", 0);
			System.out.println("URI " + daemon.buildFileUri(file));
		}
		if (http != null) {
			System.out.println("URI " + daemon.buildHttpUri(http));
		}
		if (hls != null) {
			System.out.println("URI " + daemon.buildHlsUri(hls));
			if (offset != null) {
				System.out.println("URI " + daemon.buildHlsUri(hls, offset));
			}
		}
		System.out.println("proxy listening on port " + port + " for " + seconds + " s");

		// Multiplying by 1000L keeps this in long; in int, 3,000,000 s × 1000 would overflow.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Prints the figures every 2 s until the time is up.
			Thread.sleep(2000);
			System.out.println(String.format("speed %d kbps, buffer %d%%, total %d, read in %d, written out %d, "
					+ "available %d, play offset %d, hls duration %d, buffering %b",
					daemon.getDownloadSpeed(), daemon.getBufferPercent(), daemon.getTotalLength(),
					daemon.getBufferReadInBytes(), daemon.getBufferWriteOutBytes(), daemon.getBufferAvaiableBytes(),
					daemon.getPlayOffset(), daemon.getHlsDuration(), daemon.isBuffering()));
		}
		daemon.stop();
	}
}
