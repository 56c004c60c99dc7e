/*
 * Keeps bytes in a fixed-size ring array so one side can append and another can take from the
 * front, with every public method synchronized on the instance. Writes move _writePos and reads
 * move _readPos, each wrapping to 0 at the array end, while _length counts unconsumed bytes.
 * Writes, reads, peeks and skips are all-or-nothing and return 0 on refusal. ensureCapacity
 * reallocates and moves pending bytes to index 0.
 */
package com.lorveria.vhttpproxy;

import android.util.Log;

class CircleBuffer {

	/**
	 * Index of the next byte to consume; _length, not the positions, tells a full buffer from an
	 * empty one when both indices are equal.
	 */
	private int _readPos;
	private int _writePos;
	private int _capacity;
	private int _length;
	private byte[] _buffer;
	private static String TAG = "CircleBuffer";

	/**
	 * A capacity of zero or less logs and ends the whole process rather than throwing.
	 */
	public CircleBuffer(int capacity) {
		if (capacity <= 0) {
			Log.e(TAG, String.format("The capacity(%d) must > 0", capacity));
			System.exit(-1);
		}

		_buffer = new byte[capacity];
		_capacity = capacity;
		clear();
	}

	public synchronized int write(byte[] source) {
		return write(source, 0, source.length);
	}

	public synchronized int write(byte[] source, int length) {
		return write(source, 0, length);
	}

	/**
	 * Copies all length bytes or none, returning 0 if the source range overruns the array or room
	 * is short. Example with capacity 8, _writePos 6 and length 4: 2 bytes fill slots 6..7, the
	 * other 2 go to 0..1, and _writePos ends at 2.
	 */
	public synchronized int write(byte[] source, int sourceOffset, int length) {
		if (sourceOffset + length > source.length) {
			Log.e(TAG, "write, length exceed buffer boundary");
			return 0;
		}

		if (!canWrite(length)) {
			Log.w(TAG, String
					.format("CircleBuffer Buffer will overflow, deny write aLen=%d available=%d",
							length, avaiableRoom()));
			return 0;
		}

		// A write ending exactly at the array end takes the else path, where the second copy is
		// empty and _writePos wraps to 0.
		if (_writePos + length < _capacity) {
			System.arraycopy(source, sourceOffset, _buffer, _writePos, length);
			_writePos += length;
		} else {
			int aLen = _capacity - _writePos;
			System.arraycopy(source, sourceOffset, _buffer, _writePos, aLen);
			_writePos = 0;
			aLen = length - aLen;
			System.arraycopy(source, sourceOffset + length - aLen, _buffer,
					_writePos, aLen);
			_writePos += aLen;
		}

		_length += length;
		return length;
	}

	public synchronized int read(byte[] target) {
		return read(target, 0, target.length);
	}

	public synchronized int read(byte[] target, int length) {
		return read(target, 0, length);
	}

	public synchronized int read(byte[] target, int targetOffset, int length) {
		if (targetOffset + length > target.length) {
			Log.e(TAG, "read, target buffer is too small");
			return 0;
		}

		if (!canRead(length)) {
			Log.e(TAG, "CircleBuffer Buffer is insufficent, deny read");
			return 0;
		}

		if (_readPos + length < _capacity) {
			System.arraycopy(_buffer, _readPos, target, targetOffset, length);
			_readPos += length;
		} else {
			int aLen = _capacity - _readPos;
			System.arraycopy(_buffer, _readPos, target, targetOffset, aLen);

			_readPos = 0;
			aLen = length - aLen;
			System.arraycopy(_buffer, _readPos, target, targetOffset
					+ (length - aLen), aLen);
			_readPos += aLen;
		}

		_length -= length;

		// Resetting both positions once drained lets the next write start at index 0.
		if (length() == 0) {
			clear();
		}

		return length;
	}

	/**
	 * Same copy as read, but _readPos and _length stay unchanged, so a later read returns the same
	 * bytes.
	 */
	public synchronized int peek(byte[] target, int targetOffset, int length) {
		if (targetOffset + length > target.length) {
			Log.e(TAG, "read, target buffer is too small");
			return 0;
		}

		if (!canRead(length)) {
			Log.e(TAG, "CircleBuffer Buffer is insufficent, deny peek");
			return 0;
		}

		if (_readPos + length < _capacity) {
			System.arraycopy(_buffer, _readPos, target, targetOffset, length);
		} else {
			int aLen = _capacity - _readPos;
			System.arraycopy(_buffer, _readPos, target, targetOffset, aLen);
			aLen = length - aLen;
			System.arraycopy(_buffer, 0, target, targetOffset
					+ (length - aLen), aLen);
		}

		return length;
	}

	/**
	 * Discards bytes by moving _readPos with the same wrap rule as read, without copying.
	 */
	public synchronized int skip(int length) {
		if (!canRead(length)) {
			Log.e(TAG, "CircleBuffer Buffer is insufficent, deny skip");
			return 0;
		}

		if (_readPos + length < _capacity) {
			_readPos += length;
		} else {
			int aLen = _capacity - _readPos;
			_readPos = 0;
			aLen = length - aLen;
			_readPos += aLen;
		}

		_length -= length;

		if (length() == 0) {
			clear();
		}

		return length;
	}

	public synchronized boolean canWrite(int length) {
		return avaiableRoom() >= length;
	}

	public synchronized boolean canRead(int length) {
		return length() >= length;
	}

	/**
	 * Exits the process if pending bytes exceed the new size. Example: capacity 8, _readPos 6, 4
	 * bytes pending at 6, 7, 0 and 1, grown to 16. len1 is 2, so the else path copies slots 6..7
	 * to 0..1, then 0..1 to 2..3, leaving _readPos 0 and _writePos 4.
	 */
	public synchronized void ensureCapacity(int capacity) {
		if (capacity < capacity()) {
			Log.i(TAG, String.format("Shrink buffer from %d to %d", capacity(),
					capacity));
		} else {
			Log.i(TAG, String.format("Expand buffer from %d to %d", capacity(),
					capacity));
		}

		if (capacity < length()) {
			Log.e(TAG, String
					.format("Shrink buffer, but unconsumed bytes %d is large than capacity %d",
							length(), capacity));
			System.exit(-1);
		}

		// bytes of unconsumed data lying between _readPos and the end of the old buffer
		int len1 = Math.min(length(), _capacity - _readPos);
		if (length() == 0 || capacity() <= capacity
				&& length() < _capacity - _readPos) {
			// unconsumed data is contiguous, copy it in one piece
			byte[] oldBuf = _buffer;

			_buffer = new byte[capacity];
			System.arraycopy(oldBuf, _readPos, _buffer, 0, length());
		} else {
			// copy the tail part first, then the part wrapped to the start
			byte[] oldBuf = _buffer;

			_buffer = new byte[capacity];

			System.arraycopy(oldBuf, _readPos, _buffer, 0, len1);
			System.arraycopy(oldBuf, 0, _buffer, len1, length() - len1);
		}

		_writePos = length();
		_readPos = 0;
		_capacity = capacity;
	}

	public synchronized int capacity() {
		return _capacity;
	}

	public synchronized int length() {
		return _length;
	}

	public synchronized int avaiableRoom() {
		return capacity() - length();
	}

	public synchronized boolean isFull() {
		return length() == capacity();
	}

	public synchronized boolean isEmpty() {
		return length() == 0;
	}

	public synchronized void clear() {
		_readPos = 0;
		_writePos = 0;
		_length = 0;
	}
}
