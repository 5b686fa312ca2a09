package com.dalvinia.net.encoding;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.CharsetAwareTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The direction is fixed per instance. Only the ENCODE and DECODE singletons exist, and each is
 * the other's inverse.
 */
public abstract class JavascriptEncodingTransform implements Transform, InvertableTransform, Serializable
{
	JavascriptEncodingTransform(boolean should_encode)
	{
		_should_encode = should_encode;
	}

	@Override
	public Transform invert()
	{
		if (_should_encode)
			return DECODE;
		return ENCODE;
	}

	@Override
	public ByteBuffer transform(ByteBuffer[] source)
	{
		if (_should_encode)
			return encode(source);
		return decode(source);
	}

	@Override
	public ByteBuffer transform(ByteBuffer source)
	{
		if (_should_encode)
			return encode(new ByteBuffer[] { source });
		return decode(source);
	}

	@Override
	public String getName()
	{
		if (_should_encode)
			return TextFactory.getText("X_Encoder", new Object[] { TextFactory.getText("Javascript") });

		return TextFactory.getText("X_Decoder", new Object[] { TextFactory.getText("Javascript") });
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		// Equality is by class alone, because each subclass stands for exactly one direction.
		if (getClass().equals(obj.getClass()))
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() + 51;
	}

	public static ByteBuffer decode(ByteBuffer[] source)
	{
		return JavascriptDecoder.transform(source);
	}

	public static ByteBuffer decode(ByteBuffer source)
	{
		return JavascriptDecoder.transform(source);
	}

	public static ByteBuffer encode(ByteBuffer[] source)
	{
		ByteArrayBuffer result = new ByteArrayBuffer();

		for (ByteBuffer b : source)
			encodeTo(b, result);

		// The view is limited to getDataLength, since the backing array can be longer than the
		// data written.
		return ByteBuffer.wrap(result.peekByteArray(), 0, result.getDataLength());
	}

	/**
	 * Escapes only backslash, double quote and five control bytes. Other bytes, including single
	 * quote and non-ASCII, are copied as they are. Every escape produced here is decoded by
	 * JavascriptDecoder back to the same byte. Drains source.
	 */
	public static void encodeTo(ByteBuffer source, ByteArrayBuffer destination)
	{
		while (source.hasRemaining())
		{
			byte b;
			switch (b = source.get())
			{
			case '\\':
				destination.addByte((byte) '\\');
				destination.addByte((byte) '\\');
				break;
			case '\"':
				destination.addByte((byte) '\\');
				destination.addByte((byte) '\"');
				break;
			case 0x08:
				destination.addByte((byte) '\\');
				destination.addByte((byte) 'b');
				break;
			case 0x0C:
				destination.addByte((byte) '\\');
				destination.addByte((byte) 'f');
				break;
			case '\n':
				destination.addByte((byte) '\\');
				destination.addByte((byte) 'n');
				break;
			case '\r':
				destination.addByte((byte) '\\');
				destination.addByte((byte) 'r');
				break;
			case '\t':
				destination.addByte((byte) '\\');
				destination.addByte((byte) 't');
				break;
			default:
				destination.addByte(b);
			}
		}
	}

	// Use class embedding to keep to the thread-safe single-instance pattern
	private static class Encode extends JavascriptEncodingTransform implements WriteStreamableTransform
	{
		/**
		 * The serial version ID for this class. Any time the fields change in
		 * this type, this number must change. See the description in
		 * {@link java.io.Serializable} for policy details.
		 */
		private static final long serialVersionUID = 4461169008106768418L;

		Encode()
		{
			super(true);
		}

		/**
		 * One extra byte for each escaped byte. This case list must match encodeTo: "a\"b" is 3
		 * bytes in, 4 out. Drains the buffer.
		 */
		@Override
		public int measureTransformedSize(ByteBuffer buffer)
		{
			int result = buffer.remaining();
			while (buffer.hasRemaining())
			{
				switch (buffer.get())
				{
				case '\\':
				case '\"':
				case 0x08:
				case 0x0C:
				case '\n':
				case '\r':
				case '\t':
					++result;
				}
			}
			return result;
		}
	}

	private static class Decode extends JavascriptEncodingTransform implements CharsetAwareTransform
	{
		private static final long serialVersionUID = 1274786078886962557L;

		Decode()
		{
			super(false);
		}

		/**
		 * Numeric escapes are decoded to UTF-8 bytes, so the output is declared in that charset.
		 */
		@Override
		public String getOutputCharsetEncoding()
		{
			return JavascriptDecoder.getBinaryTargetCharset().name();
		}
	}

	public static final JavascriptEncodingTransform ENCODE = new Encode();

	public static final JavascriptEncodingTransform DECODE = new Decode();

	/**
	 * The direction in which this transform should operate. If <b>true</b>,
	 * this object will encode its input data. If <b>false</b>, input data will
	 * be decoded. The {@link #_should_encode} value is consulted at runtime by
	 * {@link #transform(java.nio.ByteBuffer)} and
	 * {@link #transform(java.nio.ByteBuffer[])}.
	 *
	 * @serial true if this transform encodes its inputs; otherwise this
	 * transform decodes its inputs.
	 */
	private final boolean _should_encode;

	private static final long serialVersionUID = -7183575360879793737L;
}
