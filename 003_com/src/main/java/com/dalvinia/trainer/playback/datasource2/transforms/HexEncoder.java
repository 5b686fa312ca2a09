/*
 * Encodes bytes as hexadecimal text, two ASCII bytes per input byte, using uppercase or lowercase
 * letters depending on the constant. It can also pick the case that matches an already encoded
 * sample. Both transform overloads drain their input buffers and return a flipped buffer exactly
 * twice the input size, which measureTransformedSize reports in advance. Either case inverts to
 * the same HexDecoder instance.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

public enum HexEncoder implements AdaptableTransform, StreamableTransform
{
	UPPERCASE (0x41),
	LOWERCASE (0x61);

	private final int _hex_alpha_prefix;

	private HexEncoder(int firstLetter)
	{
		// Offset added to nibbles 10 to 15. For UPPERCASE, 0x41 - 10 gives 0x37, so nibble 12
		// becomes 0x43, the letter C.
		_hex_alpha_prefix = firstLetter - 10;
	}

	@Override
	public Transform invert()
	{
		return HexDecoder.INSTANCE;
	}

	@Override
	public ByteBuffer transform(ByteBuffer[] a_buffer)
	{
		ByteBuffer encoded = ByteBuffer.allocate (BufferUtils.measureRemainingSize (a_buffer) * 2);
		for (ByteBuffer source : a_buffer)
		{
			while (source.hasRemaining ())
			{
				byte get = source.get ();
				// The byte is sign-extended before the shift, but encodeNibble keeps only the low
				// four bits, so byte 0xFF still yields 0xF and then 0xF.
				encodeNibble (get >>> 4, encoded);
				encodeNibble (get, encoded);
			}
		}
		encoded.flip ();
		return encoded;
	}

	@Override
	public ByteBuffer transform(ByteBuffer buffer)
	{
		ByteBuffer encoded = ByteBuffer.allocate (buffer.remaining () * 2);
		while (buffer.hasRemaining ())
		{
			byte get = buffer.get ();
			encodeNibble (get >>> 4, encoded);
			encodeNibble (get, encoded);
		}
		encoded.flip ();
		return encoded;
	}

	@Override
	public int measureTransformedSize(ByteBuffer buffer)
	{
		return buffer.remaining () * 2;
	}

	private void encodeNibble(int a_byte, ByteBuffer a_dest)
	{
		int nibble = a_byte & 0xF;
		if (nibble < 10)
		{
			nibble += 0x30;
		}
		else
		{
			nibble += _hex_alpha_prefix;
		}
		a_dest.put ((byte) nibble);
	}

	@Override
	public String getName()
	{
		return TextFactory.getText ("HexEncoder." + name () + ".name");
	}

	@Override
	public InvertableTransform adaptToOutput(ByteBuffer a_encoded_bytes) throws TransformationException
	{
		// Subtracts one for each lowercase letter and adds one for each uppercase letter while
		// consuming the buffer. Digits are ignored, any other character throws with that
		// character, and a tie keeps this constant.
		int caseBalance = 0;
		while (a_encoded_bytes.hasRemaining ())
		{
			char c = (char) a_encoded_bytes.get ();
			if ('0' <= c && c <= '9')
			{
				// Not relevant
			}
			else if ('a' <= c && c <= 'z')
			{
				caseBalance -= 1;
			}
			else if ('A' <= c && c <= 'Z')
			{
				caseBalance += 1;
			}
			else
			{
				throw new TransformationException (String.valueOf (c));
			}
		}
		if (caseBalance > 0)
		{
			return UPPERCASE;
		}
		if (caseBalance < 0)
		{
			return LOWERCASE;
		}
		return this;
	}
}
