/*
 * Passes content through without decoding. capture returns a copy of the range, toDecodedForm
 * returns its input, and each capturePart appends to the buffer as given. Both completeCapture
 * methods do nothing.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.CharBuffer;

public class NullDecoder implements IMultiPassVariableDecoder,Serializable {
	protected NullDecoder(){}

	public byte[] capture(byte[] content, int offset, int length) {
		return ByteArrayUtils.copy(content, offset, length);
	}
	public CharSequence toDecodedForm(CharBuffer content) {
		return content;
	}
	public void capturePart(byte[] content, int offset, int length,
			ByteArrayBuffer buffer) {
		buffer.addBytes(content, offset, length);
	}
	@Override
	public void capturePart(byte content, ByteArrayBuffer buffer) {
		buffer.addByte(content);
	}
	@Override
	public void completeCapture(ByteArrayBuffer buffer) {}

	@Override
	public void capturePart(CharSequence content, StringBuilder buffer) {
		buffer.append(content);
	}
	/**
	 * A code point above 0xFFFF is appended as two chars.
	 */
	@Override
	public void capturePart(int codepoint, StringBuilder buffer) {
		buffer.appendCodePoint(codepoint);
	}
	@Override
	public void completeCapture(StringBuilder buffer) {}
	@Override
	public boolean equals(Object obj) {
		// Only exact NullDecoder instances are equal, so subclass instances never match, and the
		// fixed hash stays consistent with this.
		return obj != null && obj.getClass() == NullDecoder.class;
	}
	@Override
	public int hashCode() {
		return 695768845;
	}
	private static final long serialVersionUID = 1920384800493442829L;		
}
