/*
 * Resolves backslash escapes as written in JavaScript string literals, in two forms: capture works
 * on bytes and produces UTF-8, while toDecodedForm works on chars. Plain runs between escapes and
 * each decoded value go to the wrapped sub-decoder through its capturePart calls, in input order.
 * completeCapture is called once at the end of each of these two methods. An escape that is not
 * recognised keeps its backslash in the output. The static transform methods join several buffers
 * and decode them in one pass.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.StringUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public final class JavascriptDecoder implements IVariableDecoder, IChainedDecoder, Serializable{

	public JavascriptDecoder(final IMultiPassVariableDecoder subdecoder) {
		if(subdecoder == null)
			throw new NullPointerException("subdecoder");
		_sub_decoder = subdecoder;
	}
	/**
	 * Input with no backslash goes straight to the sub-decoder's own capture. Otherwise plain runs
	 * and decoded escapes are added to one buffer in turn. For a\x41b the slash is at 1, so "a" is
	 * copied and processSlash consumes 4 bytes giving 'A'. offset then becomes 5 and "b" is
	 * copied, giving aAb.
	 */
	public byte[] capture(byte[] content, int offset, int length) {
		final int end = offset+length;
		int slash = ByteArrayUtils.findChar(RAW_SLASH, content, offset , length);
		if(slash < 0) return _sub_decoder.capture(content, offset, length);
		ByteArrayBuffer result = new ByteArrayBuffer(length);
		while (true) {
			_sub_decoder.capturePart(content, offset, slash-offset,result);
			final int op_index = slash+1;
			final int consumed = processSlash(content, op_index, end-op_index, result);
			// A consumed count of 0 leaves offset on the slash, so the next capturePart copies the
			// backslash literally.
			offset = slash+consumed;
			// an unprocessed slash is kept literally; search again just past it
			slash = ByteArrayUtils.findChar(RAW_SLASH, content, consumed <= 1 ? op_index : offset , end-(consumed <= 1 ? op_index : offset));
			if (slash < 0) break;
		} 
		_sub_decoder.capturePart(content, offset, end-offset,result);
		_sub_decoder.completeCapture(result);
		result.compact();
		return result.peekByteArray();
	}

	/**
	 * Returns the number of bytes consumed starting at the slash, or 0 if the escape was not recognised.
	 */
	private int processSlash(byte[] content, int op_index, int length, ByteArrayBuffer result) {
		if(length <= 0) return 0;
		byte op = content[op_index];
		final int count;
		final int b;
		final int prefix;
		switch (op){
		case '\"':
		case '\'':				
		case '\\':
		case '/':
			_sub_decoder.capturePart(op, result);
			return 2;
		case 'b':
			_sub_decoder.capturePart((byte)0x8, result);
			return 2;		
		case 'f':
			_sub_decoder.capturePart((byte)0xC, result);
			return 2;
		case 'n':
			_sub_decoder.capturePart((byte)0xA, result);
			return 2;
		case 'r':
			_sub_decoder.capturePart((byte)0xD, result);
			return 2;
		case 't':
			_sub_decoder.capturePart((byte)0x9, result);
			return 2;
		case 'x':
			// The digits start after the x, so op_index moves past it, and the count returned
			// covers both the slash and the x: \x41 returns 2+2 = 4.
			count = 2;
			b = 16;
			prefix = 2;
			op_index++;
			length--;
			break;
		case 'u':
			// Tried first so that a high and a low surrogate written as two escapes become one
			// four-byte UTF-8 character; if they are not a pair, only this escape's four digits
			// are read.
			final int pair = processSurrogatePair(content, op_index+1, length-1, result);
			if(pair > 0) return pair;
			count = 4;
			b = 16;
			prefix = 2;
			op_index++;
			length--;
			break;
		case '0':case '1':case '2':case '3':
		case '4':case '5':case '6':case '7':
			// Octal reads exactly three digits, beginning with the one already seen, so op_index
			// is not advanced and only the slash counts as prefix: \101 is 1*64+0*8+1 = 65, 'A',
			// and returns 4.
			count = 3;
			b = 8;
			prefix = 1;
			break;
		default: 
			return 0;
		}	
		// Too few digits or a non-digit rejects the whole escape, and nothing is written for it.
		if(!processNumericSequence(content, op_index, length, count, b, result)) return 0;
		return count+prefix;
	}

	/**
	 * Decodes two consecutive four-digit unicode escapes forming a surrogate pair as one character.
	 * Returns the bytes consumed from the first slash, or 0 if they do not form a pair.
	 */
	private int processSurrogatePair(byte[] content, int offset, int length, ByteArrayBuffer result) {
		if(length < 10 || content[offset+4] != RAW_SLASH || content[offset+5] != 'u') return 0;
		int high = 0;
		int low = 0;
		for(int idx = 0; idx < 4; idx++){
			final int h = Character.digit(content[offset+idx],16);
			final int l = Character.digit(content[offset+6+idx],16);
			if(h < 0 || l < 0)
				return 0;
			high = (high*16)+h;
			low = (low*16)+l;
		}
		// The first value must be a high surrogate and the second a low one, such as D83D followed
		// by DE00.
		if(!Character.isSurrogatePair((char)high, (char)low)) return 0;
		final ByteBuffer encoded = UTF8.encode(CharBuffer.wrap(new char[]{(char)high, (char)low}));
		if(encoded.hasArray())
			_sub_decoder.capturePart(encoded.array(), encoded.arrayOffset()+encoded.position(), encoded.remaining(), result);
		else while(encoded.hasRemaining())
			_sub_decoder.capturePart(encoded.get(), result);
		return 12;
	}

	private boolean processNumericSequence(byte[] content, int offset, int length, final int count, int b,
			ByteArrayBuffer result) {
		if(length < count) return false;
		int value = 0;
		for(int idx = 0; idx< count; idx++){
			final int digit = Character.digit(content[offset+idx],b);
			if(digit < 0)
				return false;
			value = (value*b )+digit;
		}
		// The value is turned into chars and then into UTF-8, so values above 0x7F give two or
		// more bytes; \xFF yields two.
		final char [] chars = Character.toChars(value);
		final ByteBuffer encoded = UTF8.encode(CharBuffer.wrap(chars));
		if(encoded.hasArray())
			_sub_decoder.capturePart(encoded.array(), encoded.arrayOffset()+encoded.position(), encoded.remaining(), result);
		else while(encoded.hasRemaining())
			_sub_decoder.capturePart(encoded.get(), result);
		return true;
	}
	private boolean processNumericSequence(final CharBuffer content, int count, int b, StringBuilder result) {
		if(content.remaining() < count ) return false;
		int codepoint = 0;
		while (count-->0) {
			final int digit = Character.digit(content.get(), b);
			if(digit < 0)
				return false;
			codepoint = (codepoint*b )+ digit;
		}
		_sub_decoder.capturePart(codepoint,result);
		return true;
	}

	private boolean processSlash(final CharBuffer remaining, StringBuilder result) {
		remaining.mark();
		if(!remaining.hasRemaining()) return false;
		final char op = remaining.get();
		switch (op){
		case '\"':
		case '\'':				
		case '\\':
		case '/':
			_sub_decoder.capturePart(op, result);
			return true;
		case 'b':
			_sub_decoder.capturePart(0x8, result);
			return true;		
		case 'f':
			_sub_decoder.capturePart(0xC, result);
			return true;
		case 'n':
			_sub_decoder.capturePart(0xA, result);
			return true;
		case 'r':
			_sub_decoder.capturePart(0xD, result);
			return true;
		case 't':
			_sub_decoder.capturePart(0x9, result);
			return true;
		case 'x':
			return processNumericSequence(remaining,2,16, result);
		case 'u':
			return processNumericSequence(remaining,4,16, result);
		case '0':case '1':case '2':case '3':
		case '4':case '5':case '6':case '7':
			remaining.reset();
			return processNumericSequence(remaining,3,8, result);
		default: 
			return false;
		}	
	}
	
	
	/**
	 * The char counterpart of capture splits content at each backslash by moving its limit and
	 * position. The limit is restored to end before each escape is read.
	 */
	public CharSequence toDecodedForm(CharBuffer content) {
		int slash = StringUtils.positionOf(content,'\\');
		if(slash < 0) return _sub_decoder.toDecodedForm(content);
		int end = content.limit();
		StringBuilder result = new StringBuilder(content.remaining());
		while (true) {
			content.limit(slash);
			_sub_decoder.capturePart(content,result);
			boolean processed = processSlash (content.limit(end).position(slash+1), result);
			if(!processed){
				// Returns to the mark set in processSlash, just after the slash. The backslash is
				// then written and the search resumes from the escape letter.
				content.reset();
				_sub_decoder.capturePart('\\',result);
			}
			slash = StringUtils.positionOf(content,'\\');
			if (slash < 0) break;
		} 
		_sub_decoder.capturePart(content,result);
		_sub_decoder.completeCapture(result);
		return result;		
	}
	@Override
	public IMultiPassVariableDecoder getSubDecoder() {
		return _sub_decoder;
	}

	@Override
	public JavascriptDecoder replaceSubDecoder(IMultiPassVariableDecoder decoder) {
		if(decoder.equals(_sub_decoder))
			return this;
		return new JavascriptDecoder(decoder);
	}
	@Override
	public int hashCode() {
		// Equality and hash depend only on the sub-decoder, so instances wrapping equal
		// sub-decoders are interchangeable.
		return _sub_decoder.hashCode()^0x4EE6C35;
	}
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof JavascriptDecoder))
			return false;
		JavascriptDecoder that = (JavascriptDecoder)obj;
		return this._sub_decoder.equals(that._sub_decoder);
	}
	public static Charset getBinaryTargetCharset() {
		return UTF8;
	}
	private static final long serialVersionUID = 5741951441781550133L;
	private final IMultiPassVariableDecoder _sub_decoder;
	/**
	 * Built during class initialisation before UTF8 below is assigned; this works only because the
	 * constructor does not read UTF8.
	 */
	public static final JavascriptDecoder JAVASCRIPT_ONLY_DECODER = new JavascriptDecoder(NULL_DECODER);
	public static ByteBuffer transform(ByteBuffer... source){
		return transform(JAVASCRIPT_ONLY_DECODER ,source);
	}
	/**
	 * Copies every buffer's remaining bytes, in order, into one array and decodes it with a single
	 * capture, so an escape split across buffers is still recognised. Each source buffer ends with
	 * its position at its limit.
	 */
	public static ByteBuffer transform(IVariableDecoder decoder,ByteBuffer[] source) {
		final int total_length = ByteBufferUtils.measureRemainingSize(source);
		byte [] capture_group = new byte[total_length];
		int position_ = 0;
		for (ByteBuffer buffer:source) {
			final int length = buffer.remaining();
			buffer.get(capture_group,position_,length);
			position_ += length;
		}
		return ByteBuffer.wrap(decoder.capture(capture_group, 0, capture_group.length));
	}
	private static final Charset UTF8 = Charset.forName("UTF-8");	
	private static final byte RAW_SLASH = (byte) '\\';
}
