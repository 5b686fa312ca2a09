package com.dalvinia.net.encoding;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.StringUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Implements transforms between a readable form (e.g. "a\"b") and a javascript
 * string form (e.g. "a\x22b").
 *
 */
public final class JavascriptDecoder implements IVariableDecoder, IChainedDecoder, Serializable
{
	/**
	 * Constructs a new JavascriptDecoder.
	 * 
	 * @param subdecoder The sub-decoder to which decoded content should be
	 *            sent. This parameter must not be <b>null</b>.
	 * @throws NullPointerException if the <i>subdecoder</i> parameter is
	 *             <b>null</b>
	 */
	public JavascriptDecoder(IMultiPassVariableDecoder subdecoder)
	{
		if (subdecoder == null)
			throw new NullPointerException("subdecoder");
		_sub_decoder = subdecoder;
	}

	/**
	 * With no backslash the whole range goes to the sub-decoder in one call; otherwise the text
	 * between escapes is fed piecewise and completeCapture is called once at the end.
	 */
	@Override
	public byte[] capture(byte[] content, int offset, int length)
	{
		// Remember where the variable data ends
		final int end = offset + length;

		// Try to find the starting slash. If there are no slashes at all, we
		// can shortcut a bit.
		int slash = ByteArrayUtils.findChar((byte) 0x5C, content, offset, length);

		// Shortcut: without a backslash there is nothing to unescape, so the sub-decoder's result
		// is returned as it stands.
		if (slash < 0)
			return _sub_decoder.capture(content, offset, length);

		ByteArrayBuffer result = new ByteArrayBuffer(length);

		do
		{
			// Anything up to the slash can be passed quietly through
			_sub_decoder.capturePart(content, offset, slash - offset, result);

			// Handle the slash
			int op_index = slash + 1;
			// consumed is 0 when the escape is not recognised, and otherwise 4 or 6 for numeric
			// forms, or 2 for single-character forms.
			int consumed = processSlash(content, op_index, end - op_index, result);

			// I want offset to start at the slash itself unless an operator was
			// found.
			offset = slash + consumed; //might not be op_index
			// After a decoded escape, searching resumes past it, so a backslash produced by "\\"
			// is never taken as the start of a new escape.
			if (consumed > 1)
				op_index = offset;

			// Now find the next slash
			slash = ByteArrayUtils.findChar((byte) 0x5C, content, op_index, end - op_index);
		}
		while (slash >= 0);

		int length_remaining = end - offset;

		// Pass the remaining content through too
		_sub_decoder.capturePart(content, offset, length_remaining, result);

		_sub_decoder.completeCapture(result);

		result.compact();
		return result.peekByteArray();
	}

	/**
	 * Handles a sequence of characters that starts at 
	 * <tt>content[op_index]</tt>. By definition, the content at 
	 * <tt>(op_index&nbsp;-&nbsp;1)</tt> must have been a Javascript escape 
	 * operator (a slash). This method is essentially a big switch that uses
	 * that character-after-the-escape-operator to decide what kind of processing
	 * to do.
	 *
	 * @param content The source buffer
	 * @param op_index The index of the character right after the escape
	 * operator.
	 * @param length The number of bytes that can be read in <i>content</i>,
	 * starting from <i>op_index</i>.
	 * @param result The buffer to which any output is to be written.
	 * 
	 * @return The number of bytes consumed, counted from the escape operator.
	 * If the character at <tt>content[op_index]</tt> turns out not even to
	 * "count" as an escaped value, the method returns zero. Otherwise the
	 * method returns the appropriate number of bytes (2 to 6) that should be
	 * consumed to account for the escaped sequence.
	 */
	private int processSlash(byte[] content, int op_index, int length, ByteArrayBuffer result)
	{
		// A backslash that is the last byte has nothing after it; returning 0 leaves it to be
		// copied raw.
		if (length <= 0)
			return 0;

		int radix = 16;
		int size = 4;
		// op_type counts the backslash plus the operator letter; the octal case lowers it to 1
		// because its first digit is the operator itself.
		int op_type = 2;
		switch (content[op_index])
		{
			case '\\':
			case '/':
			case '\'':
			case '\"':
				_sub_decoder.capturePart(content[op_index], result);
				return op_type;
			case 'f':
				_sub_decoder.capturePart((byte) 0x0C, result);
				return op_type;
			case 'b':
				_sub_decoder.capturePart((byte) 8, result);
				return op_type;
			case 'r':
				_sub_decoder.capturePart((byte) 0x0D, result);
				return op_type;
			case 'n':
				_sub_decoder.capturePart((byte) 0x0A, result);
				return op_type;
			case 't':
				_sub_decoder.capturePart((byte) 0x09, result);
				return op_type;
			// Falls through on purpose: 'x' only narrows the width to 2 digits and then shares the
			// step that skips the 'x' or 'u' letter.
			case 'x':
				size = 2;
			case 'u':
				if (size == 4)
				{
					int pair = processSurrogatePair(content, op_index + 1, length - 1, result);
					if (pair > 0)
						return pair;
				}
				++op_index;
				--length;
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
				// The octal digit is not skipped, so it is read as the first of the three digits:
				// "\101" is 65, 'A'.
				radix = 8;
				size = 3;
				op_type = 1;
				break;
			default: //Anything else is all-or-none copy
				return 0;
		}

		if (processNumericSequence(content, op_index, length, size, radix, result))
			return op_type + size;
		else
			return 0;
	}

