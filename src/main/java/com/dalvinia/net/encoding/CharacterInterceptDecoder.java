package com.dalvinia.net.encoding;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.CharBuffer;

/**
 * Passes its input on to a sub-decoder, except for the characters that a subclass chooses to
 * intercept; those are handed to the subclass instead.
 */
@SuppressWarnings("serial")
public abstract class CharacterInterceptDecoder implements IMultiPassVariableDecoder, Serializable {

	protected CharacterInterceptDecoder(IMultiPassVariableDecoder sub_decoder) {
		if (sub_decoder == null)
			throw new NullPointerException("sub_decoder");
		_sub_decoder = sub_decoder;
	}

	/** @return true when the character must not reach the sub-decoder. */
	protected abstract boolean shouldInterceptCharacter(int codepoint);

	/** Handle an intercepted byte. */
	protected abstract void captureInterceptedByte(byte b, ByteArrayBuffer buffer);

	/** Handle an intercepted character. */
	protected abstract void captureInterceptedCharacter(int codepoint, StringBuilder buffer);

	public byte[] capture(byte[] content, int offset, int length) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(length);
		capturePart(content, offset, length, buffer);
		completeCapture(buffer);
		buffer.compact();
		return buffer.peekByteArray();
	}

	public CharSequence toDecodedForm(CharBuffer content) {
		StringBuilder buffer = new StringBuilder(content.remaining());
		capturePart(content, buffer);
		completeCapture(buffer);
		return buffer;
	}

	public void capturePart(byte[] content, int offset, int length, ByteArrayBuffer buffer) {
		int start = offset;
		final int end = offset + length;
		for (int i = offset; i < end; i++) {
			if (shouldInterceptCharacter(content[i] & 0xFF)) {
				_sub_decoder.capturePart(content, start, i - start, buffer);
				captureInterceptedByte(content[i], buffer);
				start = i + 1;
			}
		}
		_sub_decoder.capturePart(content, start, end - start, buffer);
	}

	public void capturePart(byte b, ByteArrayBuffer buffer) {
		if (shouldInterceptCharacter(b & 0xFF))
			captureInterceptedByte(b, buffer);
		else
			_sub_decoder.capturePart(b, buffer);
	}

	public void completeCapture(ByteArrayBuffer buffer) {
		_sub_decoder.completeCapture(buffer);
	}

	public void capturePart(CharSequence content, StringBuilder buffer) {
		int start = 0;
		final int end = content.length();
		int i = 0;
		while (i < end) {
			final int codepoint = Character.codePointAt(content, i);
			final int next = i + Character.charCount(codepoint);
			if (shouldInterceptCharacter(codepoint)) {
				_sub_decoder.capturePart(content.subSequence(start, i), buffer);
				captureInterceptedCharacter(codepoint, buffer);
				start = next;
			}
			i = next;
		}
		_sub_decoder.capturePart(content.subSequence(start, end), buffer);
	}

	public void capturePart(int codepoint, StringBuilder buffer) {
		if (shouldInterceptCharacter(codepoint))
			captureInterceptedCharacter(codepoint, buffer);
		else
			_sub_decoder.capturePart(codepoint, buffer);
	}

	public void completeCapture(StringBuilder buffer) {
		_sub_decoder.completeCapture(buffer);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass()
				&& _sub_decoder.equals(((CharacterInterceptDecoder) obj)._sub_decoder);
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode() ^ _sub_decoder.hashCode();
	}

	protected final IMultiPassVariableDecoder _sub_decoder;
}
