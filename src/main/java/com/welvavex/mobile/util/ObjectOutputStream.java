package com.welvavex.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects of the app's binary format. An object is its type byte, the length of the rest
 * (int), the field count (byte), a bitmap of the fields present, then the values of the present
 * fields. Bytes written outside startObject/endObject go out as they are.
 */
public class ObjectOutputStream extends OutputStream {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream body;
	private byte type;
	private int fieldCount;
	private byte[] present = new byte[32];

	public void startObject(byte type) {
		this.type = type;
		body = new ByteArrayOutputStream();
		fieldCount = 0;
		present = new byte[32];
	}

	public void addField() {
		addField(true);
	}

	public void addField(boolean isPresent) {
		if (isPresent) {
			present[fieldCount / 8] |= 1 << (fieldCount % 8);
		}
		fieldCount++;
	}

	public void endObject() {
		int bitmapLength = (fieldCount + 7) / 8;
		int length = 1 + bitmapLength + body.size();
		out.write(type);
		out.write(length >>> 24);
		out.write(length >>> 16);
		out.write(length >>> 8);
		out.write(length);
		out.write(fieldCount);
		out.write(present, 0, bitmapLength);
		out.write(body.toByteArray(), 0, body.size());
		body = null;
	}

	@Override
	public void write(int b) throws IOException {
		if (body != null) {
			body.write(b);
		} else {
			out.write(b);
		}
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