	/**
	 * Decodes two consecutive four-digit unicode escapes forming a surrogate pair as one character.
	 * Returns the bytes consumed from the first slash, or 0 if they do not form a pair.
	 */
	private int processSurrogatePair(byte[] content, int offset, int length, ByteArrayBuffer result)
	{
		if (length < 10 || content[offset + 4] != RAW_SLASH || content[offset + 5] != 'u')
			return 0;
		int high = 0;
		int low = 0;
		for (int idx = 0; idx < 4; ++idx)
		{
			int h = Character.digit(content[offset + idx], 16);
			int l = Character.digit(content[offset + 6 + idx], 16);
			if (h < 0 || l < 0)
				return 0;
			high = (high * 16) + h;
			low = (low * 16) + l;
		}
		if (!Character.isSurrogatePair((char) high, (char) low))
			return 0;
		ByteBuffer bb = UTF8.encode(CharBuffer.wrap(new char[] { (char) high, (char) low }));
		_sub_decoder.capturePart(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining(), result);
		return 12;
	}

	/**
	 * Runs a numeric sequence through the sub decoder. A numeric sequence is an
	 * escape, followed by an 'x', a 'u' or an octal digit, and a fixed-width
	 * number. This method transforms the number from its Javascript form to
	 * UTF8 and then feeds that representation to the sub-decoder.
	 * 
	 * @param content The buffer from which the digits can be read.
	 * @param offset The index of the first digit in <i>content</i>.
	 * @param length The number of bytes that can be read from <i>offset</i>.
	 * @param size The number of digits in the sequence.
	 * @param radix The radix of the digits.
	 * @param result The buffer to which any output is to be written.
	 * @return True if the entire sequence was consumed, <b>false</b> if there
	 *         was not enough room to complete or a digit was invalid.
	 */
	private boolean processNumericSequence(byte[] content, int offset, int length, int size, int radix,
			ByteArrayBuffer result)
	{
		// A truncated sequence such as "\x4" at the end of the data writes nothing, so the caller
		// copies it unchanged.
		if (length < size)
			return false;

		int value = 0;
		for (int idx = 0; idx < size; ++idx)
		{
			// A byte is sign-extended to an int, so non-ASCII bytes come out negative and are
			// rejected as digits.
			int digit = Character.digit(content[offset + idx], radix);
			if (digit < 0)
				return false;
			// At most 4 hex digits (0xFFFF) or 3 octal digits (0777), so value cannot overflow and
			// is always a valid argument to toChars.
			value = (value * radix) + digit;
		}

		char[] chars = Character.toChars(value);
		ByteBuffer bb = UTF8.encode(CharBuffer.wrap(chars));

		// The backing array may be longer than the encoded data, so the array path must use
		// arrayOffset + position and remaining rather than the whole array.
		if (!bb.hasArray())
		{
			while (bb.hasRemaining())
				_sub_decoder.capturePart(bb.get(), result);
			return true;
		}

		_sub_decoder.capturePart(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining(), result);
		return true;
	}

	/**
	 * Processes an escaped, fixed-width integer value (\u1234, \056, or \xFF)
	 * in human readable format. The resulting value is passed to the
	 * sub-decoder as a code point.
	 * @param content The buffer positioned at the first digit.
	 * @param size The number of digits in the sequence.
	 * @param radix The radix of the digits.
	 * @param result The builder to which any output is to be written.
	 * @return True if the entire sequence was consumed, <b>false</b> if there
	 *         was not enough room to complete or a digit was invalid.
	 */
	private boolean processNumericSequence(CharBuffer content, int size, int radix, StringBuilder result)
	{
		if (content.remaining() < size)
			return false;

		int value = 0;
		// Characters are consumed even if a digit turns out invalid; the caller undoes this by
		// resetting to the mark.
		while (size-- > 0)
		{
			int digit = Character.digit(content.get(), radix);
			if (digit < 0)
				return false;
			value = (value * radix) + digit;
		}

		_sub_decoder.capturePart(value, result);
		return true;
	}

