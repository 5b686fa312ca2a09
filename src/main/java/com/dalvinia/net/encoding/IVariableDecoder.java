package com.dalvinia.net.encoding;

import java.nio.CharBuffer;

/**
 * Decodes the encoded form of a variable value (e.g. URL or entity encoded) into its plain form.
 */
public interface IVariableDecoder {

	/** The decoder that copies its input unchanged. */
	IMultiPassVariableDecoder NULL_DECODER = new NullDecoder();

	/**
	 * @return the decoded form of the given bytes, in a new array.
	 */
	byte[] capture(byte[] content, int offset, int length);

	/**
	 * @return the decoded form of the remaining characters of the buffer.
	 */
	CharSequence toDecodedForm(CharBuffer content);
}
