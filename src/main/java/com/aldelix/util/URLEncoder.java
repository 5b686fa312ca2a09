package com.aldelix.util;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.Utils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Percent-encodes every byte or char whose value is not set in dontNeedEncoding. A space that is
 * unreserved is written as '+' unless _dont_encode_spaces is set. Instances are never changed
 * after construction; the modifiers return copies, or this when nothing differs.
 */
public final class URLEncoder implements Serializable, 
									IMultiPassVariableDecoder,
									InvertableTransform,
									AdaptableTransform,
									ArbitraryDataTransform,
									WriteStreamableTransform
							
{
	/**
	 * Build a new encoder.
	 * 
	 * <p>
	 * The characters passed in will be excluded from encoding; all others
	 * are percent encoded.
	 * </p>
	 * 
	 * @param unreserved The characters that are left as they are
	 */

	public URLEncoder(CharSequence unreserved)
	{
		// Sized for byte values; chars above 255 can still be set.
		dontNeedEncoding = new BitSet(256);
		disableEncodingInternal(unreserved);
		_property_override_name = null;
		_lower_case = false;
		_dont_encode_spaces = false;
	}
	private void disableEncodingInternal(CharSequence unreserved)
	{
		for (int i = unreserved.length() - 1; i >= 0; --i)
			dontNeedEncoding.set(unreserved.charAt(i));
	}
	
	/**
	 * Build a new encoder, using a generic unreserved character list.
	 * 
	 * @see #URLEncoder(CharSequence)
	 */
	public URLEncoder()
	{
		// Space is listed as unreserved so it becomes '+'.
		this("-._~ ");
		dontNeedEncoding.set('a', 'z' + 1);
		dontNeedEncoding.set('A', 'Z' + 1);
		dontNeedEncoding.set('0', '9' + 1);
	}

	private URLEncoder(URLEncoder encoder, String prop_name)
	{
		dontNeedEncoding = (BitSet) encoder.dontNeedEncoding.clone();
		_property_override_name = prop_name;
		_lower_case = encoder._lower_case;
		_dont_encode_spaces = encoder._dont_encode_spaces;
	}

	private URLEncoder(BitSet unencoded, boolean lowercase,
											boolean dont_encode_spaces)
	{
		dontNeedEncoding = unencoded;
		_lower_case = lowercase;
		_property_override_name = null;
		_dont_encode_spaces = dont_encode_spaces;
	}

	public static String encode(String s)
	{
		// The string is encoded as UTF-8 bytes, matching the char paths of this class.
		return new String(FORM_URL_ENCODER.toEncodedForm(s.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Take the given array and convert it into a URL encoded form if it is
	 * not already so good.
	 * 
	 * @param bytes The bytes to interpret
	 * @return The array, but URL encoded
	 */
	@Deprecated
	public static byte[] encode(byte[] bytes)
	{
		return FORM_URL_ENCODER.capture(bytes, 0, bytes.length);
	}

	@Override
	public ByteBuffer transform(ByteBuffer[] source)
	{
		final int srcstart = BufferUtils.indexOfFirstOccupiedBuffer(source);

		// No occupied buffer: the result is an empty buffer.
		if (srcstart < 0)
			return ByteBuffer.wrap(ByteArrayUtils.EMPTY_DATA);

		final int srcend = BufferUtils.indexOfLastOccupiedBuffer(source);
		assert srcend >= srcstart;

		if (srcend == srcstart)
			return transform(source[srcstart]);

		ByteArrayBuffer output = new ByteArrayBuffer();

		// Starts one before srcstart because the loop pre-increments. Empty buffers between the
		// first and last occupied ones add nothing.
		int face = srcstart - 1;

		do capturePart(source[++face], output);
		while (face != srcend);

		return ByteBuffer.wrap(output.peekByteArray(), 0, output.getDataLength());
	}

	@Override
	public ByteBuffer transform(ByteBuffer source)
	{
		final int size = calculateEncodedSize(source);

		// Unchanged input is returned as the same buffer, with its position untouched.
		if (size < 0)
			return source;

		ByteArrayBuffer output = new ByteArrayBuffer(size);

		while (source.hasRemaining())
			capturePart(source.get(), output);

		return ByteBuffer.wrap(output.peekByteArray(), 0, output.getDataLength());
	}

	@Override
	public int measureTransformedSize(ByteBuffer buffer)
	{
		int size = calculateEncodedSize(buffer);

		if (size < 0)
			size = buffer.remaining();

		return size;
	}

	private static boolean isValidNibble(byte b)
	{
		char c = (char) b;

		if (c >= '0' && c <= '9'
		 || c >= 'a' && c <= 'f'
		 || c >= 'A' && c <= 'F')
			return true;

		return false;
	}

	/*
	 * Rewrite the data in an encoded form.
	 * 
	 * Existing valid escape sequences are kept as they are.  When nothing
	 * needs rewriting, the source is returned unchanged.
	 */
	public ByteBuffer sanitize(ByteBuffer source)
	{
		final int starting_position = source.position();

		ByteArrayBuffer result = null;

		while (source.hasRemaining())
		{
			byte b = source.get();

			switch (b)
			{
			// Spaces always go through capturePart, which writes '+' or an escape.
			case ' ':
				break;
			case '%':
				if (source.remaining() >= 2)
				{
					// A valid %XX escape is kept as it is. An invalid one breaks out so the '%'
					// itself is encoded, and the bytes after it are read again as ordinary input.
					int restore_position = source.position();

					if (!isValidNibble(source.get())
						|| !isValidNibble(source.get()))
					{
						source.position(restore_position); // intentional
						break;
					}
					if (result != null)
					{
						// .. we do not have to do much now .. 
						source.position(restore_position - 1);
						result.readBytes(source, 3);
					}
					continue;
				}
				break;
			case '+':
				// An existing '+' already stands for a space under the form rules, so it is kept,
				// not escaped.
				if (!_dont_encode_spaces && dontNeedEncoding.get(' '))
				{
					if (result != null)
						result.addByte(SPACE_REPLACEMENT_RAW);
					continue;
				}
				// intentional drop through
			default:
				// Before the first rewrite, unreserved bytes are skipped and copied later as part
				// of the prefix. After it, every byte must pass through capturePart.
				if (result == null && dontNeedEncoding.get(b & 0xff))
					continue;
			}
			// First byte that needs rewriting: allocate the output and copy the untouched prefix.
			// That prefix runs from starting_position up to, but not including, b, which has
			// already been read, hence the -1.
			if (result == null)
			{
				int restore_position = source.position();
				source.position(starting_position);
				/*
				 * We make the estimate of the remaining details, plus 2 to
				 * account for all the pessimisms, then copy the untouched
				 * prefix across.
				 */
				result = new ByteArrayBuffer(source.remaining() + 2);
				result.readBytes(source, (restore_position - 1) - starting_position);
				source.position(restore_position);
			}
			capturePart(b, result);
		}

		if (result == null)
		{
			// Nothing needed rewriting: rewind so the caller gets the source back unconsumed.
			source.position(starting_position);
			return source;
		}

		return ByteBuffer.wrap(result.peekByteArray(), 0, result.getDataLength());
	}

	/*
	 * Effectively behaves as if all the input buffers were contatenated.
	 */
	public ByteBuffer sanitize(ByteBuffer[] source)
	{
		return sanitize(ByteBufferUtils.toByteBuffer(source));
	}

	@Override
	public ReadStreamableTransform invert()
	{
		return URLDecoder.INSTANCE;
	}

	/**
	 * Scans sample output and records which byte values appeared escaped and which appeared
	 * literally. It also counts lower-case against upper-case hex digits.
	 */
	private static class EncodedByteReader
	{
		EncodedByteReader()
		{
		}

		public void readAll(ByteBuffer buffer) throws TransformationException
		{
			while (buffer.hasRemaining())
				readNext(buffer);
		}

		public int readNext(ByteBuffer buffer) throws TransformationException
		{
			byte b = buffer.get();

			switch (b)
			{
			case '%':
				int result = readEncodedByte(buffer);
				_encoded_chars.set(result);
				return result; 
			// '+' is recorded as a literal space.
			case '+':
				b = (byte) ' ';
				// intentional drop through
			default:
				result = b & 0xff;
				_unencoded_chars.set(result);
				return result; 
			}
		}

		public int readEncodedByte(ByteBuffer buffer) throws TransformationException
		{
			try
			{
				return (digitToNibble(buffer.get()) << 4)
						| digitToNibble(buffer.get());
			}
			catch (BufferUnderflowException bue)
			{
				TransformationException te = new TransformationException(
						"Insufficient characters in escaped sequence");
				te.initCause(bue);
				throw te;
			}
		}

		private int digitToNibble(byte b) throws TransformationException
		{
			char c = (char) b;

			if (c >= '0' && c <= '9')
				return c - DECIMAL_INCREMENT;

			if (c >= 'a' && c <= 'f')
			{
				++_lowercase_hex;
				return c - HEX_ALPHA_LOWER_CASE_INCREMENT;
			}

			if (c >= 'A' && c <= 'F')
			{
				++_uppercase_hex;
				return c - HEX_ALPHA_UPPER_CASE_INCREMENT;
			}

			throw new TransformationException(
							"Invalid hex digit for escape: " + c);
		}

		/**
		 * On a tie, the caller's current preference stands.
		 */
		public boolean getLowerCasePreference(boolean base)
		{
			if (_lowercase_hex == _uppercase_hex)
				return base;

			if (_lowercase_hex > _uppercase_hex)
				return true;

			return false;
		}

		private int _uppercase_hex = 0;

		private int _lowercase_hex = 0;

		/**
		 * The capacity is only a hint; BitSet grows to hold any byte value.
		 */
		final BitSet _encoded_chars = new BitSet(255);

		final BitSet _unencoded_chars = new BitSet(255);
	}

	@Override
	public URLEncoder adaptToOutput(ByteBuffer output)
			throws TransformationException
	{
		return adaptToOutput(output, false); 
	}

	public URLEncoder adaptToSanitizedOutput(ByteBuffer output)
			throws TransformationException
	{
		return adaptToOutput(output, true);
	}

	private URLEncoder adaptToOutput(ByteBuffer output,
								 boolean ignore_new_encodes)
			throws TransformationException
	{
		if (!output.hasRemaining())
			return this;

		EncodedByteReader reader = new EncodedByteReader();

		reader.readAll(output);

		// Sanitized adaptation only widens the unreserved set: bytes seen escaped do not force new
		// escaping.
		if (ignore_new_encodes)
			reader._encoded_chars.clear();
		else if (reader._encoded_chars.intersects(reader._unencoded_chars))
		{
			BitSet intersection = (BitSet) reader._encoded_chars.clone();
			intersection.and(reader._unencoded_chars);
			if (DEBUG_ADAPT_CHARACTER_ENCODING_BOTH)
			{
				// Logs only once per run, then clears the flag.
				DEBUG_ADAPT_CHARACTER_ENCODING_BOTH = false;
				Debug.log.out("URLEncoder.adaptToOutput" + 
							" - characters found both with and without encoding," 
							+ " will ignore");
			}
			reader._encoded_chars.andNot(intersection);
			reader._unencoded_chars.andNot(intersection);
		}

		BitSet adapted_should_not_encode = (BitSet) dontNeedEncoding.clone();

		adapted_should_not_encode.or(reader._unencoded_chars);
		adapted_should_not_encode.andNot(reader._encoded_chars);

		boolean prefer_lower_case = reader.getLowerCasePreference(_lower_case);

		// Returns this when the sample changes nothing, keeping the override name. A new encoder
		// has no override name and writes spaces as '+'.
		if (dontNeedEncoding.equals(adapted_should_not_encode)
							&& _lower_case == prefer_lower_case)
			return this;

		return new URLEncoder(adapted_should_not_encode,
										prefer_lower_case,
										false);
	}
		

	public static boolean DEBUG_ADAPT_CHARACTER_ENCODING_BOTH = false;

	private static final int HEX_ALPHA_RANGE = 10;

	private static final int DECIMAL_INCREMENT = '0'; // Just to make the point

	/**
	 * Offsets so that 'a' or 'A' maps to 10, e.g. "%3f" decodes to (3 << 4) | 15 = 0x3F.
	 */
	static final int HEX_ALPHA_LOWER_CASE_INCREMENT = 'a' - HEX_ALPHA_RANGE;

	static final int HEX_ALPHA_UPPER_CASE_INCREMENT = 'A' - HEX_ALPHA_RANGE;

	/**
	 * Convert a nibble to the relevant hex character (encode), in lower or
	 * upper case as configured.
	 * 
	 * @param nibble The nibble to calculate something from
	 * @return The ascii character that nibble refers to
	 */
	private int nibbleToDigit(int nibble)
	{
		// The mask lets callers pass b >> 4 on a negative byte. Byte 0xE9 (-23) >> 4 is -2, masked
		// to 14, which gives 'E' or 'e'.
		nibble = nibble & 15;
		nibble += nibble >= HEX_ALPHA_RANGE ?
				(_lower_case ? HEX_ALPHA_LOWER_CASE_INCREMENT
							 : HEX_ALPHA_UPPER_CASE_INCREMENT)
				: DECIMAL_INCREMENT;
		return nibble;
	}

	/**
	 * Take the given array and convert it into a URL encoded form if it is
	 * not already so good, operating on only the given slice.
	 * 
	 * @param content The bytes to interpret
	 * @param off The index to start
	 * @param len The number of bytes to take
	 * @return The array, but URL encoded
	 */
	@Deprecated
	public static byte[] encode(byte[] content, int off, int len)
	{
		return FORM_URL_ENCODER.capture(content, off, len);
	}

	/**
	 * Turns the supplied array into its encoded form, unless no change would
	 * occur anyway.
	 * 
	 * @param content The content to encode
	 * @return The encoded form, potentially the same object as content
	 */
	public byte[] toEncodedForm(byte[] content)
	{
		final int size = calculateEncodedSize(content, 0, content.length);	
		if (size < 0)
			return content;
		return encodeContent(content, 0, content.length, size);
	}

	/*
	 * Returns negative when no change would occur.
	 */
	private int calculateEncodedSize(ByteBuffer input)
	{
		// A space forces a change even though the length stays the same, because it may become
		// '+'. A negative result means output would equal input.
		boolean mustchange = false;
		int size = input.remaining();

		// The position is restored on return, so measuring never consumes the buffer.
		final int old_position = input.position();
		while (true)
		{
			if (!input.hasRemaining())
			{
				if (!mustchange)
					size = -1; // preserve source as-is
				input.position(old_position);
				return size;
			}
			byte b = input.get();
			if (!dontNeedEncoding.get(b & 0xff))
			{
				size += 2;
				mustchange = true;
			}
			else if (b == ' ')
				mustchange = true;
		}
	}

	/*
	 * Returns negative when no change would occur.
	 */
	private int calculateEncodedSize(byte[] content, int off, int len)
	{
		boolean mustchange = false;
		int size = len;

		final int e = off + len;
		for (int i = e - 1; true; --i)
		{
			if (i < off)
			{
				if (!mustchange)
					size = -1; // preserve source as-is
				return size;
			}
			byte b = content[i];
			if (!dontNeedEncoding.get(b & 0xff))
			{
				size += 2;
				mustchange = true;
			}
			else if (b == ' ')
				mustchange = true;
		}
	}

	/**
	 * Count the number of bytes required.
	 * 
	 * @param value The value to encode
	 * @return The number of bytes needed
	 */
	private static int countBytesFor(int value)
	{
		// Seven-bit values fit in one byte. Otherwise the UTF-8 length follows the code point
		// range, e.g. 0xE9 gives 2.
		if ((value & ~0x7f) == 0)
			return 1;
		if (value < 0x800)
			return 2;
		if (value < 0x10000)
			return 3;
		return 4;
	}

	/**
	 * @return The encoded size, or negative when unchanged.
	 */
	private int calculateEncodedSize(CharSequence content)
	{
		boolean mustchange = false;
		int size = content.length();
		int idx = size;

		while (--idx >= 0)
		{
			char c = content.charAt(idx);
			if (!dontNeedEncoding.get(c))
			{
				mustchange = true;
				int codepoint = c; // needs char promotion too
				if (Character.isLowSurrogate(c) && idx > 0)
				{
					char high = content.charAt(idx - 1);
					if (Character.isHighSurrogate(high))
					{
						codepoint = Character.toCodePoint(high, c);
						--idx; // the high surrogate is consumed too
					}
				}
				// The char is already counted once, so each UTF-8 byte adds three chars minus that
				// one. Example: 'é' (0xE9) needs 2 bytes, so size goes from 1 to 1 + 5 = 6, which
				// is "%C3%A9".
				size += countBytesFor(codepoint) * 3 - 1;
			}
			else if (c == ' ')
				mustchange = true;
		}

		if (!mustchange)
			size = -1; // preserve source as-is

		return size;
	}

	private byte[] encodeContent(byte[] content, int off, int len, int size)
	{
		assert len <= size;

		byte[] encoded = new byte[size];

		int dst = 0;
		int end = off + len;

		for (int i = off; i < end; ++i)
		{
			byte b = content[i];

			if (!dontNeedEncoding.get(b & 0xff))
			{
				encoded[dst++] = ENCODED_PREFIX_RAW; 
				encoded[dst++] = (byte) nibbleToDigit(b >> 4);
				encoded[dst++] = (byte) nibbleToDigit(b);
			}
			else
			{
				if (!_dont_encode_spaces && b == ' ')
					b = SPACE_REPLACEMENT_RAW;
				encoded[dst++] = b;
			}
		}

		// Holds only if size came from calculateEncodedSize with the same dontNeedEncoding.
		assert dst == encoded.length;

		return encoded;
	}

	private void encodeContent(CharSequence content, StringBuilder buffer)
	{
		final int len = content.length();

		for (int i = 0; i < len; ++i)
		{
			char c = content.charAt(i);
			if (!dontNeedEncoding.get(c))
			{
				// Convert to a code point, allows us to deal with surrogates
				// etc.
				int value = c;
				if (Character.isHighSurrogate(c) && i < len - 1)
				{
					char low = content.charAt(i + 1);
					if (Character.isLowSurrogate(low))
					{
						value = Character.toCodePoint(c, low);
						++i;
					}
				}
				encodeValue(value, buffer);
			}
			else
			{
				if (!_dont_encode_spaces && c == ' ')
					c = SPACE_REPLACEMENT;

				buffer.append(c);
			}
		}
	}

	private void encodeContent(CharBuffer content, StringBuilder buffer)
	{
		while (content.hasRemaining())
		{
			char c = content.get();
			if (!dontNeedEncoding.get(c))
			{
				// Convert to a code point, allows us to deal with surrogates
				// etc.
				int value = c;
				if (Character.isHighSurrogate(c) && content.hasRemaining())
				{
					// If the next char is not a low surrogate, reset un-reads it so it is handled
					// on its own.
					content.mark();
					char low = content.get();
					if (Character.isLowSurrogate(low))
						value = Character.toCodePoint(c, low);
					else
						content.reset(); // untouch the one we touched earlier 
				}
				encodeValue(value, buffer);
			}
			else
			{
				if (!_dont_encode_spaces && c == ' ')
					c = SPACE_REPLACEMENT;
				buffer.append(c);
			}
		}
	}

	private void encodeValue(int codepoint, StringBuilder buffer)
	{
		final int bytes = countBytesFor(codepoint);
		if (bytes == 1)
			writeByte(codepoint, buffer);
		else
		{
			// The lead byte takes the top bits and the length marker; each following byte is
			// 10xxxxxx. For 0xE9: lead 0xC3, then 0xA9.
			int roll = 6 * (bytes - 1);
			writeByte((codepoint >>> roll) | (0xfe << (7 - bytes)), buffer);
			do
			{
				roll -= 6;
				writeByte(((codepoint >>> roll) & 0xbf) | 0x80, buffer);
			}
			while (roll > 0);
		}
	}

	private void writeByte(int b, StringBuilder buffer)
	{
		buffer.append(ENCODED_PREFIX_CHAR)
			.append((char) nibbleToDigit(b >> 4))
			.append((char) nibbleToDigit(b));
	}

	@Override
	public byte[] capture(byte[] content, int off, int len)
	{
		final int size = calculateEncodedSize(content, off, len);
		if (size < 0)
			return ByteArrayUtils.copy(content, off, len);

		return encodeContent(content, off, len, size);
	}

	@Override
	public void capturePart(byte[] content, int off, int len,
												ByteArrayBuffer buffer)
	{
		// Reserves the whole encoded size up front, then writes byte by byte. Unchanged input is
		// copied raw.
		final int size = calculateEncodedSize(content, off, len);
		if (size >= 0)
		{
			buffer.ensureAvailableRoom(size);
			final int end = off + len;
			while (off < end)
				capturePart(content[off++], buffer);
		}
		else
			buffer.addBytes(content, off, len);
	}

	public void capturePart(ByteBuffer input, ByteArrayBuffer output)
	{
		final int size = calculateEncodedSize(input);
		if (size >= 0)
		{
			output.ensureAvailableRoom(size);
			while (input.hasRemaining())
				capturePart(input.get(), output);
		}
		else
			output.readBytes(input);
	}

	@Override
	public void capturePart(byte b, ByteArrayBuffer buffer)
	{
		if (!dontNeedEncoding.get(b & 0xff))
		{
			buffer.addByte(ENCODED_PREFIX_RAW);
			buffer.addByte((byte) nibbleToDigit(b >> 4));
			buffer.addByte((byte) nibbleToDigit(b));
		}
		else
		{
			if (!_dont_encode_spaces && b == ' ')
				b = SPACE_REPLACEMENT_RAW;
			buffer.addByte(b);
		}
	}

	@Override
	public void completeCapture(ByteArrayBuffer buffer)
	{
		// Nothing here.
	}

	@Override
	public void capturePart(CharSequence content, StringBuilder buffer)
	{
		final int size = calculateEncodedSize(content);
		if (size < 0)
			buffer.append(content);
		else
		{
			buffer.ensureCapacity(buffer.length() + size);
			encodeContent(content, buffer);
		}
	}

	@Override
	public void capturePart(int codepoint, StringBuilder buffer)
	{
		// BitSet.get is false past its length, so code points above the set are always encoded.
		if (dontNeedEncoding.get(codepoint))
		{
			if (!_dont_encode_spaces && codepoint == ' ')
				buffer.append(SPACE_REPLACEMENT);
			else
				buffer.appendCodePoint(codepoint);
		}
		else
			encodeValue(codepoint, buffer);
	}

	@Override
	public void completeCapture(StringBuilder buffer)
	{
		// Nothing here.
	}

	private static final String[] BRACE_PAIRS = new String[] { "()", "[]", "<>" };

	private static String getValidBracesAround(BitSet charstowrite)
	{
		for (String bp : BRACE_PAIRS)
		{
			assert bp.length() == 2;
			// Picks the first bracket pair that does not itself appear in the listed characters.
			// Null means all three pairs appear, and no brackets are written.
			if (!charstowrite.get(bp.charAt(0))
				&& !charstowrite.get(bp.charAt(1)))
			{
				return bp;
			}
		}
		return null;
	}

	private void writeChars(String prefix, URLEncoder allow, URLEncoder deny,
			StringBuilder builder)
	{
		final BitSet allowed = (BitSet) allow.dontNeedEncoding.clone();

		allowed.andNot(deny.dontNeedEncoding);

		if (allowed.isEmpty())
			return;

		builder.append(' ');

		final String bracepair = getValidBracesAround(allowed);

		if (bracepair != null)
			builder.append(bracepair.charAt(0));

		builder.append(TextFactory.getText(prefix));
		builder.append(": ");

		int i = -1;

		while ((i = allowed.nextSetBit(i + 1)) >= 0)
			if (Character.isISOControl(i)
				|| Character.isWhitespace(i)
				|| !Character.isDefined(i))
			{
				builder.append("0x");
				builder.append((char) nibbleToDigit(i >> 4));
				builder.append((char) nibbleToDigit(i));
			}
			else
				builder.append((char) i);

		if (bracepair != null)
			builder.append(bracepair.charAt(1));
	}

	@Override
	public String getName()
	{
		return toString();
	}

	public static URLEncoder[] getGlobalEncoders()
	{
		return GLOBAL_ENCODERS.clone();
	}

	/**
	 * Leaves letters, digits, common punctuation, space, tab, lf and cr
	 * unencoded, and never replaces spaces.
	 */
	public static final URLEncoder MINIMAL;

	// Spaces are written as '+'
	public static final URLEncoder FORM_URL_ENCODER = new URLEncoder()
			.setOverrideName("UrlFormEncodingUnreservedCharacters");

	// As the form encoder, but spaces are percent encoded
	public static final URLEncoder URI_QUERY_PARAMETER_COMPONENT
		= FORM_URL_ENCODER.requirePercentEncoding((byte) ' ')
			.setOverrideName("UrlEncodingUnreservedCharacters");

	/** The name older callers use for {@link #URI_QUERY_PARAMETER_COMPONENT}. */
	public static final URLEncoder URL_ENCODER = URI_QUERY_PARAMETER_COMPONENT;

	/*
	 * Use this to provide path segments out of the box, since those also need / escaped.
	 * 
	 *    !$&'()*+,;=
	 */
	public static final URLEncoder PATH_SEGMENT_ENCODER
			= URI_QUERY_PARAMETER_COMPONENT.disablePercentEncoding("!$&'()*+,;=")
					.setOverrideName("UrlEncodingPathSegmentUnreservedCharacters");

	/**
	 * Must stay after the three encoders it lists, since static fields initialize in textual
	 * order.
	 */
	private static final URLEncoder[] GLOBAL_ENCODERS = new URLEncoder[] {
			FORM_URL_ENCODER, URI_QUERY_PARAMETER_COMPONENT, PATH_SEGMENT_ENCODER };

	private final BitSet dontNeedEncoding;

	/*
	 * Name of the system property that may override the unreserved characters.
	 */
	private final String _property_override_name;

	private final boolean _lower_case;

	/*
	 * When set, spaces are left as they are rather than written as '+'.
	 */
	private final boolean _dont_encode_spaces;

	private static final long serialVersionUID = -6463432748812251763L;

	@Override
	public CharSequence toDecodedForm(CharBuffer content)
	{
		int size = calculateEncodedSize(content);
		if (size < 0)
			return content;

		StringBuilder buffer = new StringBuilder(size);
		encodeContent(content, buffer);
		return buffer;
	}

	public IVariableDecoder getSubDecoder()
	{
		return null;
	}

	@Deprecated
	public boolean encodingRequiredForContent(byte[] bts)
	{
		for (int i = 0; i < bts.length; ++i)
			switch (bts[i])
			{
			// Existing escapes do not by themselves require encoding.
			case '%':
				continue;
			case ' ':
				return true;
			default:
				if (!dontNeedEncoding.get(bts[i] & 0xff))
					return true;
			}

		return false;
	}

	public URLEncoder requirePercentEncoding(byte... bts)
	{
		return setNormalChars(false, bts);
	}

	public URLEncoder requirePercentEncoding(CharSequence chars)
	{
		return setNormalChars(false, chars);
	}

	public URLEncoder disablePercentEncoding(byte... bts)
	{
		return setNormalChars(true, bts);
	}

	public URLEncoder disablePercentEncoding(CharSequence chars)
	{
		return setNormalChars(true, chars);
	}

	private URLEncoder setNormalChars(boolean normal, byte[] bts)
	{
		// The copy has no override name. Returns this when the set is unchanged.
		URLEncoder encoder = new URLEncoder(this, null);
		for (byte b : bts)
			encoder.dontNeedEncoding.set(b & 0xff, normal);
		if (encoder.dontNeedEncoding.equals(this.dontNeedEncoding))
			encoder = this;
		return encoder;
	}

	private URLEncoder setNormalChars(boolean normal, CharSequence chars)
	{
		URLEncoder encoder = new URLEncoder(this, null);
		for (int i = chars.length() - 1; i >= 0; --i)
		{
			char c = chars.charAt(i);
			encoder.dontNeedEncoding.set(c, normal);
		}
		if (encoder.dontNeedEncoding.equals(this.dontNeedEncoding))
			encoder = this;
		return encoder;
	}

	public URLEncoder withExclusionsFrom(URLEncoder other)
	{
		// Always a new copy, even when other adds nothing.
		URLEncoder joined = new URLEncoder(this, null);
		joined.dontNeedEncoding.or(other.dontNeedEncoding);
		return joined;
	}

	public boolean doesPercentEncodeAllFrom(URLEncoder other)
	{
		return Utils.containsSetBits(other.dontNeedEncoding, this.dontNeedEncoding);
	}

	/*
	 * Follows the chain of decoders until a URLEncoder is found.
	 */
	@Deprecated
	public static boolean isUrlEncoding(IVariableDecoder decoder)
	{
		// Walks sub-decoders and stops at the first non-chained one.
		while (!(decoder instanceof URLEncoder))
		{
			if (!(decoder instanceof IChainedDecoder))
				return false;
			decoder = ((IChainedDecoder) decoder).getSubDecoder();
		}

		return true;
	}

	/*
	 * Only the set of unencoded characters is compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Only the unreserved set is compared; case preference, space handling and override name
		// are ignored. hashCode follows the same rule.
		if (!(obj instanceof URLEncoder))
			return false;

		URLEncoder that = (URLEncoder) obj;

		return this.dontNeedEncoding.equals(that.dontNeedEncoding);
	}

	@Override
	public int hashCode()
	{
		return URLEncoder.class.hashCode() ^ dontNeedEncoding.hashCode();
	}

	private void checkForOverride()
	{
		if (_property_override_name != null)
		{
			String override = SystemProperties.getInstance()
					.getProperty(_property_override_name);
			if (override != null)
			{
				// An override replaces the whole unreserved set, not just adds to it.
				dontNeedEncoding.clear();
				disableEncodingInternal(override);
			}
		}
	}

	/**
	 * Returns a copy bound to the given system property name, applying any
	 * override that property holds.
	 */
	public URLEncoder setOverrideName(String name)
	{
		URLEncoder encoder = new URLEncoder(this, name);
		encoder.checkForOverride();
		return encoder;
	}

	private Object readResolve() throws ObjectStreamException
	{
		// During repository deserialization, an instance whose override name matches a global
		// encoder resolves to that shared global. Otherwise the property override is applied
		// again.
		if (WptRepository.isInRepositoryDeserialization())
		{
			for (URLEncoder global : GLOBAL_ENCODERS)
				if (Utils.equal(global._property_override_name, this._property_override_name))
					return global;

			// Not a global encoder, keep this instance.
			return this;
		}

		checkForOverride();

		return this;
	}

	/**
	 * Produce a user readable summary of the encoding rules.
	 */
	@Override
	public String toString()
	{
		if (_property_override_name != null)
			return TextFactory.getText("URLEncoder." + _property_override_name);

		URLEncoder baseencoder;

		// The base is the form encoder when space is unreserved, otherwise the percent-space one.
		// Only the differences from that base are listed.
		if (dontNeedEncoding.get(' '))
			baseencoder = FORM_URL_ENCODER;
		else
			baseencoder = URI_QUERY_PARAMETER_COMPONENT;

		StringBuilder result = new StringBuilder(32);

		writeChars("allow", this, baseencoder, result);
		writeChars("encode", baseencoder, this, result);

		if (_lower_case ^ baseencoder._lower_case)
		{
			result.append(' ');
			result.append(TextFactory.getText(_lower_case ? "Lowercase" : "Uppercase"));
		}

		return TextFactory.getText(
					"URLEncoder.Custom", new Object[] { baseencoder, result });
	}

	public static final char SPACE_REPLACEMENT = '+';

	public static final char ENCODED_PREFIX_CHAR = '%';

	public static final byte SPACE_REPLACEMENT_RAW = (byte) SPACE_REPLACEMENT;

	public static final byte ENCODED_PREFIX_RAW = (byte) ENCODED_PREFIX_CHAR;

	static
	{
		// Assigned last in static initialization. Spaces are left as spaces, not '+'.
		MINIMAL = new URLEncoder(new BitSet(), false, true);

		// Use the character tests to avoid the need to rely on codepage.
		for (int i = 0; i <= 0xff; ++i)
		{
			char c = (char) i;
			// Character tests are used so the set does not depend on a codepage. '%' and '+' are
			// among the unencoded chars.
			if (Character.isLetterOrDigit(c)
				|| "!@#$%^&*()_+-=[]{}\\|'\";:/?.>,<`~ \n\r\t".indexOf((char) i) >= 0)
				MINIMAL.dontNeedEncoding.set(i);
		}
	}
}
