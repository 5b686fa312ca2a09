package com.aldelix.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Provides a convenient interface for reading characters from a stream one line at a time. It
 * accepts either CR or LF as end-of-line characters.
 */
public class BufferedLineReader extends BufferedInputStream {

	private static int DEFAULT_BUFFER_SIZE = 2048;

	public BufferedLineReader(InputStream in) {
		super(in, DEFAULT_BUFFER_SIZE);
	}

	public BufferedLineReader(InputStream in, int size) {
		super(in, size);
	}

	public final int readLine(byte dest[], int offset) throws IOException {
		int c;
		int result = offset;
		InputStream localIn = this.in;
		readLoop: while (true) {
			c = localIn.read();
			switch (c) {
			case -1:
				break readLoop;
			case '\n':
				break readLoop;

			case '\r':
				int cn = localIn.read();
				if ((cn == '\n') || (cn == -1)) {
					// If you see CR-LF or EOF, just stop reading.
					break readLoop;
				}
				else {
					// Wrap the stream so the byte can be pushed back.
					if (!(localIn instanceof PushbackInputStream)) {
						this.in = localIn = new PushbackInputStream(localIn);
					}
					// Push back cn (not part of EOL), and interpret '\r' as EOL:
					((PushbackInputStream) localIn).unread(cn);
					break readLoop;
				}

			default:
				dest[result++] = (byte) c;
				break;
			}
		}

		if ((c == -1) && (result == offset)) {
			return -1;
		}
		return result; // EOL or EOF encountered.
	}

}
