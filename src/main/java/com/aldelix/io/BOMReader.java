package com.aldelix.io;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Contains code and constants needed to read byte-order marks from the start of input streams.
 */
public class BOMReader {

	// Constants

	private static final Set<String> UNSUPPORTED_CHARSETS = new ConcurrentSkipListSet<String>();

	public static final char BOM_CHAR = (char) 0xFEFF;
	private static final byte BOM_HIGH = (byte) 0xFE;
	private static final byte BOM_LOW = (byte) 0xFF;

	public static class BOM {

		public final int _bom_size;
		private final Charset _charset;

		BOM(String charsetName, int length) throws UnsupportedCharsetException {
			_charset = Charset.forName(charsetName);
			if (length <= 0) {
				throw new IllegalArgumentException(length + " <= 0");
			}
			this._bom_size = length;
		}

		public Charset getCharset() {
			return _charset;
		}
	}

	/**
	 * If a byte-order mark is detected in the stream, read over that mark and return a BOM object
	 * that specifies the appropriate character set.
	 * 
	 * @param input Stream to read
	 * @return BOM object, or null if there is no byte-order mark.
	 * @throws IOException If the stream could not be read.
	 */
	public static BOM readBom(InputStream input) throws IOException {
		try {
			int b1 = input.read();
			switch (b1) {
			case 0x00: // possible UTF-32BE
				if (input.read() == 0x00 && input.read() == 0xFE && input.read() == 0xFF) {
					return new BOM("UTF-32BE", 4);
				}
				return null;
			case 0xEF: // possible UTF-8
				if (input.read() == 0xBB && input.read() == 0xBF) {
					return new BOM("UTF-8", 3);
				}
				return null;
			case 0xFE: // possible UTF-16BE
				if (input.read() == 0xFF) {
					return new BOM("UTF-16BE", 2);
				}
				return null;
			case 0xFF: // possible UTF-16/32LE
				if (input.read() == 0xFE) {
					final boolean canReset = input.markSupported();
					if (canReset) {
						input.mark(2);
					}
					if (input.read() == 0x00 && input.read() == 0x00) {
						return new BOM("UTF-32LE", 4);
					}
					if (canReset) {
						input.reset();
					}
					return new BOM("UTF-16LE", 2);
				}
				return null;
			}
			return null;
		}
		catch (UnsupportedCharsetException e) {
			handleException(e);
			return null;
		}
	}

	/**
	 * Reads the first bytes of data in the buffer, attempts to identify any byte-order mark,
	 * and advances the buffer position past it. If no mark is found, the position is restored.
	 * 
	 * @param buffer Buffer containing the input.
	 * @return BOM object if one is detected, else null.
	 */
	public static BOM readBom(ByteBuffer buffer) {
		if (buffer.remaining() >= 2) {
			final int originalPosition = buffer.position();
			try {
				final int b1 = buffer.get();
				switch (b1) {
				case 0x00: // possible UTF-32BE
					if (buffer.remaining() >= 3 && buffer.get() == 0x00 && buffer.get() == (byte) 0xFE
							&& buffer.get() == (byte) 0xFF) {
						return new BOM("UTF-32BE", 4);
					}
					break;
				case (byte) 0xEF: // possible UTF-8
					if (buffer.remaining() >= 2 && buffer.get() == (byte) 0xBB
							&& buffer.get() == (byte) 0xBF) {
						return new BOM("UTF-8", 3);
					}
					break;
				case (byte) 0xFE: // possible UTF-16BE
					if (buffer.get() == (byte) 0xFF) {
						return new BOM("UTF-16BE", 2);
					}
					break;
				case (byte) 0xFF: // possible UTF-16/32LE
					if (buffer.get() == (byte) 0xFE) {
						BOM result;
						if (buffer.remaining() >= 2) {
							if (buffer.getShort() == 0x0000) {
								return new BOM("UTF-32LE", 4);
							}
							buffer.position(originalPosition + 2);
						}
						result = new BOM("UTF-16LE", 2);
						return result;
					}
				}
			}
			catch (UnsupportedCharsetException e) {
				handleException(e);
			}
			buffer.position(originalPosition);
		}
		return null;
	}

	private static void handleException(UnsupportedCharsetException e) {
		if (UNSUPPORTED_CHARSETS.add(e.getCharsetName())) {
			Debug.log.out("BOMReader.readBom - BOM detected, but charset is unsupported", e);
		}
	}
}
