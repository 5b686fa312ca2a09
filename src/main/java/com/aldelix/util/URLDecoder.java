package com.aldelix.util;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
	 * Decodes strings that were encoded according to RFC 1866. Unlike
	 * java.net.URLDecoder, the character-based decoding is based on UTF-8 text
	 * and reports problems arising from malformed byte sequences and
	 * encoding constructions. This is a singleton object.
	 */
	public final class URLDecoder 
			implements Transform, ReadStreamableTransform, 
			IVariableDecoder, Serializable {
		
		/**
		 * Accumulates output for toDecodedForm(). Escaped bytes are buffered and decoded as UTF-8
		 * together, so a multi-byte character spread over several escapes comes out as one char.
		 */
		private static class DecodeHelper {
			
			void addByte(byte b)
					throws TransformationException {
				
				makeRoomInBytes(1);
				_bytes.put(b);
			}
			
			void addChars(CharBuffer cb)
					throws TransformationException {
				
				// Pending bytes are decoded before the literal chars are appended, so output keeps
				// input order. Because this is a final chunk, a byte sequence cut off by a literal
				// char is reported as malformed.
				convertBytes(true);
				makeRoomInResult(cb.remaining());
				
				_result.put(cb);
			}
			
			
			void addChars(CharBuffer cb, int start, int limit)
					throws TransformationException {
				
				// An empty run returns without flushing, so two escapes in a row stay in one byte
				// sequence.
				if (start == limit)
					return;
				// A read-only duplicate has its own position and limit, so the caller's buffer is
				// left untouched.
				cb = cb.asReadOnlyBuffer();
				cb.position(start);
				cb.limit(limit);
				addChars(cb);
			}
			
			
			CharBuffer finishResult()
					throws TransformationException {
				
				convertBytes(true);
				_result.flip();
				return _result;
			}
			
			// internal helpers ================
			private void convertBytes(boolean final_chunk)
					throws TransformationException {
				
				try {
					// The buffer is flipped to read the pending bytes. compact() below returns it
					// to write mode and keeps any bytes the decoder did not consume.
					_bytes.flip();
					CoderResult cr;
					do {
						// Room is estimated from the decoder's average ratio, at least one char,
						// and grown again on each overflow.
						makeRoomInResult(Math.max(1, Math.round(_decoder.averageCharsPerByte() * _bytes.remaining())));
						cr = _decoder.decode(_bytes, _result, final_chunk);
						// With REPORT actions, a malformed or unmappable sequence becomes an
						// exception instead of a replacement char.
						if (cr.isError()) cr.throwException();
					} while (cr.isOverflow());
					_bytes.compact();
					// The final flush writes any remaining decoder output, and reset() lets the
					// same decoder start a new sequence.
					if (final_chunk) {
						do {
							cr = _decoder.flush(_result);
							if (cr.isOverflow())
								makeRoomInResult(1);
							else if (cr.isError())
								cr.throwException();
						} while (!cr.isUnderflow());
						_decoder.reset();
					}
				} catch (CharacterCodingException cce) {
					throw new TransformationException(cce);
				}
			}
			
			private void makeRoomInBytes(final int min_size)
					throws TransformationException {
				
				if (_bytes.remaining() >= min_size)
					return;
				// Decoding first may free space. When not final, an incomplete trailing sequence
				// stays buffered until the next bytes arrive.
				convertBytes(false);
				if (_bytes.remaining() >= min_size)
					return;
				_bytes.flip();
				// The buffer grows to at least double its size, so a full buffer of 8 becomes 16.
				ByteBuffer bigger = ByteBuffer.allocate(Math.max(_bytes.remaining() + min_size, _bytes.capacity() * 2));
				bigger.put(_bytes);
				_bytes = bigger;
			}
			
			
			private void makeRoomInResult(final int min_size) {
				
				if (_result == null) {
					// The buffer is allocated on first use, with room for at least 16 chars.
					_result = CharBuffer.allocate(Math.max(min_size, 16));
				} else {
					if (_result.remaining() >= min_size)
						return;
					// The buffer is flipped so the written chars can be copied into the larger
					// buffer, which stays in write mode.
					_result.flip();
					CharBuffer bigger = CharBuffer.allocate(Math.max(_result.remaining() + min_size, _result.capacity() * 2));
					bigger.put(_result);
					_result = bigger;
				}
			}
			
			// data ===================
			private ByteBuffer _bytes = ByteBuffer.allocate(8);
			
			private final CharsetDecoder _decoder = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
			
			private CharBuffer _result;
			
			
			DecodeHelper() {
			}
		}
		
		// statics ======================
		private static final long serialVersionUID = 2407582476491113439L;
	
		/**
		 * Shared singleton instance.
		 */
		public final static URLDecoder INSTANCE = new URLDecoder();
	

		/**
		 * Decodes a URL string that was encoded according to RFC 1866. This method
		 * is a wrapper for {@link #toDecodedForm(CharBuffer)}.
		 *
		 * @param s string to be decoded.
		 * @return String decoded string
		 * @throws Exception for errors decoding the given string,
		 *                   normally indicating the string is not properly
		 *                   URLEncoded.
		 */
		public static String decode(String s)
				throws Exception {
			
			CharBuffer source = CharBuffer.wrap(s);
			CharSequence result = INSTANCE.toDecodedForm(source);
			// toDecodedForm hands back the source itself when decoding fails. decodeSequence then
			// reports a malformed escape, and escaped bytes that are not valid UTF-8 come back
			// one char per byte.
			if (result == source && !isEncodingIndifferent(s))
				return decodeSequence(s).toString();
			return result.toString();
		}
	
		/**
		 * Decodes a URL string that was encoded according to RFC 1866. Each escape
		 * sequence becomes a single char with the escaped value. To test for the
		 * presence of characters requiring decoding, call
		 * <code>{@link #isEncodingIndifferent(CharSequence)}</code>.
		 *
		 * @param s character sequence to be decoded.
		 * @return CharSequence
		 * @throws IllegalArgumentException for errors decoding the given string,
		 *                                  normally indicated the string is not properly
		 *                                  URLEncoded.
		 */
		public static CharSequence decodeSequence(CharSequence s)
				throws IllegalArgumentException {
	
			int len = s.length();
			StringBuilder sb = new StringBuilder(len);
	
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				switch (c) {
					// This falls through to default so the space is appended.
					case '+':
						c = ' ';
	
					default:
						sb.append(c);
						break;
	
					case '%':
						try {
							// Exactly two hex digits must follow '%'. "%41" appends the char with
							// value 0x41, and i then skips the two digits. Too few characters
							// left, as in "%4", throws "Incomplete entity".
							sb.append((char) Integer.parseInt(s.subSequence(i + 1, i + 3).toString(), 16));
							i += 2;
						} catch (IndexOutOfBoundsException ioobe) {
							throw new IllegalArgumentException("Incomplete entity", ioobe);
						} catch (NumberFormatException e) {
							throw new IllegalArgumentException(e);
						}
				}
			}
			return sb;
		}
	
		/**
		 * Decodes a URL data bytearray that was encoded according to RFC 1866.
		 *
		 * @param encoded URL encoded text.
		 * @return byte[] If there is no difference between the original and
		 *                encoded argument, this returns the original
		 *                argument. Otherwise, it returns the decoded result.
		 * @throws TransformationException for errors decoding the given data.
		 */
		public static byte[] decode(byte[] encoded)
				throws TransformationException {
			
			ByteBuffer encoded_bb = ByteBuffer.wrap(encoded);
			ByteBuffer decoded_bb = INSTANCE.transform(encoded_bb);
			// This is an identity check. transform() hands back the source buffer when nothing was
			// escaped, so the caller's own array is returned.
			if (encoded_bb == decoded_bb) return encoded;
			return ByteBufferUtils.toByteArray(decoded_bb);
		}

		/**
		 * Performs a quick and dirty check for the presence of a '+' or '%' character,
		 * indicating the text requires decoding.
		 *
		 * @param encoded text to be examined for quick decoding.
		 * @return true iff the encoded text contains no encoded characters.
		 */
		public static boolean isEncodingIndifferent(byte[] encoded) {
			
			for (int i = 0; i < encoded.length; i++) {
				if (encoded[i] == '+' || encoded[i] == '%')
					return false;
			}
			return true;
		}
	

		/**
		 * Performs a quick and dirty check for the presence of a '+' or '%' character,
		 * indicating the text requires decoding.
		 *
		 * @param encoded text to be examined for quick decoding.
		 * @return true iff the encoded text contains no encoded characters.
		 */
		public static boolean isEncodingIndifferent(CharSequence encoded) {
			
			for (int i = encoded.length() - 1; i >= 0; i--) {
				char c = encoded.charAt(i);
				if (c == '+' || c == '%')
					return false;
			}
			return true;
		}
		
		// BEHAVIOR: Transform ==========
		/**
		 * {@inheritDoc}
		 * <p/>
		 * This method decodes the entire ByteBuffer provided.
		 */
		public ByteBuffer transform(ByteBuffer source)
				throws TransformationException {
			
			int start = source.position();
			ByteBuffer result = null;
			while (source.hasRemaining()) {
				int copy_end = source.position();
				byte b = source.get();
				switch (b) {
					default:
						// Plain bytes are skipped until the first escape, then copied later in one
						// block.
						if (result == null) continue;
						break;
	
					case '+':
						b = ' ';
						break;
	
					case '%':
						try {
							// Both hex digits are read here. Running out raises
							// BufferUnderflowException, and a non-hex digit throws from
							// digitToNibble().
							b = digitsToByte(source.get(), source.get());
						} catch (BufferUnderflowException bue) {
							throw new TransformationException("Incomplete entity", bue);
						}
						break;
				}
	
				if (result == null) {
					// Output is never longer than input, so this always fits. For "ab%41cd" at the
					// escape, 2 bytes remain, 2 precede it and 1 is decoded, giving 5.
					result = ByteBuffer.allocate(source.remaining() +
							(copy_end - start) + 1);
					ByteBuffer copy = source.duplicate();
					copy.position(start);
					copy.limit(copy_end);
					result.put(copy);
				}
				result.put(b);
			}
	
			if (result == null) {
				// special case: the provided ByteBuffer was completely unescaped.
				source.position(start);
				// The same buffer object is returned with its position restored, which
				// decode(byte[]) relies on.
				result = source;
			} else
				result.flip();
	
			return result;
		}
		
		// BEHAVIOR: ReadStreamableTransform ==========
		/**
		 * {@inheritDoc}
		 * <p/>
		 * @throws TransformationException if the encoding is malformed
		 * in some way.
		 */
		public byte readOneByte(final ByteBuffer source)
				throws TransformationException {
			
			// This consumes one byte, or three for an escape.
			byte b = source.get();
			switch (b) {
				default:
					break;
	
				case '+':
					b = ' ';
					break;
	
				case '%':
					try {
						b = digitsToByte(source.get(), source.get());
					} catch (BufferUnderflowException bue) {
						throw new TransformationException("Incomplete entity", bue);
					}
					break;
			}
	
			return b;
		}
	

		private static int digitToNibble(byte b)
				throws TransformationException {
			
			// Masking with 255 reads the byte as unsigned, so bytes 0x80 and above are rejected as
			// non-hex instead of being sign-extended.
			int digit = Character.digit(b & 255, 16);
			if (digit < 0)
				throw new TransformationException(Character.toString((char) b));
			return digit;
		}
	
		private static byte digitsToByte(byte first, byte second)
				throws TransformationException {
	
			// The first digit is the high nibble, so '4' and '1' give 0x41.
			return (byte) ((digitToNibble(first) << 4) | digitToNibble(second));
		}
	
		private static int digitToNibble(char c)
				throws TransformationException {
		
			int digit = Character.digit(c, 16);
			if (digit < 0)
				throw new TransformationException(Character.toString(c));
			return digit;
		}

		private static byte digitsToByte(char first, char second)
				throws TransformationException {
		
			return (byte) ((digitToNibble(first) << 4) | digitToNibble(second));
		}
	
		/**
		 * {@inheritDoc}
		 * <p/>
		 * If only one buffer has data, it is decoded on its own.
		 */
		public ByteBuffer transform(ByteBuffer[] source)
				throws TransformationException {
	
			// decoding is performed as the buffers are read, escape sequences
			// may span buffer boundaries.
			int singlesource = condenseToSingleBuffer(source);
			// When only one buffer holds data, the single-buffer path avoids copying and may
			// return that buffer itself.
			if (singlesource >= 0)
				return transform(source[singlesource]);
	
			// The buffer is sized to all remaining input, which escapes can only shrink.
			ByteBuffer result = ByteBuffer.allocate(BufferUtils.measureRemainingSize(source));
			// This counts the hex digits still expected after '%', so an escape may start in one
			// buffer and end in the next. "%4" followed by "1" yields 0x41.
			int nibbles = 0;
			byte b, held_digit = 0;
			for (ByteBuffer buf : source) {
				while (buf.hasRemaining()) {
					b = buf.get();
					switch (nibbles) {
						case 0:
							switch (b) {
								default:
									break;
	
								case '+':
									b = ' ';
									break;
	
								case '%':
									nibbles = 2;
									continue;
							}
							break;
	
						case 1:
							b = digitsToByte(held_digit, b);
							nibbles--;
							break;
	
						case 2:
							held_digit = b;
							nibbles--;
							continue;
					}
					result.put(b);
				}
			}
			// Input that ends inside an escape is rejected.
			if (nibbles > 0)
				throw new TransformationException("Incomplete entity");
	
			result.flip();
			return result;
		}
	
		/**
		 * Returns the index of the only buffer with data, or 0 when all are empty. It returns -1
		 * when several hold data or the array is empty.
		 */
		private static int condenseToSingleBuffer(ByteBuffer[] buffers) {
			int match = -1;
			for (int index = buffers.length - 1; index >= 0; index--) {
				if (buffers[index].hasRemaining()) {
					if (match >= 0)
						return -1; // multiple buffers contain data: match < index
	
					match = index;
				}
			}
			if (match < 0 && buffers.length > 0) match = 0;
			return match;
		}
	
	
		/**
		 * {@inheritDoc}
		 * <p/>
		 * <p>Used to decode a portion of a byte-oriented resource.
		 *
		 * @param content bytes to decode
		 * @param offset  offset of the portion to decode
		 * @param length  length of the portion to decode
		 * @return byte[]
		 */
		public byte[] capture(byte[] content, int offset, int length) {

			try {
				ByteBuffer result = transform(ByteBuffer.wrap(content, offset, length));
				return ByteBufferUtils.toByteArray(result);
			} catch (TransformationException te) {
				// malformed encoding: return the content as is
				return ByteArrayUtils.copy(content, offset, length);
			}
		}
		
		
		/**
		 * {@inheritDoc}
		 * <p/>
		 * Escaped bytes are decoded as UTF-8.
		 *
		 * @param source the CharBuffer containing the encoding sequence. The
		 *               <code>position()</code> of this buffer is used as
		 *               the starting offset for the encoded text.
		 * @return the decoded CharSequence, or the source itself if there was
		 * nothing to decode or the encoding is malformed.
		 */
		public CharSequence toDecodedForm(CharBuffer source) {
			
			// This is saved so any failure can hand back the source at its original position.
			int start_pos = source.position();
			try {
				int next_copy_start = source.position();
				DecodeHelper helper = null;
				while (source.hasRemaining()) {
					// Literal chars are not copied one at a time. Each run between escapes is
					// added in bulk when the next escape is met.
					int copy_end = source.position();
					char c = source.get();
					byte b;
					switch (c) {
						case '+':
							// '+' becomes a space byte and passes through the UTF-8 decoder like
							// an escaped byte.
							b = ' ';
							break;
	
						case '%':
							try {
								b = digitsToByte(source.get(), source.get());
							} catch (BufferUnderflowException bue) {
								throw new TransformationException("Incomplete entity", bue);
							}
							break;
	
						default:
							continue;
					}
					if (helper == null)
						helper = new DecodeHelper();
	
					// The literal run goes first and the byte second, keeping input order.
					helper.addChars(source, next_copy_start, copy_end);
					next_copy_start = source.position();
					helper.addByte(b);
				}
				// This leaves the trailing literal run, from the last escape to the limit, for
				// addChars(source). With no escapes it is the start position.
				source.position(next_copy_start);
				if (helper == null)
					return source; // the simple case: there were no escaped characters
	
				helper.addChars(source);
				return helper.finishResult();
			} catch (TransformationException te) {
				// A malformed or incomplete escape leaves the text undecoded.
				source.position(start_pos);
				return source;
			}
		}
	
		/**
		 * {@inheritDoc}
		 * <p/>
		 * This implementation returns {@link TextFactory#getText
		 * TextFactory.getText("URLDecoder.name")}.
		 */
		public String getName() {
			return TextFactory.getText("URLDecoder.name");
		}
	
		/**
		 * @return the name of this decoder.
		 */
		public String toString() {
			return getName();
		}
		
		// SERIALIZATION ===============
		private Object readResolve()
				throws ObjectStreamException {
			
			// Deserialized copies resolve to the shared INSTANCE.
			return INSTANCE;
		}
}