	/**
	 * Marks the position of the operator character so that the caller can rewind after a false
	 * return. For octal, the method rewinds itself so the first digit is read again.
	 */
	private boolean processSlash(CharBuffer remaining, StringBuilder result)
	{
		remaining.mark();
		if (!remaining.hasRemaining())
			return false;
		char op = remaining.get();
		switch (op)
		{
			case '\\':
			case '/':
			case '\'':
			case '\"':
				_sub_decoder.capturePart(op, result);
				return true;
			case 'f':
				_sub_decoder.capturePart(0x0C, result);
				return true;
			case 'b':
				_sub_decoder.capturePart(8, result);
				return true;
			case 'r':
				_sub_decoder.capturePart(0x0D, result);
				return true;
			case 'n':
				_sub_decoder.capturePart(0x0A, result);
				return true;
			case 't':
				_sub_decoder.capturePart(0x09, result);
				return true;
			case 'x':
				return processNumericSequence(remaining, 2, 16, result);
			case 'u':
				return processNumericSequence(remaining, 4, 16, result);
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
				remaining.reset();
				return processNumericSequence(remaining, 3, 8, result);
		}
		return false;
	}

	@Override
	public CharSequence toDecodedForm(CharBuffer content)
	{
		int slash = StringUtils.positionOf(content, '\\');
		if (slash < 0)
			return _sub_decoder.toDecodedForm(content);

		int end = content.limit();
		StringBuilder result = new StringBuilder(content.remaining());

		do
		{
			// The limit is narrowed temporarily so that only the text before the backslash is
			// passed through, then the full limit is restored.
			content.limit(slash);
			_sub_decoder.capturePart(content, result);
			content.limit(end).position(slash + 1);

			if (!processSlash(content, result))
			{
				// Goes back to the mark set in processSlash, so the operator character is emitted
				// literally with the next chunk, after the backslash appended here.
				content.reset();
				_sub_decoder.capturePart('\\', result);
			}
			slash = StringUtils.positionOf(content, '\\');
		}
		while (slash >= 0);
		_sub_decoder.capturePart(content, result);
		_sub_decoder.completeCapture(result);

		return result;
	}

	@Override
	public IMultiPassVariableDecoder getSubDecoder()
	{
		return _sub_decoder;
	}

	@Override
	public JavascriptDecoder replaceSubDecoder(IMultiPassVariableDecoder decoder)
	{
		// Returns this instance when the sub-decoder is equal, so callers can compare by identity
		// to detect a no-op. decoder must not be null.
		if (decoder.equals(_sub_decoder)) //Compatible replacement => no-op
			return this;
		return new JavascriptDecoder(decoder);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, which compares only the sub-decoder.
		return _sub_decoder.hashCode() ^ 0x4EE6C35;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof JavascriptDecoder))
			return false;
		final JavascriptDecoder that = (JavascriptDecoder) obj;
		return _sub_decoder.equals(that._sub_decoder);
	}

	/**
	 * Gets the character set used by this decoder when encoding escaped
	 * numbers. For example, whatever set is returned, the value <tt>\u4E5C</tt>
	 * is converted to the equivalent bytes in that set.
	 * @return The character set used by this encoding.
	 */
	public static Charset getBinaryTargetCharset()
	{
		return UTF8;
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The internally-used slash character, roughly equivalent to the {@code byte} value of
	 * 0x5C, but without any association with particular character sets.
	 */
	private static final byte RAW_SLASH = 0x5C;

	/**
	 * The sub-decoder to which processed data should be sent. Various methods
	 * will call methods like
	 * {@link IMultiPassVariableDecoder#capturePart(CharSequence, StringBuilder)}
	 * as encoded data is processed.
	 *
	 * @serial
	 */
	private final IMultiPassVariableDecoder _sub_decoder;

	private static final long serialVersionUID = 5741951441781550133L;

	/**
	 * A pre-constructed decoder instance that does Javascript only, no
	 * sub-decoding at all.
	 */
	public static final JavascriptDecoder JAVASCRIPT_ONLY_DECODER =
			new JavascriptDecoder(NULL_DECODER);

	public static ByteBuffer transform(ByteBuffer... source)
	{
		return transform(JAVASCRIPT_ONLY_DECODER, source);
	}

	public static ByteBuffer transform(IVariableDecoder decoder, ByteBuffer[] source)
	{
		// All buffers are joined into one array so that an escape split across buffers still
		// decodes: "\x4" followed by "1" gives 'A'. Each source is drained to its limit.
		int total_length = ByteBufferUtils.measureRemainingSize(source);
		byte[] capture_group = new byte[total_length];

		int position = 0;
		for (ByteBuffer b : source)
		{
			int chunk_length = b.remaining();
			b.get(capture_group, position, chunk_length);
			position += chunk_length;
		}
		return ByteBuffer.wrap(decoder.capture(capture_group, 0, capture_group.length));
	}
}
