package com.rds.util;

import java.nio.ByteBuffer;

/**
 * Bytes of one frame, written and read as big-endian ints; the frame codec (CompressUtil) and the
 * zipper pass these between them.
 */
public class BytesBuffer {
	private final ByteBuffer _buffer;
	private final boolean _writing;

	/**
	 * Wraps received bytes for reading from the start.
	 */
	public BytesBuffer(byte[] data) {
		_buffer = ByteBuffer.wrap(data);
		_writing = false;
	}

	/**
	 * An empty buffer of a fixed capacity, for writing.
	 */
	public BytesBuffer(int capacity) {
		_buffer = ByteBuffer.allocate(capacity);
		_writing = true;
	}

	public void putInt(int value) {
		_buffer.putInt(value);
	}

	public int getInt() {
		return _buffer.getInt();
	}

	/**
	 * The bytes written so far, or all wrapped bytes.
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[_writing ? _buffer.position() : _buffer.limit()];
		System.arraycopy(_buffer.array(), 0, bytes, 0, bytes.length);
		return bytes;
	}
}
