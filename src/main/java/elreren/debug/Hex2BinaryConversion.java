/*
 * Decodes a hex string into bytes in the constructor, two characters per byte, with the first
 * character of each pair as the high nibble.
 */
package elreren.debug;

import java.io.IOException;
import java.io.StringReader;

/**
 * This class is able to decode Strings containing ASCII hex codes.
 */
public class Hex2BinaryConversion {

	private byte[] _bytes;
	private int _bits;

	public Hex2BinaryConversion(String binaryData) throws IOException {
		if (binaryData.length() % 2 != 0) {
			throw new IllegalArgumentException("odd number of nibbles!");
		}
		_bytes = new byte[binaryData.length() / 2];
		_bits = _bytes.length * 8;
		StringReader sr = new StringReader(binaryData);
		for (int i = 0; i < _bytes.length; i++) {
			int upperNibble = Character.digit((char) sr.read(), 16);
			int lowerNibble = Character.digit((char) sr.read(), 16);
			// The nibbles are ORed into a byte that starts at zero: "3C" gives 0x0C, then 0x30, so
			// 0x3C.
			_bytes[i] |= lowerNibble;
			_bytes[i] |= upperNibble << 4;
		}
	}

	public byte[] toByteArray() {
		return _bytes;
	}
}
