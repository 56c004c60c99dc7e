/*
 * Runs one capacity-8 byte ring buffer through a fixed sequence in which a write wraps past the
 * end. It then checks that peek, skip and read return the bytes in the order they were written,
 * and that counts are all-or-nothing.
 */
package com.lorveria.vhttpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleBufferTest {

	@Test
	public void wrapAroundWriteReadPeekAndSkip() {
		CircleBuffer b = new CircleBuffer(8);
		byte[] src = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		// The write puts bytes 1 to 5 in slots 0 to 4.
		assertEquals(5, b.write(src, 0, 5));
		byte[] dst = new byte[8];
		// After this read the buffer holds 4 and 5, and the next write begins at slot 5.
		assertEquals(3, b.read(dst, 0, 3));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(dst, 3));

		// 5 bytes from position 5 of 8: 3 at the end, 2 wrapped to the start
		assertEquals(5, b.write(src, 5, 5));
		// 2 bytes were left and 5 were added, so 7 are held and there is room for 1.
		assertEquals(7, b.length());
		// Two bytes are asked for but only 1 fits, so nothing is written and 0 comes back rather
		// than a partial count.
		assertEquals(0, b.write(src, 0, 2));

		// A peek copies the bytes out but leaves them in the buffer, so the length stays 7.
		assertEquals(7, b.peek(dst, 0, 7));
		assertArrayEquals(new byte[] { 4, 5, 6, 7, 8, 9, 10 }, Arrays.copyOf(dst, 7));
		assertEquals(7, b.length());

		assertEquals(3, b.skip(3));
		// Only 4 bytes are held, so a read of 5 returns 0 and consumes nothing.
		assertEquals(0, b.read(dst, 0, 5));
		assertEquals(4, b.read(dst, 1, 4));
		assertArrayEquals(new byte[] { 7, 8, 9, 10 }, Arrays.copyOfRange(dst, 1, 5));
		assertEquals(0, b.length());
		// When the buffer is empty, all 8 slots count as room again.
		assertEquals(8, b.avaiableRoom());
	}
}
