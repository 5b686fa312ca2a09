/*
 * HTML-escapes or unescapes byte buffers as a reversible transform. Two singletons, built by the
 * private nested subclasses, differ only in the flag that steers transform and getName, and invert
 * swaps between them. Encoding runs the static encodeTo over each input buffer into one growing
 * output. Decoding passes the buffers to EntityDecoder. The encoding singleton can also predict
 * its output size before streaming.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class EntityEncodingTransform
implements Transform, InvertableTransform, Serializable
{
	private static final long serialVersionUID = -4715652558468082145L;

	public static final EntityEncodingTransform HTML_ENCODE = new Encode();
	public static final EntityEncodingTransform HTML_DECODE = new Decode();

	private final boolean _should_encode;

	/**
	 * Private, so only nested classes such as Encode and Decode can extend this class.
	 */
	private EntityEncodingTransform(boolean should_encode)
	{
		_should_encode = should_encode;
	}

	@Override
	public Transform invert()
	{
		return _should_encode ? HTML_DECODE : HTML_ENCODE;
	}

	@Override
	public ByteBuffer transform(ByteBuffer[] raw_input) throws TransformationException
	{
		// Several buffers are treated as one stream: their encoded forms are joined in order, so
		// {"a<", "b"} yields "a&lt;b".
		return _should_encode
				? encode(raw_input)
				: decode(raw_input);
	}

	@Override
	public ByteBuffer transform(ByteBuffer raw_input) throws TransformationException
	{
		return _should_encode
				? encode(new ByteBuffer[] { raw_input })
				: decode(raw_input);
	}

	@Override
	public String getName()
	{
		return (_should_encode)
				? TextFactory.getText("X_Encoder", new Object[] { TextFactory.getText("Entity") })
				: TextFactory.getText("X_Decoder", new Object[] { TextFactory.getText("Entity") });
	}

	public static ByteBuffer decode(ByteBuffer[] encoded_data)
	{
		return EntityDecoder.transform(encoded_data);
	}

	public static ByteBuffer decode(ByteBuffer encoded_data)
	{
		return EntityDecoder.transform(new ByteBuffer[] { encoded_data });
	}

	public static ByteBuffer encode(ByteBuffer[] raw_data)
	{
		final ByteArrayBuffer output = new ByteArrayBuffer();

		for (ByteBuffer data: raw_data)
		{
			encodeTo(data, output);
		}

		// The result's limit is the data length, so only bytes written by encodeTo are visible,
		// not spare capacity.
		return ByteBuffer.wrap(output.peekByteArray(), 0, output.getDataLength());
	}

	/**
	 * Reads raw_input from its position to its limit, leaving it fully consumed, and appends to
	 * output; only the four special bytes are expanded.
	 */
	public static void encodeTo(ByteBuffer raw_input, ByteArrayBuffer output)
	{
		while (raw_input.hasRemaining())
		{
			switch (raw_input.get())
			{
				case '&':
					output.addBytes(new byte[] {'&', 'a', 'm', 'p', ';'});
					break;
				case '<':
					output.addBytes(new byte[] {'&', 'l', 't', ';'});
					break;
				case '>':
					output.addBytes(new byte[] {'&', 'g', 't', ';'});
					break;
				case '"':
					output.addBytes(new byte[] {'&', 'q', 'u', 'o', 't', ';'});
					break;
				default:
					// The switch already consumed the byte, so it is read back by absolute index
					// at position minus one.
					output.addByte(raw_input.get(raw_input.position() - 1));
					break;
			}
		}
	}

	private static class Encode
	extends EntityEncodingTransform
	implements WriteStreamableTransform
	{
		private static final long serialVersionUID = -1735107074544296284L;

		private Encode() { super(true); }

		/**
		 * Each replaced byte adds its entity length minus one: "&lt;" adds 3, "&amp;" adds 4 and
		 * "&quot;" adds 5. For example, "a<&" (3 bytes) measures 3+3+4 = 10, which matches
		 * "a&lt;&amp;". Consumes raw_data, and its cases must stay in step with encodeTo.
		 */
		@Override
		public int measureTransformedSize(ByteBuffer raw_data)
		{
			// Each byte yields at least one output byte, so counting starts at the input length
			// and the cases add only the extra bytes.
			int size = raw_data.remaining();
			while (raw_data.hasRemaining())
			{
				switch (raw_data.get())
				{
					case '<':
						size += 3;
						break;
					case '>':
						size += 3;
						break;
					case '&':
						size += 4;
						break;
					case '"':
						size += 5;
						break;
					default:
						break;
				}
			}
			return size;
		}
	}

	private static class Decode
	extends EntityEncodingTransform
	{
		private static final long serialVersionUID = 1472151442897786744L;

		private Decode() { super(false); }
	}
}
