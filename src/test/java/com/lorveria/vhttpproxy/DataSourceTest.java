/*
 * Drives the file data source directly, without the daemon. The first test checks that an
 * inclusive Range header limits what read hands out, even though buffering runs on to the end of
 * the file. The second checks that a one-byte stream read blocks until another thread writes into
 * the source.
 */
package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static com.lorveria.vhttpproxy.ProxyTestSupport.bytes;
import static com.lorveria.vhttpproxy.ProxyTestSupport.slice;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readStopsAtTheInclusiveRangeEnd() throws Exception {
		byte[] content = bytes(100, 7);
		File f = tmp.newFile("range.ts");
		Files.write(f.toPath(), content);
		DataSourceFile source = new DataSourceFile();
		HashMap<String, String> headers = new HashMap<String, String>();
		// The header key is written in lower case, as the source is given it here.
		headers.put("range", "bytes=10-19");
		source.setRequestHeaders(headers);
		try {
			assertEquals(0, source.open(f.getPath(), false));
			long until = System.currentTimeMillis() + 5000;
			// The range starts at byte 10 of a 100-byte file, so 90 bytes reach the buffer; the
			// loop polls for up to 5 s.
			while (source.getBufferAvaiableBytes() < 90 && System.currentTimeMillis() < until) {
				Thread.sleep(20);
			}
			// the whole rest of the file is buffered, but only bytes 10 to 19 are handed out
			byte[] dst = new byte[64];
			// Although 64 bytes are asked for, bytes=10-19 is inclusive, which gives 19 - 10 + 1 =
			// 10 bytes.
			assertEquals(10, source.read(dst, 0, 64));
			assertArrayEquals(slice(content, 10, 20), slice(dst, 0, 10));
			// -1 marks the end once the range is used up.
			assertEquals(-1, source.read(dst, 0, 64));
			// 90 bytes were buffered and 10 were read, so 80 are still held.
			assertEquals(80, source.getBufferAvaiableBytes());
		} finally {
			source.release();
		}
	}

	@Test
	public void singleByteStreamReadWaitsForData() throws Exception {
		final DataSourceFile source = new DataSourceFile();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// If the writer thread is interrupted, it writes nothing.
					return;
				}
				// This feeds the source's buffer directly, with no file behind it.
				source.write(new byte[] { (byte) 0xf0 }, 1);
			}
		}).start();
		// the buffer is empty for 300 ms: no byte is made up meanwhile
		assertEquals(0xf0, source.getInputStream().read());
	}
}
