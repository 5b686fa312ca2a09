/*
 * Converts between bytes or characters and uppercase hex text. The public constructor encodes a
 * byte array once, at two digits per byte, and toString returns that stored text. Private helpers
 * write ints and longs as fixed groups of 8 and 16 digits and read them back through the lookup
 * table. stringToHex and the String overload of hexToString pair up the same way, with one 8-digit
 * group per character.
 */
package elreren.debug;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/* Hex encoder and decoder.
 */
public class HexString {

	private int _wrap;
	private String _string;

	private static final char[] _HexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Maps a character code to its digit value for both letter cases; every other code below 128
	 * stays 0.
	 */
	private static final int[] myHexValues = new int[128];

	private int _bytesPerChunk;
	private int _chunksPerLine;

	static {
		myHexValues['0'] = 0;
		myHexValues['1'] = 1;
		myHexValues['2'] = 2;
		myHexValues['3'] = 3;
		myHexValues['4'] = 4;
		myHexValues['5'] = 5;
		myHexValues['6'] = 6;
		myHexValues['7'] = 7;
		myHexValues['8'] = 8;
		myHexValues['9'] = 9;
		myHexValues['a'] = 10;
		myHexValues['b'] = 11;
		myHexValues['c'] = 12;
		myHexValues['d'] = 13;
		myHexValues['e'] = 14;
		myHexValues['f'] = 15;
		myHexValues['A'] = 10;
		myHexValues['B'] = 11;
		myHexValues['C'] = 12;
		myHexValues['D'] = 13;
		myHexValues['E'] = 14;
		myHexValues['F'] = 15;
	}

	public HexString(byte[] binaryData) {
		this(binaryData, 0, 0);
	}
	
	private HexString(byte[] binaryData, int bytesPerChunk, int chunksPerLine) {
		_bytesPerChunk = bytesPerChunk;
		_chunksPerLine = chunksPerLine;
		_string = hexToString(binaryData);
	}
	
	public String toString() {
		return _string;
	}
	
	/**
	 * Reads exactly eight digits, most significant first, and shifts after all but the last so
	 * they fill 32 bits: "00000041" gives 0x41.
	 */
	private int decodeInteger(StringReader sr) throws IOException {
		int intValue = 0;
		for (int i = 0; i < 8; i++) {
			char next = (char) sr.read();
			intValue |= myHexValues[next];
			if (i < 7) {
				intValue <<= 4;
			}
		}
		return intValue;
	}

	/**
	 * Works like decodeInteger but reads sixteen digits into a 64-bit value.
	 */
	private long decodeLong(StringReader sr) throws IOException {
		long longValue = 0;
		for (int i = 0; i < 16; i++) {
			char next = (char) sr.read();
			longValue |= myHexValues[next];
			if (i < 15) {
				longValue <<= 4;
			}
		}
		return longValue;
	}

	/**
	 * Fills the buffer from the right with the low nibble each round, so 0x3C writes "3C". The
	 * mask keeps the sign bits pulled in by the shift out of the digit, so 0xF0 gives "F0".
	 */
	private void encodeByte(byte b, StringWriter sw) throws IOException {
		char[] buffer = new char[2];
		for (int i = 0; i < buffer.length; i++) {
			byte nibble = (byte) (b & 0x0F);
			buffer[buffer.length - 1 - i] = _HexChars[nibble];
			b >>= 4;
		}
		sw.write(buffer, 0, buffer.length);
	}

	/**
	 * Always writes eight digits with leading zeros, so the character 'A' becomes "00000041".
	 */
	private void encodeInteger(int l, StringWriter sw) throws IOException {
		char[] buffer = new char[8];
		for (int i = 0; i < buffer.length; i++) {
			byte nibble = (byte) (l & 0x0F);
			buffer[buffer.length - 1 - i] = _HexChars[nibble];
			l >>= 4;
		}
		sw.write(buffer, 0, buffer.length);
	}

	private void encodeLong(long l, StringWriter sw) throws IOException {
		char[] buffer = new char[16];
		for (int i = 0; i < buffer.length; i++) {
			byte nibble = (byte) (l & 0x0F);
			buffer[buffer.length - 1 - i] = _HexChars[nibble];
			l >>= 4;
		}
		sw.write(buffer, 0, buffer.length);
	}

	/**
	 * Tests each bit from the highest down with a moving mask, giving eight characters per byte:
	 * 0x05 gives "00000101".
	 */
	private String getBinaryString(byte[] bytes) {
		StringBuffer buffer = new StringBuffer(bytes.length + 8);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			int mask = 0b10000000;
			for (int j = 0; j < 8; j++) {
				if ((mask & b) == mask) {
					buffer.append('1');
				} else {
					buffer.append('0');
				}
				mask >>= 1;
			}
		}
		return buffer.toString();
	}

	/**
	 * Encodes bytes from start up to but not including to; on failure it prints the stack trace
	 * and returns an empty string.
	 */
	private String hexToString(byte[] bytes, int start, int to) {
		try {
			StringWriter sw = new StringWriter();
			final int linebreak = _bytesPerChunk * _chunksPerLine;
			for (int i = start, j = 1, k = 1; i < to; i++, j++, k++) {
				encodeByte(bytes[i], sw);
			}
			return sw.getBuffer().toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	private String hexToString(byte[] bytes) {
		return hexToString(bytes, 0, bytes.length);
	}
	
	private String hexToString(String hexstring) {
		try {
			StringBuffer sb = new StringBuffer();
			StringReader sr = new StringReader(hexstring);
			for (int i = 0; i < hexstring.length() / 8; i++) {
				// Each eight-digit group becomes one character; the cast keeps the low 16 bits,
				// and any characters after the last full group are dropped.
				char c = (char)decodeInteger(sr);
				sb.append(c);
			}
			return sb.toString();
		} catch (Exception ex) {
			return "";
		}
	}
	
	public static void main(String[] argv) {
		try {
			byte[] bytes = { 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01,
					0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0x03, 0x04,
					0x01, 0x02, 0x03, 0x04 };
			HexString hd = new HexString(bytes);
			System.out.println(hd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String stringToHex(String string) {
		try {
			StringWriter sw = new StringWriter();
			for (int i = 0; i < string.length(); i++) {
				encodeInteger(string.charAt(i), sw);
			}
			return sw.toString();
		} catch (Exception ex) {
			return "";
		}
	}

}
