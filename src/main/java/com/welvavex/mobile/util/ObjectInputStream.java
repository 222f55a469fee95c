package com.welvavex.mobile.util;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what ObjectOutputStream writes. The reader of an object consumes its type byte, calls
 * startReadingObject, asks nextFieldPresent before each field and ends with doneReadingObject,
 * which skips the fields it did not read.
 */
public class ObjectInputStream extends DataInputStream {

	private final Position position;
	private long objectEnd;
	private int fieldCount;
	private int fieldIndex;
	private byte[] present;

	public ObjectInputStream(InputStream in) {
		this(new Position(in));
	}

	private ObjectInputStream(Position position) {
		super(position);
		this.position = position;
	}

	/** The next byte, left in the stream; -1 at the end. */
	public int peek() throws IOException {
		return position.peek();
	}

	public void startReadingObject() throws IOException {
		int length = readInt();
		objectEnd = position.count + length;
		fieldCount = readUnsignedByte();
		present = new byte[(fieldCount + 7) / 8];
		readFully(present);
		fieldIndex = 0;
	}

	/** False as well for fields beyond those the writer knew. */
	public boolean nextFieldPresent() {
		int i = fieldIndex++;
		return i < fieldCount && (present[i / 8] & (1 << (i % 8))) != 0;
	}

	public void doneReadingObject() throws IOException {
		skipBytes((int) (objectEnd - position.count));
	}

	/** Skips a whole object, type byte included. */
	public void skipObject() throws IOException {
		read();
		skipBytes(readInt());
	}

	/** Counts the bytes read and keeps one byte looked ahead. */
	private static class Position extends FilterInputStream {
		long count;
		private int next = -2;

		Position(InputStream in) {
			super(in);
		}

		int peek() throws IOException {
			if (next == -2) {
				next = in.read();
			}
			return next;
		}

		@Override
		public int read() throws IOException {
			int b = next != -2 ? next : in.read();
			next = -2;
			if (b >= 0) {
				count++;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (next != -2) {
				int first = read();
				if (first < 0) {
					return -1;
				}
				b[off] = (byte) first;
				return 1;
			}
			int n = in.read(b, off, len);
			if (n > 0) {
				count += n;
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n && read() >= 0) {
				skipped++;
			}
			return skipped;
		}

		@Override
		public int available() throws IOException {
			return (next >= 0 ? 1 : 0) + in.available();
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
