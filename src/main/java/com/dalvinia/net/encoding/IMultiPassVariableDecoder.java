package com.dalvinia.net.encoding;

import com.dalvinia.util.ByteArrayBuffer;

/**
 * A decoder that can take its input in several parts; the output is written to a buffer
 * and finished by a completeCapture call.
 */
public interface IMultiPassVariableDecoder extends IVariableDecoder {

	void capturePart(byte[] content, int offset, int length, ByteArrayBuffer buffer);

	void capturePart(byte b, ByteArrayBuffer buffer);

	/** Write out whatever the decoder still holds back. */
	void completeCapture(ByteArrayBuffer buffer);

	void capturePart(CharSequence content, StringBuilder buffer);

	void capturePart(int codepoint, StringBuilder buffer);

	/** Write out whatever the decoder still holds back. */
	void completeCapture(StringBuilder buffer);
}
