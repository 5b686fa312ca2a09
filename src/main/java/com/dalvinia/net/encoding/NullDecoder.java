package com.dalvinia.net.encoding;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.CharBuffer;

/**
 * Copies an input stream exactly (i.e. does no encoding or decoding).
 * 
 */
@SuppressWarnings("serial")
public class NullDecoder implements IMultiPassVariableDecoder, Serializable
{
	/**
	 * Creates a new instance.
	 */
	protected NullDecoder()
	{//  Prevents external instantiation
	}

	@Override
	public byte[] capture(byte[] content, int offset, int length)
	{
		return ByteArrayUtils.copy(content, offset, length);
	}

	@Override
	public CharSequence toDecodedForm(CharBuffer content)
	{
		// The buffer itself is returned, so its position and limit remain shared with the caller.
		return content;
	}

	@Override
	public void capturePart(byte[] content, int offset, int length, ByteArrayBuffer buffer)
	{
		buffer.addBytes(content, offset, length);
	}

	@Override
	public void capturePart(byte b, ByteArrayBuffer buffer)
	{
		buffer.addByte(b);
	}

	@Override
	public void completeCapture(ByteArrayBuffer buffer)
	{
		// Nothing is held back between parts, so there is nothing to flush.
		return;
	}

	@Override
	public void capturePart(CharSequence content, StringBuilder buffer)
	{
		buffer.append(content);
	}

	@Override
	public void capturePart(int codepoint, StringBuilder buffer)
	{
		// Values above 0xFFFF would be appended as a surrogate pair.
		buffer.appendCodePoint(codepoint);
	}

	@Override
	public void completeCapture(StringBuilder buffer)
	{
		return;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The exact class is required, so subclass instances are never equal to a plain
		// NullDecoder.
		if ((obj == null) || (obj.getClass() != NullDecoder.class))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// A constant is consistent with equals, since all plain instances are equal.
		return 695768845;
	}

	// Regardless of underlying charset, all formal Serializable objects should
	// have a declared serialVersionUID. Run the 'serialver' command to generate
	// its value.

	/**
	 * The serial version ID for this class. Any time the fields change in this
	 * type, this number must change. See the description in
	 * {@link java.io.Serializable} for policy details.
	 */
	private static final long serialVersionUID = 1920384800493442829L;
}
