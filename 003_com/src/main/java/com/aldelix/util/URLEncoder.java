/*
 * Percent-encodes bytes, chars and code points: a value whose bit is clear in the instance's
 * allowed set is written as '%' plus two hex digits, while allowed values pass through, except
 * that an allowed space becomes '+'. Byte paths escape each raw byte on its own, and char paths
 * escape a disallowed char as its UTF-8 bytes. Most entry points first call a calculateEncodedSize
 * overload, which returns -1 when the output would equal the input, so the caller can pass the
 * input back or append it unchanged; otherwise the count is used to presize the output. New
 * encoders come from requireEncoding, disableEncoding and adaptToOutput, which return this when
 * nothing would change. The shared FORM_URL_ENCODER and URL_ENCODER can have their allowed set
 * replaced from a named system property, both when built and when deserialized.
 */
package com.aldelix.util;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.StreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.Utils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;

/**
 * The ByteBuffer transforms, the byte capture methods and the char-based capturePart methods all
 * end in capturePart(byte), encodeContent or encodeValue, and invert pairs every instance with
 * URLDecoder.INSTANCE.
 */
public final class URLEncoder implements Serializable, IMultiPassVariableDecoder,
   InvertableTransform, AdaptableTransform, StreamableTransform {
   /** Contains the bits for characters that don't need encoding. */
   private final BitSet dontNeedEncoding;
   /** If not null, then this name should be searched for among the system properties */
   private final String _property_override_name;
   /**
    * If true, then use hex characters a through f in the escape sequences to encode.
    * Otherwise use uppercase.
    */
   private final boolean _lower_case;
   
   /**
    * Marks every character of the given sequence as not needing encoding.
    */
   private void disableEncodingInternal(CharSequence charsToLeave) {
      // Order doesn't matter, since each char sets only its own bit; chars above 0xFF simply grow
      // the BitSet.
      int posn_in_string;
      for (posn_in_string = charsToLeave.length() - 1;
            posn_in_string >= 0; --posn_in_string) {
         dontNeedEncoding.set(charsToLeave.charAt(posn_in_string));
      }
   }
   
   /**
    * Base constructor.
    */
   public URLEncoder (CharSequence finer_grain) {
      // Sized for the 256 byte values; only the given chars are allowed, so space is escaped as
      // %20 unless finer_grain contains it, and hex digits are uppercase.
      dontNeedEncoding = new BitSet(0x100);
      disableEncodingInternal(finer_grain);
      _property_override_name = null;
      _lower_case = false;
   }
   
   /**
    * Default constructor.
    * Equivalent to: {@link #URLEncoder(CharSequence) URLEncoder("-._~ ")}
    * plus the ASCII letters and digits.
    * <p>
    * All other characters will be written as escape sequences, except for space which
    * is written as '+'.
    */
   public URLEncoder () {
      // Space is in this list, so this encoder writes space as '+' rather than %20.
      this("-._~ ");
      // BitSet.set(from, to) excludes 'to', hence the 1 + on each upper bound.
      dontNeedEncoding.set('a', 1 + 'z');
      dontNeedEncoding.set('A', 1 + 'Z');
      dontNeedEncoding.set('0', 1 + '9');
   }
   
   /**
    * Copy constructor.
    * Uses a copy of the 'don't need encoding' bit set and a different property_override_name.
    */
   private URLEncoder(URLEncoder src, String finer_grain) {
      super();
      // Cloned so that setNormalChars and checkForOverride can change the new encoder's set
      // without touching src.
      this.dontNeedEncoding = (BitSet)src.dontNeedEncoding.clone();
      this._property_override_name = finer_grain;
      this._lower_case = src._lower_case;
   }
   
   /**
    * Uses the given 'don't need encoding' bit set and the given hex casing.
    */
   private URLEncoder(BitSet dontNeedEncoding, boolean lower_case) {
      super();
      // The set is used as given, not copied; adaptToOutput may pass this.dontNeedEncoding, and an
      // instance built here has no override name, so checkForOverride leaves that shared set
      // alone.
      this.dontNeedEncoding = dontNeedEncoding;
      this._lower_case = lower_case;
      this._property_override_name = null;
   }
   
   /**
    * Translate a string into URLEncoder format using {@link #FORM_URL_ENCODER}.
    * The space character is written as '+'.
    * <p>
    * This is equivalent to <code>FORM_URL_ENCODER.toEncodedForm(toBeEncoded.getBytes(Charset.forName("UTF-8")))</code>
    *
    * @param toBeEncoded String to be translated to URLEncoder format.
    * @return the translated String.
    */
   public static String encode(String toBeEncoded) {
      // The string is encoded as UTF-8 bytes, matching the char paths of this class.
      return new String(FORM_URL_ENCODER.toEncodedForm(toBeEncoded.getBytes(Charset.forName("UTF-8"))));
   }
   
   /**
    * Translate bytes into URLEncoder format using {@link #FORM_URL_ENCODER}.
    *
    * @param toBeEncoded byte array to be translated to URLEncoder format
    * @return the translated byte array
    */
   @Deprecated
   public static byte[] encode(byte[] toBeEncoded) {
      return FORM_URL_ENCODER.capture(toBeEncoded, 0, toBeEncoded.length);
   }
   
   /**
    * Translate part of a byte array into URLEncoder format using {@link #FORM_URL_ENCODER}.
    */
   @Deprecated
   public static byte[] encode(byte[] toBeEncoded, int offset, int length) {
      return FORM_URL_ENCODER.capture(toBeEncoded, offset, length);
   }

   @Override
   public ByteBuffer transform(ByteBuffer[] buffers) {
      // A negative index means no buffer holds data, so the result is an empty buffer.
      int first_occupied = BufferUtils.indexOfFirstOccupiedBuffer(buffers);
      if (first_occupied < 0) {
         return ByteBuffer.wrap(ByteArrayUtils.EMPTY_DATA);
      }
      final int last_occupied = BufferUtils.indexOfLastOccupiedBuffer(buffers);
      assert last_occupied >= first_occupied;
      // With one buffer holding data the single-buffer transform is used, which may return that
      // buffer itself when nothing needs escaping.
      if (last_occupied == first_occupied) {
         return transform(buffers[first_occupied]);
      }
      ByteArrayBuffer output = new ByteArrayBuffer();
      // Buffers from the first to the last occupied one are appended in order into one growable
      // output.
      for (;;) {
         this.capturePart(buffers[first_occupied], output);
         if (++first_occupied > last_occupied) {
            break;
         }
      }
      // Only the written part of the backing array is wrapped.
      return ByteBuffer.wrap(output.peekByteArray(), 0, output.getDataLength());
   }

   @Override
   public ByteBuffer transform(ByteBuffer toBeEncoded) {
      // calculateEncodedSize puts the buffer's position back, so the bytes can still be read
      // below.
      int required_capacity = this.calculateEncodedSize(toBeEncoded);
      // Negative means nothing to escape or replace, and the input buffer itself is returned with
      // its position untouched. Example: the default encoder on "a/b" gives 3 + 2 = 5 and the
      // output "a%2Fb".
      if (required_capacity < 0) {
         return toBeEncoded;
      }
      ByteArrayBuffer output = new ByteArrayBuffer(required_capacity);
      // This loop consumes the input, leaving its position at its limit.
      while (toBeEncoded.hasRemaining()) {
         this.capturePart(toBeEncoded.get(), output);
      }
      return ByteBuffer.wrap(output.peekByteArray(), 0, output.getDataLength());
   }
   
   @Override
   public int measureTransformedSize(ByteBuffer sample) {
      // When nothing changes, the size is the sample's remaining count; the sample's position is
      // left where it was.
      int required_capacity = this.calculateEncodedSize(sample);
      if (required_capacity < 0) {
         required_capacity = sample.remaining();
      }
      return required_capacity;
   }
   
   @Override
   public Transform invert() {
      // The inverse is the shared URLDecoder.INSTANCE, whatever this encoder's allowed set or hex
      // case.
      return URLDecoder.INSTANCE;
   }
   
   /**
    * Reads the buffer to its end and returns an encoder that would reproduce it. Example: the
    * default encoder on "a%41%2f" clears 'A', because %41 is 'A'. It learns nothing from %2F,
    * since '/' is already escaped. It sees one lowercase hex letter and no uppercase one, so the
    * result is a new lowercase encoder that escapes 'A'.
    */
   @Override
   public InvertableTransform adaptToOutput(ByteBuffer output)
         throws TransformationException {
      // Characters seen escaped in the buffer are made to require encoding;
      // characters seen unescaped are made not to.
      EncodedByteReader reader = new EncodedByteReader();
      // Stays null until the first byte that disagrees with this encoder, so the set is cloned at
      // most once and input that agrees with this encoder needs no copy.
      BitSet new_dontNeedEncoding = null;
      while (output.hasRemaining()) {
         byte b = output.get();
         switch (b) {
         case ENCODED_PREFIX_RAW:
            // Throws TransformationException when fewer than two bytes remain or either one is not
            // a hex digit.
            int possible_char = reader.readEncodedByte(output);
            if (new_dontNeedEncoding == null) {
               // This value is already escaped by this encoder, so nothing new is learned; the
               // break leaves the switch.
               if (!this.dontNeedEncoding.get(possible_char)) {
                  break;
               }
               new_dontNeedEncoding = (BitSet)this.dontNeedEncoding.clone();
            }
            // If we didn't bail, then this was an escaped character.
            new_dontNeedEncoding.clear(possible_char);
            break;
         // A literal space can't occur in this encoder's output, since space is written either as
         // '+' or as an escape.
         case ' ':
            throw new TransformationException("illegal space");
         // '+' stands for an unescaped space, so it marks space as allowed.
         case SPACE_REPLACEMENT_RAW:
            b = ' ';
            // deliberate fall-through
         default:
            if (new_dontNeedEncoding == null) {
               // Masking keeps bytes 0x80 to 0xFF non-negative as BitSet indices.
               if (this.dontNeedEncoding.get(b & 0xFF)) {
                  break;
               }
               new_dontNeedEncoding = (BitSet)this.dontNeedEncoding.clone();
            }
            new_dontNeedEncoding.set(b & 0xFF);
            break;
         }
      }
      // A tie, including no hex letters at all, keeps the current case.
      boolean lower_case = reader.getLowerCasePreference(this._lower_case);
      // The equals check catches a clone that ended up identical, for example when a char is seen
      // escaped and later seen literally, which undoes the earlier change.
      if (new_dontNeedEncoding == null || new_dontNeedEncoding.equals(this.dontNeedEncoding)) {
         if (lower_case == this._lower_case) {
            return this;
         }
         // Only the case differs, so the new encoder can use this set as it is.
         new_dontNeedEncoding = this.dontNeedEncoding;
      }
      return new URLEncoder(new_dontNeedEncoding, lower_case);
   }
   
   /**
    * Parses escape digits for adaptToOutput while counting how many hex letters were lowercase and
    * how many uppercase; digits 0-9 count toward neither.
    */
   private static class EncodedByteReader {
      EncodedByteReader() {
         super();
      }
      
      private int _uppercase_hex = 0;
      private int _lowercase_hex = 0;
      
      /**
       * Read a two digit hex escape sequence from a buffer.
       * @throws TransformationException if the buffer runs out or the sequence is not valid hex.
       */
      public int readEncodedByte(ByteBuffer rhs) throws TransformationException {
         try {
            // High nibble first: "2F" gives (2 << 4) | 15 = 47.
            return (digitToNibble(rhs.get()) << 4) | digitToNibble(rhs.get());
         }
         catch (BufferUnderflowException ex) {
            TransformationException ex2 = new TransformationException(
                  "Insufficient characters in escaped sequence");
            ex2.initCause(ex);
            throw ex2;
         }
      }
      
      /**
       * Favours whichever hex case was read more often.  If that is a tie,
       * then the given default is returned.
       */
      public boolean getLowerCasePreference(boolean default_value) {
         if (_lowercase_hex == _uppercase_hex) {
            return default_value;
         }
         return _lowercase_hex > _uppercase_hex;
      }
      
      private int digitToNibble(byte rhs) throws TransformationException {
         // The byte is widened to a char, so bytes 0x80 and up become large chars that match no
         // range and are rejected.
         char c = (char)rhs;
         if ('0' <= c && c <= '9') {
            return c - '0' + 0;
         }
         if ('a' <= c && c <= 'f') {
            ++_lowercase_hex;
            return c - 'a' + 0xa;
         }
         if ('A' <= c && c <= 'F') {
            ++_uppercase_hex;
            return c - 'A' + 0xA;
         }
         throw new TransformationException("Invalid hex digit for escape: " + c);
      }
   }
   
   
   /**
    * Tried in order by getValidBracesAround; a pair is used only when neither of its chars is in
    * the listed set.
    */
   private static final String[] BRACE_PAIRS =
         new String[] { "()", "[]", "<>" };
   
   /**
    * Returns the first pair with both chars absent from char_set, so the brackets can't be
    * mistaken for listed chars; returns null when every pair clashes, and the list is then written
    * without brackets.
    */
   private static String getValidBracesAround(BitSet char_set) {
      for (String brace_pair : BRACE_PAIRS) {
         assert brace_pair.length() == 2;
         if (!char_set.get(brace_pair.charAt(0))
             && !char_set.get(brace_pair.charAt(1))) {
            return brace_pair;
         }
      }
      return null;
   }
   
   /**
    * Appends the chars that differences_from allows and suddraunding_encoder doesn't: a space,
    * optional brackets, the localized key text, ": " and the chars. Nothing at all is appended
    * when there are no such chars.
    */
   private void writeChars(String key, URLEncoder differences_from, URLEncoder suddraunding_encoder, StringBuilder appendto) {
      BitSet these_chars = (BitSet)differences_from.dontNeedEncoding.clone();
      these_chars.andNot(suddraunding_encoder.dontNeedEncoding);
      if (these_chars.isEmpty()) {
         return;
      }
      appendto.append(' ');
      String valid_braces = getValidBracesAround(these_chars);
      if (valid_braces != null) {
         appendto.append(valid_braces.charAt(0));
      }
      appendto.append(TextFactory.getText(key));
      appendto.append(": ");
      // Holds the last char found; nextSetBit from one past it walks the set bits upward, and a
      // negative result ends the loop.
      int increment_and_mark_start = -1;
      for (;;) {
         int next_character = these_chars.nextSetBit(increment_and_mark_start + 1);
         if (next_character < 0) {
            break;
         }
         increment_and_mark_start = next_character;
         // Printable chars appear as themselves; control, whitespace or undefined chars appear as
         // 0x plus two hex digits in this encoder's case, so a space shows as 0x20.
         if (!Character.isISOControl(next_character) && !Character.isWhitespace(next_character)
               && Character.isDefined(next_character)) {
            appendto.append((char)next_character);
            continue;
         }
         appendto.append("0x");
         appendto.append((char)nibbleToDigit(next_character >> 4));
         appendto.append((char)nibbleToDigit(next_character));
      }
      if (valid_braces != null) {
         appendto.append(valid_braces.charAt(1));
      }
   }
   
   @Override
   public String toString() {
      // An encoder with an override name shows only its localized name; both shared encoders have
      // one, so their own toString never reaches the listing below.
      if (_property_override_name != null) {
         return TextFactory.getText("URLEncoder." + _property_override_name);
      }
      URLEncoder suddraunding_encoder;
      // The base is whichever shared encoder agrees with this one on space, so the listing shows
      // only the other differences.
      if (this.dontNeedEncoding.get(' ')) {
         suddraunding_encoder = FORM_URL_ENCODER;
      }
      else {
         suddraunding_encoder = URL_ENCODER;
      }
      StringBuilder buffer = new StringBuilder(32);
      // First come the chars this encoder allows beyond the base; then, with the roles swapped,
      // the chars the base allows that this encoder escapes.
      writeChars("allow", this, suddraunding_encoder, buffer);
      writeChars("encode", suddraunding_encoder, this, buffer);
      // Case is mentioned only when it differs from the base's.
      if (this._lower_case ^ suddraunding_encoder._lower_case) {
         buffer.append(' ');
         buffer.append(TextFactory.getText(
               _lower_case ? "Lowercase" : "Uppercase"));
      }
      return TextFactory.getText("URLEncoder.Custom",
            suddraunding_encoder, buffer);
   }


   /** replacement character for the space char. */
   public static final char SPACE_REPLACEMENT = '+';
   /** replacement byte for the space char. */
   public static final byte SPACE_REPLACEMENT_RAW = '+';
   /** Prefix char for encoded bytes. e.g.,
    * '+' is encoded to "%2B" !
    */
   public static final char ENCODED_PREFIX_CHAR = '%';
   /** Prefix byte for encoded bytes. e.g.,
    * 0x2b is encoded to "%2B" !
    */
   public static final byte ENCODED_PREFIX_RAW = (byte) ENCODED_PREFIX_CHAR;
   
   /**
    * Unlike calculateEncodedSize, this skips '%' bytes instead of testing them against the set,
    * and it reports true for any space, since even an allowed space must become '+'.
    */
   public boolean encodingRequiredForContent(byte[] array) {
      for (int i = 0; i < array.length; ++i) {
         switch (array[i]) {
         case ' ':
            return true;
         // This continue moves on to the next byte of the for loop, not just out of the switch.
         case ENCODED_PREFIX_RAW:
            continue;
         }
         if (!this.dontNeedEncoding.get(0xFF & (int)array[i])) {
            return true;
         }
      }
      return false;
   }
   
   public byte[] toEncodedForm(byte[] array) {
      int required_capacity = this.calculateEncodedSize(array, 0, array.length);
      // When nothing changes, the same array is returned rather than a new one.
      if (required_capacity < 0) {
         return array;
      }
      return encodeContent(array, 0, array.length, required_capacity);
   }
   
   private static final int HEX_ALPHA_RANGE = 0xA;
   private static final int DECIMAL_INCREMENT = '0';

   /**
    * Added to a nibble of 10 to 15, this gives its hex letter: 'a' - 10 is 87, so 11 + 87 = 98,
    * which is 'b'.
    */
   static final int HEX_ALPHA_LOWER_CASE_INCREMENT = 'a' - 0xA;
   /**
    * 'A' - 10 is 55, so 11 + 55 = 66, which is 'B'.
    */
   static final int HEX_ALPHA_UPPER_CASE_INCREMENT = 'A' - 0xA;
   
   private int nibbleToDigit(int nyble) {
      // Masking lets callers pass a sign-extended shift: byte 0xC3 >> 4 is -4, and -4 & 0x0F is
      // 0xC, giving 'C'.
      nyble &= 0x0F;
      if (nyble >= HEX_ALPHA_RANGE) {
         nyble += _lower_case ? HEX_ALPHA_LOWER_CASE_INCREMENT : HEX_ALPHA_UPPER_CASE_INCREMENT;
      }
      else {
         nyble += DECIMAL_INCREMENT;
      }
      return nyble;
   }

   /**
    * Each escaped byte adds two to the size, since one byte becomes '%' plus two digits. An
    * allowed space keeps the size but still counts as a change, because it turns into '+'.
    */
   private int calculateEncodedSize(ByteBuffer toBeEncoded) {
      boolean needs_encoding = false;
      int required_capacity = toBeEncoded.remaining();
      // The position is saved and restored, so callers can still read the bytes they measured.
      int posn = toBeEncoded.position();
      while (toBeEncoded.hasRemaining()) {
         byte ccc = toBeEncoded.get();
         if (!this.dontNeedEncoding.get(0xFF & (int)ccc)) {
            required_capacity += 2;
            needs_encoding = true;
         }
         else if (ccc == ' ') {
            needs_encoding = true;
         }
      }
      if (!needs_encoding) {
         required_capacity = -1;
      }
      toBeEncoded.position(posn);
      return required_capacity;
   }

   /**
    * Same count for count bytes of an array starting at offset; a count of zero gives -1.
    */
   private int calculateEncodedSize(byte[] array, int offset, int count) {
      boolean needs_encoding = false;
      int required_capacity = count;
      for (int posn = offset + count - 1; posn >= offset; --posn) {
         byte ccc = array[posn];
         if (!this.dontNeedEncoding.get(0xFF & (int)ccc)) {
            required_capacity += 2;
            needs_encoding = true;
         }
         else if (ccc == ' ') {
            needs_encoding = true;
         }
      }
      if (!needs_encoding) {
         required_capacity = -1;
      }
      return required_capacity;
   }

   /** Number of UTF-8 bytes needed for the code point. */
   private static int countBytesFor(int codepoint) {
      // UTF-8 length by range: up to 0x7F takes 1 byte, up to 0x7FF takes 2, up to 0xFFFF takes 3,
      // and anything above takes 4, so U+00E9 gives 2.
      if ((codepoint & ~0x7F) == 0) {
         return 1;
      }
      if ((codepoint & ~0x7FF) == 0) {
         return 2;
      }
      if ((codepoint & ~0xFFFF) == 0) {
         return 3;
      }
      return 4;
   }

   /**
    * Counts output chars: each char that needs escaping becomes 3 chars per UTF-8 byte, and since
    * length already counted it once, 3 * count - 1 is added. Example: "é" (U+00E9, 2 bytes) gives
    * 1 + 5 = 6 for "%C3%A9".
    */
   private int calculateEncodedSize(CharSequence toBeEncoded) {
      boolean needs_encoding = false;
      int required_capacity = toBeEncoded.length();
      for (int posn = required_capacity - 1; posn >= 0; --posn) {
         char ccc = toBeEncoded.charAt(posn);
         if (!this.dontNeedEncoding.get(ccc)) {
            needs_encoding = true;
            int codepoint = ccc;
            // Scanning backwards, a low surrogate is joined with a preceding high surrogate into
            // one code point, and posn steps past the high one.
            if (Character.isLowSurrogate(ccc) && (posn > 0)) {
               char ccc2 = toBeEncoded.charAt(posn - 1);
               if (Character.isHighSurrogate(ccc2)) {
                  codepoint = Character.toCodePoint(ccc2, ccc);
                  --posn;
               }
            }
            int count = countBytesFor(codepoint);
            // Note: the buffer already counts itself seperately.
            required_capacity += 3 * count - 1;
         }
         else if (ccc == ' ') {
            needs_encoding = true;
         }
      }
      if (!needs_encoding) {
         required_capacity = -1;
      }
      return required_capacity;
   }
   
   private byte[] encodeContent(byte[] array, int offset, int count, int required_size) {
      // required_size must be the exact count from calculateEncodedSize for the same range; the
      // final assertion checks that every slot was filled.
      assert count <= required_size;
      byte [] converted_output = new byte[required_size];
      int posn_out = 0;
      for (int posn_in = offset; posn_in < offset + count; ++posn_in) {
         byte ccc = array[posn_in];
         if (this.dontNeedEncoding.get(0xFF & (int)ccc)) {
            // Only an allowed space becomes '+'; a disallowed space takes the else branch and
            // becomes %20.
            if (ccc == ' ') {
               ccc = SPACE_REPLACEMENT_RAW;
            }
            converted_output[posn_out++] = ccc;
         }
         else {
            converted_output[posn_out++] = ENCODED_PREFIX_RAW;
            converted_output[posn_out++] = (byte)nibbleToDigit(ccc >> 4);
            converted_output[posn_out++] = (byte)nibbleToDigit(ccc);
         }
      }
      assert posn_out == converted_output.length;
      return converted_output;
   }
   
   private void encodeContent(CharSequence toBeEncoded, StringBuilder output) {
      int length = toBeEncoded.length();
      for (int posn_in = 0; posn_in < length; ++posn_in) {
         char ccc = toBeEncoded.charAt(posn_in);
         // The set is indexed by char value, so a char above 0xFF passes unescaped only if its bit
         // was set.
         if (this.dontNeedEncoding.get(ccc)) {
            if (ccc == ' ') {
               ccc = SPACE_REPLACEMENT;
            }
            output.append(ccc);
         }
         else {
            int codepoint = ccc;
            // A high surrogate followed by a low one is escaped as one 4-byte code point, and the
            // low surrogate is skipped; an unpaired surrogate is escaped as its own 3-byte value.
            if (Character.isHighSurrogate(ccc) && posn_in < length - 1) {
               char ccc2 = toBeEncoded.charAt(posn_in + 1);
               if (Character.isLowSurrogate(ccc2)) {
                  codepoint = Character.toCodePoint(ccc, ccc2);
                  ++posn_in;
               }
            }
            encodeValue(codepoint, output);
         }
      }
   }
   
   private void encodeContent(CharBuffer toBeEncoded, StringBuilder output) {
      // Same steps as the CharSequence version, but the buffer is consumed through its position.
      while (toBeEncoded.hasRemaining()) {
         char ccc = toBeEncoded.get();
         if (this.dontNeedEncoding.get(ccc)) {
            if (ccc == ' ') {
               ccc = SPACE_REPLACEMENT;
            }
            output.append(ccc);
         }
         else {
            int codepoint = ccc;
            if (Character.isHighSurrogate(ccc) && toBeEncoded.hasRemaining()) {
               // mark and reset undo reading the next char when it isn't a low surrogate, so that
               // char is handled on the next pass; this overwrites any mark the caller had set.
               toBeEncoded.mark();
               char ccc2 = toBeEncoded.get();
               if (Character.isLowSurrogate(ccc2)) {
                  codepoint = Character.toCodePoint(ccc, ccc2);
               }
               else {
                  toBeEncoded.reset();
               }
            }
            encodeValue(codepoint, output);
         }
      }
   }
   
   /** Writes the code point as escaped UTF-8 bytes. */
   private void encodeValue(int codepoint, StringBuilder output) {
      // Builds UTF-8 by hand: the lead byte holds the length prefix and the top bits, and each
      // later byte holds 6 bits behind 0x80. Example U+00E9: count 2, shift 6, lead 0xC0 | 3 =
      // 0xC3, then 0x80 | 0x29 = 0xA9, written as %C3%A9.
      int count = countBytesFor(codepoint);
      if (count == 1) {
         writeByte(codepoint, output);
         return;
      }
      int shift = 6 * (count - 1);
      // 0xFE shifted left by 7 - count leaves 0xC0, 0xE0 or 0xF0 in the low byte for 2, 3 or 4
      // bytes; writeByte drops the higher bits, since it prints only the low 8 bits.
      writeByte((0xFE << (7 - count)) | (codepoint >>> shift), output);
      do {
         shift -= 6;
         writeByte(0x80 | ((codepoint >>> shift) & 0x3F), output);
      } while (shift > 0);
   }
   
   private void writeByte(int val, StringBuilder buffer) {
      // Only the low 8 bits of val are written, as two hex digits in this encoder's case.
      buffer.append(ENCODED_PREFIX_CHAR);
      buffer.append((char)nibbleToDigit(val >> 4));
      buffer.append((char)nibbleToDigit(val));
   }


   @Override
   public byte[] capture(byte[] toBeEncoded, int offset, int length) {
      int required_capacity = this.calculateEncodedSize(toBeEncoded, offset, length);
      // When no byte changes, the result is ByteArrayUtils.copy of the range rather than a newly
      // encoded array.
      if (required_capacity < 0) {
         return ByteArrayUtils.copy(toBeEncoded, offset, length);
      }
      return encodeContent(toBeEncoded, offset, length, required_capacity);
   }

   @Override
   public void capturePart(byte[] toBeEncoded, int offset, int length,
         ByteArrayBuffer output) {
      int required_capacity = calculateEncodedSize(toBeEncoded, offset, length);
      // An unchanged range is added in one call; otherwise room for the full encoded size is
      // reserved before the bytes are escaped one by one.
      if (required_capacity < 0) {
         output.addBytes(toBeEncoded, offset, length);
      }
      else {
         output.ensureAvailableRoom(required_capacity);
         int end = offset + length;
         while (offset < end) {
            capturePart(toBeEncoded[offset++], output);
         }
      }
   }
   
   public void capturePart(ByteBuffer toBeEncoded, ByteArrayBuffer output) {
      int required_capacity = this.calculateEncodedSize(toBeEncoded);
      if (required_capacity < 0) {
         // calculateEncodedSize restored the position, so readBytes still sees every measured
         // byte.
         output.readBytes(toBeEncoded);
      }
      else {
         output.ensureAvailableRoom(required_capacity);
         while (toBeEncoded.hasRemaining()) {
            this.capturePart(toBeEncoded.get(), output);
         }
      }
   }
   
   /**
    * Single-byte step used by the byte loops: allowed bytes pass, an allowed space turns into '+',
    * and any other byte becomes '%' and two hex digits.
    */
   @Override
   public void capturePart(byte ccc, ByteArrayBuffer output) {
      if (this.dontNeedEncoding.get(0xFF & (int)ccc)) {
         if (ccc == ' ') {
            ccc = SPACE_REPLACEMENT_RAW;
         }
         output.addByte(ccc);
      }
      else {
         output.addByte(ENCODED_PREFIX_RAW);
         output.addByte((byte)nibbleToDigit(ccc >> 4));
         output.addByte((byte)nibbleToDigit(ccc));
      }
   }

   /**
    * None of the capturePart methods keeps state between calls, so nothing is left to write at the
    * end.
    */
   @Override
   public void completeCapture(ByteArrayBuffer output) {
      // Nothing to do here.
   }

   @Override
   public void capturePart(CharSequence partial_input,
         StringBuilder partial_output) {
      // The builder is grown once, to its current length plus the counted size, before encoding.
      int required_capacity = this.calculateEncodedSize(partial_input);
      if (required_capacity < 0) {
         partial_output.append(partial_input);
      }
      else {
         partial_output.ensureCapacity(partial_output.length() + required_capacity);
         this.encodeContent(partial_input, partial_output);
      }
   }

   @Override
   public void capturePart(int codepoint,
         StringBuilder partial_output) {
      // The set is indexed by the whole code point, so a code point above 0xFF passes unescaped
      // only if its bit was set.
      if (this.dontNeedEncoding.get(codepoint)) {
         if (codepoint == ' ') {
            partial_output.append(SPACE_REPLACEMENT);
         }
         else {
            partial_output.appendCodePoint(codepoint);
         }
      }
      else {
         this.encodeValue(codepoint, partial_output);
      }
   }

   @Override
   public void completeCapture(StringBuilder partial_output) {
      // Nothing to do here.
   }
   
   /**
    * Despite its name, this encodes: the remaining chars are percent-encoded, and rhs itself is
    * returned when nothing changes.
    */
   @Override
   public CharSequence toDecodedForm(CharBuffer rhs) {
      // CharBuffer is a CharSequence, so this uses that overload, which reads relative to the
      // position without moving it; encodeContent then consumes the buffer.
      int required_size = calculateEncodedSize(rhs);
      if (required_size < 0) {
         return rhs;
      }
      StringBuilder output = new StringBuilder(required_size);
      encodeContent(rhs, output);
      return output;
   }

   public IVariableDecoder getSubDecoder() {
      // No inner decoder is wrapped.
      return null;
   }
   
   public URLEncoder requireEncoding(byte ... requires_encoding) {
      // Returns this when every byte already needs encoding; otherwise returns a new encoder with
      // no override name, so checkForOverride won't reset it and toString lists its differences.
      return setNormalChars(false, requires_encoding);
   }
   
   public URLEncoder disableEncoding(byte ... no_longer_needs_encoding) {
      return setNormalChars(true, no_longer_needs_encoding);
   }
   
   /**
    * booool true marks the bytes as allowed and false marks them as needing encoding; values are
    * masked to 0 to 255.
    */
   private URLEncoder setNormalChars(boolean booool, byte[] cccs) {
      URLEncoder answerback = new URLEncoder(this, null);
      for (byte ccc : cccs) {
         answerback.dontNeedEncoding.set(ccc & 0xFF, booool);
      }
      // Handing back this when nothing changed keeps the original, including its override name.
      if (answerback.dontNeedEncoding.equals(this.dontNeedEncoding)) {
         answerback = this;
      }
      return answerback;
   }

   /** Like an instanceof check, except that it also looks through chained sub decoders. */
   public static boolean isUrlEncoding(IVariableDecoder vvv) {
      // Follows getSubDecoder links until a URLEncoder is found; any other type, or a null link,
      // ends the walk with false.
      for (;;) {
         if (vvv instanceof URLEncoder) {
            return true;
         }
         if (vvv instanceof IChainedDecoder) {
            vvv = ((IChainedDecoder)vvv).getSubDecoder();
            continue;
         }
         return false;
      }
   }
   
   private static final long serialVersionUID = -6463432748812251763L;

   @Override
   public boolean equals(Object rhs) {
      // Only the allowed set is compared; hex case and override name are ignored, so encoders that
      // differ only in case are equal.
      if (!(rhs instanceof URLEncoder)) {
         return false;
      }
      URLEncoder urlenc = (URLEncoder)rhs;
      return this.dontNeedEncoding.equals(urlenc.dontNeedEncoding);
   }
   
   @Override
   public int hashCode() {
      // Uses the same set as equals, which keeps the two consistent.
      return URLEncoder.class.hashCode() ^ this.dontNeedEncoding.hashCode();
   }
   
   /** If there is a property that defines the list of not normal characters, then get it. */
   private void checkForOverride() {
      // A property value replaces the whole set rather than adding to it, so letters and digits
      // stay allowed only if the value lists them. With no name or no value, the set is kept.
      if (_property_override_name != null) {
         String value = SystemProperties.getInstance().getProperty(
               _property_override_name);
         if (value != null) {
            this.dontNeedEncoding.clear();
            this.disableEncodingInternal(value);
         }
      }
   }
   
   private URLEncoder setOverrideName(String _property_override_name) {
      // The copy is made first and the property applied after, so the source encoder keeps its
      // set.
      URLEncoder mmm = new URLEncoder(this, _property_override_name);
      mmm.checkForOverride();
      return mmm;
   }
   
   private Object readResolve() throws ObjectStreamException {
      // During repository deserialization, the shared encoder with the same override name is
      // returned in place of this one and the stored set is dropped; if no name matches, the
      // stored object is kept as it is.
      if (WptRepository.isInRepositoryDeserialization()) {
         for (URLEncoder urlenc : GLOBAL_ENCODERS) {
            if (Utils.equal(urlenc._property_override_name,
                  this._property_override_name)) {
               return urlenc;
            }
         }
         return this;
      }
      // Otherwise the named property, if any, is applied again, so the current property value wins
      // over the stored set.
      checkForOverride();
      return this;
   }
   
   @Override
   public String getName() {
      // The name is the toString text.
      return toString();
   }

   
   /** Standard encoder for unreserved characters in the <b>HTTP form post content</b>.
    * Space character is encoded to the plus character.
    */
   public final static URLEncoder FORM_URL_ENCODER = new URLEncoder()
         .setOverrideName("UrlFormEncodingUnreservedCharacters");
   /** The standard URL encoder. This encoder shouldn't be applied to the content of the <b>HTTP post</b>.
    * Space character is encoded to "%20".
    */
   public final static URLEncoder URL_ENCODER = FORM_URL_ENCODER
         .requireEncoding((byte) ' ')
         .setOverrideName("UrlEncodingUnreservedCharacters");

   /**
    * Declared after FORM_URL_ENCODER and URL_ENCODER, which must already be built; URL_ENCODER is
    * FORM_URL_ENCODER with space escaped as %20, and then its own property applied.
    */
   private final static URLEncoder[] GLOBAL_ENCODERS =
      new URLEncoder[]{FORM_URL_ENCODER, URL_ENCODER};
   
   public static URLEncoder[] getGlobalEncoders() {
      // A clone of the array, so callers can't replace entries in the array that readResolve
      // searches; the encoders inside are shared.
      return (URLEncoder[])GLOBAL_ENCODERS.clone();
   }
}
